package jp.ac.ut.csis.pflow.routing2.res;

import java.util.List;

/**
 * route: the nodes passed in order and the links between them
 */
public class Route {
	/** nodes in order */
	private List<Node> _nodes;
	/** links in order (one fewer than the nodes) */
	private List<Link> _links;
	/** total cost */
	private double _cost;

	public Route(List<Node> nodes, List<Link> links, double cost) {
		_nodes = nodes;
		_links = links;
		_cost = cost;
	}

	public List<Node> listNodes() {
		return _nodes;
	}

	public List<Link> listLinks() {
		return _links;
	}

	public double getCost() {
		return _cost;
	}
}
