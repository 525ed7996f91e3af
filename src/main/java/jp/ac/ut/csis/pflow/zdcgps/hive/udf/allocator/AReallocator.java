package jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * Base of the reallocators.
 */
public abstract class AReallocator implements IReallocatator {
	/**
	 * AREA_PROB is the only method, so nothing is kept.
	 */
	public void setMethod(Method m) {
	}

	/**
	 * Reallocates within the default radius, 1000 m.
	 *
	 * @return a POI, or null when none is in range
	 */
	@Override
	public POI reallocate(LonLat point) {
		return reallocate(point, 1000d);
	}

	/**
	 * AREA_PROB: a candidate is picked with probability proportional to its area.
	 */
	public static enum Method {
		AREA_PROB
	}
}
