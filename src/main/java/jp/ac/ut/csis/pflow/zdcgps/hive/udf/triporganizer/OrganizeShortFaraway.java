/*
 * Repairs the junction between consecutive trips whose endpoints lie far apart yet close in time.
 * check measures the distance and seconds between where tripPrev ends and tripNext begins.
 * organize, meant for pairs that pass check, rebuilds the pair as a list. Two stays get a
 * connecting UNKNOWN trip, a stay beside a move has its end shifted to an estimated departure or
 * arrival time tc, and two moves meet at a shared midpoint. A pairing matching none of these
 * returns an empty list.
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

public class OrganizeShortFaraway implements ITripOrganizer {
	/**
	 * constructor
	 */
	public OrganizeShortFaraway() {}
	/**
	 * check the condition
	 * @param tripPrev
	 * @param tripNext
	 * @return
	 */
	@Override
	public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
		// initiate a STPoint for previous trip
		STPoint p0 = tripPrev.getDestination();
		// initiate a STPoint for next trip
		STPoint p1 = tripNext.getOrigin();
		// check the distance between two STPoints
		double dd = DistanceUtils.distance(p0, p1);
		Date t0 = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtEnd();
		Date t1 = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtStart();
		// Dividing by 1000 gives seconds, the unit organize later feeds to DateUtils.addSeconds.
		long dt = STPoint.getDuration(t0, t1) / 1000L;
		// check if the condition is met
		if (dd >= DISTANCE_THRESHOLD && dt < TIME_THRESHOLD)  return true;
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
		// pc is the plain coordinate average of the two endpoints and is used only by the
		// move-to-move case.
		LonLat pc = new LonLat((p0.getLon() + p1.getLon()) / 2D, (p0.getLat() + p1.getLat()) / 2D);
		
		// For a moving trip, start and end collapse to the point's single timestamp. For a stay
		// they are its dwell span, so t0e and t1s bound the gap in every case.
		Date t0s = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtStart();
		Date t0e = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtEnd();
		Date t1s = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtStart();
		Date t1e = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtEnd();
		long dt = STPoint.getDuration(t0e, t1s) / 1000L;
		
		List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
		if (tripPrev.isStay() && tripNext.isStay()) {
			// Both stays are returned as they were, and the new UNKNOWN trip only leaves p0 at t0e
			// and reaches p1 at t1s.
			List<STPoint> traj = new ArrayList<STPoint>(Arrays.asList(
					new STPoint(t0e, p0.getLon(), p0.getLat()),
					new STPoint(t1s, p1.getLon(), p1.getLat())));
			GpsTripInArray mid = new GpsTripInArray(uid, Transport.UNKNOWN, traj);
			trips.addAll(Arrays.asList(tripPrev, mid, tripNext));
		} else if (tripPrev.isStay() && tripNext.isMove()) {
			List<STPoint> traj = tripNext.getTrajectory();
			double length = TrajectoryUtils.length(traj);
			Date tc = null;
			if (length == 0D) {
				tc = Date.class.cast(t1s.clone());
			} else {
				// Using at least the straight gap distance keeps distance/velocity within dt, and
				// the floor only raises velocity, so tc lands between t0e and t1s. Example: dt 600
				// s, length 3000 and gap 1200 give velocity 5, 240 s of travel and duration 360,
				// so tc = t0e + 360 s, provided 5 is not below DEFAULT_VELOCITY.
				double velocity = Math.max(length, DistanceUtils.distance(p0, p1)) / dt;
				if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
				int duration = (int) (dt - DistanceUtils.distance(p0, p1) / velocity); 
				tc = DateUtils.addSeconds(t0e, duration);
			}
			GpsTripInArray prev = new GpsTripInArray(uid, Transport.STAY, 
					Arrays.asList(new STPoint(t0s, tc, p0.getLon(), p0.getLat())));
			// When the trajectory has zero length, tc equals t1s and no departure point is
			// prepended, so the move gets no second point at its starting instant.
			if (!t1s.equals(tc)) traj.add(0, new STPoint(tc, p0.getLon(), p0.getLat()));
			GpsTripInArray next = new GpsTripInArray(uid, tripNext.getTransport(), traj);
			trips.addAll(Arrays.asList(prev, next));
		} else if (tripPrev.isMove() && tripNext.isStay()) {
			List<STPoint> traj = tripPrev.getTrajectory();
			double length = TrajectoryUtils.length(traj);
			Date tc = null;
			if (length == 0D) {
				tc = Date.class.cast(t0e.clone());
			} else {
				double velocity = Math.max(length, DistanceUtils.distance(p0, p1)) / dt;
				if (velocity < DEFAULT_VELOCITY) velocity = DEFAULT_VELOCITY;
				// Here tc is the estimated arrival, t0e plus travel time: a gap of 1200 at
				// velocity 5 gives t0e + 240 s, and the following stay restarts at tc.
				int duration = (int) (DistanceUtils.distance(p0, p1) / velocity);
				tc = DateUtils.addSeconds(t0e, duration);
			}
			if (!t0e.equals(tc)) traj.add(new STPoint(tc, p1.getLon(), p1.getLat()));
			GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj);
			GpsTripInArray next = new GpsTripInArray(uid, Transport.STAY, 
					Arrays.asList(new STPoint(tc, t1e, p1.getLon(), p1.getLat())));
			trips.addAll(Arrays.asList(prev, next));
		} else if (tripPrev.isMove() && tripNext.isMove()) {
			// Half of dt, truncated by long division, times the meeting point pc; a 600 s gap
			// gives tc = t0e + 300 s, which ends the first trajectory and starts the second.
			Date tc = DateUtils.addSeconds(t0e, (int) (dt / 2L));
			List<STPoint> traj0 = tripPrev.getTrajectory();
			traj0.add(new STPoint(tc, pc.getLon(), pc.getLat()));
			GpsTripInArray prev = new GpsTripInArray(uid, tripPrev.getTransport(), traj0);
			List<STPoint> traj1 = tripNext.getTrajectory();
			traj1.add(0, new STPoint(tc, pc.getLon(), pc.getLat()));
			GpsTripInArray next = new GpsTripInArray(uid, tripNext.getTransport(), traj1);
			trips.addAll(Arrays.asList(prev, next));
		}
		return trips;
	}
}
