package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DrmMapMatchingTest {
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
		// 55 m north of the bend of link 7135101
		List<Double> res = new DrmMapMatching().evaluate(135.5025, 34.5015);
		assertEquals(135.5025, res.get(0), 1e-9);
		assertEquals(34.501, res.get(1), 1e-9);
		assertEquals(55.6, res.get(2), 0.5);
		assertEquals(7135101d, res.get(3));
	}
}
