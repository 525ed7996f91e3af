package jp.ac.ut.csis.pflow.geom;

import java.util.List;

/**
 * distances on the earth in metres (Hubeny's formula on the WGS84 ellipsoid)
 *
 */
public class DistanceUtils {

	/** semi-major axis of WGS84 (m) */
	private static final double A = 6378137.0;
	/** squared first eccentricity of WGS84 */
	private static final double E2 = 0.00669437999019758;
	/** numerator of the meridian radius: a(1 - e^2) */
	private static final double MNUM = A * (1.0 - E2);

	/**
	 * distance between two points (Hubeny)
	 * @param lon0 longitude of point 0
	 * @param lat0 latitude of point 0
	 * @param lon1 longitude of point 1
	 * @param lat1 latitude of point 1
	 * @return distance in metres
	 */
	public static double distance(double lon0, double lat0, double lon1, double lat1) {
		double dy = Math.toRadians(lat0 - lat1);
		double dx = Math.toRadians(lon0 - lon1);
		double my = Math.toRadians((lat0 + lat1) / 2.0);
		double sin = Math.sin(my);
		double w = Math.sqrt(1.0 - E2 * sin * sin);
		double m = MNUM / (w * w * w);
		double n = A / w;
		double dym = dy * m;
		double dxn = dx * n * Math.cos(my);
		return Math.sqrt(dym * dym + dxn * dxn);
	}

	/**
	 * distance between two points
	 * @param a point a
	 * @param b point b
	 * @return distance in metres
	 */
	public static double distance(LonLat a, LonLat b) {
		return distance(a.getLon(), a.getLat(), b.getLon(), b.getLat());
	}

	/**
	 * minimum distance from a point to a polyline
	 * @param polyline polyline
	 * @param p point
	 * @return distance in metres
	 */
	public static double distance(List<? extends LonLat> polyline, LonLat p) {
		return distance(nearestPoint(polyline, p), p);
	}

	/**
	 * Hausdorff distance between two polylines (vertices of each against the other polyline)
	 * @param line0 polyline 0
	 * @param line1 polyline 1
	 * @return distance in metres
	 */
	public static double hausdorff(List<? extends LonLat> line0, List<? extends LonLat> line1) {
		double max = 0.0;
		for (LonLat p : line0) {
			max = Math.max(max, distance(line1, p));
		}
		for (LonLat p : line1) {
			max = Math.max(max, distance(line0, p));
		}
		return max;
	}

	/**
	 * nearest point on a polyline
	 * @param polyline polyline
	 * @param p point
	 * @return new point on the polyline nearest to p
	 */
	public static LonLat nearestPoint(List<? extends LonLat> polyline, LonLat p) {
		// segments are projected on a plane in metres around p (local scale of lon/lat)
		double ky = distance(p.getLon(), p.getLat() - 0.0005, p.getLon(), p.getLat() + 0.0005) / 0.001;
		double kx = distance(p.getLon() - 0.0005, p.getLat(), p.getLon() + 0.0005, p.getLat()) / 0.001;
		LonLat first = polyline.get(0);
		LonLat nearest = new LonLat(first.getLon(), first.getLat());
		double min = Double.MAX_VALUE;
		for (int i = 0; i < polyline.size(); i++) {
			LonLat p0 = polyline.get(i);
			LonLat p1 = polyline.get(Math.min(i + 1, polyline.size() - 1));
			double x0 = (p0.getLon() - p.getLon()) * kx, y0 = (p0.getLat() - p.getLat()) * ky;
			double x1 = (p1.getLon() - p.getLon()) * kx, y1 = (p1.getLat() - p.getLat()) * ky;
			double dx = x1 - x0, dy = y1 - y0;
			double len2 = dx * dx + dy * dy;
			double r = len2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, -(x0 * dx + y0 * dy) / len2));
			double x = x0 + r * dx, y = y0 + r * dy;
			double d = x * x + y * y;
			if (d < min) {
				min = d;
				nearest.setLocation(p0.getLon() + r * (p1.getLon() - p0.getLon()), p0.getLat() + r * (p1.getLat() - p0.getLat()));
			}
		}
		return nearest;
	}
}
