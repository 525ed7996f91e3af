/*
 * Feeds PTRouting two subtrip lines of person 10001, given in reverse order, and checks the point
 * rows it writes over the road network that PgrTestNetwork inserts and, in finally, deletes again.
 * The line helper builds a tab-separated record in MapredPTParser output form. Only the subtrip
 * number, the transport code, the start and end times and the start and end longitudes vary.
 */
package jp.ac.ut.csis.pflow.mapred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ut.csis.pflow.routing.pgr.PgrTestNetwork;

class PTRoutingTest {
	/** a MapredPTParser output line of person 10001, trip 1 */
	private static String line(int sub, int tr, String t0, String t1, String lon0, String lon1) {
		return String.format("1_%08d\t13101\t1\t30\t2\t0\t13101\t1\t2008-10-01 08:00:00\t13102\t2\t2008-10-01 08:12:00\t3\t1.0\t1.0"
				+ "\t10001\t1\t2\t%d\t%d\t0\t2008-10-01 %s\t2008-10-01 %s\t10\t\t\t35.5\t137.5\t35.5\t137.53\t35.5\t%s\t35.5\t%s",
				sub, sub, tr, t0, t1, lon0, lon1);
	}

	@Test
	void routesSubtrips(@TempDir Path dir) throws Exception {
		PgrTestNetwork.insert("pflowdataset");
		try {
			// car (6) from A to C over the expressway, then code 99 on a straight line; given in reverse order
			Files.write(dir.resolve("in.txt"), Arrays.asList(line(2, 99, "08:10:00", "08:12:00", "137.52", "137.53"),
					line(1, 6, "08:00:00", "08:10:00", "137.5", "137.52")));
			String out = dir.resolve("out").toString();
			assertEquals(0, ToolRunner.run(new PTRouting(), new String[] { dir.resolve("in.txt").toString(), out }));
			List<String> res = Files.readAllLines(Path.of(out, "part-r-00000"));
			// 14 rows, one point per minute with both ends kept: 08:00-08:10 gives 11 for the car
			// subtrip and 08:10-08:12 gives 3 for subtrip 2, so 08:10 appears twice and subtrip 1
			// comes first despite the input order.
			assertEquals(14, res.size());
			assertEquals("10001_0001\t10001\t1\t1\t2008-10-01 08:00:00\t137.50000000\t35.50000000\t1\t30\t13101\t2\t3\t1.0\t1.0\t6",
					res.get(0));
			assertTrue(res.get(6).split("\t")[6].compareTo("35.505") > 0);
			assertTrue(res.get(13).startsWith("10001_0014\t10001\t1\t2\t2008-10-01 08:12:00\t137.53000000\t35.50000000\t"));
		} finally {
			PgrTestNetwork.delete("pflowdataset");
		}
	}
}
