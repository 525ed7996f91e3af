package jp.ac.ut.csis.pflow.routing2.logic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.junit.jupiter.api.Test;

class DijkstraTest {
	static Node a = new Node("a", 29.00, 41.00), b = new Node("b", 29.01, 41.00), c = new Node("c", 29.02, 41.00),
			d = new Node("d", 29.01, 41.01);

	/** a-b 100, b-c 100, a-c 250, a-d 50 (with a bend), d-c 120 (one-way d to c if asked) */
	static Network network(boolean oneway) {
		Network n = new Network(false, true);
		n.addLink(new Link("1", a, b, 100, false));
		n.addLink(new Link("2", b, c, 100, false));
		n.addLink(new Link("3", a, c, 250, false));
		Link ad = new Link("4", a, d, 50, false);
		ad.setLineString(Arrays.asList(a, new LonLat(29.005, 41.008), d));
		n.addLink(ad);
		n.addLink(new Link("5", d, c, 120, oneway));
		return n;
	}

	static String ids(Route r) {
		StringBuilder buf = new StringBuilder();
		r.listNodes().forEach(x -> buf.append(x.getNodeID()));
		return buf.toString();
	}

	@Test
	void shortestPathOnHandCheckedGraph() {
		Dijkstra logic = new Dijkstra(new OsmLinkCost());
		Network n = network(false);
		// O and D snap to the nearest nodes a and c
		Route r = logic.getRoute(n, 29.0001, 41.0001, 29.0199, 40.9999);
		assertEquals("adc", ids(r));
		assertEquals(170, r.getCost(), 1e-9);
		// backwards: link a-d passed from d to a, its bend reversed
		r = logic.getRoute(n, c.getLon(), c.getLat(), a.getLon(), a.getLat());
		assertEquals("cda", ids(r));
		List<LonLat> line = logic.fillRouteGeometry(n, r);
		assertEquals(Arrays.asList(c, d, new LonLat(29.005, 41.008), a), line);
		// same node at both ends
		assertEquals("a", ids(logic.getRoute(n, 29.0, 41.0, 29.0, 41.0)));
	}

	@Test
	void oneWayAndNoRoute() {
		Dijkstra logic = new Dijkstra(new OsmLinkCost());
		Network n = network(true);
		assertEquals("adc", ids(logic.getRoute(n, a, c)));
		assertEquals("cba", ids(logic.getRoute(n, c, a)));
		assertEquals(200, logic.getRoute(n, c, a).getCost(), 1e-9);
		assertNull(logic.getRoute(new Network(false, true), 29, 41, 29.1, 41.1));
		// walkers may not use an expressway (DRM road class 1)
		Network drm = new Network(false, true);
		drm.addLink(new Link("1", a, b, 100, false, 1));
		assertNull(new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.WALK)).getRoute(drm, a, b));
		assertEquals(9, new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.valueOf(5))).getRoute(drm, a, b).getCost(), 1e-9);
	}
}
