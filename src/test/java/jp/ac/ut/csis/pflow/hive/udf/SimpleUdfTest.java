/*
 * Calls each small UDF directly with the argument types Hive passes (doubles, lists, strings and
 * Text) and checks both the results and the values returned for bad input. TrajectoryArray is
 * driven through init, iterate, terminatePartial, merge and terminate on three evaluators, which
 * is how Hive combines two partial aggregations into one result.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;

/** the UDFs called as Hive calls them */
class SimpleUdfTest {

	@Test
	void distance() {
		Distance udf = new Distance();
		// One degree of longitude at latitude 35 is about 91.3 km, and one degree of latitude
		// about 111 km.
		assertEquals(91288, udf.evaluate(Arrays.asList(139.0, 35.0), Arrays.asList(140.0, 35.0)), 30);
		assertEquals(110950, udf.evaluate(139.0, 35.0, 139.0, 36.0), 60);
		// A coordinate list with fewer than two values gives -1.
		assertEquals(-1.0, udf.evaluate(Arrays.asList(139.0), Arrays.asList(140.0, 35.0)));
	}

	@Test
	void dowUDF() {
		DowUDF udf = new DowUDF();
		// 2026-12-17 is a Thursday and gives 5, and 2026-12-20 is a Sunday and gives 1, so Sunday
		// counts as 1; another date format or null gives -1.
		assertEquals(5, udf.evaluate("2026-12-17 23:59:59"));
		assertEquals(1, udf.evaluate("2026-12-20"));
		assertEquals(-1, udf.evaluate("12/20/2026"));
		assertEquals(-1, udf.evaluate(null));
	}

	@Test
	void parseDate() {
		ParseDate udf = new ParseDate();
		// With two arguments the result uses yyyy-MM-dd HH:mm:ss; a third argument sets the output
		// pattern, and unparsable text gives null.
		assertEquals(new Text("2014-11-10 14:10:10"), udf.evaluate(new Text("2014/11/10 14:10:10"), new Text("yyyy/MM/dd HH:mm:ss")));
		assertEquals(new Text("20151023"), udf.evaluate(new Text("2015-10-23 18:41"), new Text("yyyy-MM-dd HH:mm"), new Text("yyyyMMdd")));
		assertNull(udf.evaluate(new Text("x"), new Text("yyyy-MM-dd")));
	}

	@Test
	void crsTransform() {
		CrsTransform udf = new CrsTransform();
		List<Double> wgs = udf.evaluate(Arrays.asList(139.7671, 35.6812), "tokyo2wgs");
		// Converting from the Tokyo datum to WGS84 moves this point about 0.0032° west and north,
		// and converting back restores it to within 1e-5; the mode string is matched without
		// regard to case.
		assertEquals(139.7671 - 0.00323, wgs.get(0), 5e-5);
		assertEquals(35.6812 + 0.00324, wgs.get(1), 5e-5);
		List<Double> tky = udf.evaluate(wgs.get(0), wgs.get(1), "WGS2TOKYO");
		assertEquals(139.7671, tky.get(0), 1e-5);
		assertEquals(35.6812, tky.get(1), 1e-5);
		// An unknown mode gives null.
		assertNull(udf.evaluate(139.7671, 35.6812, "utm"));
		// JGD2000 and WGS84 coincide
		assertEquals(Arrays.asList(139.7671, 35.6812), udf.evaluate(139.7671, 35.6812, "jgd2wgs"));
		assertEquals(Arrays.asList(139.7671, 35.6812), udf.evaluate(Arrays.asList(139.7671, 35.6812), "wgs2jgd"));
	}

	@Test
	void meshUDF() {
		MeshUDF udf = new MeshUDF();
		// The level-3 code takes separate coordinates and the level-4 code takes a list.
		assertEquals(new Text("53394611"), udf.evaluate(3, 139.7671, 35.6812));
		assertEquals(new Text("533946113"), udf.evaluate(4, Arrays.asList(139.7671, 35.6812)));
		List<Double> c = udf.evaluate(new Text("53394611"));
		// Decoding returns the cell centre: 53394611 spans longitude 139.7625 to 139.775 and
		// latitude 35.675 to 35.68333.
		assertEquals(139.76875, c.get(0), 1e-9);
		assertEquals(35.679166667, c.get(1), 1e-8);
	}

	@Test
	void trajectoryArray() {
		TrajectoryArray.TrajectoryArrayEvaluator m1 = new TrajectoryArray.TrajectoryArrayEvaluator();
		TrajectoryArray.TrajectoryArrayEvaluator m2 = new TrajectoryArray.TrajectoryArrayEvaluator();
		TrajectoryArray.TrajectoryArrayEvaluator r = new TrajectoryArray.TrajectoryArrayEvaluator();
		m1.init();
		m1.iterate(new Text("2015-01-01 00:02:00"), new Text("139.2"), new Text("35.2"));
		m1.iterate(new Text("2015-01-01 00:00:00"), new Text("139.0"), null);
		m2.init();
		m2.iterate(new Text("2015-01-01 00:01:00"), new Text("139.1"), new Text("35.1"));
		m2.iterate(null, new Text("139.3"), new Text("35.3"));
		r.init();
		// merge returns true when it takes a partial and false for null.
		assertTrue(r.merge(m1.terminatePartial()));
		assertTrue(r.merge(m2.terminatePartial()));
		assertFalse(r.merge(null));
		// Rows from both partials come out in time order, with the row whose time was null last;
		// null fields are rendered as the string "null".
		assertEquals(Arrays.asList(Arrays.asList("2015-01-01 00:00:00", "null", "null"),
				Arrays.asList("2015-01-01 00:01:00", "139.1", "35.1"),
				Arrays.asList("2015-01-01 00:02:00", "139.2", "35.2"), Arrays.asList("null", "139.3", "35.3")), r.terminate());
	}
}
