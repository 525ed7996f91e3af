package jp.ac.ut.csis.pflow.hive.udf;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.mapred.IPgConfig;
import jp.ac.ut.csis.pflow.routing2.loader.PgOsmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * {@code
 * select route from (
 * 		select f_OsmRouting(ts, 139.0, 30.0, te, 140.0, 35.0, "osm_tractest") from (
 * 			select
 * 				ts, latitude, longitude
 * 		from (
 * 			select duid, ts, lat, lon
 * 	       from
 * 				pflow.test_trac
 * 		) t
 * 		where
 * 			duid = '7106b386'
 * 		order by
 * 			ts asc
 * 		limit 1
 * 	) org,
 * 	(
 * 		select
 * 			ts, latitude, longitude
 * 		from (
 * 			select duid, ts, lat, lon
 * 	       from
 * 				pflow.test_trac
 * 		) t
 * 		where
 * 			duid = '7106b386'
 * 		order by
 * 			ts desc
 * 		limit 1
 * 	) dest
 * ) route;
 *
 * 	route
 * -------------
 * LINESTRING(...)
 *
 * @param1: ts : Source Time-Stamp
 * @param2: lon : Source logitude
 * @param3: lat : Source latitude
 * @param4: te : Destination Time-Stamp
 * @param5: lon : Destination logitude
 * @param6: lat : Destination latitude
 * @param7: tablename : Road Network Table ::Optional(default is "osm.japan_road")
 *
 * }
 * </pre>
 *
 *
 */
public class OsmRouting extends UDF implements IPgConfig {
	protected static final String NETWORK_TABLE = "osm.japan_road";

	/**
	 * logger
	 */
	private static Logger LOGGER = LogManager.getLogger(OsmRouting.class);

	/**
	 * initialize static
	 */
	static {
		// connect PgSQL
		DBCPLoader.initPgSQLConnection("localhost", 5432, System.getProperty("pflow.pg.user", "postgres"), System.getProperty("pflow.pg.password", "<password>"), "pflowdrm", "UTF-8");
	}


	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road(default is osm.japan_road")
	public String evaluate (String t0, double x0, double y0,
			String t1, double x1, double y1, String tablename) {

		// Both times must match yyyy-MM-dd HH:mm:ss. If either fails, null is returned before any
		// database access.
		Date ts = parseDate(t0);
		Date te = parseDate(t1);
		if(ts == null || te == null) {
			LOGGER.error(String.format("invalid time (%s,%s)", t0, t1));
			return null;
		}

		// get route(LonLat)
		List<LonLat> points = routing(x0, y0, x1, y1, tablename);
		// If routing fails or gives fewer than two points, the origin and destination are used as
		// a straight line, so this overload always produces a WKT.
		if(points == null || points.size() < 2) {
			LOGGER.warn("insufficient points::" + (points == null ?0:1));
			points = Arrays.asList(new LonLat(x0, y0), new LonLat(x1, y1));
		}

		// time interpolation
		List<STPoint> points2 = TrajectoryUtils.interpolateUnitTime(points, ts, te);

		// generate WKT
		return TrajectoryUtils.asWKT(points2);
	}


	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road(default is osm.japan_road")
	public String evaluate (double x0, double y0,
			double x1, double y1, String tablename) {
		// No timestamps here, so the WKT holds plain points. The same straight-line fallback
		// applies.
		List<LonLat> points = routing(x0, y0, x1, y1, tablename);
		if(points == null || points.size() < 2) {
			LOGGER.warn("insufficient points::" + (points == null ? 0 : 1));
			points = Arrays.asList(new LonLat(x0, y0), new LonLat(x1, y1));
		}

		// generate WKT
		return TrajectoryUtils.asWKT(points);
	}


	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road(default is osm.japan_road")
	public String evaluate (String t0, double x0, double y0,
			String t1, double x1, double y1) {
		// Uses the default table osm.japan_road.
		return evaluate(t0, x0, y0, t1, x1, y1, NETWORK_TABLE);
	}


	@Description(
			name = "f_Osmrouting",
			value = "route search along Osm road",
			extended= "route search along Osm road(default is osm.japan_road")
	public String evaluate (double x0, double y0,
			double x1, double y1) {
		// Uses the default table osm.japan_road.
		return evaluate(x0, y0, x1, y1, NETWORK_TABLE);
	}

	/**
	 * route search on the network loaded from PostgreSQL
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param tablename
	 * @return
	 */
	private List<LonLat> routing(double x0, double y0, double x1, double y1, String tablename) {
		List<LonLat> traj = null;
		try (Connection con = DBCPLoader.getPgSQLConnection()) {
			if(con == null) {
				LOGGER.error("fail to connect PostgreSQL:" + NETWORK_TABLE);
				return null;
			}

			// load network
			PgOsmLoader loader = new PgOsmLoader(tablename);
			// Only the network inside the box spanned by the two endpoints is loaded.
			Network network = loader.load(con, new double[] { x0, y0, x1, y1 }, true);
			if(network == null || network.isEmpty()) {
				LOGGER.error("fail to load network data");
				return null;
			}

			// routing
			Dijkstra logic = new Dijkstra(new OsmLinkCost());
			// OsmLinkCost sets the link weights that Dijkstra minimises.
			Route route = logic.getRoute(network, x0, y0, x1, y1);
			if(route == null) {
				LOGGER.error("fail to get route");
				return null;
			}

			// Generate LINESTRING(geometry)
			traj = loader.fillGeometry(con, route.listNodes());
			if(traj == null) {
				LOGGER.error("fail to load geometry");
				return null;
			}
		} catch(Exception exp) {
			// Any exception is printed and traj stays null. The public overloads then fall back to
			// a straight line.
			exp.printStackTrace();
		} finally {
			// Runs after every routing call, whether it succeeded or failed.
			System.gc();
		}

		return traj;
	}

	/**
	 * time-stamp to Date
	 * @param time
	 * @return
	 */
	private Date parseDate(String time) {
		Date t = null;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
		// lenient by default, so out-of-range fields such as month 13 roll over instead of
		// failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			t = sdf.parse(time);
		} catch (ParseException exp) {
			LOGGER.error("fail to parse date::" + time, exp);
			t = null;
		}
		return t;
	}
}
