/*
 * Reads one CSV file whose rows hold uid, start time, end time, longitude, latitude and transport,
 * and expands each row into one output row per quarter-hour boundary inside its time span. All
 * output lines are buffered in memory and then written in one block while holding the lock on the
 * shared writer, so the lines from one file stay together. release on the owning main object is
 * called in finally, so the main object's task count drops even when reading fails.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsTimeSliceExtractionThread implements Runnable
{
	/**
	 * LOGGER.
	 */
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsTimeSliceExtractionThread.class);

	private ZdcGpsTimeSliceExtractionMain _mainThread;
	private File _infile;
	private BufferedWriter _writer;

	protected ZdcGpsTimeSliceExtractionThread(ZdcGpsTimeSliceExtractionMain mainThread, File infile, BufferedWriter writer)
	{
		_mainThread = mainThread;
		_infile = infile;
		_writer = writer;
		return;
	}

	@Override
	public void run()
	{
		LOGGER.info(new StringBuilder("[start]").append(_infile.getName()).toString());
		List<String> outputList = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (BufferedReader br = new BufferedReader(new FileReader(_infile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				try {
					String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
					String uid = tokens[0];
					Date dateTs = sdf.parse(tokens[1]);
					Date dateTe = sdf.parse(tokens[2]);
					String lon = tokens[3];
					String lat = tokens[4];
					String trans = tokens[5];

					// epoch day, minute of day; 15-minute slices over the span
					int ds = (int) dateTs.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
					int de = (int) dateTe.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
					// ts and te are minutes since the start of the day. te adds 1440 for each
					// calendar day between start and end, so a span that crosses midnight still
					// has te above ts.
					int ts = (int) DateUtils.getFragmentInMinutes(dateTs, Calendar.DATE);
					int te = (int) DateUtils.getFragmentInMinutes(dateTe, Calendar.DATE) + (de - ds) * 1440;
					// Example: 10:07 to 10:40 on the same day gives ts 607 and te 640, so t = 615
					// and 630 emit rows at 10:15:00 and 10:30:00. A boundary equal to the end
					// minute is excluded.
					for (int t = ts; t < te; t ++) {
						if (t % 15 == 0) {
							Date dt = DateUtils.setSeconds(DateUtils.addMinutes(dateTs, t - ts), 0);
							outputList.add(String.format("%s,%s,%s,%s,%s", uid, sdf.format(dt), lon, lat, trans));
						}
					}
				} catch (ParseException | ArrayIndexOutOfBoundsException exp) {
					LOGGER.error("fail to parse", exp);
				}
			}

			synchronized (_writer) {
				for (String output : outputList) {
					_writer.write(output);
					_writer.newLine();
				}
				_writer.flush();
			}
		}
		catch (IOException exp) {
			LOGGER.error("error", exp);
		}
		finally {
			_mainThread.release(this);
		}
		return;
	}


}
