package jp.ac.ut.csis.pflow.routing2.matching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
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
	/** metres per degree of latitude */
	private static final double METER_PER_DEGREE = 111320d;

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
		double margin = Collections.max(radii);
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (LonLat p : points) {
			x0 = Math.min(x0, p.getLon());
			y0 = Math.min(y0, p.getLat());
			x1 = Math.max(x1, p.getLon());
			y1 = Math.max(y1, p.getLat());
		}
		double dy = margin / METER_PER_DEGREE;
		double dx = dy / Math.cos(Math.toRadians(Math.max(Math.abs(y0), Math.abs(y1))));
		Network subnet = new Network(false, true);
		for (Link link : network.listLinks()) {
			for (Node node : new Node[] { link.getSourceNode(), link.getTargetNode() }) {
				if (x0 - dx <= node.getLon() && node.getLon() <= x1 + dx && y0 - dy <= node.getLat() && node.getLat() <= y1 + dy) {
					subnet.addLink(link);
					break;
				}
			}
		}
		_matchingNetwork = subnet;

		// nearest node of each point within its distance
		List<Node> candidates = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			Node nearest = null;
			double mindist = radii.get(i);
			for (Node node : subnet.listNodes()) {
				double d = DistanceUtils.distance(node, points.get(i));
				if (d <= mindist) {
					mindist = d;
					nearest = node;
				}
			}
			if (nearest != null && (candidates.isEmpty() || candidates.get(candidates.size() - 1) != nearest)) {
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
