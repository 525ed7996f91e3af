/*
 * Joins a move to the stay after it by letting the move continue to the stay's location and
 * starting the stay when the move arrives. check accepts any move followed by a stay, whatever the
 * gap.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.Transport;

import org.apache.commons.lang.time.DateUtils;

/**
 * Organize trip for some time and locate near with stay trip each other.
 */
public class OrganizeMove2Stay implements ITripOrganizer {
  @Override
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    if (tripPrev.isMove() && tripNext.isStay()) return true;
    else return false;
  }
  
  @Override
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
    String uid = tripPrev.getUid();
    
    STPoint p0 = tripPrev.getDestination();
    STPoint p1 = tripNext.getOrigin();
    
    double dd = DistanceUtils.distance(p0, p1);
    
    Date t0e = tripPrev.isMove()? p0.getTimeStamp(): p0.getDtEnd();
    Date t1s = tripNext.isMove()? p1.getTimeStamp(): p1.getDtStart();
    Date t1e = tripNext.isMove()? p1.getTimeStamp(): p1.getDtEnd();
    long dt = STPoint.getDuration(t0e, t1s) / 1000l;
    
    // Straight-line speed over the gap, used as the lowest speed the move may be given.
    double vel = dd/dt;
    
    List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
    
    //move + stay
    List<STPoint> traj = tripPrev.getTrajectory();
    double length = TrajectoryUtils.length(traj);
    Date tc = null;
    if (length == 0) {
      tc = Date.class.cast(t0e.clone());
    } else {
      double velocity = length/dt;
      if (velocity < vel) velocity = vel;
      // Example: 500 m across a 1000 s gap with a 2000 m trajectory gives 2 m/s, so the move
      // arrives and the stay starts at t0e + 250 s.
      int duration = (int) ( dd/velocity );
      tc = DateUtils.addSeconds(t0e, duration);
    }
    // The arrival point is added when its time moved or the stay lies more than STAY_BIAS_DISTANCE
    // away, so a zero-length move 50 m off still gets a point at t0e.
    if (!t0e.equals(tc) || dd > STAY_BIAS_DISTANCE) traj.add(new STPoint(tc, p1.getLon(), p1.getLat()));
    GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj);

    // The stay keeps its end t1e but now starts at the move's arrival time tc.
    GpsTripInArray next = new GpsTripInArray( uid, Transport.STAY, Arrays.asList( new STPoint(tc, t1e, p1.getLon(), p1.getLat()) ) );

    trips.addAll(Arrays.asList( prev, next ));
    return trips;
  }
}
