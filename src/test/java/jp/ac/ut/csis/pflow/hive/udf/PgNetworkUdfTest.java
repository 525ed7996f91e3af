package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DrmMapMatching, OsmMapMatching and OsmRouting on the network of PgNetworkFixture in pflowdrm. */
class PgNetworkUdfTest {
	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdrm");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdrm");
	}

	@Test
	void drmMapMatching() {
		// 55 m north of the bend of link 7135101
		List<Double> res = new DrmMapMatching().evaluate(135.5025, 34.5015);
		assertEquals(135.5025, res.get(0), 1e-9);
		assertEquals(34.501, res.get(1), 1e-9);
		assertEquals(55.6, res.get(2), 0.5);
		assertEquals(7135101d, res.get(3));
	}

	@Test
	void osmMapMatching() {
		// 22 m north of link 7135102 of osm.japan_road
		List<Double> res = new OsmMapMatching().evaluate(135.5075, 34.5002);
		assertEquals(135.5075, res.get(0), 1e-9);
		assertEquals(34.5, res.get(1), 1e-9);
		assertEquals(22.2, res.get(2), 0.5);
		assertEquals(7135102d, res.get(3));
	}

	@Test
	void osmRouting() {
		// not the straight line: the route passes the bend of link 7135101; timed, one point a minute along it
		assertEquals("LINESTRING(135.5 34.5,135.5025 34.501,135.505 34.5,135.51 34.5)", new OsmRouting().evaluate(135.5, 34.5, 135.51, 34.5));
		assertEquals("LINESTRING(135.5 34.5,135.5031673626814 34.50073305492744,135.5064823403604 34.5,135.51 34.5)",
				new OsmRouting().evaluate("2024-01-01 08:00:00", 135.5, 34.5, "2024-01-01 08:03:00", 135.51, 34.5));
	}
}
