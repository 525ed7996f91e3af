/*
 * Checks five interpolation programs against fixed output. Each program runs with 1 and with 2
 * threads over two identical input files, and every output file, named like its input, must match
 * the expected rows exactly and in order. A road network is inserted into the pflowdrm database
 * once before the tests and deleted after them, and one test adds three more links of its own and
 * removes them in a finally block. Main2 and Main4 take a bound file as a fourth argument; the
 * other three do not.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** each program with 1 and with 2 threads over two files of six-column trip rows inside the bound polygon */
class ZdcGpsInterpolationMainTest {
	/**
	 * Columns are uid, mode, start, end, the points as seq|time|lat|lon split by ';', and a label;
	 * the car and the train each run five minutes.
	 */
	private static final String TRIPS = "1\tSTAY\t2024-01-01 07:00:00\t2024-01-01 08:00:00\t1|2024-01-01 07:00:00|34.5|135.5\tHOME\n"
			+ "1\tCAR\t2024-01-01 08:00:00\t2024-01-01 08:05:00\t1|2024-01-01 08:00:00|34.5001|135.5001;2|2024-01-01 08:05:00|34.5001|135.5099\t-\n"
			+ "1\tTRAIN\t2024-01-01 09:00:00\t2024-01-01 09:05:00\t1|2024-01-01 09:00:00|34.5101|135.5001;2|2024-01-01 09:05:00|34.5101|135.5199\t-\n";

	/** the stay; the car along link 7135101 through its bend (not the raw straight line); the train on the rail along lat 34.51 */
	private static final String EXPECTED = "1,2024-01-01 07:00:00,2024-01-01 08:00:00,135.500000,34.500000,STAY\n"
			+ "1,2024-01-01 08:00:00,2024-01-01 08:01:00,135.500000,34.500000,CAR\n1,2024-01-01 08:01:00,2024-01-01 08:02:00,135.501900,34.500760,CAR\n"
			+ "1,2024-01-01 08:02:00,2024-01-01 08:03:00,135.503801,34.500480,CAR\n1,2024-01-01 08:03:00,2024-01-01 08:04:00,135.505779,34.500000,CAR\n"
			+ "1,2024-01-01 08:04:00,2024-01-01 08:05:00,135.507889,34.500000,CAR\n1,2024-01-01 09:00:00,2024-01-01 09:01:00,135.500000,34.510000,TRAIN\n"
			+ "1,2024-01-01 09:01:00,2024-01-01 09:02:00,135.504000,34.510000,TRAIN\n1,2024-01-01 09:02:00,2024-01-01 09:03:00,135.508000,34.510000,TRAIN\n"
			+ "1,2024-01-01 09:03:00,2024-01-01 09:04:00,135.512000,34.510000,TRAIN\n1,2024-01-01 09:04:00,2024-01-01 09:05:00,135.516000,34.510000,TRAIN";

	/** a non-numeric uid, an unknown transport, a STAY without its sixth field: each line is skipped, not the rest of the file */
	private static final String BAD = "x\tCAR\t2024-01-01 06:00:00\t2024-01-01 06:05:00\t1|2024-01-01 06:00:00|34.5|135.5\t-\n"
			+ "1\tBOAT\t2024-01-01 06:00:00\t2024-01-01 06:05:00\t1|2024-01-01 06:00:00|34.5|135.5\t-\n"
			+ "1\tSTAY\t2024-01-01 06:00:00\t2024-01-01 06:05:00\t1|2024-01-01 06:00:00|34.5|135.5\n";

	@TempDir
	Path _dir;
	/**
	 * These are instance fields, so under JUnit's default per-method lifecycle the changes made by
	 * badLinesAreSkipped and roadsNearIntermediatePointsAreLoaded stay within that test's own
	 * instance.
	 */
	private String _trips = TRIPS;
	private String _expected = EXPECTED;

	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdrm");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdrm");
	}

	private void check(Consumer<String[]> main, String suffix, boolean boundFile) throws IOException {
		Path in = Files.createDirectories(_dir.resolve("in"));
		// The single bound line is id 1, a tab and the fixture's WKB hex; it is written even for
		// programs that do not take it.
		Path bound = Files.writeString(_dir.resolve("bound"), "1\t" + PgNetworkFixture.BOUND_WKB + "\n");
		for (String name : new String[] { "a", "b" }) {
			Files.writeString(in.resolve(name + suffix), _trips);
		}
		for (String threads : new String[] { "1", "2" }) {
			Path out = Files.createDirectories(_dir.resolve("out" + threads));
			// Argument order is thread count, input folder, output folder, then the bound file for
			// Main2 and Main4.
			main.accept(boundFile ? new String[] { threads, in.toString(), out.toString(), bound.toString() }
					: new String[] { threads, in.toString(), out.toString() });
			for (String name : new String[] { "a", "b" }) {
				List<String> rows = Files.readAllLines(out.resolve(name + suffix));
				// Rows are uid,start,end,lon,lat,mode, with lon before lat, unlike the lat|lon
				// order in the input. Moves come out one row per minute, so the 5-minute train
				// gives five rows stepping 0.004 degrees east from 135.500000.
				assertEquals(_expected, String.join("\n", rows));
			}
		}
	}

	@Test
	void main() throws IOException {
		check(ZdcGpsInterpolationMain::main, ".tsv", false);
	}

	@Test
	void main2() throws IOException {
		check(ZdcGpsInterpolationMain2::main, ".tsv", true);
	}

	@Test
	void main3() throws IOException {
		check(ZdcGpsInterpolationMain3::main, "_0", false);
	}

	@Test
	void main4() throws IOException {
		check(ZdcGpsInterpolationMain4::main, "_0", true);
	}

	@Test
	void main5() throws IOException {
		check(ZdcGpsInterpolationMain5::main, "_0", false);
	}

	@Test
	void badLinesAreSkipped() throws IOException {
		// BAD lines go first while _expected stays unchanged, so each program must drop them and
		// still produce the same rows for the good lines after them.
		_trips = BAD + TRIPS;
		main();
		main2();
		main3();
		main4();
		main5();
	}

	@Test
	void missingBoundFileStopsTheRun() {
		// Input and output are the temp folder itself; only the bound path is missing.
		String[] args = { "1", _dir.toString(), _dir.toString(), _dir.resolve("nosuch").toString() };
		assertThrows(UncheckedIOException.class, () -> ZdcGpsInterpolationMain2.main(args));
		assertThrows(UncheckedIOException.class, () -> ZdcGpsInterpolationMain4.main(args));
	}

	/** ZdcGpsInterpolationMain, Main3 and Main5 load the roads along the whole trip: a car up, along and down a U whose top is 2.2 km beyond the O/D box */
	@Test
	void roadsNearIntermediatePointsAreLoaded() throws Exception {
		try (Connection con = PgNetworkFixture.connect("pflowdrm"); Statement st = con.createStatement()) {
			// The three links make a U: up lon 135.52 from lat 34.495 to 34.515, across to
			// 135.525, and back down. Each length is ST_Length of the geometry cast to geography.
			st.executeUpdate("insert into data2403.drmallroad (linkid,source,target,roadtype,length,oneway,the_geom) select i,s,t,3,"
					+ "ST_Length(ST_GeomFromText(w,4326)::geography),0,ST_GeomFromText(w,4326) from (values "
					+ "('7135301',7135021,7135022,'LINESTRING(135.52 34.495,135.52 34.515)'),('7135302',7135022,7135023,'LINESTRING(135.52 34.515,135.525 34.515)'),"
					+ "('7135303',7135023,7135024,'LINESTRING(135.525 34.515,135.525 34.495)')) v(i,s,t,w)");
			// The middle point at lat 34.515 lies on the U's top, away from the box of the two end
			// points, so the route can follow the U only if links near that point are loaded.
			_trips = "1\tCAR\t2024-01-01 08:00:00\t2024-01-01 08:04:00\t1|2024-01-01 08:00:00|34.495|135.52;"
					+ "2|2024-01-01 08:02:00|34.515|135.524;3|2024-01-01 08:04:00|34.495|135.525\t-\n";
			// The four minute rows go up, then cross the top's midpoint 135.5225 at 08:02, then
			// come down; 34.506035 is the same height on both legs.
			_expected = "1,2024-01-01 08:00:00,2024-01-01 08:01:00,135.520000,34.495000,CAR\n1,2024-01-01 08:01:00,2024-01-01 08:02:00,135.520000,34.506035,CAR\n"
					+ "1,2024-01-01 08:02:00,2024-01-01 08:03:00,135.522500,34.515000,CAR\n1,2024-01-01 08:03:00,2024-01-01 08:04:00,135.525000,34.506035,CAR";
			main();
			main3();
			main5();
		} finally {
			try (Connection con = PgNetworkFixture.connect("pflowdrm"); Statement st = con.createStatement()) {
				// Only the links inserted here are removed, by their linkid prefix, so the rest of
				// the class sees the fixture network alone.
				st.executeUpdate("delete from data2403.drmallroad where linkid like '71353%'");
			}
		}
	}
}
