package jp.ac.ut.csis.pflow.geom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * utilities of polylines and trajectories
 *
 */
public class TrajectoryUtils {

	/** unit time of interpolation (ms) */
	private static final long UNIT_TIME = 60000L;

	/**
	 * timestamped points every unit time (60 s) along a polyline, moving at constant speed from start to end;
	 * the last point is at end on the last vertex
	 * @param polyline polyline
	 * @param start time at the first vertex
	 * @param end time at the last vertex
	 * @return interpolated points, null for a null/empty polyline or end before start
	 */
	public static List<STPoint> interpolateUnitTime(List<? extends LonLat> polyline, Date start, Date end) {
		if (polyline == null || polyline.isEmpty() || end.before(start)) {
			return null;
		}
		double length = length(polyline);
		long duration = STPoint.getDuration(start, end);
		List<STPoint> result = new ArrayList<STPoint>();
		int idx = 0;            // current segment
		double passed = 0.0;    // length up to vertex idx
		double seg = distance(polyline, 0);    // length of segment idx
		for (long t = 0; t < duration; t += UNIT_TIME) {
			double d = length * t / duration;
			while (idx < polyline.size() - 1 && passed + seg < d) {
				passed += seg;
				seg = distance(polyline, ++idx);
			}
			LonLat p0 = polyline.get(idx);
			LonLat p1 = polyline.get(Math.min(idx + 1, polyline.size() - 1));
			double r = seg == 0.0 ? 0.0 : (d - passed) / seg;
			result.add(new STPoint(new Date(start.getTime() + t),
					p0.getLon() + r * (p1.getLon() - p0.getLon()), p0.getLat() + r * (p1.getLat() - p0.getLat())));
		}
		LonLat last = polyline.get(polyline.size() - 1);
		result.add(new STPoint(end, last.getLon(), last.getLat()));
		return result;
	}

	/** length of segment idx (0 after the last vertex) */
	private static double distance(List<? extends LonLat> polyline, int idx) {
		return idx < polyline.size() - 1 ? DistanceUtils.distance(polyline.get(idx), polyline.get(idx + 1)) : 0.0;
	}

	/**
	 * @param polyline polyline
	 * @return LINESTRING(lon lat,...) without SRID
	 */
	public static String asWKT(List<? extends LonLat> polyline) {
		StringBuilder buf = new StringBuilder("LINESTRING(");
		for (int i = 0; i < polyline.size(); i++) {
			LonLat p = polyline.get(i);
			buf.append(i == 0 ? "" : ",").append(p.getLon()).append(" ").append(p.getLat());
		}
		return buf.append(")").toString();
	}

	/**
	 * @param polyline polyline
	 * @return length in metres
	 */
	public static double length(List<? extends LonLat> polyline) {
		double length = 0.0;
		for (int i = 1; i < polyline.size(); i++) {
			length += DistanceUtils.distance(polyline.get(i - 1), polyline.get(i));
		}
		return length;
	}
}
