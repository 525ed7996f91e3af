/*
 * Turns one CSV record into a trip: the first field is a transport mode, the next two are the
 * start and end times, and the fourth is a list of points separated by ';', each point split on
 * '|'. Points with a zero coordinate are dropped. parse returns null when the start or end time
 * fails to parse or when no point remains. The transport mode and an optional home/work label
 * answer the stay, rail, road, home and office queries. getTrajectoryString writes points back in
 * the index|time|lat|lon shape that the parsers read.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

public class GpsTripInArray extends Trip {
    private String _uid;

    private Transport _transport;

    private HomeOffice _hw;

    public enum HomeOffice {
        HOME, WORK, OTHER;
    }

    public static GpsTripInArray parse(String uid, String line) {
        String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Transport.valueOf throws IllegalArgumentException for a name that is not a constant, and
        // that propagates instead of giving null.
        Transport transport = Transport.valueOf(tokens[0]);

        Date startTime = null;
        Date endTime = null;
        try {
            startTime = sdf.parse(tokens[1]);
            endTime = sdf.parse(tokens[2]);
        } catch (ParseException exp) {
            exp.printStackTrace();
            return null;
        }

        // Field 0 of a point is not read, field 2 becomes y and field 3 becomes x, matching the
        // lat-then-lon order that getTrajectoryString writes.
        String[] strs = StringUtils.split(tokens[3], ';');
        List<STPoint> traj = new ArrayList<>();
        for (String str : strs) {
            String[] vals = StringUtils.split(str, '|');
            try {
                Date t = sdf.parse(vals[1]);

                double x = Double.parseDouble(vals[3]);
                double y = Double.parseDouble(vals[2]);

                // A zero in either coordinate marks the point as missing, so "3|2015-01-01
                // 10:00:00|0|139.7" is skipped.
                if (x != 0 && y != 0) {
                    STPoint point = null;
                    // Every point of a stay gets the whole trip's start–end interval. Its own time
                    // is still parsed, so a bad point time drops the point even here.
                    if (transport.equals(Transport.STAY)) {
                        point = new STPoint(startTime, endTime, x, y);
                    } else {
                        point = new STPoint(t, x, y);
                    }

                    traj.add(point);
                }

            } catch (ParseException exp) {
                // Only this point is lost; the loop goes on with the rest.
                exp.printStackTrace();
            }
        }

        // An empty trajectory gives null rather than a trip with no points.
        return traj.isEmpty() ? null : new GpsTripInArray(uid, transport, traj);
    }

    /**
     * Uses the same point rules as parse but always keeps each point's own timestamp, and it may
     * return an empty list.
     */
    protected static List<STPoint> parseTrajectory(String strTraj) {
        String[] strs = StringUtils.split(strTraj, ';');
        List<STPoint> traj = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (String str : strs) {
            String[] vals = StringUtils.split(str, '|');
            try {
                Date t = sdf.parse(vals[1]);

                double x = Double.parseDouble(vals[3]);
                double y = Double.parseDouble(vals[2]);

                if (x != 0 && y != 0) {
                    STPoint point = new STPoint(t, x, y);
                    traj.add(point);
                }

            } catch (ParseException exp) {
                exp.printStackTrace();
            }
        }

        return traj;
    }

    public GpsTripInArray(String uid, Transport transport, List<STPoint> traj) {
        this(uid, transport, traj, null);
    }

    /**
     * hw may be null, and then isHome and isOffice both return false.
     */
    public GpsTripInArray(String uid, Transport transport, List<STPoint> traj, HomeOffice hw) {
        super(traj);

        _uid = uid;
        _transport = transport;
        _hw = hw;
    }

    public String getUid() {
        return _uid;
    }

    public boolean isMove() {
        return !isStay();
    }

    public boolean isStay() {
        return _transport.equals(Transport.STAY);
    }

    /**
     * Any mode other than TRAIN or STAY counts as on road.
     */
    public boolean onRoad() {
        return !onRail() && !isStay();
    }

    public boolean onRail() {
        return _transport.equals(Transport.TRAIN);
    }

    public Transport getTransport() {
        return _transport;
    }

    public void setTransport(Transport flag) {
        _transport = flag;
    }

    public boolean isHome() {
        return (_hw != null && _hw.equals(HomeOffice.HOME));
    }

    public boolean isOffice() {
        return (_hw != null && _hw.equals(HomeOffice.WORK));
    }

    public HomeOffice getHomeOffice() {
        return _hw;
    }

    /**
     * Points are numbered from 1. Points built with an interval write their start time.
     * substring(1) cuts the leading ';' of the first entry, so the trajectory must hold at least
     * one point.
     */
    protected String getTrajectoryString() {
        int n = 1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer buf = new StringBuffer();
        for (STPoint p : getTrajectory()) {
            Date t = (p.isTimeStamp()) ? p.getTimeStamp() : p.getDtStart();
            buf.append(String.format(";%d|%s|%f|%f", n++, sdf.format(t), p.getLat(), p.getLon()));
        }

        return buf.substring(1);
    }

    @Override
    public String toString() {
        return String.format("[UID=%s, Trans=%s, Trajectory=%s]", getUid(), _transport, getTrajectory());
    }
}
