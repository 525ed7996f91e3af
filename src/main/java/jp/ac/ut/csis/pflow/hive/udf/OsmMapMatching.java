/*
 * Snaps one position onto the nearest link of an OSM road network held in PostgreSQL. The static
 * block sets up the connection pool once, when the class loads, and every call depends on it. Each
 * call borrows a connection, loads the links the loader returns for the input point, and scans all
 * of them for the closest point. The result is [lon, lat, distance, link id] as doubles, or null
 * when the connection, network or match is missing.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.mapred.IPgConfig;
import jp.ac.ut.csis.pflow.routing2.loader.PgOsmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OsmMapMatching
 *
 *
 <pre>
 (example)
 select jp.ac.ut.csis.pflow.hive.udf.OsmMapMatching(lon,lat) from gps;
 </pre>
 *
 *
 *
 */
public class OsmMapMatching extends UDF implements IPgConfig {
	/**
	 * Network Table
	 */
	protected static final String NETWORK_TABLE = "osm.japan_road";

	/**
	 * initialize static
	 */
  static {
    // connect PgSQL
		DBCPLoader.initPgSQLConnection("localhost", 5432, System.getProperty("pflow.pg.user", "postgres"), System.getProperty("pflow.pg.password", "<password>"), "pflowdrm", "UTF-8");
	}

  /**
	 * logger
	 */
	private static Logger LOGGER = LogManager.getLogger(OsmMapMatching.class);



    /**
   * map matching with the default network table
   *
   * @param lon
   * @param lat
   * @return
   */
  @Description(
      name="f_mapmatching",
      value="_FUNC_ execute mapmathcing with road network",
      extended="return value(0:longitude,1:latitude,2:distance,3:linkid))")
  public List<Double> evaluate(double lon, double lat) {
    // Uses the default road table.
    return evaluate(lon, lat, NETWORK_TABLE);
  }

  /**
   * map matching with the given network table
   *
   * @param lon
   * @param lat
   * @param tablename
   * @return
   */
  @Description(
      name="f_mapmatching",
      value="_FUNC_ execute mapmathcing with road network",
      extended="return value(0:longitude,1:latitude,2:distance,3:linkid))")
  public List<Double> evaluate(double lon, double lat, String tablename) {
    List<Double> output = null;

    // connect PgSQL
    try (Connection con = DBCPLoader.getPgSQLConnection()) {
      if(con == null) {
        LOGGER.error("fail to connect PostgreSQL:" + NETWORK_TABLE);
        return null;
      }

      // load network
      PgOsmLoader loader = new PgOsmLoader(tablename);
      // Both corners of the query box are the input point, so only the links the loader returns
      // for that single point are candidates.
      Network network = loader.load(con, new double[] { lon, lat, lon, lat }, true);
      if(network == null) {
        LOGGER.error("fail to load network data");
        return null;
      }

      // generate result, map maatching
      LonLat in = new LonLat(lon, lat);
      LonLat res = null;
      // Starting at Double.MAX_VALUE lets the first link always win. The strict < keeps the
      // earlier of two equally close links.
      double dist = Double.MAX_VALUE;
      String linkid = null;
      for(Link link : network.listLinks()) {
        LonLat point = DistanceUtils.nearestPoint(link.getLineString(), in);
        double d = DistanceUtils.distance(in, point);
        if(d < dist) {
          dist = d;
          res = point;
          linkid = link.getLinkID();
        }
      }
      // res stays null only when the network has no links.
      if(res == null) {
        return null;
      }
      // The link id is parsed to a double so that it fits in the List<Double>. A non-numeric id
      // throws NumberFormatException, which the SQLException handler does not catch.
      output = Arrays.asList(res.getLon(), res.getLat(), dist, Double.parseDouble(linkid));
    } catch (SQLException exp) {
      // output keeps what was set before the exception. A failure while closing the connection
      // after a match still returns the match; an earlier failure returns null.
      LOGGER.error("exception on DB connection", exp);
    }
    return output;
  }


}
