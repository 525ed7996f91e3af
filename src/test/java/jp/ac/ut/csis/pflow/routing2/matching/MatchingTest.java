/*
 * Checks sparse map matching on a four-node graph where a-b-c costs 1680 (two links of 840) and
 * a-d-c only 200. Points near a, b and c force the route through b; dropping the middle point, or
 * giving it a radius too small to reach a node, lets the cheaper a-d-c win. The matcher is
 * expected to match on a network object other than the one passed, leaving that one at four links.
 * It is also expected to return null with a 10 m radius or a null network.
 */
package jp.ac.ut.csis.pflow.routing2.matching;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.junit.jupiter.api.Test;

class MatchingTest {
	static Node a = new Node("a", 29.00, 41.00), b = new Node("b", 29.01, 41.00), c = new Node("c", 29.02, 41.00),
			d = new Node("d", 29.01, 41.01);

	/** a-b-c along lat 41.00, and a shorter a-d-c */
	static Network network() {
		Network n = new Network(false, true);
		n.addLink(new Link("1", a, b, 840, false));
		n.addLink(new Link("2", b, c, 840, false));
		n.addLink(new Link("3", a, d, 100, false));
		n.addLink(new Link("4", d, c, 100, false));
		return n;
	}

	static STPoint p(double lon, double lat) {
		return new STPoint(new Date(), lon, lat);
	}

	@Test
	void sparseMatchingThroughIntermediateNodes() {
		Network n = network();
		// The points lie about 28, 24 and 20 m from a, b and c: inside 100 m but outside 10 m.
		List<STPoint> traj = Arrays.asList(p(29.0002, 41.0002), p(29.0099, 40.9998), p(29.0198, 41.0001));
		SparseMapMatching matching = new SparseMapMatching(new Dijkstra(new OsmLinkCost()));
		// b is passed although a-d-c is shorter
		Route r = matching.runSparseMapMatching(n, traj, 100);
		assertEquals(Arrays.asList(a, b, c), r.listNodes());
		assertEquals(4, n.listLinks().size());
		assertNotSame(n, matching.getMatchingNetwork());
		// without the middle point the shorter way is taken
		r = matching.runSparseMapMatching(n, Arrays.asList(traj.get(0), traj.get(2)), 100);
		assertEquals(Arrays.asList(a, d, c), r.listNodes());
		// no node within 10 m
		assertNull(matching.runSparseMapMatching(n, traj, 10));
		// one radius per point: the middle one reaches no node and is skipped
		r = new CdrSparseMapMatching(new Dijkstra(new OsmLinkCost())).runSparseMapMatching(n, traj,
				Arrays.asList(100d, 10d, 100d));
		assertEquals(Arrays.asList(a, d, c), r.listNodes());
		assertNull(new SparseMapMatching().runSparseMapMatching(null, traj, 100));
	}
}
