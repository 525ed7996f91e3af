package jp.ac.ut.csis.pflow.routing2.res;

import jp.ac.ut.csis.pflow.geom.LonLat;

/**
 * network node: a location with an identifier
 */
public class Node extends LonLat {
	/** serial version UID */
	private static final long serialVersionUID = 3036785125449381744L;

	/** node ID */
	private String _nodeID;

	/**
	 * create a node
	 * @param nodeID node ID
	 * @param lon longitude
	 * @param lat latitude
	 */
	public Node(String nodeID, double lon, double lat) {
		super(lon, lat);
		_nodeID = nodeID;
	}

	/**
	 * @return node ID
	 */
	public String getNodeID() {
		return _nodeID;
	}
}
