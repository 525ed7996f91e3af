/*
 * Hive function that turns a trajectory string into a sorted list of [hour, mesh code] pairs. The
 * trajectory is split into records on ';' and each record into fields on '|'; field 1 is the
 * timestamp, field 2 the latitude and field 3 the longitude. With fill set, "stay" mode gives one
 * pair for each hour from the start to the end time at the first point's mesh, and any other mode
 * gives one pair per point. Without fill, only the two end points are kept. A TreeSet removes
 * duplicate pairs and sorts them as strings.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.time.DateUtils;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class HMeshArrayUDF extends UDF {

    @Description(
        name = "f_hmesharray",
        value = " ",   
        extended = " ")  
    public List<List<String>> evaluate(int level, String ymd, String start_time, String end_time, String mode, String traj, boolean fill) {
        // An unknown level or a null trajectory gives null rather than an empty list.
        HMesh.Level lvl = HMesh.Level.valueOf(level);
        if (lvl == null) return null;
        if (traj == null) return null;
                
        Date ts = null;
        Date te = null;
        List<STPoint> points = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String trajectory = traj.toString();
        String []tokens = trajectory.split(";");
        try {
            for (String token : tokens) {
                String []vals = token.split("\\|");
                // Field 0 is never read, and the record holds latitude before longitude while
                // STPoint takes longitude first.
                Date   dt = sdf.parse(vals[1]);
                double lat = Double.parseDouble(vals[2]);
                double lon = Double.parseDouble(vals[3]);   
                points.add(new STPoint(dt, lon, lat));
            }
            // The start and end instants are built from the date plus each clock time; only "stay"
            // mode uses them.
            ts = sdf.parse(ymd + " " + start_time);
            te = sdf.parse(ymd + " " +  end_time);
       }
       catch (ParseException exp) {
            exp.printStackTrace();
            return null;
       }
      
        // Keys are "hour mesh", so repeats collapse; the order is by string, so "10 X" sorts
        // before "9 X".
        TreeSet<String> midtermSet = new TreeSet<>();  
        if (fill) {
            if (mode.equalsIgnoreCase("stay")) {
                LonLat p = points.get(0);
                // The hours within the day (Calendar.DATE), 0 to 23.
                long h0 = DateUtils.getFragmentInHours(ts, Calendar.DATE);
                long h1 = DateUtils.getFragmentInHours(te, Calendar.DATE);
                String m = new HMesh(lvl, p.getLon(), p.getLat()).getCode();
                // From 08:30 to 10:15 this adds hours 8, 9 and 10; if the end hour is below the
                // start hour, nothing is added.
                for (long h = h0; h <= h1; h++) 
                    midtermSet.add(h + " " + m);
            }
            else {
                for (STPoint p : points) {
                    midtermSet.add(makeList(lvl, p));
                }
            }
        }
        else {
            if (mode.equalsIgnoreCase("stay")) {
                LonLat p = points.get(0);
                midtermSet.add(makeList(lvl, new STPoint(ts, p.getLon(), p.getLat())));
                midtermSet.add(makeList(lvl, new STPoint(te, p.getLon(), p.getLat())));
            }
            else {
                 // When the first and last points share hour and mesh, the set keeps one pair.
                 midtermSet.add(makeList(lvl, points.get(0)));
                 midtermSet.add(makeList(lvl, points.get(points.size()-1)));
            }
        }
        List<List<String>> output = new ArrayList<>();
        for (String key : midtermSet) {
            // The split on a space assumes the mesh code itself holds no space.
            String []v = key.split(" ");
            output.add(Arrays.asList(v[0], v[1]));
        }
        return output;
    }

    private String makeList(HMesh.Level level, STPoint p) {
        HMesh mesh = new HMesh(level, p.getLon(), p.getLat());
        // getFragmentInHours with Calendar.DATE gives the hour of the day, 0 to 23.
        long hour = DateUtils.getFragmentInHours(p.getTimeStamp(), Calendar.DATE);
        return hour + " " + mesh.getCode();       
   }
}
