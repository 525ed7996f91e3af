/*
 * Builds one 50-point trajectory at 30 s intervals and a facility file holding one point near the
 * first stay. It then checks that StayMoveUDF labels each row STAY or MOVE, gives a speed for
 * moving rows and the nearby facility id for staying rows. The fixture sits in static fields
 * filled once in setUp; main is ordered first because its missing-facility check needs no facility
 * loaded yet.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKBWriter;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StayMoveUDFTest {
	@TempDir
	static Path dir;
	/**
	 * Path of the facility file, shared by both tests.
	 */
	static String facility;
	static List<List<String>> traj = new ArrayList<>();

	/** stay 10 min, move 8 points (~400 m per 30 s), stay 10 min; facility 7 at the first stay */
	@BeforeAll
	static void setUp() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long t0 = sdf.parse("2024-01-07 10:00:00").getTime();
		for (int i = 0; i < 50; i++) {
			// Points 0-20 stay at 139.70 for 10 min, points 21-28 step 0.0044° east from 139.7044,
			// and points 29-49 stay at 139.74; at latitude 35.68 each 0.0044° step is about 397 m.
			double lon = i < 21 ? 139.70 : i < 29 ? 139.7044 + (i - 21) * 0.0044 : 139.74;
			traj.add(Arrays.asList(sdf.format(new Date(t0 + i * 30000L)), String.valueOf(lon), "35.68"));
		}
		// The facility is written as a hex WKB point about 20 m from the first stay, placed in the
		// last of nine columns.
		String wkb = WKBWriter.toHex(new WKBWriter().write(new GeometryFactory().createPoint(new Coordinate(139.7002, 35.6801))));
		facility = Files.writeString(dir.resolve("fac.tsv"), "gid\ta\tb\tc\td\te\tf\tg\tgeom\n7\t\t\t\t\t\t\t\t" + wkb + "\n").toString();
	}

	@Test
	void evaluate() {
		// Each output row holds time, lon, lat, label, speed and facility id.
		List<List<String>> out = new StayMoveUDF().evaluate("u1", traj, facility);
		assertEquals(50, out.size());
		assertEquals(Arrays.asList("2024-01-07 10:00:00", "139.70000000", "35.68000000", "STAY", "", "7"), out.get(0));
		assertEquals("7", out.get(20).get(5));
		for (int i = 21; i < 29; i++) {
			assertEquals("MOVE", out.get(i).get(3));
			// About 397 m per 30 s is 47.7 km/h for each moving point.
			assertEquals(47.7, Double.parseDouble(out.get(i).get(4)), 0.5);
		}
		// The last stay is far from the facility, so its facility column is empty.
		assertEquals(Arrays.asList("2024-01-07 10:24:30", "139.74000000", "35.68000000", "STAY", "", ""), out.get(49));
		// a NULL position from f_trajectoryarray drops its row
		List<List<String>> nulls = new ArrayList<>(traj);
		nulls.add(Arrays.asList("2024-01-07 10:25:00", "null", "null"));
		// The row with a null position is dropped, so the count stays 50.
		assertEquals(50, new StayMoveUDF().evaluate("u1", nulls, facility).size());
	}

	@Test
	@Order(1)
	void main() throws Exception {
		// The third column holds the trajectory as Hive array text; the builder starts 6
		// characters long, so only the first row gets no leading comma.
		StringBuilder sb = new StringBuilder("u1\tx\t[");
		for (List<String> r : traj) {
			sb.append(sb.length() > 7 ? ",[" : "[").append(String.join(",", r)).append("]");
		}
		Path in = Files.writeString(dir.resolve("in.tsv"), sb + "]\n");
		// runs first, while no facility is loaded: a missing file fails
		assertThrows(UncheckedIOException.class, () -> StayMoveUDF.main(new String[] { in.toString(), dir.resolve("none.tsv").toString() }));
		PrintStream org = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes what main prints into buf, so it can be read once main returns.
		System.setOut(new PrintStream(buf, true));
		try {
			StayMoveUDF.main(new String[] { in.toString(), facility });
		} finally {
			System.setOut(org);
		}
		String s = buf.toString();
		// main prints comma-separated rows that start with the user id.
		assertTrue(s.contains("u1,2024-01-07 10:00:00,139.70000000,35.68000000,STAY,,7\n"));
		assertTrue(s.contains("u1,2024-01-07 10:10:30,139.70440000,35.68000000,MOVE,"));
		assertTrue(s.contains("u1,2024-01-07 10:24:30,139.74000000,35.68000000,STAY,,\n"));
	}
}
