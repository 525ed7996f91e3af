package jp.ac.ut.csis.pflow.routing2.logic;

import java.util.Hashtable;
import java.util.Map;

import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

/**
 * Dial's assignment: holder of its node weights
 */
public class Dial {

	/**
	 * initial node weights of Dial's assignment
	 */
	public static class DialWeight {
		/**
		 * @return weight 1.0 on the arrival node only
		 */
		protected Map<Node, Double> createInitialWeights(Network network, Node depnode, Node arrnode) {
			Map<Node, Double> weights = new Hashtable<>();
			weights.put(arrnode, 1.0);
			return weights;
		}
	}
}
