package jp.ac.ut.csis.pflow.routing2.logic;

import jp.ac.ut.csis.pflow.routing2.res.Link;

/**
 * cost of passing a link
 */
public interface ILinkCost {
	/**
	 * @param link link
	 * @return cost of the link; Double.POSITIVE_INFINITY = impassable
	 */
	public double getCost(Link link);
}
