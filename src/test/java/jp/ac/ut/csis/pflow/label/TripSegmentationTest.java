package jp.ac.ut.csis.pflow.label;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.ac.ut.csis.pflow.geom.STPoint;

class TripSegmentationTest {
	static final long T0 = 1704621600000L; // 2024-01-07 10:00:00 UTC

	/** n points every stepSec seconds from secStart, starting at lon and advancing dLon each */
	static void add(List<STPoint> l, int secStart, int n, int stepSec, double lon, double dLon) {
		for (int i = 0; i < n; i++) {
			l.add(new STPoint(new Date(T0 + (secStart + i * stepSec) * 1000L), lon + i * dLon, 35.68));
		}
	}

	@Test
	void noStay() {
		TripSegmentation seg = new TripSegmentation(5, 1, 500d, 50d, 10);
		List<STPoint> sparse = new ArrayList<>(); // 20 min in place, but 5 points per window
		add(sparse, 0, 21, 60, 139.70, 0d);
		List<STPoint> brief = new ArrayList<>(); // enough points, but only 3 min
		add(brief, 0, 19, 10, 139.70, 0d);
		for (List<STPoint> pts : List.of(sparse, brief)) {
			seg.segment(pts);
			assertTrue(seg.listStayPoints().isEmpty());
			assertEquals(1, seg.listTrips().size());
			assertEquals(pts, seg.listTrips().get(0).getTrajectory());
		}
	}
}
