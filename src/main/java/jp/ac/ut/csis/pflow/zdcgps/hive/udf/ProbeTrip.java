/*
 * Reads and writes trip records as comma-separated lines whose last field packs a whole
 * trajectory, and keeps the per-trip attributes on top of the inherited point list. parse turns
 * one line into a trip through parseTrajectory, toCsvString writes the same column layout back
 * using formatTrajectory, and clone runs a trip through both. loadTrips parses a file line by line
 * and files each trip under its pid and a sortable day-and-trip-number key.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.geom.Trip;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

/**
 * Class construct trip object from interpolation table
 */
public class ProbeTrip extends Trip {
	
	/**
	 * Attribute columns read by parse; only the average speed can be changed after construction.
	 */
	private String _pid;
	private int _tno;
	private String _transport;
	private String _mobility;
	private String _activity;
	private String _tripType;
	private String _locationType;
	private double _minSpeed;
	private double _maxSpeed;
	private double _avgSpeed;
	
	/**
	 * Groups trips by pid, then by a "day;trip number" key. Both levels are TreeMaps, so iteration
	 * is sorted. Lines that fail to parse are skipped. An IOException is rethrown unchecked.
	 */
	public static Map<String, Map<String, ProbeTrip>> loadTrips(File infile) {
		Map<String, Map<String, ProbeTrip>> results = new TreeMap<String, Map<String, ProbeTrip>>();
		BufferedReader br = null;
		try {
			String line = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			br = new BufferedReader(new FileReader(infile));
			while ((line = br.readLine()) != null) {
				ProbeTrip trip = ProbeTrip.parse(line);
				if (trip == null) continue;
				String pid = trip.getPid();
				
				STPoint ps = trip.getTrajectory().get(0);
				// The trip number is zero-padded to two digits so string order matches numeric
				// order below 100; day "2015-03-01" with trip 3 gives "2015-03-01;03", which sorts
				// before "2015-03-01;12".
				String key = String.format("%s;%02d", sdf.format(ps.getTimeStamp()), trip.getTripNo());
				
				// pid - trip
				Map<String, ProbeTrip> tripList = results.get(pid);
				if (tripList == null) {
					tripList = new TreeMap<String, ProbeTrip>();
					results.put(pid, tripList);
				}
				
				// A later trip with the same day and number replaces the earlier one.
				tripList.put(key, trip);
			}	//end while
		} catch (IOException exp) {
			exp.printStackTrace();
			throw new UncheckedIOException(exp);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
		
		return results;
	}

	/**
	 * Columns are read by position: 1 pid, 3 trip number, 4 to 8 labels, 11 and 12 start and end
	 * times, 14 to 16 speeds, 17 trajectory. Only a date ParseException is caught, and then null
	 * is returned; other failures are not caught here.
	 */
	public static ProbeTrip parse(String line) {
		// "day"	"pno"	"sname"	"tno"	"transport"	"mobility"	"activity"	"TripType"	"LocationType"	"distance"	"time"
		// .."start_time"	"end_time"	"length"	"min_speed"	"max_speed"	"avg_speed"	"trajectory"
		String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ProbeTrip trip = null;
		try {
			String pid = tokens[1];
			Integer tno = Integer.parseInt(tokens[3]);
			String transport = tokens[4];
			String mobility = tokens[5];
			String activity = tokens[6];
			String triptype = tokens[7];
			String location = tokens[8];
			
			Date ts = sdf.parse(tokens[11]);
			Date te = sdf.parse(tokens[12]);
			
			double minspeed = Double.parseDouble(tokens[14]);
			double maxspeed = Double.parseDouble(tokens[15]);
			double avgspeed = Double.parseDouble(tokens[16]);
			
			List<STPoint> trac = parseTrajectory(tokens[17]);
			// A STAY trip gets the row's start and end times as a span on its first point, which
			// getStartTime and getEndTime read when a point has no single timestamp.
			if (transport.equalsIgnoreCase("STAY")) {
				trac.get(0).setTimeSpan(ts, te);
			}
			
			trip = new ProbeTrip(pid, tno, transport, mobility, activity, triptype, location, 
					minspeed, maxspeed, avgspeed, trac);
		} catch (ParseException exp) {
			exp.printStackTrace();
			System.err.println(line);
		}
		
		return trip;
	}
	
	/**
	 * Writes each point as "index|yyyy-MM-dd HH:mm:ss|lat|lon" with a 1-based index and eight
	 * decimals, joined by ';'. No commas appear, so the result stays one field in toCsvString's
	 * comma-joined line.
	 */
	public static String formatTrajectory(List<STPoint> points) {
		if (points == null || points.isEmpty()) {
			return "";
		}
		
		StringBuffer buf = new StringBuffer();
		int i = 1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (STPoint p : points) {
			buf.append( 
					String.format(";%d|%s|%.08f|%.08f", i++, sdf.format(p.getTimeStamp()), 
							p.getLat(), p.getLon()) );
		}
		
		// Every entry starts with ';', so dropping the first character removes only the leading
		// separator.
		return buf.substring(1);
	}

	/**
	 * Reverses formatTrajectory: the index at position 0 is ignored, and a section whose time
	 * fails to parse is skipped while the rest are kept.
	 */
	private static List<STPoint> parseTrajectory(String trajectorytoken) {
		List<STPoint> points = new ArrayList<STPoint>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String[] sections = StringUtils.split(trajectorytoken, ";");
		for (String section : sections) {
			try {
				String[] strs = StringUtils.split(section, "|");
				Date ts = sdf.parse(strs[1]);
				double lat = Double.parseDouble(strs[2]);
				double lon = Double.parseDouble(strs[3]);
				
				// STPoint takes longitude before latitude, the reverse of the text order.
				points.add(new STPoint(ts, lon, lat));
			} catch (ParseException exp) {
				exp.printStackTrace();
			}
		}
		
		return points;
	}
	
	public ProbeTrip(String pid, int tno, String transport, String mobility, String activity, 
			List<STPoint> trajectory) {
		// Trip type and location type stay null and the three speeds are NaN.
		this(pid, tno, transport, mobility, activity, null, null, Double.NaN, Double.NaN, Double.NaN, trajectory);
	}
	
	public ProbeTrip(String pid, int tno, String transport, String mobility, String activity, 
			String tripType, String locationType, double minSpeed, double maxSpeed, double avgSpeed, 
			List<STPoint> trajectory) {
		super(null, null, trajectory);
		
		_pid = pid;
		_tno = tno;
		_transport = transport;
		_mobility = mobility;
		_activity = activity;
		_tripType = tripType;
		_locationType = locationType;
		_minSpeed = minSpeed;
		_maxSpeed = maxSpeed;
		_avgSpeed = avgSpeed;
	}

	public Date getStartTime() {
		List<STPoint> trajectory = getTrajectory();
		STPoint ts = trajectory.get(0);
		// Falls back to the span start when the first point carries a span instead of a timestamp.
		return ts.isTimeStamp() ? ts.getTimeStamp() : ts.getDtStart();
	}

	public Date getEndTime() {
		List<STPoint> trajectory = getTrajectory();
		STPoint te = trajectory.get(trajectory.size() - 1);
		return te.isTimeStamp() ? te.getTimeStamp() : te.getDtEnd();
	}
	
	public String getPid() {
		return _pid;
	}
	
	public int getTripNo() {
		return _tno;
	}
	
	public String getTransport() {
		return _transport;
	}
	
	public String getMobility() {
		return _mobility;
	}
	
	public String getActivity() {
		return _activity;
	}
	
	public String getTripType() {
		return _tripType;
	}
	
	public String getLocationType() {
		return _locationType;
	}
	
	public double getMinSpeed() {
		return _minSpeed;
	}
	
	public double getMaxSpeed() {
		return _maxSpeed;
	}
	
	public double getAverageSpeed() {
		return _avgSpeed;
	}
	
	public void setAverageSpeed(double speed) {
		_avgSpeed = speed;
	}
	
	public boolean onHighway() {
		return StringUtils.equalsIgnoreCase(getActivity(), "ExpressWay");
	}
	
	public boolean onRailway() {
		return StringUtils.equalsIgnoreCase(getTransport(), "TRAIN");
	}
	
	public boolean isStay() {
		return StringUtils.equalsIgnoreCase(getTransport(), "STAY");
	}
	
	public boolean isMove() {
		return !isStay();
	}
	
	public String toCsvString() {
		List<STPoint> trj = getTrajectory();
		STPoint startPoint = trj.get(0);
		STPoint endPoint = trj.get(trj.size() - 1);
		
		double dist = TrajectoryUtils.length(trj);
		// The duration is divided by 60,000, so a millisecond duration becomes minutes.
		double time = STPoint.getDuration(startPoint.getTimeStamp(), endPoint.getDtEnd()) / (1000.0 * 60.0);
		
		SimpleDateFormat sdf_ymd = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Column 0 is left empty and the day sits in column 2, so the positions parse reads (1, 3,
		// 11, 12, 14 to 17) line up.
		String[] tokens = 
			{ "", getPid(), 
			  sdf_ymd.format(startPoint.getTimeStamp()),	// day
			  String.valueOf(getTripNo()), 
		      _transport, _mobility, _activity, _tripType, _locationType, 
		      String.valueOf(dist),	// distance
		      String.valueOf(time),	// time
		      sdf_ymdhms.format(startPoint.getTimeStamp()),
		      sdf_ymdhms.format(endPoint.getDtEnd()),
		      String.valueOf(trj.size()),	//length
		      String.valueOf(_minSpeed),
		      String.valueOf(_maxSpeed),
		      String.valueOf(_avgSpeed),
		      formatTrajectory(trj) 
			};
		// Null labels come out as empty strings, so after clone they read back as "" rather than
		// null.
		return StringUtils.join(tokens, ",");
	}
	
	@Override
	public ProbeTrip clone() {
		// Copies by writing and re-parsing, so the copy's points are new objects built from the
		// formatted text, with times to the second and coordinates to eight decimals.
		return parse(toCsvString());
	}
}
