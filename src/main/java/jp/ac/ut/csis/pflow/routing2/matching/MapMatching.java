package jp.ac.ut.csis.pflow.routing2.matching;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;

/**
 * point map matching: the link nearest to a point
 */
public class MapMatching {
	/**
	 * @return nearest link of the whole network
	 */
	public MatchingResult runMatching(Network network, LonLat p) {
		return runMatchingLink(network, p, Double.MAX_VALUE);
	}

	/**
	 * @param range search range (m), inclusive
	 * @return nearest link within the range
	 */
	public MatchingResult runMatchingLink(Network network, LonLat p, double range) {
		Link nearestLink = null;
		LonLat nearestPoint = null;
		double mindist = Double.MAX_VALUE;
		for (Link link : network.listLinks()) {
			LonLat q = DistanceUtils.nearestPoint(link.getLineString(), p);
			double d = DistanceUtils.distance(q, p);
			if (d <= range && d < mindist) {
				nearestLink = link;
				nearestPoint = q;
				mindist = d;
			}
		}
		return new MatchingResult(nearestLink, nearestPoint, mindist);
	}
}
