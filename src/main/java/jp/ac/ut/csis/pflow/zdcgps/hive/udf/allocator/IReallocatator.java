/*
 * Interface for mapping a LonLat point to a POI, optionally within a given threshold.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator;

import jp.ac.ut.csis.pflow.geom.LonLat;

public interface IReallocatator {
	public POI reallocate(LonLat point);
	public POI reallocate(LonLat point, double threshold);
}
