/*
 * Defines a strategy that, given two consecutive trips, reports through check whether it handles
 * that pair and through organize rebuilds the pair as a new list of trips.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import java.util.List;

import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.Transport;

/**
 * Interface to trip organizer.
 */
public interface ITripOrganizer {
  public static final long TIME_THRESHOLD = (long) 3600; //[sec]
  public static final double DISTANCE_THRESHOLD = 200d; //[m]
  /**
   * Dividing by 3.6 turns the car velocity into metres per second.
   */
  public static final double DEFAULT_VELOCITY = Transport.CAR.getVelocity()/3.6; //[m/sec]
  public static final double STAY_BIAS_DISTANCE = 10d; //[m]
  
  public boolean check(GpsTripInArray tripPrev, GpsTripInArray tripNext);
  public List<GpsTripInArray> organize(GpsTripInArray tripPrev, GpsTripInArray tripNext);
}
