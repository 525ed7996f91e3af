package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import jp.ac.ut.csis.pflow.routing2.res.Node;

/**
 * A station node of the rail network.
 */
public class EkiDataNode extends Node {
	public EkiDataNode(String nodeID, double lon, double lat) {
		super(nodeID, lon, lat);
	}
}
