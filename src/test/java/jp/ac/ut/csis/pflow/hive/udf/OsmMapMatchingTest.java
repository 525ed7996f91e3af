package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsmMapMatchingTest {
	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdrm");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdrm");
	}

	@Test
	void matchesOntoNearestLink() {
		// 22 m north of link 7135102 of osm.japan_road
		List<Double> res = new OsmMapMatching().evaluate(135.5075, 34.5002);
		assertEquals(135.5075, res.get(0), 1e-9);
		assertEquals(34.5, res.get(1), 1e-9);
		assertEquals(22.2, res.get(2), 0.5);
		assertEquals(7135102d, res.get(3));
	}
}
