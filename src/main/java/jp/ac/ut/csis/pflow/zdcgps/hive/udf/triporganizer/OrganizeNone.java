/*
 * Leaves a pair of trips untouched when the gap between them has no length in time or none in
 * position. check compares the earlier trip's end time and point with the later trip's start, and
 * organize returns both trips, in order, in a new list.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;

/**
 * Do nothing for specific spans of GPS Trip.
 */
public class OrganizeNone implements ITripOrganizer {
  @Override
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();
        
    Date t0 = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1 = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    
    if ( t0.equals(t1) || (p0.getLon() == p1.getLon() && p0.getLat() == p1.getLat()) )
      return true;
    return false;
  }
  
  @Override
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
    trips.addAll(Arrays.asList( tripPrev, tripNext ));
    return trips;
  }
}
