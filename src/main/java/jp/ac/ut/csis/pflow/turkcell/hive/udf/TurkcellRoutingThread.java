/*
 * Processes one batch of trips for one user and day, changing the trips in place and then writing
 * them. A stay only has its start moved to the previous trip's destination time. A move with two
 * or more points is map-matched onto the road network, and its departure and arrival are redrawn
 * from a kernel density over the timestamps of its intermediate CDR points. The routed path is
 * then resampled to timed points. All trips are written as tab-separated rows to the writer that
 * may be shared with other batches. release is always called at the end so the dispatcher can
 * reuse the slot.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.matching.CdrSparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

public class TurkcellRoutingThread implements Runnable {

    /**
     * Told through release in run's finally block when this batch ends.
     */
    private TurkcellRoutingMain _mainThread;

    private Network _network = null;

    private VoronoiLoader _voronoiLoader = null;

    /**
     * Step in seconds between candidate centre times in prepareProbability.
     */
    private int _timeStep = 15;

    private VelocityModel _velocityModel;

    private List<CdrTrip> _trips;

    private BufferedWriter _writer;

    protected TurkcellRoutingThread(TurkcellRoutingMain mainThread, Network network, VoronoiLoader voronoiLoader,
            List<CdrTrip> trips, BufferedWriter writer) {

        _mainThread = mainThread;
        _network = network;
        _voronoiLoader = voronoiLoader;
        _timeStep = 15; // [sec]
        _velocityModel = new VelocityModel();

        _trips = trips;
        _writer = writer;
    }

    /**
     * 元tripsは変更しない仕様
     */
    protected List<List<String>> format(List<CdrTrip> trips) {
        // One row per trip: date, sequence number from 1, flag, "STAY" or the date id (for routed
        // moves adjustTime has replaced it with the velocity mode name), length, duration in
        // seconds, start and end time, point count and trajectory string. The formatters use the
        // default time zone.
        List<List<String>> output = new ArrayList<>();

        SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfHMS = new SimpleDateFormat("HH:mm:ss");
        // Three decimals and no grouping, e.g. 1234.5 becomes "1234.500".
        DecimalFormat df = new DecimalFormat("###0.000");

        int seq = 1;
        for (CdrTrip trip : trips) {
            STPoint org = trip.getOrigin();
            // A point with a time stamp uses it; otherwise the span start is used here and the
            // span end for the destination.
            Date t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();

            STPoint dst = trip.getDestination();
            Date t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
            //@formatter:off
            output.add(Arrays.asList(
                    sdfYMD.format(t0),
                    String.valueOf(seq),
                    trip.getFlag().toString(),
                    trip.getFlag().equals(CdrTrip.Flag.STAY) ? "STAY" : trip.getDateId(),
                    df.format(TrajectoryUtils.length(trip.getTrajectory())),
                    df.format(STPoint.getDuration(t0, t1) / 1000.0),
                    sdfHMS.format(t0),
                    sdfHMS.format(t1),
                    String.valueOf(trip.getTrajectory().size()),
                    trip.getTrajectoryString()
                    ));
            //@formatter:on
            ++seq;
        }

        return output;
    }

    @Override
    public void run() {
        try {
            // The trip handled just before, after any changes, used to join times between
            // neighbours.
            CdrTrip prev = null;
            for (CdrTrip trip : _trips) {

                STPoint org = trip.getOrigin();
                STPoint dst = trip.getDestination();

                switch (trip.getFlag()) {
                case STAY:
                    if (prev != null) {
                        // 滞在は時間合わせのみおこなう
                        trip.getOrigin().setTimeSpan(prev.getDestination().getTimeStamp(), org.getDtEnd());
                    }
                    break;

                case MOVE:
                    // A move with fewer than two points is left unchanged.
                    if (trip.getTrajectory().size() >= 2) {
                        // The radii computed from the trip's points are passed to the sparse map
                        // matching.
                        List<Double> radiusList = _voronoiLoader.listRadius(trip.getTrajectory());

                        List<LonLat> traj = routing(_network, trip.getTrajectory(), radiusList);

                        if (traj == null) {
                            // Leaves this trip as it is and goes on with the rest of the batch.
                            break; // ネットワーク異常 を無視
                        }

                        // A single point means the route collapsed to one node; the trip becomes
                        // that point repeated from the origin to the destination time stamp.
                        if (traj.size() == 1) {
                            // 同一位置のものは plot only
                            LonLat p = traj.get(0);
                            List<STPoint> interpolated = TrajectoryUtils.interpolateUnitTime(
                                    Arrays.asList(p, p), org.getTimeStamp(), dst.getTimeStamp());

                            trip.setTrajectory(interpolated);

                        } else {

                            // adjustTime changes and returns the same trip object, so org below
                            // already reflects the new times.
                            trip = adjustTime(trip, traj);

                            // 全体の時間帯は変わらないので前の移動END時間のみ設定
                            if (prev != null) {
                                prev.getDestination().setTimeSpan(prev.getDestination().getDtStart(),
                                        org.getDtStart());
                            }
                        }
                    }
                    break;

                default:
                    break;
                }

                prev = trip;
            }
            // write the routed trips, one tab-separated line each
            synchronized (_writer) {
                // format reads the trips after the loop above has changed them.
                for (List<String> row : format(_trips)) {
                    _writer.write(String.join("\t", row));
                    _writer.newLine();
                }
            }
        } catch (IOException exp) {
            // A write failure is only printed; rows not yet written are lost, and release still
            // runs.
            exp.printStackTrace();
        } finally {
            // free the slot so the dispatcher can continue
            _mainThread.release(this);
        }
    }

    /**
     * Tries sparse map matching over all points first; if it returns no route, falls back to a
     * shortest path from the first point to the last. Returns null only when both give no route. A
     * route with more than one node is expanded to its link geometry; a single node is returned as
     * it is.
     */
    private List<LonLat> routing(Network network, List<STPoint> trajectory, List<Double> radiusList) {
        List<LonLat> lonLatList = null;

        /*
         * per STPoint in -> stpoint order
         */
        Dijkstra dijkstra = new Dijkstra(new OsmLinkCost());
        CdrSparseMapMatching logic = new CdrSparseMapMatching(dijkstra);
        Route route = logic.runSparseMapMatching(network, trajectory, radiusList);

        if (route != null) {
            // 移動
            if (route.listNodes().size() > 1) {
                lonLatList = dijkstra.fillRouteGeometry(network, route);

            } else {
                lonLatList = new ArrayList<>(route.listNodes());
            }

        } else {
            /*
             * Fail-safe routing where start : end only in -> end order
             */
            Dijkstra dijkstra1 = new Dijkstra(new OsmLinkCost());
            STPoint org = trajectory.get(0);
            STPoint dst = trajectory.get(trajectory.size() - 1);
            Route route1 = dijkstra1.getRoute(network, org.getLon(), org.getLat(), dst.getLon(), dst.getLat());

            if (route1 != null) {

                // 移動
                if (route1.listNodes().size() > 1) {
                    lonLatList = dijkstra1.fillRouteGeometry(network, route1);

                } else {
                    lonLatList = new ArrayList<>(route1.listNodes());
                }
            }
        }

        return lonLatList;
    }

    /**
     * 時間調整 -> 軌跡
     */
    protected CdrTrip adjustTime(CdrTrip trip, List<LonLat> trajectory) {
        // CDRの出発地点と到着地点 算出
        List<STPoint> cdrs = trip.getTrajectory();
        int numCdrs = cdrs.size();

        if (numCdrs < 2) {
            // 通過点の数が 2 つ未満の場合は, 変更しない.
            return trip;
        }

        // Length of the routed geometry, not of the CDR points.
        double trajLength = TrajectoryUtils.length(trajectory);

        // run velocity model
        // specify velocity mode base on trajectory length
        VelocityModel.VelocityMode mode = _velocityModel.estimateVelocity(trajLength);
        // get mean velocity according to the mode
        double avgVelocity = mode.getVelocity() * 0.2777777777777778; // km/h -> m/s
        // estimate time of trip according by the speed
        double tripTimeInSec = (long) (trajLength / avgVelocity);

        Date depTime = trip.getOrigin().getTimeStamp();

        Date arrTime = trip.getDestination().getTimeStamp();

        // 明示的な移動の場合の出発時間と到着時間の決定
        // [事前確率だけ] 出発時間帯の選択
        long depTimeInSec = depTime.getTime() / 1000;
        long arrTimeInSec = arrTime.getTime() / 1000;
        // A bandwidth of 900 s is 15 minutes.
        Map<Long, Double> timeProbability = prepareProbability(trip, 900, // KDE's band width [sec]
                depTimeInSec, arrTimeInSec, tripTimeInSec);

        // Walks the candidate times in ascending order (TreeMap) and sums their probabilities
        // until the sum reaches rand. If rounding keeps the sum below rand, the midpoint of the
        // window is kept.
        double rand = new Random().nextDouble();
        double sum = 0;
        long timeKey = (depTimeInSec + arrTimeInSec) / 2;
        for (Map.Entry<Long, Double> entry : timeProbability.entrySet()) {
            long timeInSec = entry.getKey();
            double prob = entry.getValue();

            sum += prob;
            if (rand <= sum) {
                timeKey = timeInSec;
                break;
            }

        }

        // set departure and arrival time
        Date newDepTime = new Date((long) (timeKey - tripTimeInSec / 2) * 1000);
        Date newArrTime = new Date((long) (timeKey + tripTimeInSec / 2.0) * 1000);

        // The route is resampled at unit time between the new departure and arrival.
        List<STPoint> newTraj = TrajectoryUtils.interpolateUnitTime(trajectory, newDepTime, newArrTime);

        trip.getOrigin().setTimeStamp(newDepTime);
        trip.getDestination().setTimeStamp(newArrTime);
        trip.setTrajectory(newTraj);
        // The date id now holds the velocity mode name, which format writes in the fourth column.
        trip.setDateId(mode.toString());

        return trip;
    }

    private Map<Long, Double> prepareProbability(CdrTrip trip, double bandwidth, long depTimeInSec, long arrTimeInSec,
            double tripTimeInSec) {
        // Centres are limited so that the whole trip fits inside the window. With dep 0, arr 1800
        // and a trip of 600 s, the radius is 300 and the centres run from 300 to 1500 in 15 s
        // steps, giving 81 candidates.
        int timeRadius = (int) (tripTimeInSec / 2.0); // get radius from center
        long adjustedDepTimeInSec = depTimeInSec + timeRadius;
        long adjustedArrTimeInSec = arrTimeInSec - timeRadius;

        // return an uniform probability
        if (adjustedDepTimeInSec >= adjustedArrTimeInSec) {
            // When the trip is as long as the window or longer, the only candidate is the window
            // midpoint, with probability 1.
            long midpointInSec = (depTimeInSec + arrTimeInSec) / 2;
            Map<Long, Double> mapTimeProb = new TreeMap<>();
            mapTimeProb.put(midpointInSec, 1.0);

            return mapTimeProb;
        }

        // CDRの出発地点から到着地点 算出
        List<STPoint> cdrs = trip.getTrajectory();
        int numCdrs = cdrs.size();

        int rangeStart = 1; // start from 1, remove departure point
        int rangeEnd = numCdrs - 1; // exclude arrival point

        // collect originated CDR time
        long[] cdrTimeArray = new long[numCdrs - 2];
        for (int idx = rangeStart; idx < rangeEnd; idx++) {
            // collect CDR timestamp
            STPoint cdr = cdrs.get(idx);
            cdrTimeArray[idx - 1] = cdr.getTimeStamp().getTime() / 1000; // in sec
        }

        Map<Long, Double> mapTimeProb = new TreeMap<>();
        double allSum = 0;

        for (long x = adjustedDepTimeInSec; x <= adjustedArrTimeInSec; x = x + _timeStep) {
            double sum = 0;
            double fx = 0;
            if (cdrTimeArray.length != 0) {
                for (long cdrTime : cdrTimeArray) {
                    double v = (x - cdrTime) / bandwidth;
                    // Standard normal kernel at the scaled distance between the candidate time and
                    // one CDR time.
                    sum += Math.exp((-1 * v * v) / 2) / Math.sqrt(2 * Math.PI);

                }
                // this might oversmoothing??
                fx = sum / (cdrTimeArray.length * bandwidth);
            }

            allSum += fx;
            mapTimeProb.put(x, fx);
        }

        // compute probability for each timestep
        double uniformProb = 1 / (double) mapTimeProb.size();

        // standardize to the probability for each timesteps
        for (Map.Entry<Long, Double> entry : mapTimeProb.entrySet()) {
            // Replacing the value of an existing key does not change the map's structure, so this
            // is allowed while iterating. Afterwards the values sum to 1.
            mapTimeProb.put(entry.getKey(),
                    allSum == 0 ? uniformProb : (double) entry.getValue() / allSum);
        }

        return mapTimeProb;
    }
}
