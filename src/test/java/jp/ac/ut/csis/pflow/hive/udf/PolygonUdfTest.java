/*
 * Tests the city code, mesh and polygon-intersection UDFs and their main methods against small
 * tab-separated files written to a temporary folder for each test. The OrderAnnotation orderer
 * runs utmMeshMain first, because its missing-file check relies on no mesh being loaded yet; the
 * other tests carry no order. stdout captures what a main prints by swapping System.out.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** CityCodeUDF, CityCodeSample, UtmMesh and IntersectsUDF: one box (lon 90-131, lat 23-32) holds the fixed points of the mains; Tokyo lies outside. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PolygonUdfTest {

	static final String WKT = "POLYGON((90 23,131 23,131 32,90 32,90 23))";
	static final String HEX = "0103000020e6100000010000000500000000000000008056400000000000003740000000000060604000000000000037"
			+ "40000000000060604000000000000040400000000000805640000000000000404000000000008056400000000000003740";

	@TempDir
	Path dir;

	String write(String name, String text) throws Exception {
		// Returns the written path, so it can be passed straight to the UDFs as their file
		// argument.
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * System.out is restored in finally so later output still reaches the console if main throws;
	 * trim drops the trailing newline of the printed line.
	 */
	static String stdout(Runnable main) {
		PrintStream org = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main.run();
		} finally {
			System.setOut(org);
		}
		return buf.toString().trim();
	}

	String cityTsv() throws Exception {
		// One city row whose fifth column, 46218, is the code returned for any point inside the
		// box.
		return write("city.tsv", "Pref\tx\tCity\tA\t46218\t" + WKT + "\n");
	}

	String meshTsv() throws Exception {
		// A header line, then one mesh with id G1 covering the box.
		return write("mesh.tsv", "a\tb\tid\twkt\n0\t0\tG1\t" + WKT + "\n");
	}

	String polyTsv() throws Exception {
		return write("poly.tsv", "p1\t" + HEX + "\n");
	}

	@Test
	void cityCodeUDF() throws Exception {
		Text file = new Text(cityTsv());
		CityCodeUDF udf = new CityCodeUDF();
		// The point (130.74, 31.77) falls inside the box; the Tokyo point misses, and a miss gives
		// an empty string, not null.
		assertEquals("46218", udf.evaluate(130.74, 31.77, file));
		assertEquals("", udf.evaluate(139.7, 35.7, file));
		// The mesh code 47306011 names a cell inside the box and 5339 names one outside it.
		assertEquals("46218", udf.evaluate(new Text("47306011"), file));
		assertEquals("", udf.evaluate(new Text("5339"), file));
	}

	@Test
	void cityCodeSampleMain() throws Exception {
		String file = cityTsv();
		assertEquals("46218", stdout(() -> CityCodeSample.main(new String[] { file })));
	}

	@Test
	void utmMesh() throws Exception {
		// Outside every mesh UtmMesh returns null, unlike CityCodeUDF's empty string.
		assertNull(new UtmMesh().evaluate(139.7, 35.7, meshTsv()));
		assertEquals("G1", new UtmMesh().evaluate(130.74, 31.77, meshTsv()));
	}

	@Test
	@Order(1)
	void utmMeshMain() throws Exception {
		// runs first, while no mesh is loaded: a missing file fails
		assertThrows(UncheckedIOException.class, () -> UtmMesh.main(new String[] { dir.resolve("none.tsv").toString() }));
		// After the missing file has failed, a good file still loads and main prints the one mesh
		// id.
		String file = meshTsv();
		assertEquals("G1", stdout(() -> UtmMesh.main(new String[] { file })));
	}

	@Test
	void intersectsUDF() throws Exception {
		String file = polyTsv();
		IntersectsUDF udf = new IntersectsUDF();
		// The trajectory holds id|time|lat|lon points joined by ';' and is true when any of its
		// points falls inside a polygon; here the second point does.
		assertTrue(udf.evaluate("0|2015-01-01 00:00:00|35.7|139.7;1|2015-01-01 00:01:00|31.77|130.74", file));
		assertFalse(udf.evaluate("0|2015-01-01 00:00:00|35.7|139.7", file));
		// A null trajectory gives false rather than an exception.
		assertFalse(udf.evaluate(null, file));
		// A missing polygon file surfaces as UncheckedIOException on a fresh instance.
		assertThrows(UncheckedIOException.class, () -> new IntersectsUDF().evaluate("", dir.resolve("none.tsv").toString()));
	}

	@Test
	void intersectsUDFMain() throws Exception {
		String file = polyTsv();
		// main prints the polygons it loaded from the file as a list in JTS WKT form.
		assertEquals("[MULTIPOLYGON (((90 23, 131 23, 131 32, 90 32, 90 23)))]",
				stdout(() -> IntersectsUDF.main(new String[] { file })));
	}
}
