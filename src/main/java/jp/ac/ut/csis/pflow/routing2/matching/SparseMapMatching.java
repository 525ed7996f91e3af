package jp.ac.ut.csis.pflow.routing2.matching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.IRoutingLogic;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;
import jp.ac.ut.csis.pflow.routing2.res.Route;

/**
 * sparse map matching: each point is matched to its nearest node within the distance, and
 * the route runs through those nodes in order. Routing is done on the matching network, the
 * links of the given network within the points' box widened by the distance (the given network
 * is not changed).
 */
public class SparseMapMatching {
	/** routing logic */
	private IRoutingLogic _logic;
	/** network of the last matching */
	private Network _matchingNetwork;

	/**
	 * matching with Dijkstra by link length
	 */
	public SparseMapMatching() {
		this(new Dijkstra(new OsmLinkCost()));
	}

	public SparseMapMatching(IRoutingLogic logic) {
		_logic = logic;
		_matchingNetwork = null;
	}

	public IRoutingLogic getRoutingLogic() {
		return _logic;
	}

	public Network getMatchingNetwork() {
		return _matchingNetwork;
	}

	/**
	 * @param network network (not changed)
	 * @param trajectory points
	 * @param dist distance (m) of a point to its node
	 * @return route, or null if no point has a node in range or a part has no route
	 */
	public Route runSparseMapMatching(Network network, List<STPoint> trajectory, double dist) {
		return runMatching(network, trajectory, Collections.nCopies(trajectory.size(), dist));
	}

	/**
	 * @param radii distance (m) of each point to its node
	 */
	protected Route runMatching(Network network, List<? extends LonLat> points, List<Double> radii) {
		_matchingNetwork = null;
		if (network == null || points.isEmpty()) {
			return null;
		}
		// matching network: links with a node in the box widened by the largest distance
		Network subnet = network.subNetwork(PgDrmLoader.createRect(points), Collections.max(radii));
		_matchingNetwork = subnet;

		// nearest node of each point within its distance
		List<Node> candidates = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			Node nearest = subnet.nearestNode(points.get(i));
			if (nearest != null && DistanceUtils.distance(nearest, points.get(i)) <= radii.get(i)
					&& (candidates.isEmpty() || candidates.get(candidates.size() - 1) != nearest)) {
				candidates.add(nearest);
			}
		}
		if (candidates.isEmpty()) {
			return null;
		}

		// route through the candidates in order
		List<Node> nodes = new ArrayList<>();
		List<Link> links = new ArrayList<>();
		double cost = 0;
		nodes.add(candidates.get(0));
		for (int i = 1; i < candidates.size(); i++) {
			Route route = _logic.getRoute(subnet, candidates.get(i - 1), candidates.get(i));
			if (route == null) {
				return null;
			}
			nodes.addAll(route.listNodes().subList(1, route.listNodes().size()));
			links.addAll(route.listLinks());
			cost += route.getCost();
		}
		return new Route(nodes, links, cost);
	}
}
