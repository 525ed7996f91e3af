package jp.ac.ut.csis.pflow.hive.udf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;
import org.apache.hadoop.io.Text;

/**
 * Retrieve LON,LAT array
 * 
 */
public class TrajectoryArray extends UDAF {
  
  /**
   * Evaluator class
   *
   */
  public static class TrajectoryArrayEvaluator implements UDAFEvaluator {
    /**
     * Each row is [time stamp, lon, lat] as text, in arrival order until terminate sorts it.
     */
    private List<List<String>> _resultList;

    /**
     * Initializes this class.
     * 
     * Overrides UDAFEvaluator to initialize this class. Creates an empty
     * _resultList list collection.
     */
    public void init() {
      _resultList = new ArrayList<>();
    }

    /**
     * Get data sent from mapper.
     * 
     * This function adds a row of time stamp, longitude and latitude. When
     * longitude or latitude is null, "null" is stored for both; a null time
     * stamp is stored as "null".
     * 
     * @param ts
     *          time stamp
     * @param lon
     *          longitude value
     * @param lat
     *          latitude value
     * @return always true
     */
    public boolean iterate(Text ts, Text lon, Text lat) {
      // create list if not initialized
      if (_resultList == null) {
        // iterate can run before init, so the list is created on first use.
        _resultList = new ArrayList<>();
      }
      List<String> cols = new ArrayList<>();
      cols.add(String.valueOf(ts));
      if (lon != null && lat != null) {
        cols.add(lon.toString());
        cols.add(lat.toString());
      } else {
        cols.add("null");
        cols.add("null");
      }
      _resultList.add(cols);
      return true;
    }

    /**
     * Returns the state of this class back to the end of the map phase.
     * 
     * Overrides UDAFEvaluator. This function ends the map phase returning the
     * _resultList that was populated by the iterate function.
     * 
     * @return partial aggregation result.
     */
    public List<List<String>> terminatePartial() {
      return _resultList;
    }

    /**
     * Getting data from the combiner phase.
     * 
     * Overrides UDAFEvaluator. This function is to get the smaller aggregation
     * data from Mapper and adds it to _resultList. Ignores null list.
     * 
     * @param other
     *          aggregation list from mapper
     * @return true if merged, false if other is null
     */
    public boolean merge(List<List<String>> other) {
      if(other != null) {
        // Partial lists are appended in whatever order they arrive; terminate restores time order.
        _resultList.addAll(other);
        return true;
      }
      return false;
    }

    /**
     * Computes the result value based on the aggregate state.
     * 
     * Sorts rows by time stamp.
     * 
     * @return resultList List of rows sorted by time stamp
     */
    public List<List<String>> terminate() {
      // do sort work and return
      Collections.sort(_resultList, new Comparator<List<String>>() {
        @Override
        public int compare(List<String> a, List<String> b) {
          // Sorting is on the raw time stamp text. It is chronological only when every value uses
          // the same fixed-width format, such as "yyyy-MM-dd HH:mm:ss".
          String ta = a.get(0);
          String tb = b.get(0);
          return ta.compareTo(tb);
        }
      });
      return _resultList;
    }
  }
}
