package jp.ac.ut.csis.pflow.hive.udf;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.CsvOsmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * route search along OSM road network loaded from a CSV file
 *
 * returns the route as a list of "time-stamp|lon|lat" or "lon|lat" strings
 *
 */
public class OsmRoutingCsv extends UDF {
	/**
	 * logger
	 */
	private static Logger LOGGER = LogManager.getLogger(OsmRoutingCsv.class);

	/**
	 * date + time format
	 */
	protected static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

	/**
	 * roadnetwork CSV file
	 */
	private static final String NETWORK_FILE = "osm.istanbul.csv";

	/**
	 * OSM loaders by network file
	 */
	private static Map<String, CsvOsmLoader> OSMLOADER = new Hashtable<>();

	/**
	 * unit time routing
	 *
	 * @param param1: ts : Source Time-Stamp
	 * @param param2: lon : Source logitude
	 * @param param3: lat : Source latitude
	 * @param param4: te : Destination Time-Stamp
	 * @param param5: lon : Destination logitude
	 * @param param6: lat : Destination latitude
	 * @param param7: filename : Road Network CSV ::Optional(default is "osm.istanbul.csv")
	 */
	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road")
	public List<String> evaluate (String t0, double x0, double y0,
			String t1, double x1, double y1, String networkfile) {
		// Returns one "time|lon|lat" string per interpolated point.
		List<String> traj = new ArrayList<String>();

		// create Date
		Date ts = parseDate(t0);
		Date te = parseDate(t1);
		if(ts == null || te == null) {
			return null;
		}

		// routing
		List<LonLat> points = routing(x0, y0, x1, y1, networkfile);
		// Unlike OsmRouting, there is no straight-line fallback, so a routing failure yields null.
		if(points == null) {
			return null;
		}
		// create time-stamp point
		List<STPoint> points2 = TrajectoryUtils.interpolateUnitTime(points, ts, te);

		// iterative concatenation
		for(STPoint p : points2) {
			traj.add(format(p));
		}

		return traj;
	}

	/**
	 * routing
	 * @param param1: lon : Source logitude
	 * @param param2: lat : Source latitude
	 * @param param3: lon : Destination logitude
	 * @param param4: lat : Destination latitude
	 * @param param5: filename : Road Network CSV ::Optional(default is "osm.istanbul.csv")
	 * @return
	 */
	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road")
	public List<String> evaluate (double x0, double y0,
			double x1, double y1, String networkfile) {
		List<String> traj = new ArrayList<String>();
		List<LonLat> points = routing(x0, y0, x1, y1, networkfile);
		if(points == null) {
			return null;
		}
		for(LonLat p : points) {
			// Without timestamps, each point is written as "lon|lat".
			traj.add(format(p));
		}

		return traj;
	}

	/**
	 * unit time routing
	 * @param param1: ts : Source Time-Stamp
	 * @param param2: lon : Source logitude
	 * @param param3: lat : Source latitude
	 * @param param4: te : Destination Time-Stamp
	 * @param param5: lon : Destination logitude
	 * @param param6: lat : Destination latitude
	 * @return
	 */
	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road")
	public List<String> evaluate (String t0, double x0, double y0,
			String t1, double x1, double y1) {
		// The default file name is relative, so it resolves against the process working directory.
		return evaluate(t0, x0, y0, t1, x1, y1, NETWORK_FILE);
	}

	/**
	 * routing
	 * @param param1: lon : Source logitude
	 * @param param2: lat : Source latitude
	 * @param param3: lon : Destination logitude
	 * @param param4: lat : Destination latitude
	 * @return
	 */
	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road")
	public List<String> evaluate (double x0, double y0,
			double x1, double y1) {
		// The default file name is relative, so it resolves against the process working directory.
		return evaluate(x0, y0, x1, y1, NETWORK_FILE);
	}


	/**
	 * route search; a loader is created once for each given file and reused
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param networkfile
	 * @return
	 */
	private List<LonLat> routing(double x0, double y0, double x1, double y1, String networkfile) {
		// The loaders are static, one per file name, and shared by all instances.
		CsvOsmLoader loader = OSMLOADER.computeIfAbsent(networkfile, f -> new CsvOsmLoader(new File(f)));
		// load network
		Network network = loader.load(new double[] { x0, y0, x1, y1 }, true);
		if(network == null || network.isEmpty()) {
			LOGGER.error("fail to load network data");
			return null;
		}

		// routing
		Dijkstra logic = new Dijkstra(new OsmLinkCost());
		Route route = logic.getRoute(network, x0, y0, x1, y1);
		if(route == null) {
			LOGGER.error("fail to get route");
			return null;
		}

		// Generate LINESTRING(geometry)
		return logic.fillRouteGeometry(network, route);
	}

	/**
	 * generate String data(time-stamp|lon|lat)
	 * @param p
	 * @return
	 */
	private String format(STPoint p) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YMDHMS);
		// Eight decimals, e.g. "2015-10-23 18:41:00|139.70000000|35.60000000". String.format uses
		// the default locale, so a comma-decimal locale writes commas.
		return String.format("%s|%.08f|%.08f", sdf.format(p.getTimeStamp()), p.getLon(), p.getLat());
	}

	/**
	 * generate String data(lon|lat)
	 * @param p
	 * @return
	 */
	private String format(LonLat p) {
		// Uses the same eight-decimal, default-locale formatting as the timestamped form.
		return String.format("%.08f|%.08f", p.getLon(), p.getLat());
	}

	/**
	 * time-stamp to Date
	 *
	 * @param time
	 * @return
	 */
	private Date parseDate(String time) {
		Date t = null;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
		// lenient by default.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YMDHMS);
		try {
			t = sdf.parse(time);
		} catch (ParseException exp) {
			LOGGER.error("fail to parse date::" + time, exp);
			t = null;
		}
		return t;
	}
}
