package jp.ac.ut.csis.pflow.geom;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

/**
 * JTS helpers (x = lon, y = lat, SRID 4326)
 *
 */
public class GeometryUtils {

	private static final Log LOGGER = LogFactory.getLog(GeometryUtils.class);

	/** shared geometry factory */
	public static final GeometryFactory GEOMFAC = new GeometryFactory(new PrecisionModel(), 4326);

	public static Point createPoint(double lon, double lat) {
		return GEOMFAC.createPoint(new Coordinate(lon, lat));
	}

	public static Point createPoint(LonLat p) {
		return createPoint(p.getLon(), p.getLat());
	}

	/**
	 * @param ring closed ring (the first point repeated at the end)
	 * @return polygon
	 */
	public static Polygon createPolygon(LonLat[] ring) {
		Coordinate[] coords = new Coordinate[ring.length];
		for (int i = 0; i < ring.length; i++) {
			coords[i] = new Coordinate(ring[i].getLon(), ring[i].getLat());
		}
		return GEOMFAC.createPolygon(GEOMFAC.createLinearRing(coords), null);
	}

	public static MultiPoint createMultiPoint(List<? extends LonLat> points) {
		Coordinate[] coords = new Coordinate[points.size()];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new Coordinate(points.get(i).getLon(), points.get(i).getLat());
		}
		return GEOMFAC.createMultiPoint(coords);
	}

	/**
	 * @param wkt WKT
	 * @return geometry, null on a parse failure
	 */
	public static Geometry parseWKT(String wkt) {
		try {
			return new WKTReader(GEOMFAC).read(wkt);
		} catch (ParseException exp) {
			LOGGER.error("fail to parse WKT::" + wkt, exp);
			return null;
		}
	}

	/**
	 * @param hexWkb hex string of (E)WKB
	 * @return geometry, null on a parse failure
	 */
	public static Geometry parseWKB(String hexWkb) {
		try {
			return new WKBReader(GEOMFAC).read(WKBReader.hexToBytes(hexWkb));
		} catch (ParseException exp) {
			LOGGER.error("fail to parse WKB::" + hexWkb, exp);
			return null;
		}
	}

	/**
	 * @param g geometry
	 * @return plain WKT
	 */
	public static String createWKTString(Geometry g) {
		return new WKTWriter().write(g);
	}
}
