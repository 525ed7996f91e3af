/*
 * CdrTrip is a Trip built from one CSV record holding a subscriber's identity, date, sequence
 * number, STAY or MOVE flag and a packed point list. parse splits field 9 on ";" into entries of
 * the form n|time|lat|lon. MOVE points take their own time, while STAY points all share the
 * interval formed from the date and the start and end times in fields 6 and 7. getTrajectoryString
 * writes the points back in the same entry form.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

import org.apache.commons.lang.text.StrTokenizer;

public class CdrTrip extends Trip {
	private String _imsi;       //International Mobile Subscriber Identity
	private String _dateId;     //YYYY-MM-DD format
	private int    _seq;        //sequence number
	private Flag   _flag;       //STAY or MOVE flag

	/**
	 * parse a csv record into a trip
	 * @param line
	 * @return
	 */
	public static CdrTrip parse(String line) {
		String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();

		String imsi = tokens[0];
		String date = tokens[1];
		int    seq  = Integer.parseInt(tokens[2]);
		// Flag.valueOf throws for anything other than STAY or MOVE, so the whole parse fails.
		Flag   flag = Flag.valueOf(tokens[3]);
		String h_mS = tokens[6];
		String h_mE = tokens[7];
		SimpleDateFormat FORMAT_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String[] strs  = tokens[9].split(";");
		List<STPoint> traj  = new ArrayList<STPoint>();

		for(String str: strs) {
			String[] vals = str.split("\\|");

			try {
				// Latitude sits before longitude in each entry, so x comes from index 3 and y from
				// index 2.
				double x = Double.parseDouble(vals[3]);
				double y = Double.parseDouble(vals[2]);
				STPoint point = flag.equals(Flag.MOVE)
						? new STPoint(FORMAT_YMDHMS.parse(vals[1]), x, y)
						: new STPoint(
								FORMAT_YMDHMS.parse(new StringBuilder(String.valueOf(date)).append(" ").append(h_mS).toString()),
								FORMAT_YMDHMS.parse(new StringBuilder(String.valueOf(date)).append(" ").append(h_mE).toString()),
								x, y
						  );
				traj.add(point);
			} catch (ParseException exp) {
				// A bad date skips only this point; the trip is still built from the rest.
				exp.printStackTrace();
			}
		}

		CdrTrip trip = new CdrTrip(imsi, date, seq, flag, traj);

		return trip;
	}
	
	protected CdrTrip(String imsi, String dateId, int seq, Flag flag, List<STPoint> traj) {
		super(traj);
		
		_imsi   = imsi;
		_dateId = dateId;
		_seq    = seq;
		_flag   = flag;
	}

	public enum Flag {
		STAY, MOVE
	}
	
	protected String getImsi() {
		return _imsi;
	}

	protected String getDateId() {
		return _dateId;
	}

	protected void setDateId(String dateId) {
		_dateId = dateId;
	}
	
	protected int getSeq() {
		return _seq;
	}
	
	protected boolean isMove() {
		return _flag.equals(Flag.MOVE);
	}
	
	protected boolean isStay() {
		return _flag.equals(Flag.STAY);
	}
	
	protected Flag getFlag() {
		return _flag;
	}
	
	protected void setFlag(Flag flag) {
		_flag = flag;
	}
	
	protected String getTrajectoryString() {
		int n = 1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer buf = new StringBuffer();
		for(STPoint p: getTrajectory()) {
			// STAY points carry an interval instead of a timestamp, so their start time is
			// written.
			Date t = p.isTimeStamp()? p.getTimeStamp(): p.getDtStart();
			buf.append(
				String.format(";%d|%s|%f|%f", n++, sdf.format(t), p.getLat(), p.getLon())
			);
		}

		// Every entry starts with ";", so dropping the first character leaves the entries
		// separated by ";"; %f writes six decimals.
		return buf.substring(1);
	}
	
	@Override
	public String toString() {
		return String.format("[IMSI=%s, Seq=%d, Flag=%s, Trajectory=%s]", getImsi(), getSeq(), _flag, getTrajectory());
	}
}
