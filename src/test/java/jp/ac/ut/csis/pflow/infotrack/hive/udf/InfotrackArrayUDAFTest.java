/*
 * Drives the InfotrackArrayUDAF evaluator the way Hive combines two map-side partials into one
 * result, then checks the merged list.
 */
package jp.ac.ut.csis.pflow.infotrack.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** the UDAF evaluator as Hive drives it (two partials merged) */
class InfotrackArrayUDAFTest {

	@Test
	void infotrackArray() {
		InfotrackArrayUDAF.TrajectoryArrayEvaluator m1 = new InfotrackArrayUDAF.TrajectoryArrayEvaluator();
		InfotrackArrayUDAF.TrajectoryArrayEvaluator m2 = new InfotrackArrayUDAF.TrajectoryArrayEvaluator();
		InfotrackArrayUDAF.TrajectoryArrayEvaluator r = new InfotrackArrayUDAF.TrajectoryArrayEvaluator();
		m1.init();
		m1.iterate("2015-01-01 00:01:00", 139.1, 35.1);
		// This (0, 0) position is missing from the result, and the 00:01:00 row that both partials
		// hold appears only once, with the rows in time order.
		m1.iterate("2015-01-01 00:00:00", 0.0, 0.0);
		m2.init();
		m2.iterate("2015-01-01 00:01:00", 139.1, 35.1);
		m2.iterate("2015-01-01 00:00:00", 139.0, 35.0);
		r.init();
		r.merge(m1.terminatePartial());
		r.merge(m2.terminatePartial());
		assertEquals(Arrays.asList(Arrays.asList("2015-01-01 00:00:00", "139.0", "35.0"),
				Arrays.asList("2015-01-01 00:01:00", "139.1", "35.1")), r.terminate());
	}
}
