package jp.ac.ut.csis.pflow.hive.udf;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * IntersectsUDF
 *
 * check trajectory(Multipoint) and target geometry(MultiPolygon)
 *
 *
 */
public class IntersectsUDF extends UDF {
	private static final Log LOGGER = LogFactory.getLog(IntersectsUDF.class);

	/**
	 * Filled on the first evaluate call from that call's file. Later calls reuse it and ignore the
	 * file name they pass.
	 */
	private List<MultiPolygon> _targets = null;

	//for debug
	public static void main(String[] args) {
		IntersectsUDF udf = new IntersectsUDF();
		// Prints the polygon list loaded from the file given as the first argument, read with a
		// tab delimiter, column 1 and no header.
		System.out.println(udf.init(new File(args[0]), "\t", 1, false));
	}

	@Description(
			name="f_intersets",
			value="",
			extended="")
	public boolean evaluate(String trajectory, String polygonFile) {
		// A read error fails the call. An empty list, from a file without polygons, makes every
		// call return false.
		if(_targets == null) {
			//read
			_targets = init(new File(polygonFile), "\t", 1, false);
		}

		//parse
		MultiPoint mPoint = parse(trajectory);

		for(MultiPolygon mPolygon : _targets) {
			// Returns on the first polygon touching any point. If no targets were loaded, the
			// result is false.
			if(mPolygon.intersects(mPoint)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * parse ";"-separated trajectory records ("|"-separated values, latitude at index 2, longitude at index 3)
	 * @param trajectory
	 * @return
	 */
	private MultiPoint parse(String trajectory) {
		List<LonLat> points = new ArrayList<LonLat>();
		// PreserveAllTokens keeps empty records, so "a;;b" yields an empty middle record that
		// fails below and is skipped. A NULL trajectory has no records.
		String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(StringUtils.defaultString(trajectory), ";");
		for(String token : tokens) {
			try {
				String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(token, "|");
				// Latitude is read before longitude, but LonLat takes longitude first. For
				// example, "x|y|35.6|139.7" becomes LonLat(139.7, 35.6).
				double lat = Double.parseDouble(vals[2]);
				double lon = Double.parseDouble(vals[3]);
				LonLat point = new LonLat(lon, lat);
				points.add(point);
			} catch(Exception exp) {
				// A bad record (too few fields or not a number) is logged and dropped, and the
				// remaining records still count.
				LOGGER.error("fail to parse Trajectory", exp);
			}
		}

		return GeometryUtils.createMultiPoint(points);
	}


	/**
	 * load Geometries from CSV(WKB)
	 * @param geometryFile
	 * @param delimiter
	 * @param geomColumnIdx
	 * @param hasHeader
	 * @return
	 */
	private List<MultiPolygon> init(File geometryFile, String delimiter, int geomColumnIdx, boolean hasHeader) {
		List<MultiPolygon> targets = new ArrayList<MultiPolygon>();
		try (BufferedReader br = new BufferedReader(new FileReader(geometryFile))) {
			// With a header, the first line is read and thrown away, because the loop overwrites
			// line.
			String line = (hasHeader) ? br.readLine() : null;
			while((line = br.readLine()) != null) {
				String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, delimiter);
				// Only Polygon and MultiPolygon are kept. A Polygon is wrapped so every target has
				// the same type, and other geometry types are dropped silently.
				Geometry geom = GeometryUtils.parseWKB(tokens[geomColumnIdx]);
				if(geom instanceof Polygon) {
					targets.add(GeometryUtils.GEOMFAC.createMultiPolygon(new Polygon[] { Polygon.class.cast(geom) }) );
				} else if(geom instanceof MultiPolygon) {
						targets.add(MultiPolygon.class.cast(geom));
				}

			}
		} catch(IOException exp) {
			// An IOException, like any other exception such as a short row, propagates to the
			// caller.
			LOGGER.error("fail to load POI data", exp);
			throw new UncheckedIOException(exp);
		}
		return targets;
	}
}
