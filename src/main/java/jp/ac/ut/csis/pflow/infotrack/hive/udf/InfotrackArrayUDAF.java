/*
 * Collects (time, longitude, latitude) rows as lists of strings across Hive's aggregation phases,
 * then returns them sorted with adjacent duplicates dropped. iterate builds each row through
 * makeColumns and keeps it only when it is non-empty, so points outside the bounding box never
 * enter the list. terminatePartial hands the raw list to merge on another evaluator, which appends
 * it. terminate sorts and de-duplicates that list in place.
 */
package jp.ac.ut.csis.pflow.infotrack.hive.udf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

public class InfotrackArrayUDAF extends UDAF 
{
  
  
  public static class TrajectoryArrayEvaluator implements UDAFEvaluator
  {
    private List<List<String>> _resultList;
    
    public void init() 
    {
      this._resultList = new ArrayList<>();
    }
    
    public boolean iterate(String t, double lon, double lat) 
    {
      // Creates the list if iterate is called before init.
      if (this._resultList == null) {
        this._resultList = new ArrayList<>();
      }

      List<String> record = makeColumns(t, lon, lat);
      if ((record != null) && (!record.isEmpty())) {
        this._resultList.add(record);
      }

      return true;
    }
    
    private List<String> makeColumns(String t, double lon, double lat)
    {
      // The accepted box is longitude 120 to 150 and latitude 20 to 50, bounds included; e.g.
      // (139.7, 35.6) gives a three-column row, while (77.2, 28.6) gives an empty list that
      // iterate skips.
      List<String> cols = new ArrayList<>();
      // 範囲外の座標は空のリストを返す
      if (((lon < 120.0D) || (150.0D < lon) || (lat < 20.0D) || (50.0D < lat))) {
        return cols;
      }
      
      cols.add(t.toString());
      cols.add(String.valueOf(lon));
      cols.add(String.valueOf(lat));

      return cols;
    }

    public List<List<String>> terminatePartial()
    {
      return this._resultList;
    }
    
    public boolean merge(List<List<String>> other)
    {
      boolean isValid = false;
      // A null partial result is reported as false and leaves this list unchanged.
      if (isValid = other != null) {
        this._resultList.addAll(other);
      }
      return isValid;
    }
    
    public List<List<String>> terminate() 
    {
      // Rows are ordered by plain string comparison of their first column, the time text.
      Collections.sort(this._resultList, new Comparator<List<String>>()
      {
        public int compare(List<String> a, List<String> b)
        {
          String ta = a.get(0);
          String tb = b.get(0);

          return ta.compareTo(tb);
        }
      });
      
      if ((this._resultList == null) || (this._resultList.isEmpty())) {
        return this._resultList;
      }
      
      // 隣接する重複レコードを除去
      List<String> prev = this._resultList.get(0);
      for (int i = 1; i < this._resultList.size(); i++) {
        List<String> next = this._resultList.get(i);
        
        if (prev.equals(next)) {
          // Decrementing i keeps the index on the element that slid into the removed slot; for [A,
          // A, B] the second A is removed, and B is then compared at index 1.
          this._resultList.remove(i--);
        }
        prev = next;
      }
    
      return this._resultList;
    }
  }
}
