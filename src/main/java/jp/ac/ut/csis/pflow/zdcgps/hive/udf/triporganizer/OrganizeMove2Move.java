/*
 * Reconnects two consecutive move trips at the midpoint between the earlier trip's destination and
 * the later trip's origin. check accepts any pair of moves, whatever the gap. If the gap is under
 * an hour, the midpoint is reached halfway through it. For a longer gap, each move travels to or
 * from the midpoint at its own average speed, and a stay at the midpoint covers whatever time
 * remains.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.Transport;

import org.apache.commons.lang.time.DateUtils;

/**
 * Organize trip for some time and locate near with move trip each other.
 */
public class OrganizeMove2Move implements ITripOrganizer {
    
  @Override
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    if (tripPrev.isMove() && tripNext.isMove()) return true;
    else return false;
  }
  
  @Override
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    String uid = tripPrev.getUid();
    
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();
    
    double dd = DistanceUtils.distance(p0, p1);

    LonLat pc = new LonLat((p0.getLon()+p1.getLon())/2, (p0.getLat()+p1.getLat())/2);

    Date t0e = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1s = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    // Whole-trip durations in seconds, used for each move's own average speed.
    long dt0 = tripPrev.getDuration() / 1000l;
    long dt1 = tripNext.getDuration() / 1000l;
    long dt = STPoint.getDuration(t0e, t1s) / 1000l;
    
    // Straight-line speed across the gap; neither move is given a lower speed below.
    double vel = dd/dt;
    
    List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
    // Together the two clauses hold exactly when the gap is under TIME_THRESHOLD, whatever the
    // distance.
    if ( (dd < DISTANCE_THRESHOLD) && (dt < TIME_THRESHOLD) || (dd >= DISTANCE_THRESHOLD) && (dt < TIME_THRESHOLD) ) {
      //move1 + move2 => move1(:pc(tc)) + move2(pc(tc):)
      Date tc = DateUtils.addSeconds(t0e, (int) (dt/2));

      List<STPoint> traj0 = tripPrev.getTrajectory();
      // Example: a 600 s gap puts the shared midpoint point at t0e + 300 s on both moves; when the
      // ends coincide, neither trajectory is extended.
      if (dd > 0) traj0.add(new STPoint(tc, pc.getLon(), pc.getLat()));
      GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj0);

      List<STPoint> traj1 = tripNext.getTrajectory();
      if (dd > 0) traj1.add(0, new STPoint(tc, pc.getLon(), pc.getLat()));      
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj1 );

      trips.addAll(Arrays.asList( prev, next ));
    } else if ( (dd < DISTANCE_THRESHOLD) && (dt >= TIME_THRESHOLD) || (dd >= DISTANCE_THRESHOLD) && (dt >= TIME_THRESHOLD) ) {
      List<STPoint> traj0 = tripPrev.getTrajectory();
      double length0 = TrajectoryUtils.length(traj0);
      Date tc0 = null;
      if (length0 == 0) {
        tc0 = Date.class.cast(t0e.clone());
      } else {
        // Example: 6000 m over a 600 s trip is 10 m/s; with 2000 m to the midpoint, tc0 is t0e +
        // 200 s.
        double velocity0 = length0/dt0;
        if (velocity0 < vel) velocity0 = vel;
        int duration0 = (int) ( DistanceUtils.distance(p0, pc)/velocity0 );
        tc0 = DateUtils.addSeconds(t0e, duration0);
      }
      if (!t0e.equals(tc0)) traj0.add(new STPoint(tc0, pc.getLon(), pc.getLat()));
      GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj0);

      List<STPoint> traj1 = tripNext.getTrajectory();
      double length1 = TrajectoryUtils.length(traj1);
      Date tc1 = null;
      if (length1 == 0) {
        tc1 = Date.class.cast(t1s.clone());
      } else {
        double velocity1 = length1/dt1;
        if (velocity1 < vel) velocity1 = vel;
        int duration1 = (int) ( DistanceUtils.distance(pc, p1)/velocity1 );
        // The later move's departure from the midpoint is counted back from its own start t1s, not
        // forward from t0e.
        tc1 = DateUtils.addSeconds(t1s, -duration1);
      }
      if (!t1s.equals(tc1)) traj1.add(0, new STPoint(tc1, pc.getLon(), pc.getLat()));      
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj1 );

      // When both estimates land on the same moment, no midpoint stay is inserted.
      if (tc0.equals(tc1)) {
        trips.addAll(Arrays.asList( prev, next ));
      } else {
        GpsTripInArray mid = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc0, tc1, pc.getLon(), pc.getLat()) ) );
        trips.addAll(Arrays.asList( prev, mid, next ));
      }
    }
    return trips;
  }
}
