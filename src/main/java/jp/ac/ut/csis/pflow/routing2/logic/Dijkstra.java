package jp.ac.ut.csis.pflow.routing2.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;
import jp.ac.ut.csis.pflow.routing2.res.Route;

/**
 * Dijkstra's shortest path by the link cost
 */
public class Dijkstra implements IRoutingLogic {
	/** link cost */
	private ILinkCost _linkCost;

	public Dijkstra(ILinkCost linkCost) {
		_linkCost = linkCost;
	}

	public ILinkCost getLinkCost() {
		return _linkCost;
	}

	/**
	 * route between the nodes nearest to the origin and to the destination
	 * @return route, or null if there is none
	 */
	public Route getRoute(Network network, double x0, double y0, double x1, double y1) {
		if (network == null || network.isEmpty()) {
			return null;
		}
		return getRoute(network, network.nearestNode(new LonLat(x0, y0)), network.nearestNode(new LonLat(x1, y1)));
	}

	@Override
	public Route getRoute(Network network, Node depnode, Node arrnode) {
		Map<String, Double> costs = new HashMap<>();
		Map<String, Link> prevLinks = new HashMap<>();
		PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		costs.put(depnode.getNodeID(), 0d);
		queue.add(new Object[] { depnode, 0d });
		while (!queue.isEmpty()) {
			Object[] entry = queue.poll();
			Node node = (Node) entry[0];
			double cost = (Double) entry[1];
			if (cost > costs.get(node.getNodeID())) {
				continue; // already settled with a lower cost
			}
			if (node.getNodeID().equals(arrnode.getNodeID())) {
				break;
			}
			for (Link link : network.listLinks(node)) {
				Node next = null;
				if (link.getSourceNode().getNodeID().equals(node.getNodeID())) {
					next = link.getTargetNode();
				} else if (!link.isOneWay()) {
					next = link.getSourceNode();
				} else {
					continue;
				}
				double c = cost + _linkCost.getCost(link);
				Double old = costs.get(next.getNodeID());
				if (c < Double.POSITIVE_INFINITY && (old == null || c < old)) {
					costs.put(next.getNodeID(), c);
					prevLinks.put(next.getNodeID(), link);
					queue.add(new Object[] { next, c });
				}
			}
		}
		if (!costs.containsKey(arrnode.getNodeID())) {
			return null;
		}
		// trace back from the arrival node
		List<Node> nodes = new ArrayList<>();
		List<Link> links = new ArrayList<>();
		Node node = arrnode;
		nodes.add(node);
		while (!node.getNodeID().equals(depnode.getNodeID())) {
			Link link = prevLinks.get(node.getNodeID());
			node = link.getSourceNode().getNodeID().equals(node.getNodeID()) ? link.getTargetNode() : link.getSourceNode();
			links.add(link);
			nodes.add(node);
		}
		Collections.reverse(nodes);
		Collections.reverse(links);
		return new Route(nodes, links, costs.get(arrnode.getNodeID()));
	}

	/**
	 * polyline of the route along its links' geometry
	 * @param network network of the route
	 * @param route route
	 * @return polyline; the route nodes when the route has no link
	 */
	public List<LonLat> fillRouteGeometry(Network network, Route route) {
		List<Node> nodes = route.listNodes();
		if (route.listLinks().isEmpty()) {
			return new ArrayList<LonLat>(nodes);
		}
		List<LonLat> polyline = new ArrayList<>();
		for (int i = 0; i < route.listLinks().size(); i++) {
			Link link = route.listLinks().get(i);
			List<LonLat> line = new ArrayList<>(link.getLineString());
			if (!link.getSourceNode().getNodeID().equals(nodes.get(i).getNodeID())) {
				Collections.reverse(line); // passed from target to source
			}
			for (LonLat p : line) {
				if (polyline.isEmpty() || !polyline.get(polyline.size() - 1).equals(p)) {
					polyline.add(p);
				}
			}
		}
		return polyline;
	}
}
