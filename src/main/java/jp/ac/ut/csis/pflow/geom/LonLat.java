package jp.ac.ut.csis.pflow.geom;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/**
 * a position in degrees: longitude (x) and latitude (y)
 *
 */
public class LonLat implements Serializable {

	private static final long serialVersionUID = 1L;

	/** longitude */
	private double _lon;
	/** latitude */
	private double _lat;

	/**
	 * create a position
	 * @param lon longitude
	 * @param lat latitude
	 */
	public LonLat(double lon, double lat) {
		_lon = lon;
		_lat = lat;
	}

	public double getLon() {
		return _lon;
	}

	public double getLat() {
		return _lat;
	}

	/**
	 * move this position
	 * @param lon longitude
	 * @param lat latitude
	 */
	public void setLocation(double lon, double lat) {
		_lon = lon;
		_lat = lat;
	}

	/**
	 * copy the coordinates of the given position (the object itself is not kept)
	 * @param p position
	 */
	public void setLocation(LonLat p) {
		setLocation(p.getLon(), p.getLat());
	}

	/**
	 * minimum bounding rectangle of points (x = lon, y = lat)
	 * @param points points
	 * @return MBR
	 */
	public static Rectangle2D makeMBR(List<? extends LonLat> points) {
		double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		for (LonLat p : points) {
			minLon = Math.min(minLon, p.getLon());
			minLat = Math.min(minLat, p.getLat());
			maxLon = Math.max(maxLon, p.getLon());
			maxLat = Math.max(maxLat, p.getLat());
		}
		return new Rectangle2D.Double(minLon, minLat, maxLon - minLon, maxLat - minLat);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LonLat)) {
			return false;
		}
		LonLat p = (LonLat) obj;
		return Double.compare(_lon, p._lon) == 0 && Double.compare(_lat, p._lat) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(_lon) + Double.hashCode(_lat);
	}

	@Override
	public String toString() {
		return _lon + "," + _lat;
	}
}
