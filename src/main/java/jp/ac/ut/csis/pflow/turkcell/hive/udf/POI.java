package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * A point of interest that a position is reallocated to.
 */
public class POI extends LonLat {
	private static final long serialVersionUID = 1L;

	public POI(double lon, double lat) {
		super(lon, lat);
	}
}
