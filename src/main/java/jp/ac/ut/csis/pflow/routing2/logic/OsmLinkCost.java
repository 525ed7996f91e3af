package jp.ac.ut.csis.pflow.routing2.logic;

import jp.ac.ut.csis.pflow.routing2.res.Link;

/**
 * OSM link cost: the link length (m)
 */
public class OsmLinkCost implements ILinkCost {
	@Override
	public double getCost(Link link) {
		return link.getLength();
	}
}
