package jp.ac.ut.csis.pflow.geom;

import java.util.List;

/**
 * a trip: a trajectory of STPoints (the caller's list and points are kept as they are)
 *
 */
public class Trip {

	/** trajectory */
	private List<STPoint> _trajectory;

	/**
	 * @param trajectory trajectory
	 */
	public Trip(List<STPoint> trajectory) {
		_trajectory = trajectory;
	}

	/**
	 * @param userId user ID (not kept: no caller reads it)
	 * @param tripId trip ID (not kept: no caller reads it)
	 * @param trajectory trajectory
	 */
	public Trip(String userId, String tripId, List<STPoint> trajectory) {
		this(trajectory);
	}

	/**
	 * @return the trajectory list itself
	 */
	public List<STPoint> getTrajectory() {
		return _trajectory;
	}

	public void setTrajectory(List<STPoint> trajectory) {
		_trajectory = trajectory;
	}

	/**
	 * @return first point
	 */
	public STPoint getOrigin() {
		return _trajectory.get(0);
	}

	/**
	 * @return last point
	 */
	public STPoint getDestination() {
		return _trajectory.get(_trajectory.size() - 1);
	}

	/**
	 * @return milliseconds from the start of the origin to the end of the destination
	 */
	public long getDuration() {
		return STPoint.getDuration(getOrigin().getDtStart(), getDestination().getDtEnd());
	}

	/**
	 * @return trip length in metres
	 */
	public double tripLength() {
		return TrajectoryUtils.length(_trajectory);
	}

	@Override
	public String toString() {
		return String.valueOf(_trajectory);
	}
}
