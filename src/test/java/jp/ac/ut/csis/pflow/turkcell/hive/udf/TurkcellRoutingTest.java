package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

/** the routing UDFs, TurkcellRoutingMain and VoronoiLoader on a 3x2 grid (nodes 1-6, about 840 m by 1110 m), a link 7-8 apart from it and three Voronoi cells */
class TurkcellRoutingTest {
	@TempDir
	static Path dir;
	static String net, vor;
	/** a user id and a CDR trip row each: a stay, a move from node 1 by node 5 to node 6, a stay; a move of u2 from 6 to 1 */
	static final String[] ROWS = {
			"u1,2015-01-01,1,STAY,0,0,07:00:00,08:30:00,1,1|2015-01-01 07:00:00|41.0005|29.0005",
			"u1,2015-01-01,2,MOVE,0,0,08:30:00,09:00:00,3,1|2015-01-01 08:30:00|41.0005|29.0005;"
					+ "2|2015-01-01 08:45:00|41.0095|29.0105;3|2015-01-01 09:00:00|41.0095|29.0195",
			"u1,2015-01-01,3,STAY,0,0,09:00:00,18:00:00,1,1|2015-01-01 09:00:00|41.0095|29.0195",
			"u2,2015-01-01,1,MOVE,0,0,10:00:00,10:40:00,2,1|2015-01-01 10:00:00|41.0095|29.0195;"
					+ "2|2015-01-01 10:40:00|41.0005|29.0005" };

	@BeforeAll
	static void files() throws Exception {
		double[][] xy = { {}, { 29.00, 41.00 }, { 29.01, 41.00 }, { 29.02, 41.00 }, { 29.00, 41.01 }, { 29.01, 41.01 },
				{ 29.02, 41.01 }, { 29.10, 41.00 }, { 29.11, 41.00 } };
		List<String> lines = new ArrayList<>();
		int[][] links = { { 1, 2 }, { 2, 3 }, { 4, 5 }, { 5, 6 }, { 1, 4 }, { 2, 5 }, { 3, 6 }, { 7, 8 } };
		for (int[] l : links) {
			double[] s = xy[l[0]], t = xy[l[1]];
			lines.add(String.format("%d%d\t%d\t%d\tprimary\t%s\t0\tLINESTRING(%s %s, %s %s)", l[0], l[1], l[0], l[1],
					s[1] == t[1] ? 840 : 1113, s[0], s[1], t[0], t[1]));
		}
		net = Files.write(dir.resolve("net.tsv"), lines).toString();
		lines = new ArrayList<>(Arrays.asList("id\tlon\tlat\tradius\twkb"));
		double[][] cells = { { 29.0005, 41.0005 }, { 29.0105, 41.0095 }, { 29.0195, 41.0095 } };
		for (double[] c : cells) {
			String wkt = String.format("POLYGON((%1$s %2$s, %3$s %2$s, %3$s %4$s, %1$s %4$s, %1$s %2$s))", c[0] - .004,
					c[1] - .004, c[0] + .004, c[1] + .004);
			lines.add(lines.size() + "\t" + c[0] + "\t" + c[1] + "\t400\t"
					+ WKBWriter.toHex(new WKBWriter().write(new WKTReader().read(wkt))));
		}
		vor = Files.write(dir.resolve("voronoi.tsv"), lines).toString();
	}

	static List<List<String>> tripRows(int from, int to) {
		List<List<String>> rows = new ArrayList<>();
		for (String row : Arrays.copyOfRange(ROWS, from, to)) {
			List<String> tokens = Arrays.asList(row.split(","));
			rows.add(tokens.subList(1, tokens.size()));
		}
		return rows;
	}

	static void checkMove(List<String> row, String from, String to) {
		assertEquals(Arrays.asList("MOVE", "BICYCLE"), row.subList(2, 4));
		String[] points = row.get(9).split(";");
		assertEquals(row.get(8), String.valueOf(points.length));
		assertTrue(points.length > 10 && points[0].endsWith(from) && points[points.length - 1].endsWith(to));
	}

	@Test
	void routingUdf() {
		List<List<String>> out = new TurkcellRoutingUDF().evaluate("u1", tripRows(0, 3), net, vor);
		assertEquals(3, out.size());
		assertEquals("STAY", out.get(0).get(3));
		checkMove(out.get(1), "|41.000000|29.000000", "|41.010000|29.020000");
		// the stay after the move starts at its new arrival
		assertEquals(out.get(1).get(7), out.get(2).get(6));
		assertTrue(new TurkcellRoutingUDF().evaluate("u1", new ArrayList<>(), net, vor).isEmpty());
	}

	@Test
	void routingUdf2AndMain() throws Exception {
		TurkcellRoutingUDF2 udf = new TurkcellRoutingUDF2();
		checkMove(udf.evaluate("u1", tripRows(0, 3), "2015-01-01", net, vor).get(1), "|41.000000|29.000000",
				"|41.010000|29.020000");
		assertTrue(udf.evaluate("u1", tripRows(0, 3), "2015-01-02", net, vor).isEmpty());
		assertTrue(udf.evaluate("u1", new ArrayList<>(), net, vor).isEmpty());
		File in = Files.write(dir.resolve("in.csv"), Arrays.asList(ROWS)).toFile();
		File out = dir.resolve("out.csv").toFile();
		TurkcellRoutingUDF2.main(new String[] { in.getPath(), net, vor, out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("1,1,STAY,1,2015-01-01 07:00:00,41.000500,29.000500", lines.get(0));
		assertTrue(lines.get(1).startsWith("1,2,BICYCLE,1,2015-01-01 08:"));
		assertTrue(lines.get(lines.size() - 1).matches("1,1,BICYCLE,\\d+,2015-01-01 10:.*,41.000000,29.000000"));
		// an input file that cannot be read fails the run
		assertThrows(IOException.class,
				() -> TurkcellRoutingUDF2.main(new String[] { dir.resolve("none.csv").toString(), net, vor, out.getPath() }));
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void routingMain() throws Exception {
		// u1's second day, from node 6 to node 1, and a third day whose move to node 7 cannot be routed but the next can
		List<String> rows = new ArrayList<>(Arrays.asList(ROWS));
		rows.addAll(3, Arrays.asList("u1,2015-01-02,1,STAY,0,0,00:00:00,10:00:00,1,1|2015-01-02 00:00:00|41.0095|29.0195",
				ROWS[3].replace("u2,2015-01-01", "u1,2015-01-02").replace("-01 ", "-02 "),
				"u1,2015-01-02,3,STAY,0,0,10:40:00,23:59:59,1,1|2015-01-02 10:40:00|41.0005|29.0005",
				"u1,2015-01-03,1,MOVE,0,0,10:00:00,11:00:00,2,1|2015-01-03 10:00:00|41.0005|29.0005;"
						+ "2|2015-01-03 11:00:00|41.0000|29.1000", ROWS[1].replace("2015-01-01", "2015-01-03")));
		Files.write(Files.createDirectories(dir.resolve("in")).resolve("a.csv"), rows);
		for (int threads : new int[] { 1, 3 }) {
			Path out = Files.createDirectories(dir.resolve("out" + threads));
			TurkcellRoutingMain.main(new String[] { "" + threads, dir.resolve("in").toString(), out.toString(), net, vor });
			List<String> lines = new ArrayList<>();
			for (int i = 0; i < threads; i++) {
				lines.addAll(Files.readAllLines(out.resolve(String.format("interpolate_output%03d.tsv", i))));
			}
			assertEquals(9, lines.size());
			// each day of u1 is routed alone: seq from 1, its first stay from midnight, the third day's first move kept as it is
			assertEquals(3, lines.stream().filter(l -> l.matches("2015-01-02\t[123]\t.*")).count());
			// (the departure is drawn at random and, truncated to seconds, can fall at 09:59:59)
			assertEquals(1, lines.stream().filter(l -> l.matches("2015-01-02\t1\tSTAY\t.*\t00:00:00\t(10:|09:59:59).*")).count());
			assertEquals(1, lines.stream().filter(l -> l.matches("2015-01-01\t2\tMOVE\tBICYCLE\t.*41.010000\\|29.020000")).count());
			assertEquals(1, lines.stream().filter(l -> l.matches("2015-01-03\t1\tMOVE\t2015-01-03\t.*")).count());
			assertEquals(1, lines.stream().filter(l -> l.matches("2015-01-03\t2\tMOVE\tBICYCLE\t.*")).count());
		}
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void routingMainReadFailure() throws Exception {
		// u1's day of 50 moves is dispatched when u2 starts; reading then fails on a byte that is not UTF-8
		List<String> rows = new ArrayList<>(Collections.nCopies(50, ROWS[1]));
		rows.addAll(Collections.nCopies(60, ROWS[3]));
		Path in = Files.write(Files.createDirectories(dir.resolve("bad")).resolve("a.csv"), rows);
		Files.write(in, new byte[] { (byte) 0xff }, StandardOpenOption.APPEND);
		Path out = Files.createDirectories(dir.resolve("badout"));
		assertThrows(UncheckedIOException.class, () -> TurkcellRoutingMain
				.main(new String[] { "1", in.getParent().toString(), out.toString(), net, vor }));
		assertEquals(50, Files.readAllLines(out.resolve("interpolate_output000.tsv")).size());
	}

	@Test
	void voronoiLoader() throws Exception {
		// two cells side by side with radii 100 and 200; each point lies in one and within 100 m of the other
		List<String> lines = new ArrayList<>(Arrays.asList("id\tlon\tlat\tradius\twkb"));
		for (int i = 0; i < 2; i++) {
			String wkt = String.format("POLYGON((%1$d 0, %2$d 0, %2$d 1, %1$d 1, %1$d 0))", i, i + 1);
			lines.add(i + "\t" + (i + .5) + "\t.5\t" + (i + 1) * 100 + "\t"
					+ WKBWriter.toHex(new WKBWriter().write(new WKTReader().read(wkt))));
		}
		VoronoiLoader loader = new VoronoiLoader(Files.write(dir.resolve("cells.tsv"), lines).toFile());
		Date t = new Date();
		assertEquals(Arrays.asList(100.0, 200.0),
				loader.listRadius(Arrays.asList(new STPoint(t, .9995, .5), new STPoint(t, 1.0005, .5))));
		assertThrows(UncheckedIOException.class, () -> new VoronoiLoader(dir.resolve("none.tsv").toFile()));
	}
}
