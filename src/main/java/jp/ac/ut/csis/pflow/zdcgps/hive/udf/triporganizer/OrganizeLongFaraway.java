/*
 * Bridges a gap of at least 200 m and at least an hour between two trips by inventing the missing
 * movement or stay. check measures the gap from the earlier trip's destination to the later trip's
 * origin, and organize works from those same end points and times. Each stay/move combination has
 * its own branch: a move is extended to the far end or to the midpoint. Arrival and departure
 * times come from a speed never below DEFAULT_VELOCITY and never below the straight-line speed
 * across the gap.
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
 * Organize trip for long time and 
 * farther than specific distance threshold.
 */
public class OrganizeLongFaraway implements ITripOrganizer {
  @Override
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();

    double dd = DistanceUtils.distance(p0, p1);
    
    // A move's end point has a single timestamp, while a stay point has a start and an end, so the
    // gap runs from the earlier trip's last moment to the later trip's first.
    Date t0 = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1 = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    long dt = STPoint.getDuration(t0, t1) / 1000l;
    
    // Example: ends 500 m apart with a 7200 s gap pass; ends 150 m apart, or a 1800 s gap, fail.
    if ((dd >= DISTANCE_THRESHOLD) && (dt >= TIME_THRESHOLD)) 
      return true;
    return false;
  }
  
  @Override
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    String uid = tripPrev.getUid();

    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();

    LonLat pc = new LonLat((p0.getLon()+p1.getLon())/2, (p0.getLat()+p1.getLat())/2);
    
    Date t0s = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtStart();
    Date t0e = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1s = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    Date t1e = tripNext.isMove()? p1.getTimeStamp(): p1.getDtEnd();
    
    // Gap in whole seconds; every estimated time below is an offset from t0e within it.
    long dt = STPoint.getDuration(t0e, t1s) / 1000l;
    
    List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();

    // Two stays become one stay at the lon/lat mean of the two points, spanning t0s to t1e.
    if ( tripPrev.isStay() && tripNext.isStay() ) {
      trips.add(new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(t0s, t1e, pc.getLon(), pc.getLat()) ) ));
    }
    else if ( tripPrev.isStay() && tripNext.isMove() ) {
      List<STPoint> traj = tripNext.getTrajectory();
      double length = TrajectoryUtils.length(traj);
      Date tc = null;
      if (length == 0) {
        tc = Date.class.cast(t1s.clone());
      } else {
        // At least the straight-line speed over the gap, so the crossing never exceeds the gap.
        double velocity = Math.max(length, DistanceUtils.distance(p0, p1)) / dt;
        if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
        // Example: a 3600 s gap, 1000 m apart and a 36000 m trajectory give 10 m/s, if that is not
        // under DEFAULT_VELOCITY, so crossing takes 100 s and the stay ends at t0e + 3500 s.
        int duration = (int) ( dt - DistanceUtils.distance(p0, p1)/velocity );
        tc = DateUtils.addSeconds(t0e, duration);
      }

      //split stay trip and nearest move trip
      GpsTripInArray prev = new GpsTripInArray(uid, Transport.STAY, Arrays.asList( new STPoint(t0s, tc, p0.getLon(), p0.getLat()) ) );
      // The move gets a starting point at the stay's location at tc, so the shortened stay and the
      // move meet; it is skipped when tc already equals t1s.
      if (!t1s.equals(tc)) traj.add(0, new STPoint(tc, p0.getLon(), p0.getLat()));
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj );

      trips.addAll(Arrays.asList( prev, next ));      
    }
    else if ( tripPrev.isMove() && tripNext.isStay() ) {
      List<STPoint> traj = tripPrev.getTrajectory();
      double length = TrajectoryUtils.length(traj);
      Date tc = null;
      if (length == 0) {
        tc = Date.class.cast(t0e.clone());
      } else {
        double velocity = Math.max(length, DistanceUtils.distance(p0, p1)) / dt;
        if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
        // Here the move arrives at t0e plus the crossing time, and the following stay is shortened
        // to begin at that moment.
        int duration = (int) ( DistanceUtils.distance(p0, p1)/velocity );
        tc = DateUtils.addSeconds(t0e, duration);
      }

      //split stay trip and nearest move trip
      if (!t0e.equals(tc)) traj.add(new STPoint(tc, p1.getLon(), p1.getLat()));      
      // The arrival point appended just above is left out only when tc equals t0e, as with a
      // zero-length trajectory.
      GpsTripInArray prev = new GpsTripInArray( uid, tripPrev.getTransport(), traj );
      GpsTripInArray next = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc, t1e, p1.getLon(), p1.getLat()) ) );
      
      trips.addAll(Arrays.asList( prev, next ));
    }
    else if ( tripPrev.isMove() && tripNext.isMove() ) {
      //move1
      List<STPoint> traj0 = tripPrev.getTrajectory();
      double length0 = TrajectoryUtils.length(traj0);
      double velocity0 = Math.max(length0, DistanceUtils.distance(p0, p1)) / dt;
      if (velocity0 < DEFAULT_VELOCITY) velocity0 = DEFAULT_VELOCITY;
      // Example: 36000 m trajectories over a 3600 s gap give 10 m/s both ways; 1000 m to and from
      // the midpoint puts tc0 at t0e + 100 s and tc1 at t0e + 3500 s, leaving a 3400 s stay.
      int duration0 = (int) ( DistanceUtils.distance(p0, pc)/velocity0 );
      Date tc0 = DateUtils.addSeconds(t0e, duration0);

      traj0.add(new STPoint(tc0, pc.getLon(), pc.getLat()));
      GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj0);

      //move2
      List<STPoint> traj1 = tripNext.getTrajectory();
      double length1 = TrajectoryUtils.length(traj1);
      double velocity1 = Math.max(length1, DistanceUtils.distance(p0, p1)) / dt;
      if (velocity1 < DEFAULT_VELOCITY) velocity1 = DEFAULT_VELOCITY;
      // The next move leaves the midpoint at tc1, counted from t0e with the half crossing time
      // taken off the gap.
      int duration1 = (int) ( dt - DistanceUtils.distance(pc, p1)/velocity1 );
      Date tc1 = DateUtils.addSeconds(t0e, duration1);

      traj1.add(0, new STPoint(tc1, pc.getLon(), pc.getLat()));      
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj1 );
      
      // The stay at the midpoint fills the time between the earlier move arriving there and the
      // later move leaving.
      GpsTripInArray mid = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc0, tc1, pc.getLon(), pc.getLat()) ) );

      trips.addAll(Arrays.asList( prev, mid, next ));
    }
    return trips;
  }
}
