/*
 * Checks PgRouting with a PgrDrmLocalRoadVelQuery cost query on the PgrTestNetwork roads, inserted
 * once before all tests and deleted after them. The route helper opens a connection per call, asks
 * getRoutes for routes between two points and joins the nodes of the first route into a "lon
 * lat,..." string, or returns null when getRoutes does. The cases cover the RoadQuery04gkn mapping
 * from transport codes to modes, one-way links and how end points are snapped to nodes.
 */
package jp.ac.ut.csis.pflow.routing.pgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.pt.interpolation.roadquery.RoadQuery04gkn;
import jp.ac.ut.csis.pflow.routing.pgr.query.IDrmVelocity.Mode;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrDrmLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;

class PgRoutingTest {
	@BeforeAll
	static void setUp() throws Exception {
		PgrTestNetwork.insert("pflowdataset");
	}

	@AfterAll
	static void tearDown() throws Exception {
		PgrTestNetwork.delete("pflowdataset");
	}

	/** route points as "lon lat,..." ; null when there is no route */
	private static String route(int mode, double x0, double y0, double x1, double y1, boolean withGeometry) throws Exception {
		try (Connection con = PgrTestNetwork.connect("pflowdataset")) {
			List<Route> routes = new PgRouting(new PgrDrmLocalRoadVelQuery(3000d, mode)).getRoutes(con, x0, y0, x1, y1, withGeometry);
			if (routes == null) {
				return null;
			}
			StringBuilder buf = new StringBuilder();
			for (LonLat p : routes.get(0).listNodes()) {
				buf.append(buf.length() > 0 ? "," : "").append(p.getLon()).append(" ").append(p.getLat());
			}
			return buf.toString();
		}
	}

	@Test
	void modeGivesSpeedAndCost() throws Exception {
		RoadQuery04gkn rq = new RoadQuery04gkn();
		assertEquals(Mode.VEHICLE.getMode(), rq.getRoadQueryMode(6));
		assertEquals(Mode.BUS.getMode(), rq.getRoadQueryMode(10));
		assertEquals(Mode.WALK.getMode(), rq.getRoadQueryMode(12));
		// a car takes the longer but faster expressway; a walker may not and goes through E
		assertEquals("137.51 35.5,137.515 35.508,137.52 35.5", route(rq.getRoadQueryMode(6), 137.51, 35.5, 137.52, 35.5, true));
		assertEquals("137.51 35.5,137.52 35.5", route(Mode.VEHICLE.getMode(), 137.51, 35.5, 137.52, 35.5, false));
		assertEquals("137.51 35.5,137.515 35.495,137.52 35.5", route(rq.getRoadQueryMode(1), 137.51, 35.5, 137.52, 35.5, true));
	}

	@Test
	void oneWayEdges() throws Exception {
		// A to B runs along the national road in its one-way direction, so a car goes straight.
		assertEquals("137.5 35.5,137.51 35.5", route(Mode.VEHICLE.getMode(), 137.5, 35.5, 137.51, 35.5, true));
		// B to A is against that direction, so a car detours over the city roads through D at
		// 137.505 35.505.
		assertEquals("137.51 35.5,137.505 35.505,137.5 35.5", route(Mode.VEHICLE.getMode(), 137.51, 35.5, 137.5, 35.5, true));
		// A walker is expected to take link A-B backwards despite its one-way flag.
		assertEquals("137.51 35.5,137.5 35.5", route(Mode.WALK.getMode(), 137.51, 35.5, 137.5, 35.5, true));
	}

	@Test
	void snapsOriginAndDestination() throws Exception {
		// Points some 40 to 60 m off A and B snap to those nodes, so the route begins and ends
		// exactly there.
		assertEquals("137.5 35.5,137.51 35.5", route(Mode.TAXI.getMode(), 137.4995, 35.4997, 137.5102, 35.5003, true));
		// Both points snap to C, so the result is a two-point route at one node, not null.
		assertEquals("137.52 35.5,137.52 35.5", route(Mode.TAXI.getMode(), 137.5201, 35.5, 137.5202, 35.5001, true));
		// no link within the range
		assertNull(route(Mode.TAXI.getMode(), 137.9, 35.9, 137.91, 35.9, true));
	}
}
