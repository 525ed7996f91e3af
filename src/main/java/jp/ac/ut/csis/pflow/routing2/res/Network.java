package jp.ac.ut.csis.pflow.routing2.res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * road/rail network: links and their nodes, kept by ID.
 * A link is passed both ways unless it is one-way.
 */
public class Network {
	/** metres per degree of latitude */
	private static final double METER_PER_DEGREE = 111319.49;

	/** nodes by ID */
	private Map<String, Node> _nodes;
	/** links by ID */
	private Map<String, Link> _links;
	/** links touching each node, by node ID */
	private Map<String, List<Link>> _adjacency;

	/**
	 * create an empty network; callers pass (false, true): the flags are not used
	 */
	public Network(boolean directed, boolean withGeometry) {
		_nodes = new LinkedHashMap<>();
		_links = new LinkedHashMap<>();
		_adjacency = new HashMap<>();
	}

	/**
	 * add a link and its nodes; a link whose ID is already there is not added again
	 * @param link link
	 */
	public void addLink(Link link) {
		if (_links.containsKey(link.getLinkID())) {
			return;
		}
		_links.put(link.getLinkID(), link);
		for (Node node : new Node[] { link.getSourceNode(), link.getTargetNode() }) {
			if (!_nodes.containsKey(node.getNodeID())) {
				_nodes.put(node.getNodeID(), node);
				_adjacency.put(node.getNodeID(), new ArrayList<Link>());
			}
			_adjacency.get(node.getNodeID()).add(link);
		}
	}

	public boolean isEmpty() {
		return _links.isEmpty();
	}

	public Collection<Link> listLinks() {
		return _links.values();
	}

	public Collection<Node> listNodes() {
		return _nodes.values();
	}

	/**
	 * @return links whose source or target is the node
	 */
	public List<Link> listLinks(Node node) {
		List<Link> links = _adjacency.get(node.getNodeID());
		return links != null ? links : Collections.<Link>emptyList();
	}

	/**
	 * @return node nearest to the point, null if there is none
	 */
	public Node nearestNode(LonLat p) {
		Node nearest = null;
		double mindist = Double.MAX_VALUE;
		for (Node node : _nodes.values()) {
			double d = DistanceUtils.distance(node, p);
			if (d < mindist) {
				mindist = d;
				nearest = node;
			}
		}
		return nearest;
	}

	/**
	 * @param bbox {x0,y0,x1,y1}, corners in any order
	 * @param margin (m) the box is widened by
	 * @return new network of the links with a node in the widened box
	 */
	public Network subNetwork(double[] bbox, double margin) {
		double[] rect = widen(bbox, margin);
		Network subnet = new Network(false, true);
		for (Link link : _links.values()) {
			for (Node node : new Node[] { link.getSourceNode(), link.getTargetNode() }) {
				if (rect[0] <= node.getLon() && node.getLon() <= rect[2] && rect[1] <= node.getLat() && node.getLat() <= rect[3]) {
					subnet.addLink(link);
					break;
				}
			}
		}
		return subnet;
	}

	/**
	 * @param bbox {x0,y0,x1,y1}, corners in any order
	 * @param margin (m)
	 * @return {minLon,minLat,maxLon,maxLat} widened by the margin
	 */
	public static double[] widen(double[] bbox, double margin) {
		double x0 = Math.min(bbox[0], bbox[2]);
		double x1 = Math.max(bbox[0], bbox[2]);
		double y0 = Math.min(bbox[1], bbox[3]);
		double y1 = Math.max(bbox[1], bbox[3]);
		double dy = margin / METER_PER_DEGREE;
		double dx = dy / Math.cos(Math.toRadians(Math.max(Math.abs(y0), Math.abs(y1))));
		return new double[] { x0 - dx, y0 - dy, x1 + dx, y1 + dy };
	}
}
