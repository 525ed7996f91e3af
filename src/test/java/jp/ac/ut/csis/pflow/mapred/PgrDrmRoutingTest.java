/*
 * Runs PgrDrmRouting on CSV records made by row and checks the one-minute segments it writes, each
 * row carrying a start and an end time and position. A person's records are ordered by trip and
 * subtrip number before a stay (transport 97) is stretched to end where the next record starts.
 * The first case routes over the PgrTestNetwork roads and rail, inserted before the run and
 * deleted in finally. The second inserts no network and uses transport 0 only.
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

class PgrDrmRoutingTest {
	private static String row(int pid, int trip, int sub, String t0, String lonlat0, String t1, String lonlat1, int tr) {
		// Each lon,lat argument fills two columns, each time is followed by an empty column, and
		// the transport code comes last.
		return String.format("%d,%d,%d,M,30,1,2,3,4,5,6,2008-10-01 %s,,%s,2008-10-01 %s,,%s,%d", pid, trip, sub, t0, lonlat0, t1,
				lonlat1, tr);
	}

	@Test
	void routesRecords(@TempDir Path dir) throws Exception {
		PgrTestNetwork.insert("pflowdataset");
		try {
			// car (6) A to C, a stay (97) ending at the next departure, rail (11); pid 8 has one record only
			Files.write(dir.resolve("in.csv"), Arrays.asList(
					row(7, 1, 1, "08:00:00", "137.5,35.5", "08:10:00", "137.52,35.5", 6),
					row(7, 1, 2, "08:10:00", "137.52,35.5", "08:10:00", "137.52,35.5", 97),
					row(7, 2, 1, "09:00:00", "137.5,35.52", "09:05:00", "137.52,35.52", 11),
					row(8, 1, 1, "09:00:00", "137.5,35.52", "09:05:00", "137.52,35.52", 11)));
			String out = dir.resolve("out").toString();
			assertEquals(0, ToolRunner.run(new PgrDrmRouting(), new String[] { dir.resolve("in.csv").toString(), out }));
			List<String> res = Files.readAllLines(Path.of(out, "part-r-00000"));
			// 16 rows: ten one-minute car segments from 08:00 to 08:10, one stay segment to 09:00
			// and five rail segments to 09:05; person 8, with a single record, adds none.
			assertEquals(16, res.size());
			assertTrue(res.get(0).startsWith("7_0001\t7\t1\t1\t2008-10-01 08:00:00\t137.50000000\t35.50000000\t2008-10-01 08:01:00\t"));
			assertTrue(res.get(6).split("\t")[6].compareTo("35.505") > 0);
			// the stay is a straight line that ends when the next record starts
			assertTrue(res.get(10).startsWith("7_0011\t7\t1\t2\t2008-10-01 08:10:00\t137.52000000\t35.50000000\t2008-10-01 09:00:00\t"));
			assertTrue(res.get(10).endsWith("\t137.52000000\t35.50000000\t2\t1\tM\t3\t6\t1\t4\t97"));
			// Row 12 is a rail segment; a latitude above 35.521 shows that the route follows the
			// rail link's bend through 35.525 rather than a straight line at 35.52.
			assertTrue(res.get(12).split("\t")[6].compareTo("35.521") > 0);
			assertTrue(res.get(15).endsWith("\t2008-10-01 09:05:00\t137.52000000\t35.52000000\t2\t1\tM\t3\t6\t1\t4\t11"));
		} finally {
			PgrTestNetwork.delete("pflowdataset");
		}
	}

	/** records out of order, trip 10 after trip 2: sorted by number first, then the stay ends when trip 10 starts */
	@Test
	void sortsBeforeStayEnds(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("in.csv"), Arrays.asList(row(7, 2, 2, "08:10:00", "137.52,35.5", "08:10:00", "137.52,35.5", 97),
				row(7, 2, 1, "08:00:00", "137.5,35.5", "08:10:00", "137.52,35.5", 0), row(7, 10, 1, "09:00:00", "137.52,35.5", "09:05:00", "137.5,35.5", 0)));
		String out = dir.resolve("out").toString();
		assertEquals(0, ToolRunner.run(new PgrDrmRouting(), new String[] { dir.resolve("in.csv").toString(), out }));
		List<String> res = Files.readAllLines(Path.of(out, "part-r-00000"));
		// Each row is reduced to trip, subtrip and end time. Every transport-0 record gives one
		// row, and the stay of trip 2 ends at 09:00, the start of trip 10, which a string order
		// would have put before trip 2.
		assertEquals(Arrays.asList("2 1 08:10:00", "2 2 09:00:00", "10 1 09:05:00"), res.stream().map(l -> l.split("\t"))
				.map(f -> f[2] + " " + f[3] + " " + f[7].substring(11)).collect(java.util.stream.Collectors.toList()));
	}
}
