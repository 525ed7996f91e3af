/*
 * Runs the Voronoi variant of the reallocation UDF with a one-cell file and two POIs, one near A
 * outside the cell and one inside it. It checks where each row's last point lands and that an
 * empty list of rows gives an empty result.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurkcellReallocationVoronoiUDFTest {
	@Test
	void movesInsideTheCell(@TempDir Path dir) throws Exception {
		// one cell: the square 141.55-141.65, 38.55-38.65, which holds B and the POI at 141.62, 38.62
		Path vor = Files.writeString(dir.resolve("v.tsv"), "id\tlon\tlat\tr\twkb\n1\t141.6\t38.6\t500\t"
			+ "010300000001000000050000009A99999999B161406666666666464340CDCCCCCCCCB461406666666666464340"
			+ "CDCCCCCCCCB4614033333333335343409A99999999B1614033333333335343409A99999999B161406666666666464340\n");
		Path poi = Files.writeString(dir.resolve("poi.csv"), "141.501,38.5,1\n141.62,38.62,1\n");
		List<List<String>> out = new TurkcellReallocationVoronoiUDF().evaluate("u1", TurkcellReallocationUDFTest.DAY, poi.toString(), vor.toString());
		assertEquals(3, out.size());
		// A lies outside the cell, and its stay goes to the POI at 141.501.
		assertTrue(out.get(0).get(8).endsWith("|38.500000|141.501000"), out.get(0).get(8));
		// endsWith checks only the last point, B, which goes to the POI inside the cell.
		assertTrue(out.get(1).get(8).endsWith("|38.620000|141.620000"), out.get(1).get(8));
		assertTrue(out.get(2).get(8).endsWith("|38.620000|141.620000"), out.get(2).get(8));
		assertEquals(0, new TurkcellReallocationVoronoiUDF().evaluate("u1", new ArrayList<>(), poi.toString(), vor.toString()).size());
	}
}
