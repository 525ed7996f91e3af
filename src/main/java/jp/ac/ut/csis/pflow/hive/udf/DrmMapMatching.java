/*
 * Hive function that snaps a longitude/latitude point onto the nearest road link from a PostgreSQL
 * network table. Each call takes a pooled connection and loads links with PgDrmLoader for a box
 * collapsed to the point. It then projects the point onto every link's line string and keeps the
 * closest projection. The result holds the snapped longitude and latitude, the distance to it and
 * the link id as a number; NULL stands for a failed connection or load, an SQL error, or no links.
 */
package jp.ac.ut.csis.pflow.hive.udf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.mapred.IPgConfig;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DrmMapMatching extends UDF implements IPgConfig {

    /**
     * Table read by the two-argument overload.
     */
    protected static final String NETWORK_TABLE = "data2503.drmallroad";

    /**
     * Assigned in the static block after the connection pool is configured.
     */
    private static Logger LOGGER = null;

    static {
        //ジョブが走るすべてのマシンに接続情報を記載しておく必要あり
        DBCPLoader.initPgSQLConnection("localhost", 5432, System.getProperty("pflow.pg.user", "postgres"), System.getProperty("pflow.pg.password", "<password>"), "pflowdrm", "UTF-8");
        LOGGER = LogManager.getLogger(DrmMapMatching.class);
    }

    @Description(name = "f_mapmatching", value = "_FUNC_ execute mapmathcing with road network", extended = "return value(0:longitude,1:latitude,2:distance,3:linkid))")
    public List<Double> evaluate(double lon, double lat) {
        return evaluate(lon, lat, NETWORK_TABLE);
    }

    @Description(name = "f_mapmatching", value = "_FUNC_ execute mapmathcing with road network", extended = "return value(0:longitude,1:latitude,2:distance,3:linkid)")
    public List<Double> evaluate(double lon, double lat, String tablename) {
        //[LOAD]マッピング対象の道路リンク読み込み
        try (Connection con = DBCPLoader.getPgSQLConnection()) {
            // A NULL connection is logged and gives NULL; try-with-resources closes any non-null
            // connection on every return path.
            if (con == null) {
                LOGGER.error("fail to connect PostgreSQL:" + NETWORK_TABLE);
                return null;
            }
            PgDrmLoader loader = new PgDrmLoader(tablename);
            // The box is {lon, lat, lon, lat}, a zero-area box at the query point.
            Network network = loader.load(con, new double[] { lon, lat, lon, lat }, true);
            if (network == null) {
                LOGGER.error("fail to load network data");
                return null;
            }

            //[START]マップマッチの実行
            LonLat in = new LonLat(lon, lat);
            LonLat res = null;
            // Starts at Double.MAX_VALUE so the first link with a finite distance replaces it.
            double dist = Double.MAX_VALUE;
            String linkid = null;
            for (Link link : network.listLinks()) {
                LonLat point = DistanceUtils.nearestPoint(link.getLineString(), in);
                double d = DistanceUtils.distance(in, point);
                // The strict comparison keeps the earlier link when two are equally close.
                if (d < dist) {
                    dist = d;
                    res = point;
                    linkid = link.getLinkID();
                }
            }
            //[DONE]マップマッチの実行

            //結果を返す
            if (res == null) {
                return null;
            }
            else {
                // The link id must parse as a number; a non-numeric id throws
                // NumberFormatException.
                return Arrays.asList(res.getLon(), res.getLat(), dist, Double.parseDouble(linkid));
            }
        }
        catch (SQLException exp) {
            // SQL errors are logged, and control falls through to the NULL return below.
            LOGGER.error("exception on DB connection", exp);
        }

        return null;
    }

}
