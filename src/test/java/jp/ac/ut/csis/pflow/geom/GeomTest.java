/*
 * Checks the geometry helpers against hand-computed values: nearest point and distance to a
 * polyline, Hausdorff distance, mesh codes and cell rectangles, one-minute interpolation along a
 * polyline between two times, and how STPoint tells a single timestamp from a time span. Each test
 * builds its own inputs from the shared points A, B and C, so the tests can run in any order.
 */
package jp.ac.ut.csis.pflow.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** the rules the geom classes carry */
class GeomTest {

	/**
	 * A to B runs 0.01° east and B to C 0.01° north, an L whose legs are about 911 m and 1110 m
	 * long at latitude 35.
	 */
	static final LonLat A = new LonLat(139.0, 35.0), B = new LonLat(139.01, 35.0), C = new LonLat(139.01, 35.01);

	@Test
	void distance() {
		LonLat p = new LonLat(139.005, 35.001);
		// p lies 0.001° north of the A-B leg, so its foot on that leg is (139.005, 35.0), and that
		// 0.001° of latitude is the 110.9 m checked next.
		assertEquals(new LonLat(139.005, 35.0), DistanceUtils.nearestPoint(Arrays.asList(A, B, C), p));
		assertEquals(110.9, DistanceUtils.distance(Arrays.asList(A, B, C), p), 0.5);
		// Every point of the one-point line is C, and A is the point of the first line farthest
		// from C, so the Hausdorff distance equals the straight A-C distance.
		assertEquals(DistanceUtils.distance(A, C), DistanceUtils.hausdorff(Arrays.asList(A, B, C), Arrays.asList(C)), 1e-6);
	}

	@Test
	void meshCodeAndCell() {
		assertEquals("5339", new Mesh(1, 139.7671, 35.6812).getCode());
		assertEquals("533946", new Mesh(2, 139.7671, 35.6812).getCode());
		assertEquals("53394611323", new Mesh(6, 139.7671, 35.6812).getCode());
		assertEquals("53394526", new Mesh(3, 139.7, 35.69).getCode());   // on a cell edge: the cell east of it
		Rectangle2D r = new Mesh("5339").getRect();
		// Mesh 5339 spans longitude 139 to 140 and latitude 35.333 to 36, so the rectangle is 1
		// wide and 2/3 high.
		assertArrayEquals(new double[] { 139, 35 + 1 / 3.0, 1, 2 / 3.0 },
				new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() }, 1e-9);
		r = new Mesh("53394611323").getRect();
		assertTrue(r.contains(139.7671, 35.6812));
		// The level-6 cell is one eighth of a 45" by 30" level-3 cell in each direction.
		assertEquals(45.0 / 3600 / 8, r.getWidth(), 1e-12);
		assertEquals(30.0 / 3600 / 8, r.getHeight(), 1e-12);
	}

	@Test
	void interpolationStepsAndEndPoint() {
		List<LonLat> line = Arrays.asList(A, B, C);
		// Over 150 s from time 0 the points fall at 0, 60 and 120 s, plus the end at 150 s, so
		// there are four and the last sits exactly on C.
		List<STPoint> pts = TrajectoryUtils.interpolateUnitTime(line, new Date(0), new Date(150000));
		assertEquals(4, pts.size());
		assertEquals(new Date(60000), pts.get(1).getTimeStamp());
		assertEquals(new STPoint(new Date(150000), C.getLon(), C.getLat()), pts.get(3));
		double total = TrajectoryUtils.length(line);
		// Point 1 lies 60/150 of the way along the total length; point 2, at 120/150, has already
		// passed B, so its distance is taken from B after subtracting the A-B leg.
		assertEquals(total * 60 / 150, DistanceUtils.distance(A, pts.get(1)), 1.0);
		assertEquals(total * 120 / 150 - DistanceUtils.distance(A, B), DistanceUtils.distance(B, pts.get(2)), 1.0);
		// a stationary series
		List<STPoint> stay = TrajectoryUtils.interpolateUnitTime(Arrays.asList(A, A), new Date(0), new Date(120000));
		assertEquals(Arrays.asList(new STPoint(new Date(0), 139.0, 35.0), new STPoint(new Date(60000), 139.0, 35.0),
				new STPoint(new Date(120000), 139.0, 35.0)), stay);
		// An end time before the start time yields null rather than an empty list.
		assertNull(TrajectoryUtils.interpolateUnitTime(line, new Date(1), new Date(0)));
	}

	@Test
	void spanPointAgainstTimestampPoint() {
		STPoint t = new STPoint(new Date(60000), 139.0, 35.0);
		assertTrue(t.isTimeStamp());
		// A timestamp point reports its time as its end too, and intersects only that exact
		// millisecond.
		assertEquals(t.getTimeStamp(), t.getDtEnd());
		assertTrue(t.intersects(new Date(60000)));
		assertFalse(t.intersects(new Date(60001)));
		STPoint s = new STPoint(new Date(0), new Date(60000), 139.0, 35.0);
		// A span point intersects both of its bounds, so they are inclusive.
		assertTrue(s.intersects(new Date(0)) && s.intersects(new Date(60000)));
		assertNotEquals(t, s);
		t.setTimeSpan(new Date(60000), new Date(60000));
		// Setting a span, even one of zero length, turns the point into a span point.
		assertFalse(t.isTimeStamp());
	}
}
