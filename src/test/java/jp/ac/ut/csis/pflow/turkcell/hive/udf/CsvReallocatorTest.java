/*
 * Draws 4000 area-weighted reallocations of one point within 300 m and counts how often the nearer
 * POI wins. Only the rows with area 1 and area 3 lie within range, so the nearer one is expected a
 * quarter of the time, 1000 ± 150. A point with no POI in range comes back at its own coordinates.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import jp.ac.ut.csis.pflow.geom.LonLat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvReallocatorTest {
	@Test
	void areaWeightRadiusAndNoCandidate(@TempDir Path dir) throws Exception {
		// 87 m (area 1), 174 m (area 3) and 870 m (area 100) east of p
		Path f = Files.writeString(dir.resolve("poi.csv"), "141.501,38.5,1\n141.502,38.5,3\n141.51,38.5,100\n");
		CsvReallocator r = new CsvReallocator(f.toFile(), AReallocator.Method.AREA_PROB);
		LonLat p = new LonLat(141.5, 38.5);
		int near = 0;
		for (int i = 0; i < 4000; i++) {
			POI poi = r.reallocate(p, 300);
			assertNotEquals(141.51, poi.getLon(), 1e-9);
			if (poi.getLon() == 141.501) near++;
		}
		assertEquals(1000, near, 150);
		POI none = r.reallocate(new LonLat(141.7, 38.7), 300);
		assertEquals(141.7, none.getLon(), 0.0);
		assertEquals(38.7, none.getLat(), 0.0);
	}
}
