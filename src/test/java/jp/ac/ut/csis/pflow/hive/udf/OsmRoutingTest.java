package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsmRoutingTest {
	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdrm");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdrm");
	}

	@Test
	void routeFollowsTheLinks() {
		// not the straight line: the route passes the bend of link 7135101; timed, one point a minute along it
		assertEquals("LINESTRING(135.5 34.5,135.5025 34.501,135.505 34.5,135.51 34.5)", new OsmRouting().evaluate(135.5, 34.5, 135.51, 34.5));
		assertEquals("LINESTRING(135.5 34.5,135.5031673626814 34.50073305492744,135.5064823403604 34.5,135.51 34.5)",
				new OsmRouting().evaluate("2024-01-01 08:00:00", 135.5, 34.5, "2024-01-01 08:03:00", 135.51, 34.5));
	}
}
