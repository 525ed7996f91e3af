/*
 * Handles two consecutive stays: check accepts any stay-stay pair, and organize decides by the
 * distance between the first stay's end point and the second's start point. Nearby stays merge
 * into one stay at their midpoint covering both spans. Distant stays are kept and joined by a
 * two-point UNKNOWN trip.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.Transport;

import org.apache.commons.lang.time.DateUtils;

public class OrganizeStay2Stay implements ITripOrganizer {

	public OrganizeStay2Stay() {}
	/**
	 * check the condition
	 */
	@Override
	public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext) {
		if (tripPrev.isStay() && tripNext.isStay()) return true;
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
		LonLat pc = new LonLat((p0.getLon() + p1.getLon()) / 2D, (p0.getLat() + p1.getLat()) / 2D);
		
		Date t0s = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtStart();
		Date t0e = tripPrev.isMove() ? p0.getTimeStamp() : p0.getDtEnd();
		Date t1s = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtStart();
		Date t1e = tripNext.isMove() ? p1.getTimeStamp() : p1.getDtEnd();
		long dt = STPoint.getDuration(t0e, t1s) / 1000L;
		
		List<GpsTripInArray> trips = new ArrayList<GpsTripInArray>();
		// Each side of the condition pairs both dt outcomes, so only dd < DISTANCE_THRESHOLD
		// decides the branch.
		if ((dd < DISTANCE_THRESHOLD && dt < TIME_THRESHOLD) || (dd < DISTANCE_THRESHOLD && dt >= TIME_THRESHOLD)) {
			trips.add(new GpsTripInArray(uid, Transport.STAY, 
					Arrays.asList(new STPoint(t0s, t1e, pc.getLon(), pc.getLat()))));
		} else if ((dd >= DISTANCE_THRESHOLD && dt < TIME_THRESHOLD) || (dd >= DISTANCE_THRESHOLD && dt >= TIME_THRESHOLD)) {
			Date t0 = t0e, t1 = t1s;
			// With no gap the connecting trip would take no time, so dd/DEFAULT_VELOCITY,
			// truncated to whole seconds, is split across both sides. For example, 100 s moves t0
			// back 50 s and t1 forward 50 s, and p0 and p1 get their spans reset to match.
			if (dt == 0L) {
				double time = (int) (dd / OrganizeStay2Stay.DEFAULT_VELOCITY);
				t0 = DateUtils.addSeconds(t0, (int) (-time / 2D));
				t1 = DateUtils.addSeconds(t1, (int) (time / 2D));
				p0.setTimeSpan(t0s, t0);
				p1.setTimeSpan(t1, t1e);
			}
			List<STPoint> traj = new ArrayList<STPoint>();
			traj.add(new STPoint(t0, p0.getLon(), p0.getLat()));
			traj.add(new STPoint(t1, p1.getLon(), p1.getLat()));
			GpsTripInArray mid = new GpsTripInArray(uid, Transport.UNKNOWN, traj);
			trips.addAll(Arrays.asList(tripPrev, mid, tripNext));
		}
		return trips;
	}

}
