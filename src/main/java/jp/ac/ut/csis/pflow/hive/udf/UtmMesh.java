package jp.ac.ut.csis.pflow.hive.udf;

import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * Find the grid id of the mesh polygon which contains the given location.
 */
public class UtmMesh extends UDF {
  /**
   * The polygon cache is shared by all calls in the JVM and filled from the first path given.
   */
  private static Hashtable<Polygon, String> POLYGON = new Hashtable<>();

  public static void main(String[] args) {
    System.out.println(new UtmMesh().evaluate(90.266642, 23.97478, args[0]));
  }

  /**
   * @param lon
   *          longitude
   * @param lat
   *          latitude
   * @param path
   *          mesh tsv file path
   * @return grid id, or null if no mesh contains the location
   */
  public String evaluate(double lon, double lat, String path) {
    // POLYGON is never null here. An empty map, e.g. from a file without rows, makes the next
    // call load again. A file that cannot be read fails the call.
    if (POLYGON == null || POLYGON.isEmpty()) {
      load(path);
    }
    String gridid = null;
    // A linear scan where the first intersecting polygon wins. Hashtable iteration order is
    // unspecified, so a point on a shared edge may get either id.
    for (Polygon poly : POLYGON.keySet()) {
      if (poly.intersects(GeometryUtils.createPoint(new LonLat(lon, lat)))) {
        gridid = POLYGON.get(poly);
        break;
      }
    }
    return gridid;
  }

  private void load(String file) {
    // grid id in 3rd column, WKT polygon in 4th column
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));) {
      // skip header
      String line = br.readLine();
      while ((line = br.readLine()) != null) {
        String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
        String gridid = tokens[2];
        // The fourth column must hold a WKT polygon, otherwise the cast throws.
        Polygon polygon = Polygon.class.cast(GeometryUtils.parseWKT(tokens[3]));
        POLYGON.put(polygon, gridid);
      }
    } catch (IOException exp) {
      exp.printStackTrace();
      throw new UncheckedIOException(exp);
    }
  }
}
