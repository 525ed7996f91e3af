package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
		// not the straight line: the route passes the bend of link 7135101
		String wkt = new OsmRouting().evaluate(135.5, 34.5, 135.51, 34.5);
		assertTrue(wkt.startsWith("LINESTRING(") && wkt.contains("135.5025 34.501"), wkt);
	}
}
