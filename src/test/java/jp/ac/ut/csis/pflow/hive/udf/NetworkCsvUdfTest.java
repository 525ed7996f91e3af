/*
 * Runs the file-backed map matching and routing UDFs on a three-link network written to a
 * temporary folder in two forms: a bare file for routing and a copy with a header row for
 * matching. The columns are link id, source node, target node, road type, length, oneway flag and
 * WKT, and a-b-c are nodes 1-2-3 with d as node 4.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SeiDrmMapMatchingCsv and OsmRoutingCsv on a network file: a-b-c along lat 41.00 (101, 102) and a one-way c-d (103) */
class NetworkCsvUdfTest {
	@TempDir
	static Path dir;
	static String net, drm;

	@BeforeAll
	static void file() throws Exception {
		List<String> lines = Arrays.asList("101\t1\t2\t3\t840\t0\tLINESTRING(29.00 41.00, 29.01 41.00)",
				"102\t2\t3\t3\t840\t0\tLINESTRING(29.01 41.00, 29.015 41.002, 29.02 41.00)",
				"103\t4\t3\t3\t1113\t2\tLINESTRING(29.02 41.01, 29.02 41.00)");
		net = Files.write(dir.resolve("net.tsv"), lines).toString();
		drm = dir.resolve("drm.tsv").toString();
		// The header is written first and the links are appended after it, so drm.tsv holds the
		// same links as net.tsv plus one header line.
		Files.write(Path.of(drm), Arrays.asList("linkid\tsource\ttarget\troadtype\tlength\toneway\twkt"));
		Files.write(Path.of(drm), lines, java.nio.file.StandardOpenOption.APPEND);
	}

	@Test
	void seiDrmMapMatchingCsv() {
		SeiDrmMapMatchingCsv udf = new SeiDrmMapMatchingCsv();
		// The point sits 0.001° north of link 101, so it snaps to (29.005, 41.00), 111.054 m away.
		assertEquals(Arrays.asList("29.00500000", "41.00000000", "111.054", "101"), udf.evaluate(29.005, 41.001, drm));
		// With a 100 m limit the 111 m match is out of range, and the distance comes back as NaN.
		assertEquals("NaN", udf.evaluate(29.005, 41.001, 100d, drm).get(2));
	}

	@Test
	void osmRoutingCsv() throws Exception {
		// link 103 runs from node 3 to node 4 only (oneway 2)
		OsmRoutingCsv udf = new OsmRoutingCsv();
		// Going from d to a would need link 103 against its one direction, so no route is found.
		assertNull(udf.evaluate(29.02, 41.01, 29.0, 41.0, net));
		List<String> line = udf.evaluate(29.0001, 40.9999, 29.0201, 41.0101, net);
		assertEquals(Arrays.asList("29.00000000|41.00000000", "29.01000000|41.00000000", "29.01500000|41.00200000",
				"29.02000000|41.00000000", "29.02000000|41.01000000"), line);
		// The timed form stamps the first and last points with the given start and end times.
		List<String> timed = udf.evaluate("2015-01-01 08:00:00", 29.0, 41.0, "2015-01-01 08:05:00", 29.02, 41.0, net);
		assertEquals("2015-01-01 08:00:00|29.00000000|41.00000000", timed.get(0));
		assertEquals("2015-01-01 08:05:00|29.02000000|41.00000000", timed.get(timed.size() - 1));
		// a second file, where 103 runs both ways, is routed on its own network
		String both = Files.writeString(dir.resolve("both.tsv"), Files.readString(Path.of(net)).replace("\t2\tLINE", "\t0\tLINE")).toString();
		assertEquals(5, udf.evaluate(29.02, 41.01, 29.0, 41.0, both).size());
	}
}
