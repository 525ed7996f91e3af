package jp.ac.ut.csis.pflow.routing2.matching;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;

/**
 * result of map matching: the nearest link, the nearest point on it and the distance (m).
 * With no link in range, the link and point are null and the distance is Double.MAX_VALUE.
 */
public class MatchingResult {
	/** nearest link */
	private Link _nearestLink;
	/** nearest point on the link */
	private LonLat _nearestPoint;
	/** distance (m) */
	private double _distance;

	public MatchingResult(Link nearestLink, LonLat nearestPoint, double distance) {
		_nearestLink = nearestLink;
		_nearestPoint = nearestPoint;
		_distance = distance;
	}

	public Link getNearestLink() {
		return _nearestLink;
	}

	public LonLat getNearestPoint() {
		return _nearestPoint;
	}

	public double getDistance() {
		return _distance;
	}
}
