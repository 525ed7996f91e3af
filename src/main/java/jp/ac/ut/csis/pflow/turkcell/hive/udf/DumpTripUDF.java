/*
 * Hive UDF that expands one trip into rows of [time, lon, lat, transport code]. The trajectory
 * string is parsed from n|time|lat|lon entries separated by ";". A stay is replaced by points
 * interpolated between its start and end times at its first position, while moves keep their
 * parsed points.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * dump trajectories as stay or move point trip
 */
public class DumpTripUDF extends UDF {
	@Description(
		name="f_dumptrip",
		value=" ",
		extended=" "
	)
	public List<List<String>> evaluate(
			String mode,
	    String ymd,
	    String start_time,
	    String end_time,
	    String traj) {
		List<List<String>> output = new ArrayList<List<String>>();

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    DecimalFormat df = new DecimalFormat("##0.00000000");
			
			List<STPoint> points = new ArrayList<STPoint>();

	    //(1)parse trajectory
			for(String tokens: traj.split(";")) {
				String[] vals = tokens.split("\\|");
				
				Date dt = sdf.parse(vals[1]);
				double lat = Double.parseDouble(vals[2]);
				double lon = Double.parseDouble(vals[3]);
				
				points.add(new STPoint(dt, lon, lat));
			}
			
			//(2)add activity type id
			int trans = 99;
			// Stays get code 97, which the routing job treats as a stay; "vehicle" gets 10 and any
			// other mode gets 1.
			if(mode.equalsIgnoreCase("stay")) {
				trans = 97;
				Date ts = sdf.parse(new StringBuilder(String.valueOf(ymd)).append(" ").append(start_time).toString());
				Date te = sdf.parse(new StringBuilder(String.valueOf(ymd)).append(" ").append(end_time).toString());
				// Repeating the first point gives a zero-length route, so the interpolated points
				// all lie at that one location.
				points = TrajectoryUtils.interpolateUnitTime(
					Arrays.asList(new STPoint[]{ points.get(0), points.get(0) }),
					ts, te
				);
			} else {
				trans = mode.equalsIgnoreCase("vehicle")? 10: 1;
			}
			
			//(3)output trip
			for(STPoint point: points) {
				output.add(Arrays.asList(
					sdf.format(point.getTimeStamp()),
					df.format(point.getLon()),
					df.format(point.getLat()),
					String.valueOf(trans)
				));
			}
		} catch (ParseException exp) {
			// Any unparsable date makes the whole call return null instead of partial rows.
			exp.printStackTrace();
			output = null;
		}
		
		return output;
	}
}
