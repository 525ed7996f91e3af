/*
 * Runs the reallocation UDF on one user's day of three trip rows with a POI file that holds one
 * point just east of each trip location. It checks that every point string moves onto its POI
 * while the row count and leading fields stay the same, and that an empty list of rows gives an
 * empty result.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurkcellReallocationUDFTest {
	static final String D = "2026-01-05";
	/** a day: STAY at A, MOVE A to B, STAY at B; A = (141.5, 38.5), B = (141.6, 38.6) */
	static final List<List<String>> DAY = Arrays.asList(
		Arrays.asList(D, "1", "STAY", "0", "0", "00:00:00", "08:00:00", "1", "1|" + D + " 00:00:00|38.5|141.5"),
		Arrays.asList(D, "2", "MOVE", "0", "0", "08:00:00", "08:30:00", "2", "1|" + D + " 08:00:00|38.5|141.5;2|" + D + " 08:30:00|38.6|141.6"),
		Arrays.asList(D, "3", "STAY", "0", "0", "08:30:00", "23:00:00", "1", "1|" + D + " 08:30:00|38.6|141.6"));

	@Test
	void reallocatesOriginAndDestinations(@TempDir Path dir) throws Exception {
		// Each POI line is lon,lat and a third field, and both POIs sit 0.001 degrees east of A
		// and B.
		Path poi = Files.writeString(dir.resolve("poi.csv"), "141.501,38.5,1\n141.601,38.6,1\n");
		List<List<String>> out = new TurkcellReallocationUDF().evaluate("u1", DAY, poi.toString());
		assertEquals(3, out.size());
		// Points come back as seq|time|lat|lon with six decimals, so A's 141.5 becomes 141.501000.
		assertEquals("1|" + D + " 00:00:00|38.500000|141.501000", out.get(0).get(8));
		assertEquals("1|" + D + " 08:00:00|38.500000|141.501000;2|" + D + " 08:30:00|38.600000|141.601000", out.get(1).get(8));
		assertEquals("1|" + D + " 08:30:00|38.600000|141.601000", out.get(2).get(8));
		// The MOVE row keeps its date, seq and type.
		assertEquals(Arrays.asList(D, "2", "MOVE"), out.get(1).subList(0, 3));
		assertEquals(0, new TurkcellReallocationUDF().evaluate("u1", new ArrayList<>(), poi.toString()).size());
	}
}
