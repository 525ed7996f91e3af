package jp.ac.ut.csis.pflow.hive.udf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.mapred.IPgConfig;
import jp.ac.ut.csis.pflow.routing2.loader.ACsvNetworkLoader;
import jp.ac.ut.csis.pflow.routing2.loader.CsvSeiDrmLoader;
import jp.ac.ut.csis.pflow.routing2.matching.MapMatching;
import jp.ac.ut.csis.pflow.routing2.matching.MatchingResult;
import jp.ac.ut.csis.pflow.routing2.res.Link;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * map matching with road network loaded from DRM tsv file.
 */
public class SeiDrmMapMatchingCsv extends UDF implements IPgConfig {
  private static Logger LOGGER = LogManager.getLogger(SeiDrmMapMatchingCsv.class);
  /**
   * The network is loaded once per JVM from the first drmTsvFile seen. Later calls with another
   * path reuse it.
   */
  private static Network NETWORK = null;

  /**
   * map matching
   * 
   * @param lon
   *          longitude
   * @param lat
   *          latitude
   * @param drmTsvFile
   *          Second Stage of Digital Road Map tsv file path
   * @return matching result
   */
  @Description(name = "f_mapmatchingcsv",
      value = "_FUNC_ execute mapmathcing with road network",
      extended = "return value(0:longitude,1:latitude,2:distance,3:linkid))")
  public List<String> evaluate(double lon, double lat, String drmTsvFile) {
    // The default search range is 3000 meters.
    return evaluate(lon, lat, 3000d, drmTsvFile);
  }
  
  /**
   * map matching
   * 
   * @param lon
   *          longitude
   * @param lat
   *          latitude
   * @param rangeInMeter
   *          search range (unit is meter)
   * @param drmTsvFile
   *          Second Stage of Digital Road Map tsv file path
   * @return matching result
   */
  @Description(name = "f_mapmatchingcsv",
      value = "_FUNC_ execute mapmathcing with road network",
      extended = "return value(0:longitude,1:latitude,2:distance,3:linkid)")
  public List<String> evaluate(double lon, double lat, double rangeInMeter, String drmTsvFile) {
    if(NETWORK == null) {
      NETWORK = new CsvSeiDrmLoader(new File(drmTsvFile), 
          true, ACsvNetworkLoader.Delimiter.TSV).load();
    }
    
    // If load returned null, NETWORK stays null, so loading is retried on the next call and this
    // row gets four empty strings.
    if(NETWORK != null) {
      MatchingResult result = new MapMatching().runMatching(NETWORK, new LonLat(lon, lat));
      LonLat nearestPoint = result.getNearestPoint();
      Link nearestLink = result.getNearestLink();
      double matchingDist = result.getDistance();
      // Columns are lon, lat, distance and link id. With no nearest point the coordinates print as
      // "0.00000000". A distance at or beyond the range prints "NaN", e.g. range 3000 and distance
      // 3000.0; 12.3456 prints "12.346".
      return Arrays.asList(
          String.format("%.08f", nearestPoint == null ? 0.0d: nearestPoint.getLon()), 
          String.format("%.08f", nearestPoint == null ? 0.0d: nearestPoint.getLat()),
          String.format("%.03f", matchingDist >= rangeInMeter ? Double.NaN : matchingDist),
          (nearestLink == null ? "" : nearestLink.getLinkID()));
    } else {
        LOGGER.error("invalid network data");
        return Arrays.asList("", "", "", "");
    }
  }
}
