/*
 * Turns one person's rows into CSV lines of id, time, longitude, latitude and colour, and appends
 * them to a writer that may be shared with other threads. In each row, column 9 holds a
 * ';'-separated trajectory of index|time|lat|lon entries, and column 3 holds the activity type
 * that picks the colour. Lines are gathered in memory first and written in one synchronized block.
 * This keeps a person's lines together in the file, and nothing is written for the person if any
 * row fails.
 */
package jp.ac.ut.csis.pflow.itu.mobmap;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.thread.ARunningThread;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunningThread extends ARunningThread 
{
  private static final Logger LOGGER = LogManager.getLogger(RunningThread.class);
  private int _newId;
  private List<String[]> _tokenList;
  private BufferedWriter _writer;

  protected RunningThread(MainThread mainThread, int newId, List<String[]> tokenList, BufferedWriter writer)
  {
    super(mainThread);

    this._newId = newId;
    this._tokenList = tokenList;
    this._writer = writer;
  }
  
  private List<STPoint> parseLine(String token, SimpleDateFormat sdfYMDHMS)
  {
    List<STPoint> result = new ArrayList<>();
    try {
      // Any unparseable time empties the whole result, which makes doMain drop the person.
      for (String traj : token.split(";")) {
        String[] vals = traj.split("\\|");

        Date dt = sdfYMDHMS.parse(vals[1]);
        double lat = Double.parseDouble(vals[2]);
        double lon = Double.parseDouble(vals[3]);

        result.add(new STPoint(dt, lon, lat));
      }
    } catch (ParseException exp) {
      LOGGER.error("fail to parse line", exp);

      result.clear();
    }
    return result;
  }

  protected void doMain()
  {
    List<String> lines = new ArrayList<>();

    SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
    DecimalFormat df = new DecimalFormat("##0.00000000");
    
    for (String[] tokens : this._tokenList) {
      List<STPoint> points = parseLine(tokens[9], sdfYMDHMS);
      if (points.isEmpty()) {
        // Returning here skips the write, so none of this person's rows are output.
        return;
      }
      // Masking with 0xFFFFFF drops the alpha byte: green gives 65280, red 16711680 and white
      // 16777215. Types other than stay, vehicle or walk keep green.
      try
      {
        // 行動種別ごとの表示色(RGB)
        int trans = 0xFFFFFF & Color.GREEN.getRGB();
        if (tokens[3].equalsIgnoreCase("stay")) {
          trans = 0xFFFFFF & Color.WHITE.getRGB();
          
          String ymd = sdfYMD.format(points.get(0).getTimeStamp());
          // Columns 6 and 7 hold only times of day and are joined to the date of the first point;
          // e.g. "09:00:00" becomes 09:00:00 on that day.
          Date ts = sdfYMDHMS.parse(ymd + " " + tokens[6]);
          Date te = sdfYMDHMS.parse(ymd + " " + tokens[7]);
          STPoint p = points.get(0);
          
          // A stay is reduced to two points, at its start and end times, both at the first point's
          // location.
          points = Arrays.asList(new STPoint[] { new STPoint(ts, p.getLon(), p.getLat()), new STPoint(te, p.getLon(), p.getLat()) });
        }
        else if (tokens[3].equalsIgnoreCase("vehicle")) {
          trans = 0xFFFFFF & Color.GREEN.getRGB();
        }
        else if (tokens[3].equalsIgnoreCase("walk")) {
          trans = 0xFFFFFF & Color.RED.getRGB();
        }
        
        for (STPoint p : points) {
          // Coordinates are fixed to eight decimals, e.g. 139.7 becomes 139.70000000.
          lines.add(String.format("%d,%s,%s,%s,%d", new Object[] { 
                Integer.valueOf(this._newId), 
                sdfYMDHMS.format(p.getTimeStamp()), 
                df.format(p.getLon()), 
                df.format(p.getLat()), 
                Integer.valueOf(trans) }));
        }
      } catch (ParseException exp) {
        LOGGER.error("fail to parse date", exp);
        return;
      }
    }

    // Locking on the writer serializes the writes from threads that were given the same writer.
    synchronized (this._writer) {
      try {
        for (String line : lines) {
          this._writer.write(line);
          this._writer.newLine();
        }
      } catch (IOException exp) {
        LOGGER.error("fail to write result", exp);
      }

    }

  }
}
