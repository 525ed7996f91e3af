package jp.ac.ut.csis.pflow.routing2.res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * road/rail network: links and their nodes, looked up by ID.
 * A link is passed both ways unless it is one-way.
 */
public class Network {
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

	/**
	 * @return node of the ID, or null
	 */
	public Node getNode(String nodeID) {
		return _nodes.get(nodeID);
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
}
