/*
 * Loads test rows into the ramp and highway tables of pflowdrm, runs RampClustring and
 * RampSubtraction, and checks the TSV files they write. Both take the output file path as their
 * only argument. Each data test deletes its rows by id before inserting them and again in finally,
 * so a failed earlier run leaves no duplicates. The last test points both at a file inside a
 * missing directory and expects UncheckedIOException.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.clustering;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RampClustring and RampSubtraction against rows in pflowdrm (area lon 130). */
class ClusteringTest {
	@TempDir Path dir;

	private static void sql(String... sqls) throws Exception {
		try(Connection con = new PgLoader("localhost","postgres","","pflowdrm").getConnection();
				Statement st = con.createStatement()) {
			for(String s: sqls) { st.execute(s); }
		}
	}

	@Test
	void rampsWithin150mFormOneCluster() throws Exception {
		sql("delete from nexco2.drm_32_ramp3 where gid between 5001 and 5003",
			"insert into nexco2.drm_32_ramp3 values"
			+ "(5001,'SRID=4326;LINESTRING(130 33,130.001 33)'),"
			+ "(5002,'SRID=4326;LINESTRING(130.002 33,130.003 33)'),"    // about 93 m from 5001
			+ "(5003,'SRID=4326;LINESTRING(130.1 33,130.101 33)')");
		try {
			Path out = dir.resolve("ramps.tsv");
			RampClustring.main(new String[]{out.toString()});
			List<String> lines = Files.readAllLines(out);
			assertEquals("idx\tpointEWKT\trampEWKT\tMaxRadius", lines.get(0));
			assertEquals(3, lines.size());
			String[] c1 = lines.get(1).split("\t");
			// The cluster centre lies midway between 130, where ramp 5001 starts, and 130.003,
			// where ramp 5002 ends.
			assertEquals("SRID=4326;POINT(130.00150000 33.00000000)", c1[1]);
			assertEquals(2, c1[2].split("\\),\\(").length);
			// MaxRadius is the distance from the centre to either end: 0.0015 × 111.32 km × cos
			// 33° ≈ 140 m.
			assertEquals(140.0, Double.parseDouble(c1[3]), 1.0);   // 0.0015 deg of lon at 33N
			// Ramp 5003 lies about 9 km away, so it forms cluster 2 alone, centred on its own
			// midpoint.
			assertTrue(lines.get(2).startsWith("2\tSRID=4326;POINT(130.10050000 33.00000000)"));
		}
		finally {
			sql("delete from nexco2.drm_32_ramp3 where gid between 5001 and 5003");
		}
	}

	@Test
	void rampsAreCutOutOfTheHighway() throws Exception {
		// Row 5001 carries a ramp over 130.01–130.02 and a point; row 5002 has neither.
		sql("delete from nexco.highway_line_data where seq in (5001,5002)",
			"insert into nexco.highway_line_data values"
			+ "(5001,'A','SRID=4326;MULTILINESTRING((130 33,130.02 33))','SRID=4326;MULTILINESTRING((130.01 33,130.02 33))',"
			+ "'SRID=4326;MULTIPOINT(130.015 33)'),"
			+ "(5002,'B','SRID=4326;MULTILINESTRING((130 33.1,130.02 33.1))',null,null)");
		try {
			Path out = dir.resolve("highways.tsv");
			RampSubtraction.main(new String[]{out.toString()});
			List<String> lines = Files.readAllLines(out);
			assertEquals(2, lines.size());
			String[] a = lines.get(0).split("\t", -1);
			assertEquals("5001", a[0]);
			assertEquals("A", a[1]);
			assertEquals("SRID=4326;MULTIPOINT ((130.015 33))", a[4]);
			// The last column is the highway line with the ramp part cut out, leaving 130–130.01.
			assertEquals("SRID=4326;MULTILINESTRING ((130 33, 130.01 33))", a[5]);
			String[] b = lines.get(1).split("\t", -1);
			// With no ramp, column 3 is empty and column 5 repeats the original line in column 2.
			assertEquals("", b[3]);
			assertEquals(b[2], b[5]);
		}
		finally {
			sql("delete from nexco.highway_line_data where seq in (5001,5002)");
		}
	}

	@Test
	void unwritableOutputStopsTheRun() {
		String[] args = { dir.resolve("nosuch/out.tsv").toString() };
		assertThrows(UncheckedIOException.class, () -> RampClustring.main(args));
		assertThrows(UncheckedIOException.class, () -> RampSubtraction.main(args));
	}
}
