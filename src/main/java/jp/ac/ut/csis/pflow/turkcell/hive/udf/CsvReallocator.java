package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reallocates a position to a POI read from a CSV file: one POI a line, "lon,lat,area" (area in m2), no header.
 * AREA_PROB picks a candidate with probability proportional to its area, RANDOM picks one uniformly.
 * With no candidate, the position itself (or the polygon's interior point) is returned.
 */
public class CsvReallocator extends AReallocator {
	private static final Log LOGGER = LogFactory.getLog(CsvReallocator.class);

	/** POIs and their areas (m2), in file order */
	private List<POI> _pois;
	private List<Double> _areas;
	/** index of _pois by point; items are positions in _pois */
	private STRtree _spatialIndex;
	private Random _random;

	public CsvReallocator(File poiCsv, AReallocator.Method m) {
		super(m);
		_random = new Random();
		_pois = new ArrayList<POI>();
		_areas = new ArrayList<Double>();
		_spatialIndex = new STRtree();
		try (BufferedReader br = new BufferedReader(new FileReader(poiCsv))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
				double lon = Double.parseDouble(tokens[0]);
				double lat = Double.parseDouble(tokens[1]);
				_spatialIndex.insert(new Envelope(lon, lon, lat, lat), _pois.size());
				_pois.add(new POI(lon, lat));
				_areas.add(Double.parseDouble(tokens[2]));
			}
		} catch (IOException exp) {
			LOGGER.error("fail to load " + poiCsv, exp);
		}
		// built now, so that later queries only read it
		_spatialIndex.build();
	}

	/**
	 * @return a POI within dist (m) of p, or p itself when none is in range
	 */
	@Override
	public POI reallocate(LonLat p, double dist) {
		// box of dist in degrees, widened a little; exact distance is checked below
		double h = dist / 110000.0;
		double w = h / Math.cos(Math.toRadians(Math.abs(p.getLat())));
		List<Integer> candidates = new ArrayList<Integer>();
		for (Object i : _spatialIndex.query(new Envelope(p.getLon() - w, p.getLon() + w, p.getLat() - h, p.getLat() + h))) {
			if (DistanceUtils.distance(p, _pois.get((Integer) i)) <= dist) {
				candidates.add((Integer) i);
			}
		}
		POI poi = choose(candidates);
		return (poi == null) ? new POI(p.getLon(), p.getLat()) : poi;
	}

	/**
	 * @return a POI inside area, or the area's interior point when none is inside
	 */
	public POI reallocate(Geometry area) {
		List<Integer> candidates = new ArrayList<Integer>();
		for (Object i : _spatialIndex.query(area.getEnvelopeInternal())) {
			POI poi = _pois.get((Integer) i);
			if (area.contains(GeometryUtils.createPoint(poi))) {
				candidates.add((Integer) i);
			}
		}
		POI poi = choose(candidates);
		if (poi == null) {
			Point center = area.getInteriorPoint();
			poi = new POI(center.getX(), center.getY());
		}
		return poi;
	}

	/**
	 * Picks one candidate by the method; null for none.
	 */
	private POI choose(List<Integer> candidates) {
		if (candidates.isEmpty()) {
			return null;
		}
		if (getMethod() == Method.RANDOM) {
			return _pois.get(candidates.get(_random.nextInt(candidates.size())));
		}
		// AREA_PROB
		double total = 0;
		for (int i : candidates) {
			total += _areas.get(i);
		}
		double r = _random.nextDouble() * total;
		for (int i : candidates) {
			r -= _areas.get(i);
			if (r < 0) {
				return _pois.get(i);
			}
		}
		return _pois.get(candidates.get(candidates.size() - 1));
	}
}
