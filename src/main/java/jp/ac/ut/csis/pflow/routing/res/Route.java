package jp.ac.ut.csis.pflow.routing.res;

import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * route found by pgRouting: its points from the origin to the destination.
 */
public class Route {
	/** route points */
	private List<LonLat> _nodes;

	/**
	 * @param nodes route points in order
	 */
	public Route(List<LonLat> nodes) {
		_nodes = nodes;
	}

	/** @return route points (lon/lat) in order */
	public List<? extends LonLat> listNodes() {
		return _nodes;
	}
}
