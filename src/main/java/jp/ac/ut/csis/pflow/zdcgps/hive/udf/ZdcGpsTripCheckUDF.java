/*
 * Hive function that summarizes a list of trip rows by the date of each row's start time in column
 * 1. It returns the earliest and latest date, the inclusive span in days and the number of
 * distinct days.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class ZdcGpsTripCheckUDF extends UDF
{
	@Description(name = "f_ZdcTripCheck", value = "check data", extended = "")
	public List<String> evaluate(List<List<String>> trips)
	{
		SimpleDateFormat sdf01 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf02 = new SimpleDateFormat("yyyy-MM-dd");
		TreeSet<String> dateSet = new TreeSet<>();

		int minD = Integer.MAX_VALUE;
		int maxD = Integer.MIN_VALUE;
		for (List<String> trip : trips) {
			try {
				// A row whose start time does not parse is skipped after its stack trace is
				// printed, and it affects none of the four returned values.
				Date ts = sdf01.parse(trip.get(1));
				String dt = sdf02.format(ts);
				// The TreeSet keeps the yyyy-MM-dd strings in order, so first and last are the
				// earliest and latest dates.
				dateSet.add(dt);

				int d = (int) ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
				if (d < minD) { minD = d; }
				if (d > maxD) { maxD = d; }
			} catch (ParseException exp) {
				exp.printStackTrace();
			}
		}

		// Trips on days 2, 2 and 5 give a span of 4 and 2 distinct days; no parsable start gives null.
		if (dateSet.isEmpty()) { return null; }
		return Arrays.asList(dateSet.first(), dateSet.last(), String.valueOf(maxD - minD + 1), String.valueOf(dateSet.size()));
	}
}
