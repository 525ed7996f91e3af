/*
 * Map-matches each point of a trajectory string against the network that PgNetworkFixture writes
 * into the osmrouting database before all tests and removes after them.
 */
package jp.ac.ut.csis.pflow.infotrack.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InfotrackMapMatchingUDFTest {
	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("osmrouting");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("osmrouting");
	}

	@Test
	void tagsEachPointWithItsLink() {
		// the second point is 30 km from every link
		Text res = new InfotrackMapMatchingUDF().evaluate(new Text("1|2024-01-01 08:00:00|34.5001|135.5001;2|2024-01-01 08:01:00|34.7|135.9"));
		// Each point gains its link id as a fifth field, or "-" when no link is near, and its
		// coordinates are rewritten with six decimals.
		assertEquals("1|2024-01-01 08:00:00|34.500100|135.500100|7135101;2|2024-01-01 08:01:00|34.700000|135.900000|-", res.toString());
	}
}
