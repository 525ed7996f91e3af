/*
 * Hive UDF that snaps each point of a trajectory string to its nearest road link. evaluate lazily
 * creates one PgLoader shared by all instances and parses the text with parseTrajectory into
 * STPoints. It then loads the road network covering the points' bounding box over one connection
 * and runs MapMatching point by point. Input and output both separate points with ';' and fields
 * with '|'; output rows are index|time|lat|lon|linkId, with '-' when no link is found. Database
 * errors are logged and produce null.
 */
package jp.ac.ut.csis.pflow.infotrack.hive.udf;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.routing2.loader.PgOsmLoader;
import jp.ac.ut.csis.pflow.routing2.matching.MapMatching;
import jp.ac.ut.csis.pflow.routing2.matching.MatchingResult;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfotrackMapMatchingUDF extends UDF 
{
  private static Logger LOGGER = LogManager.getLogger(InfotrackMapMatchingUDF.class);

  protected static final String NETWORK_TABLE = "india.osm_road_available";
  protected static PgLoader PGLOADER = null;
  private static final double SEARCH_RANGE = 1000.0D;

  @Description(name="f_mapmatching", value="_FUNC_ execute mapmathcing with road network", extended="return value(0:longitude,1:latitude,2:distance,3:linkid))")
  public Text evaluate(Text trajectory) 
  {
    String output = null;
    // The loader is static, so it is created on the first call and reused by every later call.
    if (PGLOADER == null) {
      PGLOADER = new PgLoader("localhost", "postgres", "<db-password>", "osmrouting");
    }
    // Null or blank input is returned unchanged, before any connection is opened.
    if ((trajectory == null) || (StringUtils.isBlank(trajectory.toString()))) {
      return trajectory;
    }
    try (Connection con = PGLOADER.getConnection()) {
      if (con == null) {
        LOGGER.error("fail to connect PostgreSQL:india.osm_road_available");
        return null;
      }

      List<STPoint> traj = parseTrajectory(trajectory.toString());

      Rectangle2D rect = LonLat.makeMBR(traj);
      PgOsmLoader loader = new PgOsmLoader("india.osm_road_available");
      // The box is passed as minX, minY, maxX, maxY, that is, minimum longitude, minimum latitude,
      // maximum longitude and maximum latitude of the parsed points.
      Network network = loader.load(con, new double[] { rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY() }, true);
      if (network == null) {
        LOGGER.error("fail to load network data");
        return null;
      }

      MapMatching matching = new MapMatching();

      List<String> tokens = new ArrayList<>();
      // The output index restarts at 1 on each call and rises by one per point, whether or not it
      // matched.
      int idx = 1;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      for (STPoint point : traj) {
        // Candidate links are searched within SEARCH_RANGE, 1000.0, of the point.
        MatchingResult res = matching.runMatchingLink(network, point, SEARCH_RANGE);

        Link link = res.getNearestLink();
        if (link != null) {
          tokens.add(String.format("%d|%s|%f|%f|%s", new Object[] { Integer.valueOf(idx++) , sdf.format(point.getTimeStamp()), Double.valueOf(point.getLat()), Double.valueOf(point.getLon()), link.getLinkID() }));
        } else {
          tokens.add(String.format("%d|%s|%f|%f|-", new Object[] { Integer.valueOf(idx++) , sdf.format(point.getTimeStamp()), Double.valueOf(point.getLat()), Double.valueOf(point.getLon()) }));
        }

      }

      output = StringUtils.join(tokens, ";");
    } catch (SQLException | OutOfMemoryError exp) {
      // OutOfMemoryError is caught along with SQLException, so a network too large to load yields
      // null instead of failing the query.
      LOGGER.error("exception on DB connection", exp);
    }

    return output == null ? null : new Text(output);
  }

  protected List<STPoint> parseTrajectory(String line)
  {
    // A formatter is created per call, because SimpleDateFormat instances are not thread-safe.
    SimpleDateFormat FORMAT_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, ";");

    List<STPoint> traj = new ArrayList<>();
    for (String token : tokens) {
      // Field 0 is ignored; field 1 is the time, field 2 the latitude and field 3 the longitude,
      // so STPoint receives (time, lon, lat).
      String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(token, "|");
      try {
        Date t = FORMAT_YMDHMS.parse(vals[1]);
        double y = Double.parseDouble(vals[2]);
        double x = Double.parseDouble(vals[3]);

        STPoint point = new STPoint(t, x, y);
        traj.add(point); 
      } catch (ParseException exp) {
        // A point whose time fails to parse is logged and left out, and the remaining points are
        // still kept.
        LOGGER.error("::fail to parse line::", exp);
      }

    }

    return traj;
  }
}
