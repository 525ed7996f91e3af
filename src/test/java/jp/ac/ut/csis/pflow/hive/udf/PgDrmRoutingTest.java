/*
 * Routes over the test network that PgrTestNetwork writes into the pflowdrm database. The network
 * is removed in the finally block, so it is also removed when an assertion fails.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.ac.ut.csis.pflow.routing.pgr.PgrTestNetwork;

class PgDrmRoutingTest {
	@Test
	void routesAlongDrm() throws Exception {
		PgrTestNetwork.insert("pflowdrm");
		try {
			PgDrmRouting udf = new PgDrmRouting();
			// default mode VEHICLE: over the expressway B-C
			assertEquals(Arrays.asList("137.50000000|35.50000000", "137.51000000|35.50000000", "137.51500000|35.50800000",
					"137.52000000|35.50000000"), udf.evaluate(137.5001, 35.5002, 137.52, 35.5));
			// A ten-minute trip in mode 0 gives 11 points, one a minute from 08:00 to 08:10
			// inclusive, with the first and last at the origin and the destination.
			List<String> traj = udf.evaluate("2008-10-01 08:00:00", 137.5, 35.5, "2008-10-01 08:10:00", 137.52, 35.5, 0);
			assertEquals(11, traj.size());
			assertEquals("2008-10-01 08:00:00|137.50000000|35.50000000", traj.get(0));
			assertEquals("2008-10-01 08:10:00|137.52000000|35.50000000", traj.get(10));
		} finally {
			PgrTestNetwork.delete("pflowdrm");
		}
	}
}
