/*
 * Runs the reallocation entry points over one day of five trips for user 7 and checks that stays
 * move onto nearby POIs, with the trips that touch them following along. The POIs are inserted
 * into poi.poi once before all tests and deleted after all of them, so every test shares them and
 * needs the PostgreSQL database to be reachable. The evaluate test calls the UDF in memory. The
 * other tests write Hive-style or tab-separated input files into a temp directory, run a main
 * method and read its output back. The home/work CSV gives user 7 a home and an office that match
 * the first two stay coordinates.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZdcGpsReallocationUDF (evaluate and main), ZdcGpsReallocationMain and ZdcGpsReallocationMain2 on the same rows and POIs. */
class ZdcGpsReallocationTest {
	/**
	 * Ends in a space so that D plus a time forms a full "yyyy-MM-dd HH:mm:ss" timestamp.
	 */
	static final String D = "2026-01-05 ";
	/** uid 7: home (141.2, 38.2), office (141.25, 38.25) */
	static final String HW = "7,38.2,141.2,38.25,141.25\n";
	/** STAY at home, CAR to the office, STAY there, WALK on, STAY elsewhere */
	static final String[][] ROWS = {
		{ "STAY", D + "00:00:00", D + "08:00:00", "1|" + D + "00:00:00|38.2|141.2", "HOME" },
		{ "CAR", D + "08:00:00", D + "08:30:00", "1|" + D + "08:00:00|38.2|141.2;2|" + D + "08:30:00|38.25|141.25", "-" },
		{ "STAY", D + "08:30:00", D + "17:00:00", "1|" + D + "08:30:00|38.25|141.25", "WORK" },
		{ "WALK", D + "17:00:00", D + "17:30:00", "1|" + D + "17:00:00|38.25|141.25;2|" + D + "17:30:00|38.22|141.22", "-" },
		{ "STAY", D + "17:30:00", D + "23:00:00", "1|" + D + "17:30:00|38.22|141.22", "OTHER" } };

	/** one POI 87 m east of home, of the office and of the last stay */
	@BeforeAll
	static void insert() throws Exception {
		// 0.001 degree of longitude at 38.2N is about 111.32 km × cos 38.2° / 1000 ≈ 87 m, so each
		// POI lies just east of one stay on the same latitude; hence the expected targets 141.201,
		// 141.251 and 141.221.
		sql("INSERT INTO poi.poi(area, the_geom) VALUES (1, ST_SetSRID(ST_MakePoint(141.201, 38.2), 4326)),"
			+ "(1, ST_SetSRID(ST_MakePoint(141.251, 38.25), 4326)), (1, ST_SetSRID(ST_MakePoint(141.221, 38.22), 4326))");
	}

	@AfterAll
	static void delete() throws Exception {
		// && compares bounding boxes, so this also deletes any other POI whose box falls inside
		// the 141.1–141.3 / 38.1–38.3 envelope.
		sql("DELETE FROM poi.poi WHERE the_geom && ST_MakeEnvelope(141.1, 38.1, 141.3, 38.3, 4326)");
	}

	static void sql(String sql) throws Exception {
		// Each call opens its own connection, and JDBC's default auto-commit makes each update
		// visible to the code under test at once.
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pflowdrm", "postgres", "");
			Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** the user's row as Hive writes array&lt;array&lt;string&gt;&gt; */
	static String hiveLine(String uid, String[][] trips) {
		List<String> rows = new ArrayList<String>();
		for (String[] row : trips)
			rows.add("\"" + String.join("\",\"", row) + "\"");
		// For example, uid 7 gives 7, a tab, then [["STAY","…","…","…","HOME"],["CAR",…]] and a
		// newline; every field is quoted and rows are joined by "],[".
		return uid + "\t[[" + String.join("],[", rows) + "]]\n";
	}

	@Test
	void evaluate(@TempDir Path dir) throws Exception {
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		List<List<String>> in = new ArrayList<List<String>>();
		for (String[] row : ROWS)
			in.add(Arrays.asList(row));
		// The third argument is the path of the home/work CSV.
		List<List<String>> out = new ZdcGpsReallocationUDF().evaluate("7", in, hw.toString());
		assertEquals(5, out.size());
		// Coordinates come back with six decimals, and the home stay now sits on the POI 0.001
		// east of home.
		assertEquals("1|" + D + "00:00:00|38.200000|141.201000", out.get(0).get(3), "home target");
		// In this path the car's start follows the home target, while its end keeps the office
		// coordinate, 141.250000.
		assertEquals("1|" + D + "08:00:00|38.200000|141.201000;2|" + D + "08:30:00|38.250000|141.250000", out.get(1).get(3));
		assertEquals("1|" + D + "08:30:00|38.250000|141.251000", out.get(2).get(3), "office target");
		// Only the walk's first point is checked: it leaves from the office target.
		assertTrue(out.get(3).get(3).startsWith("1|" + D + "17:00:00|38.250000|141.251000;"));
		assertEquals(Arrays.asList("STAY", D + "17:30:00", D + "23:00:00", "1|" + D + "17:30:00|38.220000|141.221000", "OTHER"), out.get(4));
	}

	@Test
	void main(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.tsv"), hiveLine("7", ROWS));
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		Path out = dir.resolve("out.tsv");
		ZdcGpsReallocationUDF.main(new String[] { in.toString(), out.toString(), hw.toString() });
		String text = Files.readString(out);
		// The output is the uid, a tab, then each trip as bracketed comma-joined fields; a newline
		// and a comma come before the next trip.
		assertTrue(text.startsWith("7\t[STAY,2026-01-05 00:00:00,2026-01-05 08:00:00,1|2026-01-05 00:00:00|38.200000|141.201000,HOME]\n,[CAR,"), text);
		assertTrue(text.contains("|38.220000|141.221000,OTHER]\n"), text);
	}

	@Test
	void twoUsersOnTwoThreads(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.tsv"), hiveLine("7", ROWS) + hiveLine("8", ROWS));
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		// The first argument is the thread count; each thread writes realloc_output00<i>.tsv in
		// the output directory, and user 7 is expected in file 0 and user 8 in file 1.
		ZdcGpsReallocationMain.main(new String[] { "2", in.toString(), dir.toString(), hw.toString() });
		for (int i = 0; i < 2; i++) {
			List<String> lines = Files.readAllLines(dir.resolve("realloc_output00" + i + ".tsv"));
			String uid = (i == 0) ? "7" : "8";
			assertEquals(5, lines.size());
			// the first stay moves to the home target, where the car then starts; the office target is also the end
			// of the trip before it; the last stay moves the walk's end
			assertTrue(lines.get(0).endsWith("\t1|2026-01-05 00:00:00|38.200000|141.201000\tHOME"), lines.get(0));
			// The field after the uid reads 2 for the car, the second trip; here both car ends
			// move onto the targets.
			assertEquals(uid + "\t2\tCAR\t2026-01-05 08:00:00\t2026-01-05 08:30:00\t1|2026-01-05 08:00:00|38.200000|141.201000;"
				+ "2|2026-01-05 08:30:00|38.250000|141.251000\t-", lines.get(1));
			assertTrue(lines.get(2).endsWith("\t1|2026-01-05 08:30:00|38.250000|141.251000\tWORK"), lines.get(2));
			assertTrue(lines.get(3).endsWith("|38.250000|141.251000;2|2026-01-05 17:30:00|38.220000|141.221000\t-"), lines.get(3));
		}
	}

	/** an office stay on Dec 30, then a walk from the office on Jan 3: two segments */
	static final String[][] NEW_YEAR = {
		{ "STAY", "2025-12-30 08:30:00", "2025-12-30 17:00:00", "1|2025-12-30 08:30:00|38.25|141.25", "WORK" },
		{ "WALK", "2026-01-03 17:00:00", "2026-01-03 17:30:00", "1|2026-01-03 17:00:00|38.25|141.25;2|2026-01-03 17:30:00|38.22|141.22", "-" } };

	@Test
	void gapAcrossNewYearSplitsSegments(@TempDir Path dir) throws Exception {
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		String walk = "1|2026-01-03 17:00:00|38.250000|141.250000;";
		List<List<String>> in = new ArrayList<List<String>>();
		for (String[] row : NEW_YEAR)
			in.add(Arrays.asList(row));
		assertTrue(new ZdcGpsReallocationUDF().evaluate("7", in, hw.toString()).get(1).get(3).startsWith(walk));
		Path tsv = Files.writeString(dir.resolve("in.tsv"), hiveLine("7", NEW_YEAR));
		ZdcGpsReallocationMain.main(new String[] { "1", tsv.toString(), dir.toString(), hw.toString() });
		String line = Files.readAllLines(dir.resolve("realloc_output000.tsv")).get(1);
		assertTrue(line.contains("\t" + walk), line);
	}

	@Test
	void badUserFullDiskOrMissingInputEndsTheRun(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.tsv"), hiveLine("x7", ROWS) + hiveLine("7", ROWS));
		String hw = Files.writeString(dir.resolve("hw.csv"), HW).toString(), none = dir.resolve("none.tsv").toString();
		// a user id that is no number, then a full disk as the only writer: each thread still frees its slot
		Files.createSymbolicLink(dir.resolve("realloc_output000.tsv"), Path.of("/dev/full"));
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ZdcGpsReallocationMain.main(new String[] { "1", in.toString(), dir.toString(), hw }));
		// A missing input file or a missing home/work file surfaces from Main as
		// UncheckedIOException, and from the UDF's main as IOException.
		assertThrows(UncheckedIOException.class, () -> ZdcGpsReallocationMain.main(new String[] { "1", none, dir.toString(), hw }));
		assertThrows(UncheckedIOException.class, () -> ZdcGpsReallocationMain.main(new String[] { "1", in.toString(), dir.toString(), none }));
		assertThrows(IOException.class, () -> ZdcGpsReallocationUDF.main(new String[] { none, dir.resolve("out.tsv").toString(), hw }));
	}

	@Test
	void reallocatesFiles(@TempDir Path dir) throws Exception {
		// Main2 takes a thread count, an input directory, an output directory and the home/work
		// CSV, and writes each input file under the same name into the output directory.
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		StringBuilder buf = new StringBuilder();
		for (String[] row : ROWS)
			buf.append("7\t").append(String.join("\t", row)).append("\n");
		// user 8 starts with two moves after user 7's last stay
		String d = D;
		buf.append("8\tWALK\t" + d + "09:00:00\t" + d + "09:10:00\t1|" + d + "09:00:00|38.23|141.23;2|" + d + "09:10:00|38.24|141.24\t-\n");
		buf.append("8\tWALK\t" + d + "09:10:00\t" + d + "09:20:00\t1|" + d + "09:10:00|38.24|141.24;2|" + d + "09:20:00|38.25|141.24\t-\n");
		Files.writeString(in.resolve("a_0"), buf);
		// Cut at the first "8\t", which is user 8's first row, so b_0 holds only user 7's five
		// trips.
		Files.writeString(in.resolve("b_0"), buf.substring(0, buf.indexOf("8\t")));
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		ZdcGpsReallocationMain2.main(new String[] { "2", in.toString(), out.toString(), hw.toString() });
		List<String> lines = Files.readAllLines(out.resolve("a_0"));
		assertEquals(7, lines.size());
		assertEquals(5, Files.readAllLines(out.resolve("b_0")).size());
		// the car leaves the home target and arrives at the office target
		assertEquals("7\tCAR\t" + d + "08:00:00\t" + d + "08:30:00\t1|" + d + "08:00:00|38.200000|141.201000;2|" + d
			+ "08:30:00|38.250000|141.251000\t-", lines.get(1));
		assertTrue(lines.get(3).endsWith("|38.220000|141.221000\t-"), lines.get(3));
		// User 8's second walk starts where the first one ended, printed to six places.
		assertTrue(lines.get(6).startsWith("8\tWALK\t" + d + "09:10:00\t" + d + "09:20:00\t1|" + d + "09:10:00|38.240000|141.240000;"), lines.get(6));
	}
}
