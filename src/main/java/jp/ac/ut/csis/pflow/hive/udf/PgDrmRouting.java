package jp.ac.ut.csis.pflow.hive.udf;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.mapred.IPgConfig;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.pgr.query.IDrmVelocity;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrDrmLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UDF for Hive. This UDF searches a route along DRM road with pgRouting on
 * PostgreSQL and returns it as a trajectory.
 */
public class PgDrmRouting extends UDF implements IPgConfig {
  protected static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

  static {
    // The static block runs once per class load, so the PostgreSQL connection pool is set up
    // before any evaluate call, and every call draws from it. User and password come from the
    // system properties pflow.pg.user and pflow.pg.password.
    DBCPLoader.initPgSQLConnection("localhost", 5432,
        System.getProperty("pflow.pg.user", "postgres"),
        System.getProperty("pflow.pg.password", "postgres"), "pflowdrm",
        "UTF-8");
  }
  private static Logger LOGGER = LogManager.getLogger(PgDrmRouting.class);

  /**
   * route search along DRM road, interpolated in unit time. <br>
   * 
   * @param startTime
   *          start time
   * @param startLon
   *          start longitude
   * @param startLat
   *          start latitude
   * @param endTime
   *          end time
   * @param endLon
   *          end longitude
   * @param endLat
   *          end latitude
   * @param mode
   *          velocity mode
   * @return trajectory along the route. line lits is stored
   *         delimited by '|'.<br>
   *         line text: "2013-09-17 07:00:00|140.00000000|40.00000000"
   */
  @Description(name = "f_drmrouting",
      value = "route search along DRM road",
      extended = "route search along DRM road"
          + "(default is data2503.drmallroad")
  public List<String> evaluate(String startTime, double startLon,
      double startLat, String endTime, double endLon, double endLat, int mode) {
    List<String> traj = new ArrayList<>();
    // Both times must match FORMAT_YMDHMS. If either fails to parse, the whole row returns null
    // rather than a partial trajectory.
    final Date ts = parseDate(startTime);
    final Date te = parseDate(endTime);
    if (ts == null || te == null) {
      return null;
    }
    // find route along DRM road
    List<? extends LonLat> points = routing(startLon, startLat, endLon, endLat, mode);
    // An empty route also returns null here. The untimed overload returns an empty list instead.
    if (points == null || points.isEmpty()) {
      return null;
    }
    // Output rows follow the points interpolated between ts and te, not the raw route nodes.
    List<STPoint> points2 = TrajectoryUtils.interpolateUnitTime(points, ts, te);
    // format output trajectory
    for (STPoint p : points2) {
      traj.add(format(p));
    }
    return traj;
  }

  /**
   * route search along DRM road. <br>
   * 
   * @param startLon
   *          start longitude
   * @param startLat
   *          start latitude
   * @param endLon
   *          end longitude
   * @param endLat
   *          end latitude
   * @param mode
   *          velocity mode
   * @return node list of the route. line lits is stored
   *         delimited by '|'.<br>
   *         line text: "140.00000000|40.00000000"
   */
  @Description(name = "f_drmrouting",
      value = "route search along DRM road",
      extended = "route search along DRM road"
          + "(default is data2503.drmallroad")
  public List<String> evaluate(double startLon, double startLat, double endLon,
      double endLat, int mode) {
    List<String> traj = new ArrayList<>();
    // find route along DRM road
    List<? extends LonLat> points = routing(startLon, startLat, endLon, endLat, mode);
    // Only null is rejected, so an empty route gives an empty list.
    if (points == null) {
      return null;
    }
    // format output trajectory
    for (LonLat p : points) {
      traj.add(format(p));
    }
    return traj;
  }
  
  @Description(name = "f_drmrouting",
      value = "route search along DRM road",
      extended = "route search along DRM road"
          + "(default is data2503.drmallroad")
  public List<String> evaluate(String startTime, double startLon,
      double startLat, String endTime, double endLon, double endLat) {
    // The six-argument form defaults to VEHICLE velocity mode.
    return evaluate(startTime, startLon, startLat, endTime, endLon, endLat, IDrmVelocity.Mode.VEHICLE.getMode());
  }
  
  @Description(name = "f_drmrouting",
      value = "route search along DRM road",
      extended = "route search along DRM road"
          + "(default is data2503.drmallroad")
  public List<String> evaluate( double startLon,
      double startLat, double endLon, double endLat) {
    // The four-argument form defaults to VEHICLE velocity mode.
    return evaluate(startLon, startLat, endLon, endLat, IDrmVelocity.Mode.VEHICLE.getMode());
  }

  // ------------------------------------------------------------------
  // PRIVATE METHODS
  // ------------------------------------------------------------------
  /**
   * Route search by DRM road.
   * 
   * @param x0
   *          longitude of start point
   * @param y0
   *          latitude of start point
   * @param x1
   *          longitude of end point
   * @param y1
   *          latitude of end point
   * @param mode
   *          velocity mode
   * @return search result. null will be returned in error cases
   */
  private List<? extends LonLat> routing(double x0, double y0, double x1,
      double y1, int mode) {
    List<? extends LonLat> traj = null;
    // try-with-resources closes the connection on every exit path, including the early returns
    // below.
    try (Connection con = DBCPLoader.getPgSQLConnection();) {
      if (con == null) {
        LOGGER.error("fail to connect PostgreSQL");
        return null;
      }
      // The query and router are built per call, so mode can differ from row to row.
      PgRouting routing = new PgRouting(new PgrDrmLocalRoadVelQuery(3000d, mode));
      List<Route> routes = routing.getRoutes(con, x0, y0, x1, y1, true);
      if (routes == null) {
        LOGGER.error("fail to get route");
        return null;
      }
      // take the first route
      Route route = routes.get(0);
      // get node list
      traj = route.listNodes();
    } catch (Exception exp) {
      // Any exception leaves traj null, so callers see the same null as when no route was found.
      exp.printStackTrace();
    } finally {
      System.gc();
    }
    return traj;
  }

  /**
   * format point text.<br>
   * date|lon|lat<br>
   * an example) "2013-09-17 07:00:00|140.00000000|40.00000000"
   * 
   * @param p
   *          STPoint to be formatted
   * @return formated text
   */
  private String format(STPoint p) {
    // A new SimpleDateFormat is made per call because instances hold mutable state and must not be
    // shared across threads.
    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YMDHMS);
    // %.08f prints eight decimals, e.g. longitude 140.0 becomes "140.00000000".
    return String.format("%s|%.08f|%.08f", sdf.format(p.getTimeStamp()),
        p.getLon(), p.getLat());
  }

  /**
   * format point text.<br>
   * lon|lat<br>
   * an example) "140.00000000|40.00000000"
   * 
   * @param p
   *          LonLat to be formatted
   * @return formated text
   */
  private String format(LonLat p) {
    return String.format("%.08f|%.08f", p.getLon(), p.getLat());
  }

  /**
   * parse date text
   * 
   * @param time
   *          time to be parsed
   * @return Date object parsed from text.
   */
  private Date parseDate(String time) {
    Date t = null;
    // DateFormat.parse reads from the start of the text and ignores trailing characters after a
    // full match.
    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YMDHMS);
    try {
      t = sdf.parse(time);
    } catch (ParseException exp) {
      LOGGER.error(new StringBuilder("fail to parse date::").append(time).toString(),
          exp);
      t = null;
    }
    return t;
  }
}
