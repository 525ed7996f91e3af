package jp.ac.ut.csis.pflow.label;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

/**
 * splits a time-ordered GPS track into stays and moves.<br>
 * Rule: a time window of windowWidthMin minutes slides over the track from its first point in steps of stepSizeMin
 * minutes. In a window that holds at least minPoints points, the centre is the point of the highest density under a
 * Gaussian kernel of band width bandWidthM metres; when at least minPoints of the window's points lie within
 * concentrateRadiusM metres of that centre, those points are marked, and so are the points just before and after the
 * window as long as they lie within that radius of the centre. A run of consecutive marked points is a stay
 * when it lasts at least windowWidthMin minutes (one span point: first to last time, at the points' mean position).
 * Every other run of points between stays is a move (a Trip of the caller's own points).
 *
 */
public class TripSegmentation {

	/** window width in ms (also the shortest stay) */
	private long _windowWidth;
	/** step of the window in ms */
	private long _stepSize;
	/** kernel band width in metres */
	private double _bandWidth;
	/** concentration radius in metres */
	private double _concentrateRadius;
	/** minimum number of concentrated points in a window */
	private int _minPoints;
	/** moves */
	private List<Trip> _trips = new ArrayList<>();
	/** stays */
	private List<STPoint> _stayPoints = new ArrayList<>();

	/**
	 * @param windowWidthMin window width in minutes
	 * @param stepSizeMin step of the window in minutes
	 * @param bandWidthM kernel band width in metres
	 * @param concentrateRadiusM concentration radius in metres
	 * @param minPoints minimum number of concentrated points
	 */
	public TripSegmentation(int windowWidthMin, int stepSizeMin, double bandWidthM, double concentrateRadiusM, int minPoints) {
		_windowWidth = windowWidthMin * 60000L;
		_stepSize = stepSizeMin * 60000L;
		_bandWidth = bandWidthM;
		_concentrateRadius = concentrateRadiusM;
		_minPoints = minPoints;
	}

	/**
	 * split the track into stays and moves
	 * @param points time-ordered track
	 */
	public void segment(List<STPoint> points) {
		_trips = new ArrayList<>();
		_stayPoints = new ArrayList<>();
		int n = points.size();
		if (n == 0) {
			return;
		}
		// mark the concentrated points of each window
		boolean[] marked = new boolean[n];
		long end = time(points.get(n - 1));
		int from = 0;
		for (long t = time(points.get(0)); t <= end; t += _stepSize) {
			while (from < n && time(points.get(from)) < t) {
				from++;
			}
			int to = from;
			while (to < n && time(points.get(to)) < t + _windowWidth) {
				to++;
			}
			if (to - from >= _minPoints) {
				markConcentration(points, from, to, marked);
			}
		}
		// long enough runs of marked points are stays, the rest moves
		List<STPoint> move = new ArrayList<>();
		for (int i = 0; i < n;) {
			int j = i;
			while (j < n && marked[j]) {
				j++;
			}
			if (j > i && time(points.get(j - 1)) - time(points.get(i)) >= _windowWidth) {
				if (!move.isEmpty()) {
					_trips.add(new Trip(move));
					move = new ArrayList<>();
				}
				_stayPoints.add(createStay(points.subList(i, j)));
			} else {
				j = Math.max(j, i + 1);
				move.addAll(points.subList(i, j));
			}
			i = j;
		}
		if (!move.isEmpty()) {
			_trips.add(new Trip(move));
		}
	}

	/**
	 * mark the points of [from, to) within the concentration radius of the densest point, if there are enough, and
	 * their neighbours within that radius
	 */
	private void markConcentration(List<STPoint> points, int from, int to, boolean[] marked) {
		STPoint centre = null;
		double max = -1d;
		for (int i = from; i < to; i++) {
			double density = 0d;
			for (int j = from; j < to; j++) {
				double d = DistanceUtils.distance(points.get(i), points.get(j)) / _bandWidth;
				density += Math.exp(-d * d / 2d);
			}
			if (density > max) {
				max = density;
				centre = points.get(i);
			}
		}
		List<Integer> near = new ArrayList<>();
		for (int i = from; i < to; i++) {
			if (DistanceUtils.distance(centre, points.get(i)) <= _concentrateRadius) {
				near.add(i);
			}
		}
		if (near.size() >= _minPoints) {
			for (int i : near) {
				marked[i] = true;
			}
			// the stay goes on over the neighbours of the window that stay near the centre
			for (int i = from - 1; i >= 0 && DistanceUtils.distance(centre, points.get(i)) <= _concentrateRadius; i--) {
				marked[i] = true;
			}
			for (int i = to; i < points.size() && DistanceUtils.distance(centre, points.get(i)) <= _concentrateRadius; i++) {
				marked[i] = true;
			}
		}
	}

	/**
	 * @return span point from the first to the last time, at the mean position
	 */
	private STPoint createStay(List<STPoint> stay) {
		double lon = 0d;
		double lat = 0d;
		for (STPoint p : stay) {
			lon += p.getLon();
			lat += p.getLat();
		}
		return new STPoint(stay.get(0).getTimeStamp(), stay.get(stay.size() - 1).getTimeStamp(),
				lon / stay.size(), lat / stay.size());
	}

	private static long time(STPoint p) {
		return p.getTimeStamp().getTime();
	}

	/**
	 * @return moves
	 */
	public List<Trip> listTrips() {
		return _trips;
	}

	/**
	 * @return one span point per stay
	 */
	public List<STPoint> listStayPoints() {
		return _stayPoints;
	}
}
