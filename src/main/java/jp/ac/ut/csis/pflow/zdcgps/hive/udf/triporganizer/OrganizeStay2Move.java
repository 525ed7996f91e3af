/*
 * Reshapes every stay followed by a move: check accepts exactly that pairing, with no distance or
 * time threshold. organize ends the stay at an estimated departure time tc and prepends a point at
 * the stay's location to the move. Unlike the short-gap organizers, it floors speed at the gap's
 * own straight-line speed rather than at DEFAULT_VELOCITY.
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

public class OrganizeStay2Move implements ITripOrganizer {
	public OrganizeStay2Move() {}
	/**
	 * check if stay2move
	 * @param tripPrev
	 * @param tripNext
	 * @return
	 */
	@Override
	public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
		if (tripPrev.isStay() && tripNext.isMove()) return true;
		else return false;
	}
	/**
	 * organizer
	 */
	@Override
	public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
		String uid = tripPrev.getUid();
		STPoint p0 = tripPrev.getDestination();
		STPoint p1 = tripNext.getOrigin();
		double dd = DistanceUtils.distance(p0, p1);
		
		Date t0s = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtStart();
		Date t0e = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtEnd();
		Date t1s = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtStart();
		
		long dt = STPoint.getDuration(t0e, t1s) / 1000L;
		double vel = dd / dt;
		
		List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
		List<STPoint> traj = tripNext.getTrajectory();
		double length = TrajectoryUtils.length(traj);
		Date tc = null;
		if (length == 0D) {
			tc = Date.class.cast(t1s.clone());
		} else {
			double velocity = length / dt;
			// Flooring at vel = dd/dt keeps dd/velocity within dt, so tc falls between t0e and
			// t1s. For example, dt 600, length 300 and dd 1200 raise velocity from 0.5 to 2,
			// giving duration 0 and tc = t0e.
			if (velocity < vel) velocity = vel;
			int duration = (int) (dt - dd / velocity);
			tc = DateUtils.addSeconds(t0e, duration);
		}
		GpsTripInArray prev = new GpsTripInArray(uid, Transport.STAY, 
				Arrays.asList(new STPoint(t0s, tc, p0.getLon(), p0.getLat())));
		// The departure point is added whenever tc moved off t1s. When the trajectory has zero
		// length and tc equals t1s, it is added only if the stay lies more than STAY_BIAS_DISTANCE
		// from the move's start.
		if (!tc.equals(t1s) || dd > STAY_BIAS_DISTANCE) traj.add(0, new STPoint(tc, p0.getLon(), p0.getLat()));
		GpsTripInArray next = new GpsTripInArray(uid, tripNext.getTransport(), traj);
		trips.addAll(Arrays.asList(prev, next));
		
		return trips;
	}
}
