/*
 * Checks PgReallocator against three POIs inserted on one latitude east of p, with areas 1, 9 and
 * 100, and deletes them in finally by an envelope around them. With AREA_PROB and a 200 m radius,
 * the 610 m POI is never chosen. Over 100 draws the area-1 POI must come up 2 to 22 times, around
 * the 10 that a share by area, 1 of 1 + 9, gives. From q, nothing lies within 200 m, which gives
 * null, while the one-argument call reaches the 700 m POI.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.junit.jupiter.api.Test;

class PgReallocatorTest {
	static void sql(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pflowdrm", "postgres", "");
			Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	@Test
	void areaWeightRadiusAndNoCandidate() throws Exception {
		// 87 m (area 1), 174 m (area 9) and 610 m (area 100) east of p
		sql("INSERT INTO poi.poi(area, the_geom) VALUES (1, ST_SetSRID(ST_MakePoint(141.401, 38.4), 4326)),"
			+ "(9, ST_SetSRID(ST_MakePoint(141.402, 38.4), 4326)), (100, ST_SetSRID(ST_MakePoint(141.407, 38.4), 4326))");
		try {
			PgReallocator r = new PgReallocator(new PgLoader("localhost", "postgres", "", "pflowdrm"));
			r.setMethod(AReallocator.Method.AREA_PROB);
			LonLat p = new LonLat(141.4, 38.4);
			int near = 0;
			for (int i = 0; i < 100; i++) {
				POI poi = r.reallocate(p, 200);
				assertNotEquals(141.407, poi.getLon(), 1e-9);
				if (Math.abs(poi.getLon() - 141.401) < 1e-9) near++;
			}
			assertTrue(near >= 2 && near <= 22, "10 expected: " + near);
			// 700 m from the nearest: none within 200 m, one within the default 1000 m
			LonLat q = new LonLat(141.415, 38.4);
			assertNull(r.reallocate(q, 200));
			assertEquals(141.407, r.reallocate(q).getLon(), 1e-9);
		} finally {
			sql("DELETE FROM poi.poi WHERE the_geom && ST_MakeEnvelope(141.39, 38.39, 141.42, 38.41, 4326)");
		}
	}
}
