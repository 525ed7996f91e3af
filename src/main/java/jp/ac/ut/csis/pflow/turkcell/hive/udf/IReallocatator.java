/*
 * Contract for mapping a position to a POI, with a second form that also takes a distance.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import jp.ac.ut.csis.pflow.geom.LonLat;

public interface IReallocatator {
    POI reallocate(LonLat p);
    POI reallocate(LonLat p, double dist);
}
