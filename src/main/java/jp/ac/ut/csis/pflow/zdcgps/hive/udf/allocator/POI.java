package jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * A point of interest that a location is reallocated to.
 */
public class POI extends LonLat {
	private static final long serialVersionUID = 1L;

	public POI(double lon, double lat) {
		super(lon, lat);
	}
}
