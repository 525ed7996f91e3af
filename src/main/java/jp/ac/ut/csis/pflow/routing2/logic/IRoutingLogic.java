package jp.ac.ut.csis.pflow.routing2.logic;

import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;
import jp.ac.ut.csis.pflow.routing2.res.Route;

/**
 * routing logic between two nodes of a network
 */
public interface IRoutingLogic {
	/**
	 * @return route from depnode to arrnode, or null if there is none
	 */
	public Route getRoute(Network network, Node depnode, Node arrnode);
}
