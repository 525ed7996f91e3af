/*
 * Bridges a gap of under 200 m lasting at least an hour between two trips. check compares the
 * earlier trip's destination with the later trip's origin in distance and time. organize rebuilds
 * the pair from those end points according to whether each trip is a stay or a move. Crossing
 * speeds are a trajectory's length divided by the gap, raised to DEFAULT_VELOCITY when lower, so
 * they do not depend on the straight-line distance.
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
 * nearer than specific distance threshold.
 */
public class OrganizeLongNearby implements ITripOrganizer {
  @Override
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();

    double dd = DistanceUtils.distance(p0, p1);
    
    Date t0 = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1 = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    long dt = STPoint.getDuration(t0, t1) / 1000l;
    
    // Example: ends 150 m apart with a 5400 s gap pass; ends 250 m apart, or a 600 s gap, fail.
    if ((dd < DISTANCE_THRESHOLD) && (dt >= TIME_THRESHOLD)) 
      return true;
    return false;
  }
  
  @Override
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    String uid = tripPrev.getUid();
    
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();

    LonLat pc = new LonLat((p0.getLon()+p1.getLon())/2, (p0.getLat()+p1.getLat())/2);

    // For a move trip the start and end both collapse to the end point's single timestamp.
    Date t0s = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtStart();
    Date t0e = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1s = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    Date t1e = tripNext.isMove()? p1.getTimeStamp(): p1.getDtEnd();
    
    long dt = STPoint.getDuration(t0e, t1s) / 1000l;
    
    List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();

    if ( tripPrev.isStay() && tripNext.isStay() ) {
      //stay1 + stay2
      GpsTripInArray stay = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(t0s, t1e, pc.getLon(), pc.getLat()) ) );
      
      // The merged stay sits at the midpoint and runs from the first stay's start to the second
      // stay's end.
      trips.add(stay);
    } else if ( tripPrev.isStay() && tripNext.isMove() ) {
      List<STPoint> traj = tripNext.getTrajectory();
      double length = TrajectoryUtils.length(traj);
      Date tc = null;
      if (length == 0) {
        // A zero-length trajectory gives no speed, so the stay simply ends where the move starts.
        tc = Date.class.cast(t1s.clone());
      } else {
        double velocity = length / dt;
        if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
        // Example: a 3600 s gap, 150 m apart and an 18000 m trajectory give 5 m/s unless
        // DEFAULT_VELOCITY is higher, so crossing takes 30 s and the stay ends at t0e + 3570 s.
        int duration = (int) ( dt - DistanceUtils.distance(p0, p1)/velocity );
        tc = DateUtils.addSeconds(t0e, duration);
      }

      //split stay trip and nearest move trip
      GpsTripInArray prev = new GpsTripInArray(uid, Transport.STAY, Arrays.asList( new STPoint(t0s, tc, p0.getLon(), p0.getLat()) ) );
      // A start point at the stay's location is added unless tc is t1s, joining the shortened stay
      // to the move.
      if (!t1s.equals(tc)) traj.add(0, new STPoint(tc, p0.getLon(), p0.getLat()));      
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj );

      trips.addAll(Arrays.asList( prev, next ));
    } else if ( tripPrev.isMove() && tripNext.isStay() ) {
      List<STPoint> traj = tripPrev.getTrajectory();
      double length = TrajectoryUtils.length(traj);
      Date tc = null;
      if (length == 0) {
        tc = Date.class.cast(t0e.clone());
      } else {
        double velocity = length / dt;
        if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
        // The move reaches the stay's location this many seconds after t0e, and the stay is made
        // to begin at that same moment.
        int duration = (int) ( DistanceUtils.distance(p0, p1)/velocity );
        tc = DateUtils.addSeconds(t0e, duration);
      }

      //split stay trip and nearest move trip
      if (!t0e.equals(tc)) traj.add(new STPoint(tc, p1.getLon(), p1.getLat()));      
      // The arrival point is appended only when tc differs from t0e, so a zero-length move keeps
      // its trajectory as it was.
      GpsTripInArray prev = new GpsTripInArray( uid, tripPrev.getTransport(), traj );
      GpsTripInArray next = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc, t1e, p1.getLon(), p1.getLat()) ) );
      
      trips.addAll(Arrays.asList( prev, next ));
    } else if ( tripPrev.isMove() && tripNext.isMove() ) {
      //move1
      List<STPoint> traj0 = tripPrev.getTrajectory();
      double length0 = TrajectoryUtils.length(traj0);
      double velocity0 = length0 / dt;
      if (velocity0 < DEFAULT_VELOCITY) velocity0 = DEFAULT_VELOCITY;
      // The earlier move is extended to the midpoint, arriving at tc0; the later move gets a
      // departure from the midpoint at tc1.
      int duration0 = (int) ( DistanceUtils.distance(p0, pc)/velocity0 );
      Date tc0 = DateUtils.addSeconds(t0e, duration0);

      traj0.add(new STPoint(tc0, pc.getLon(), pc.getLat()));
      GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj0);

      //move2
      List<STPoint> traj1 = tripNext.getTrajectory();
      double length1 = TrajectoryUtils.length(traj1);
      double velocity1 = length1 / dt;
      if (velocity1 < DEFAULT_VELOCITY) velocity1 = DEFAULT_VELOCITY;
      // The next move leaves the midpoint at tc1, which is t0e plus the gap minus the half crossing
      // time.
      int duration1 = (int) ( dt - DistanceUtils.distance(pc, p1)/velocity1 );
      Date tc1 = DateUtils.addSeconds(t0e, duration1);

      traj1.add(0, new STPoint(tc1, pc.getLon(), pc.getLat()));
      GpsTripInArray next = new GpsTripInArray( uid, tripNext.getTransport(), traj1 );

      // Example: a 3600 s gap, 90 m from each end to the midpoint and 5 m/s both ways give tc0 =
      // t0e + 18 s and tc1 = t0e + 3582 s, a 3564 s stay.
      GpsTripInArray mid = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc0, tc1, pc.getLon(), pc.getLat()) ) );

      trips.addAll(Arrays.asList( prev, mid, next ));
    }
    return trips;
  }
}
