package jp.ac.ut.csis.pflow.hive.udf;

import com.vividsolutions.jts.geom.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;
import jp.ac.ut.csis.pflow.label.TripSegmentation;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * Decompose trip (= stay/move) based on StayMove algorithm.
 *
 */
public class StayMoveUDF extends UDF {
  // thresholds for stay
  private static final int WINDOW_WIDTH_MIN = 5;
  /**
   * These five thresholds are passed positionally to TripSegmentation, so their order must match
   * its constructor.
   */
  private static final int STEP_SIZE_MIN = 1;
  private static final double BAND_WIDTH = 500d; // in meter
  private static final double CONCENTRATE_RADIUS = 50d; // in meter
  private static final int MIN_POINTS = 10;
  // indexes
  private static final int IDX_TIME = 0;
  private static final int IDX_LON = 1;
  private static final int IDX_LAT = 2;
  
  /**
   * @param args
   *          args[0]: input tsv file, args[1]: facility tsv file
   */
  public static void main(String[] args) {
    File infile = new File(args[0]);
    String facilityTsvFile = args[1];
    try (BufferedReader br = Files.newBufferedReader(infile.toPath());) {
      String line = null;
      while((line = br.readLine()) != null) {
        List<List<String>> traj = new ArrayList<List<String>>();
        String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
        // The third column holds text like "[[a,1,2],[b,3,4]]". substring(2, len-2) leaves
        // "a,1,2],[b,3,4", and the split yields "a,1,2" and "b,3,4", one CSV row per point.
        for(String str : StringUtils.splitByWholeSeparatorPreserveAllTokens(
            tokens[2].substring(2, tokens[2].length() - 2), "],[")) {
          List<String> tr = StrTokenizer.getCSVInstance(str).getTokenList();
          traj.add(tr);
        }
        List<List<String>> output = new StayMoveUDF().evaluate(tokens[0], traj, facilityTsvFile);
        for(List<String> out : output) {
          System.out.println(tokens[0] + "," + StringUtils.join(out, ","));
        }
      }
    } catch (IOException exp) {
      exp.printStackTrace();
    }
  }
  
  /**
   * The facility map is loaded once per JVM from the first facilityTsvFile path and reused
   * afterwards.
   */
  private static Map<LonLat, Integer> FACILITY = null;
  /**
   * retrieve trip stay/move label.<br>
   * 
   * @param userid
   *          user id
   * @param traj
   *          trajcetory array. element is a list of "yyyy-MM-dd HH:mm:ss", lon, lat.
   * @param facilityTsvFile
   *          facility tsv file path
   * @return stay/move label
   */
  public List<List<String>> evaluate(String userid, List<List<String>> traj, String facilityTsvFile) {
    if(FACILITY == null) {
      FACILITY = loadFacility(new File(facilityTsvFile));
      System.out.println("loading facility done");
    }
    // simple format for date
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // prepare input point array
    List<STPoint> points = new ArrayList<>(traj.size());
    for(List<String> tr : traj) {
      try {
        STPoint point = new STPoint(sdf.parse(tr.get(IDX_TIME)),
            Double.parseDouble(tr.get(IDX_LON)), Double.parseDouble(tr.get(IDX_LAT)));
        points.add(point);
      } catch (ParseException | NumberFormatException exp) {
        // A row whose time or position cannot be parsed (f_trajectoryarray gives "null" for a
        // NULL position) is dropped, and the remaining points still go through segmentation.
        exp.printStackTrace();
      }
    }
    System.out.println("point array parsed");

    // decompose trip
    TripSegmentation detector = new TripSegmentation(WINDOW_WIDTH_MIN,
        STEP_SIZE_MIN, BAND_WIDTH, CONCENTRATE_RADIUS, MIN_POINTS);
    detector.segment(points);

    // prepare result
    List<List<String>> output = new ArrayList<>();
    // labeling move points
    List<Trip> trips = detector.listTrips();
    for (Trip trip : trips) {
      System.out.println(trip + "\t" + trip.tripLength());
      List<STPoint> trac = trip.getTrajectory();
      double length = trip.tripLength();
      // The duration is divided by 1000, so it is taken in milliseconds. For example, length 1500
      // over 600000 ms gives 1500 / 600 * 3.6 = 9.0. A zero duration yields Infinity, or NaN when
      // length is also zero.
      double velocity = length / (trip.getDuration() / 1000d) * 3.6d;
      for (STPoint point : trac) {
        List<String> list = Arrays.asList(sdf.format(point.getTimeStamp()),
            String.format("%.08f", point.getLon()),
            String.format("%.08f", point.getLat()),
            "MOVE",
            String.format("%.05f", velocity),
            "");
        // Each move point is also removed from points, so the loop below labels only the remainder
        // as STAY. List.remove matches by equals and drops one occurrence per call.
        output.add(list);
        // remove already labeled (=move point)
        points.remove(point);
      }
    }
    // for stay points
    // prepare stay search w/ ST-Range-Search
    Map<STPoint, Integer> rangeData = prepareStayFlag(detector.listStayPoints(), FACILITY);
    // search stay
    for (STPoint point : points) {
      // -1 means no stay entry matched. The first matching entry wins, in the order of
      // listStayPoints, which the LinkedHashMap preserves.
      int fid = -1;
      for(Map.Entry<STPoint, Integer> entry : rangeData.entrySet()) {
        // range check
        STPoint key = entry.getKey();
        Integer val = entry.getValue();
        if(key.intersects(point.getTimeStamp())) {
          fid = val;
          break;
        }
      }
      List<String> list = Arrays.asList(sdf.format(point.getTimeStamp()),
          String.format("%.08f", point.getLon()),
          String.format("%.08f", point.getLat()),
          "STAY",
          "",
          (fid > 0) ? String.valueOf(fid) : "");
      output.add(list);
    }
    // sort by time stamp
    Collections.sort(output, new Comparator<List<String>>() {
      @Override
      public int compare(List<String> a, List<String> b) {
        String ta = a.get(IDX_TIME);
        String tb = b.get(IDX_TIME);
        return ta.compareTo(tb);
      }
    });
    // return
    return output;
  }
  
  /**
   * execute linear search
   * @param facility
   *          facility locations and their ids
   * @param q
   *          query location
   * @return facility id of q location if matched, -1 is not matched
   */
  private int query(Map<LonLat, Integer> facility, LonLat q) {
    double dist = Double.MAX_VALUE;
    int gid = -1;
    for(LonLat p : facility.keySet()) {
      // keep the nearest facility
      double d = DistanceUtils.distance(p, q);
      if(d < dist) {
        gid = facility.get(p);
        dist = d;
      }
    }
    // Only the nearest facility is considered, and only if it lies closer than CONCENTRATE_RADIUS.
    // An empty map returns -1.
    return (dist < CONCENTRATE_RADIUS) ? gid : -1; 
  }
  
  /**
   * Maps each stay point to its facility id, or -1 if none, keeping the order of stays.
   */
  private Map<STPoint, Integer> prepareStayFlag(List<STPoint> stays, Map<LonLat, Integer> facility) {
    // init stay flag
    Map<STPoint, Integer> label = new LinkedHashMap<>();
    for(STPoint stay : stays) {
      int fid = query(facility, stay);
      label.put(stay, fid);
    }
    return label;
  }
  
  private Map<LonLat, Integer> loadFacility(File facilityTsvFile) {
    // fill facility map
    Map<LonLat, Integer> facility = new Hashtable<>();
    // id in 1st column, WKB point in 9th column
    try(BufferedReader br = Files.newBufferedReader(facilityTsvFile.toPath());) {
      // skip header
      String line = br.readLine();
      while((line = br.readLine()) != null) {
        String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
        int gid = Integer.parseInt(tokens[0]);
        // A non-point geometry makes the cast throw. A repeated location overwrites the earlier
        // id.
        Point p = Point.class.cast(GeometryUtils.parseWKB(tokens[8]));
        LonLat pos = new LonLat(p.getX(), p.getY());
        facility.put(pos, gid);
      }
    } catch(IOException exp) {
      exp.printStackTrace();
      throw new UncheckedIOException(exp);
    }
    return facility;
  }
}
