/*
 * Calls the Hive UDFs, the UDAF evaluator and the command-line jobs of this package on small
 * fixtures, many of them statically imported from Fix, and compares their output exactly. File
 * cases write input into the temporary directory, run main with input and output paths, and read
 * the result back; the threaded jobs take a thread count before the paths. Threaded jobs run with
 * 1 and 2 threads and are compared as sorted sets over all output_*.csv files, since the split
 * across files and the row order may depend on the thread count.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static jp.ac.ut.csis.pflow.Fix.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurkcellJobsTest {
	/**
	 * As an instance field it gives each test method a fresh directory under JUnit's default
	 * lifecycle; hmeshWktInGermanLocale calls two other tests in one directory, and each of them
	 * rewrites in.tsv and out.tsv.
	 */
	@TempDir
	Path dir;

	/**
	 * MESH is a mesh code and a volume separated by a tab. CELL lists that cell's corners as lon
	 * lat pairs, 0.0125 by 0.008333 degrees, in the order HMeshOutput writes them.
	 */
	static final String MESH = "11120_4200\t5", CELL = "139.000000 35.000000,139.012500 35.000000,139.012500 35.008333,139.000000 35.008333";
	/** ParseTrip input: p1 stays 08:00-08:02 then drives, p2 walks */
	static final List<String> TRIPS = Arrays.asList("p1\tt1\tstay\t2024-05-01\t08:00:00\t08:02:00\t" + A + "\tz",
			"p1\tt2\tvehicle\t2024-05-01\t09:00:00\t09:10:00\t" + TRAJ + "\tz", "p2\tt1\twalk\t2024-05-01\t09:00:00\t09:10:00\t" + TRAJ + "\tz");

	/**
	 * Wraps a string in the Hadoop Writable type that the evaluators take; i does the same for
	 * ints.
	 */
	static Text x(String s) {
		return new Text(s);
	}

	static IntWritable i(int n) {
		return new IntWritable(n);
	}

	@Test
	void cdrArrayUDAF() {
		TurkcellCdrArrayUDAF.TrajectoryArrayEvaluator e0 = new TurkcellCdrArrayUDAF.TrajectoryArrayEvaluator(), e1 = new TurkcellCdrArrayUDAF.TrajectoryArrayEvaluator();
		e0.init();
		e1.init();
		// Each evaluator gets two rows of six values: a time, two coordinates and three ints.
		e0.iterate(x("10:00"), x("30.1"), x("40.1"), i(1), i(2), i(3), x("11:00"), x("30.2"), x("40.2"), i(4), i(5), i(6));
		e1.iterate(x("09:00"), x("30.3"), x("40.3"), i(7), i(8), i(9), x("10:30"), x("30.4"), x("40.4"), i(1), i(2), i(3));
		// After merging e1's partial result, terminate is expected to hold all four rows sorted by
		// time string, from 09:00 to 11:00.
		e0.merge(e1.terminatePartial());
		assertEquals("[[09:00, 30.3, 40.3, 7, 8, 9], [10:00, 30.1, 40.1, 1, 2, 3], [10:30, 30.4, 40.4, 1, 2, 3], [11:00, 30.2, 40.2, 4, 5, 6]]", e0.terminate().toString());
	}

	/** the trip day of the fixture plus two stays at C, 4 m apart: merged, bridged from B by a move, the day padded */
	@Test
	void organizeTripUDF() {
		List<List<String>> day = cdrDay();
		day.addAll(rows(new String[][] { { "2024-05-01", "4", "STAY", "0", "0", "18:30:00", "20:00:00", "1", "1|2024-05-01 18:30:00|35.03|139.0" },
				{ "2024-05-01", "5", "STAY", "0", "0", "20:00:00", "21:00:00", "1", "1|2024-05-01 20:00:00|35.03004|139.0" } }));
		List<List<String>> out = new TurkcellOrganizeTripUDF().evaluate("u1", day);
		// Five rows are expected. Row 0 is a stay padded from 00:00 to 09:00 (32400 s), and two
		// rows come from the fixture. Row 3 is a 30-minute move (1800 s) to the stays. Row 4 is
		// the merged stay to 23:59:59 at latitude 35.030020, the mean of 35.03 and 35.03004.
		assertEquals(5, out.size());
		assertEquals(Arrays.asList("2024-05-01", "1", "STAY", "0.000", "32400.000", "00:00:00", "09:00:00", "1", "1|2024-05-01 00:00:00|35.000000|139.000000"), out.get(0));
		assertEquals(Arrays.asList("4", "MOVE"), out.get(3).subList(1, 3));
		assertEquals(Arrays.asList("1800.000", "18:00:00", "18:30:00", "2"), out.get(3).subList(4, 8));
		assertEquals(Arrays.asList("18:30:00", "23:59:59", "1", "1|2024-05-01 18:30:00|35.030020|139.000000"), out.get(4).subList(5, 9));
		// An empty day gives no rows, not a padded stay.
		assertEquals(0, new TurkcellOrganizeTripUDF().evaluate("u1", new ArrayList<>()).size());
	}

	@Test
	void hmeshUDF() {
		HMeshUDF udf = new HMeshUDF();
		assertEquals("558_214", udf.evaluate(2, 139.7, 35.68).toString());
		assertEquals(Arrays.asList(139.625, 35.75), udf.evaluate(2, x("558_214")));
		assertEquals("11120_4201", udf.evaluate(4, x(TRAJ), 1).toString());
		assertNull(udf.evaluate(4, null, 1));
		// Levels 7 and 0 give null, while levels 2 and 4 work.
		assertNull(udf.evaluate(7, 139.7, 35.68));
		assertNull(udf.evaluate(0, x("558_214")));
	}

	@Test
	void hmeshArrayUDF() {
		HMeshArrayUDF udf = new HMeshArrayUDF();
		assertEquals("[[10, 11120_4200], [8, 11120_4200], [9, 11120_4200]]", udf.evaluate(4, "2024-05-01", "08:30:00", "10:15:00", "stay", A, true).toString());
		// The car trip stays within hour 9 but ends at lat 35.01, beyond the 35.008333 top of cell
		// 11120_4200, so a second cell follows.
		assertEquals("[[9, 11120_4200], [9, 11120_4201]]", udf.evaluate(4, "2024-05-01", "09:00:00", "09:10:00", "car", TRAJ, false).toString());
		assertNull(udf.evaluate(4, "2024-05-01", "09:00:00", "09:10:00", "car", null, false));
		assertNull(udf.evaluate(7, "2024-05-01", "09:00:00", "09:10:00", "car", TRAJ, false));
	}

	@Test
	void dumpTripUDF() {
		DumpTripUDF udf = new DumpTripUDF();
		// A stay gives one point per minute, 08:00 to 08:02 with both ends, coded 97; the vehicle
		// trip gives only two points, coded 10.
		assertEquals("[[2024-05-01 08:00:00, 139.00000000, 35.00000000, 97], [2024-05-01 08:01:00, 139.00000000, 35.00000000, 97], [2024-05-01 08:02:00, 139.00000000, 35.00000000, 97]]",
				udf.evaluate("stay", "2024-05-01", "08:00:00", "08:02:00", A).toString());
		assertEquals("[[2024-05-01 09:00:00, 139.00000000, 35.00000000, 10], [2024-05-01 09:10:00, 139.00000000, 35.01000000, 10]]",
				udf.evaluate("vehicle", "2024-05-01", "09:00:00", "09:10:00", TRAJ).toString());
	}

	@Test
	void hmeshOutput() throws Exception {
		write(dir.resolve("in.tsv"), Arrays.asList("8\t" + MESH));
		HMeshOutput.main(new String[] { dir.resolve("in.tsv").toString(), dir.resolve("out.tsv").toString() });
		assertEquals(Arrays.asList("hour\tmeshcode\tvolume\twkt", "8\t" + MESH + "\tPOLYGON((" + CELL + ",139.000000 35.000000))"), read(dir.resolve("out.tsv")));
	}

	@Test
	void testHMesh() throws Exception {
		write(dir.resolve("in.tsv"), Arrays.asList("mesh\tv", MESH));
		TestHMesh.main(new String[] { dir.resolve("in.tsv").toString(), dir.resolve("out.tsv").toString() });
		// TestHMesh writes the same corners in the opposite order and appends a wkt column to the
		// input header.
		String ring = "139.000000 35.000000,139.000000 35.008333,139.012500 35.008333,139.012500 35.000000,139.000000 35.000000";
		assertEquals(Arrays.asList("mesh\tv\twkt", MESH + "\tPOLYGON((" + ring + "))"), read(dir.resolve("out.tsv")));
	}

	/** a comma-decimal default locale still gives '.' in the WKT; a missing input fails the run */
	@Test
	void hmeshWktInGermanLocale() throws Exception {
		Locale org = Locale.getDefault();
		// The default locale is JVM-wide, so finally restores it before other tests format
		// numbers.
		Locale.setDefault(Locale.GERMANY);
		try {
			hmeshOutput();
			testHMesh();
		} finally {
			Locale.setDefault(org);
		}
		assertThrows(UncheckedIOException.class, () -> HMeshOutput.main(new String[] { dir.resolve("none.tsv").toString(), dir.resolve("out.tsv").toString() }));
	}

	@Test
	void parseTrip() throws Exception {
		write(dir.resolve("in.tsv"), TRIPS);
		ParseTrip.main(new String[] { dir.resolve("in.tsv").toString(), dir.resolve("out.csv").toString() });
		List<String> out = read(dir.resolve("out.csv"));
		// Seven rows: the stay gives three per-minute points and each moving trip gives two, with
		// transport code 97 for the stay, 10 for the vehicle and 1 for the walk.
		assertEquals(7, out.size());
		assertEquals("p1,2024-05-01 08:02:00,139.00000000,35.00000000,t1,,,,,,,z,,97", out.get(2));
		assertEquals("p1,2024-05-01 09:10:00,139.00000000,35.01000000,t2,,,,,,,z,,10", out.get(4));
		assertEquals("p2,2024-05-01 09:10:00,139.00000000,35.01000000,t1,,,,,,,z,,1", out.get(6));
	}

	static TreeSet<String> outputs(Path out) throws Exception {
		TreeSet<String> rows = new TreeSet<>();
		// Rows from every output file are pooled into one sorted set, so which file a row lands in
		// and the row order do not matter; identical rows would collapse into one.
		for (Path p : Files.newDirectoryStream(out, "output_*.csv")) rows.addAll(read(p));
		return rows;
	}

	@Test
	void parseTripMT() throws Exception {
		write(dir.resolve("in.tsv"), TRIPS);
		String p = ",2024-05-01 0", a = ",139.00000000,35.00000000,", b = ",139.00000000,35.01000000,";
		// Six rows: unlike ParseTrip, the stay gives only its two end times, and the last column
		// differs per trip kind.
		TreeSet<String> rows = new TreeSet<>(Arrays.asList("p1" + p + "8:00:00" + a + "16777215", "p1" + p + "8:02:00" + a + "16777215", "p1" + p + "9:00:00" + a + "65280",
				"p1" + p + "9:10:00" + b + "65280", "p2" + p + "9:00:00" + a + "16711680", "p2" + p + "9:10:00" + b + "16711680"));
		for (String n : new String[] { "1", "2" }) {
			Path out = Files.createDirectory(dir.resolve(n));
			ParseTripMT.main(new String[] { n, dir.resolve("in.tsv").toString(), out.toString() });
			assertEquals(rows, outputs(out));
		}
	}

	/** uids start at 1 */
	@Test
	void parseTripMTAfrica() throws Exception {
		write(dir.resolve("in.tsv"), tsv("u1", cdrDay()));
		for (String n : new String[] { "1", "2" }) {
			Path out = Files.createDirectory(dir.resolve(n));
			ParseTripMT_africa.main(new String[] { n, dir.resolve("in.tsv").toString(), out.toString() });
			assertEquals(new TreeSet<>(mobmapRows(1, 8421504)), outputs(out));
		}
	}

	/** reading stops at a blank line: the group already submitted is still written whole; a missing input fails the run */
	@Test
	void parseTripMTAfricaFailedRead() throws Exception {
		List<String> lines = new ArrayList<>();
		for (int k = 0; k < 500; k++) lines.addAll(tsv("u1", cdrDay()));
		lines.addAll(Arrays.asList("u2\tx", ""));
		write(dir.resolve("in.tsv"), lines);
		String[] args = { "1", dir.resolve("in.tsv").toString(), dir.toString() };
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ParseTripMT_africa.main(args));
		List<String> rows = read(dir.resolve("output_0.csv"));
		// 3000 rows are 500 copies of the u1 day at six rows each, so every row of u1 is written
		// before the run fails.
		assertEquals(3000, rows.size());
		assertEquals(mobmapRows(1, 8421504), rows.subList(0, 6));
		args[1] = dir.resolve("none.tsv").toString();
		assertThrows(UncheckedIOException.class, () -> ParseTripMT_africa.main(args));
	}

	@Test
	void parseTripMTAfrica2() throws Exception {
		write(dir.resolve("in.tsv"), tsv("u1", cdrDay()));
		ParseTripMT_africa2.main(new String[] { dir.resolve("in.tsv").toString(), dir.resolve("out.csv").toString() });
		// This variant takes no thread count and writes a single file, which is compared as an
		// ordered list.
		assertEquals(mobmapRows(1, 8421504), read(dir.resolve("out.csv")));
		assertThrows(UncheckedIOException.class, () -> ParseTripMT_africa2.main(new String[] { dir.resolve("none.tsv").toString(), dir.resolve("out.csv").toString() }));
	}
}
