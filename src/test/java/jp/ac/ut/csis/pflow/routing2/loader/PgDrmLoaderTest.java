/*
 * Tests PgDrmLoader on data2503.drmallroad, which PgNetworkFixture fills before all tests and
 * clears after them. One case checks which link IDs a bounding box, or a DrmQueryCondition with a
 * margin and road types, brings into a Network. The other routes over a loaded network with
 * Dijkstra under vehicle costs and rebuilds a route's line with fillGeometry.
 */
package jp.ac.ut.csis.pflow.routing2.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Node;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgDrmLoaderTest {
	private final PgDrmLoader _loader = new PgDrmLoader("data2503.drmallroad");

	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdrm");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdrm");
	}

	private static Set<String> ids(Network net) {
		return net.listLinks().stream().map(Link::getLinkID).collect(Collectors.toSet());
	}

	@Test
	void boxMarginAndRoadTypes() throws SQLException {
		try (Connection con = PgNetworkFixture.connect("pflowdrm")) {
			// a single point: the 1000 m margin reaches link 103 (918 m east), not link 105 (14 km)
			assertEquals(Set.of("7135101", "7135102", "7135103", "7135104"), ids(_loader.load(con, new double[] { 135.5, 34.5, 135.5, 34.5 }, true)));
			// a condition widens by its own width (10 m: not 103) and keeps road types 1-5 only (not 104)
			Network net = _loader.load(new Network(false, true), con, new DrmQueryCondition(new double[] { 135.505, 34.5, 135.5, 34.5 }, 10, new int[] { 1, 2, 3, 4, 5 }, true));
			assertEquals(Set.of("7135101", "7135102"), ids(net));
			// The same box without a road type list also brings link 104 (road type 7) into net.
			assertEquals(Set.of("7135101", "7135102", "7135104"), ids(_loader.load(net, con, new DrmQueryCondition(new double[] { 135.505, 34.5, 135.5, 34.5 }, 10, true))));
		}
	}

	@Test
	void oneWayAndGeometryAlongRoute() throws SQLException {
		try (Connection con = PgNetworkFixture.connect("pflowdrm")) {
			Network net = _loader.load(con, new double[] { 135.5, 34.5, 135.51, 34.505 }, false);
			Dijkstra dijkstra = new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.VEHICLE));
			// link 103 runs from 004 to 003 only (oneway 2): 003 to 004 goes round by 002
			assertEquals(3, dijkstra.getRoute(net, 135.51, 34.5, 135.51, 34.505).listNodes().size());
			// From 004 to 003 link 103 runs in its allowed direction, giving a two-node route.
			assertEquals(2, dijkstra.getRoute(net, 135.51, 34.505, 135.51, 34.5).listNodes().size());
			// 003 -> 002 -> 001: link 102, then link 101 backwards through its bend
			List<Node> nodes = dijkstra.getRoute(net, 135.51, 34.5, 135.5, 34.5).listNodes();
			List<LonLat> line = _loader.fillGeometry(con, nodes);
			// Four points: the three nodes 003, 002 and 001 plus the single bend point of link
			// 101, at lat 34.501.
			assertEquals(4, line.size());
			assertEquals(135.51, line.get(0).getLon());
			assertEquals(34.501, line.get(2).getLat());
			assertEquals(135.5, line.get(3).getLon());
		}
	}
}
