/*
 * Reconstructs CDR-based trips on a road network as a Hive UDF. Input rows are grouped by their
 * leading date token, each day's trips are routed and retimed, and the result is flattened into
 * string rows. For each day, doInterpolation sends every MOVE trip with at least two points
 * through routing. adjustTime then samples a new departure and arrival from the weights built by
 * prepareProbability. STAY trips and the trip before a retimed move get their time spans linked to
 * their neighbours. The road network and Voronoi loader are static and loaded on first use, so
 * every call in the same JVM shares them.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.File;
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
import jp.ac.ut.csis.pflow.routing2.loader.ACsvNetworkLoader;
import jp.ac.ut.csis.pflow.routing2.loader.CsvOsmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.OsmLinkCost;
import jp.ac.ut.csis.pflow.routing2.matching.CdrSparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * Instances hold no state of their own; everything shared lives in the static fields below.
 */
public class TurkcellRoutingUDF extends UDF {

	/**
	 * Loaded from the first osmNetworkFile seen; later calls reuse it and ignore their own file
	 * argument.
	 */
	protected static Network ROAD_NETWORK = null;
	/**
	 * Follows the same load-once rule as ROAD_NETWORK, using the first voronoiFile seen.
	 */
	protected static VoronoiLoader VORONOI_LOADER = null;
	/**
	 * Spacing in seconds between the candidate trip midpoints scanned in prepareProbability.
	 */
	protected static int ADJUSTMENT_TIME_STEP = 15; // 15sec
	protected static VelocityModel VELOCITY_MODEL = new VelocityModel();

	@Description(name = "f_routingarray", value = "route interpolation", extended = "route interpolation")
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String osmNetworkFile, String voronoiFile) {
		// A null date means every day in the input is processed.
		return evaluate(userid, trips, null, osmNetworkFile, voronoiFile);
	}

	@Description(name = "f_routingarray", value = "route interpolation", extended = "route interpolation")
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String dateYMD, String osmNetworkFile, String voronoiFile) {
		List<List<String>> results = new ArrayList<List<String>>();
		List<CdrTrip> dailyTrips = new ArrayList<CdrTrip>();
		String strDate0 = null;
		// Groups are runs of consecutive equal date tokens, so a date that appears in two separate
		// runs is processed as two separate days.
		for (List<String> tripTokens : trips) {
			String strDate1 = tripTokens.get(0);
			CdrTrip trip = CdrTrip.parse(userid + "," + StringUtils.join(tripTokens, ","));
			
			if (strDate0 == null) {
				// initialize 
				dailyTrips = new ArrayList<CdrTrip>();
			} else if (!strDate0.equals(strDate1)) {
				// process dailyTrips until here
				
				// if required date is specified, only the date is processed.
				if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
					// process daily trips
					List<CdrTrip> temp = doInterpolation(dailyTrips, osmNetworkFile, voronoiFile);
					// A null result means routing failed for some trip of that day, so the whole
					// day is dropped rather than partly output.
					if (temp != null) {
						results.addAll(format(temp));
					}
				}
				
				// clear 
				dailyTrips = new ArrayList<CdrTrip>();
			}

			dailyTrips.add(trip);
			
			strDate0 = strDate1;
		}
		
		// if required date is specified, only the date is processed.
		if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
			// completion
			List<CdrTrip> temp = doInterpolation(dailyTrips, osmNetworkFile, voronoiFile);
			if (temp != null) {
				results.addAll(format(temp));
			}
		}
		return results;
	}

	protected List<List<String>> format(List<CdrTrip> trips) {
		List<List<String>> output = new ArrayList<List<String>>();
		SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfHMS = new SimpleDateFormat("HH:mm:ss");
		DecimalFormat df = new DecimalFormat("###0.000");
		// Numbering restarts at 1 for each day because format is called once per day group.
		int seq = 1;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			// A point with a single timestamp uses it; otherwise the origin takes its span's start
			// and the destination its span's end.
			Date t0 = (org.isTimeStamp()) ? org.getTimeStamp() : org.getDtStart();
			STPoint dst = trip.getDestination();
			Date t1 = (dst.isTimeStamp()) ? dst.getTimeStamp() : dst.getDtEnd();
			
			output.add(Arrays.asList(
					sdfYMD.format(t0),
					String.valueOf(seq),
					trip.getFlag().toString(),
					(trip.getFlag().equals(CdrTrip.Flag.STAY)) ? "STAY" : trip.getDateId(),
					df.format(TrajectoryUtils.length(trip.getTrajectory())),
					df.format(STPoint.getDuration(t0, t1)/1000.),
					sdfHMS.format(t0),
					sdfHMS.format(t1),
					String.valueOf(trip.getTrajectory().size()),
					trip.getTrajectoryString()
					));
			seq++;
		}
		return output;
	}
	
	protected List<CdrTrip> doInterpolation(List<CdrTrip> trips, String osmNetworkFile, String voronoiFile) {
		// Loading happens on the first call even when the day has no trips.
		if (TurkcellRoutingUDF.ROAD_NETWORK == null) {
			TurkcellRoutingUDF.ROAD_NETWORK = new CsvOsmLoader(new File(osmNetworkFile), false, ACsvNetworkLoader.Delimiter.TSV).load();
		}
		if (TurkcellRoutingUDF.VORONOI_LOADER == null) {
			TurkcellRoutingUDF.VORONOI_LOADER = new VoronoiLoader(new File(voronoiFile));
		}
		
		CdrTrip prev = null;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			STPoint dst = trip.getDestination();
			switch (trip.getFlag()) {
				case STAY:
					// A STAY that follows another trip starts at that trip's arrival timestamp and
					// keeps its own end.
					if (prev != null) {
						// link from previous MOVE for duration of the stay point
						trip.getOrigin().setTimeSpan(prev.getDestination().getTimeStamp(), org.getDtEnd());
					}
					break;
				case MOVE:
					// MOVE trips with fewer than two points are left unchanged.
					if (trip.getTrajectory().size() >= 2) {
						List<Double> radiusList = TurkcellRoutingUDF.VORONOI_LOADER.listRadius(trip.getTrajectory());
						List<LonLat> traj = routing(TurkcellRoutingUDF.ROAD_NETWORK, trip.getTrajectory(), radiusList);
						// Returning null here discards every trip of the day, not just this one.
						if (traj == null) {
							return null;
						} else if (traj.size() == 1) {
							LonLat p = traj.get(0);
							trip.setTrajectory(TrajectoryUtils.interpolateUnitTime(Arrays.asList(p,p), org.getTimeStamp(), dst.getTimeStamp()));
						} else {
							trip = adjustTime(trip, traj);
							// Closes the previous trip's destination span where this move's origin
							// span starts.
							if (prev != null) {
								prev.getDestination().setTimeSpan(
										prev.getDestination().getDtStart(),
										org.getDtStart()
										);
							}
						}
					}
					break;
				default:
					break;
			}
			// adjustTime mutates and returns the same object, so prev always refers to an element
			// of trips.
			prev = trip;			
		}
		return trips;
	}
	
	/**
	 * Map-matches the CDR points to roads, with each point's radius as its search range. It
	 * returns road geometry, a single node, or null when both matching and the fallback fail.
	 */
	private List<LonLat> routing(Network network, List<STPoint> cdrTrajectory, List<Double> radiusList) {
		Dijkstra dijkstra = new Dijkstra(new OsmLinkCost());
		CdrSparseMapMatching logic = new CdrSparseMapMatching(dijkstra);
		Route route = logic.runSparseMapMatching(network, cdrTrajectory, radiusList);
		
		if (route != null) {
			// Only multi-node routes get link geometry, taken from the matching network rather
			// than the full network.
			if (route.listNodes().size() > 1) {
				return dijkstra.fillRouteGeometry(logic.getMatchingNetwork(), route);
			} else {
				return new ArrayList<LonLat>(route.listNodes());
			}
		} else {
			// The fallback is a shortest path between the first and last CDR points only, ignoring
			// the intermediate ones.
			STPoint org = cdrTrajectory.get(0);
			STPoint dst = cdrTrajectory.get(cdrTrajectory.size()-1);
			Route directRoute = dijkstra.getRoute(network, org.getLon(), org.getLat(), dst.getLon(), dst.getLat());
			if (directRoute != null) {
				if (directRoute.listNodes().size() > 1) {
					return dijkstra.fillRouteGeometry(network, directRoute);
				} else {
					return new ArrayList<LonLat>(directRoute.listNodes());
				}
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 移動距離から移動速度を設定する。移動速度と移動距離から、移動時間を計算する。
	 * カーネル密度推定(KDE)を実施して、時間帯の重みを生成し、乱数を使って移動時間を決定する。
	 */
	protected CdrTrip adjustTime(CdrTrip trip, List<LonLat> trajectory) {
		List<STPoint> cdrs = trip.getTrajectory();
		int numCdrs = cdrs.size();
		// doInterpolation only calls this with two or more points, so this guards other callers.
		if (numCdrs < 2) {
			trip.setDateId(VelocityModel.VelocityMode.UNKNOWN.toString());
			return trip;
		}
		
		// calculate a trip time
		double trajLength = TrajectoryUtils.length(trajectory); // in meter
		VelocityModel.VelocityMode mode = VELOCITY_MODEL.estimateVelocity(trajLength);
		// km/h -> m/s
		double avgVelocity = mode.getVelocity() * (1000. / 3600.);
		// Example: a 6000 m route with a mode velocity of 36 km/h gives 10 m/s and a 600 s trip.
		// The long cast drops fractional seconds.
		double tripTimeInSec = (long) (trajLength / avgVelocity);
		
		Date depTime = trip.getOrigin().getTimeStamp();
		Date arrTime = trip.getDestination().getTimeStamp();
		long depTimeInSec = depTime.getTime() / 1000;
		long arrTimeInSec = arrTime.getTime() / 1000;
		
		// A 900 s kernel bandwidth is used.
		Map<Long, Double> timeProbability = prepareProbability(trip, 60 * 15d, depTimeInSec, arrTimeInSec, tripTimeInSec);
		// Inverse-CDF sampling walks the time keys in ascending order, accumulating probabilities
		// until the sum reaches the random draw.
		double rand  = new Random().nextDouble();
		double sum = 0;
		// This midpoint remains the choice if rounding leaves the summed probabilities just below
		// the draw.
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

		// The sampled key is the trip's midpoint. For example, key 36000 s and a 600 s trip give
		// departure 35700 s and arrival 36300 s.
		Date newDepTime = new Date((long) (timeKey - tripTimeInSec/2d) * 1000);
		Date newArrTime = new Date((long) (timeKey + tripTimeInSec/2d) * 1000);
		
		// Points are regenerated along the routed geometry between the new times, replacing the
		// CDR points.
		List<STPoint> newTraj = TrajectoryUtils.interpolateUnitTime(trajectory, newDepTime, newArrTime);
		trip.getOrigin().setTimeStamp(newDepTime);
		trip.getDestination().setTimeStamp(newArrTime);
		trip.setTrajectory(newTraj);
		// The date id field holds the velocity mode name, which format prints for MOVE rows.
		trip.setDateId(mode.toString());
		return trip;
	}
	
	
	/**
	 * CDRの時刻を参照して、各時間ステップの生起確率を求める。
	 * 
	 * カーネル密度推定（ガウス型カーネルを使用）
	 * f(x) = \frac{1}{n h} \sum_{i = 1}^{n}K\left( \frac{x - X_i}{h} \right)
	 * Kernel: Gaussian
	 * In case of Gaussian: h_G = 1.06 \sigma n^{-1/5}
	 */
	private Map<Long, Double> prepareProbability(CdrTrip trip, double bandwidth
			, long depTimeInSec, long arrTimeInSec, double tripTimeInSec) {

		// Candidates are midpoints that keep the whole trip inside the original window. Example: a
		// window of 0 to 3600 s and a 600 s trip give radius 300 and candidates 300, 315, …, 3300,
		// 201 in all.
		int timeRadius = (int) (tripTimeInSec / 2d);
		long adjustedDepTimeInSec = depTimeInSec + timeRadius;
		long adjustedArrTimeInSec = arrTimeInSec - timeRadius;
		// This happens when the truncated trip time is at least the window length.
		if (adjustedDepTimeInSec >= adjustedArrTimeInSec) {
			// no room to shift the trip: use the midpoint only
			long midpointInSec = (depTimeInSec + arrTimeInSec)/2;
			Map<Long, Double> mapTimeProb = new TreeMap<Long, Double>();
			mapTimeProb.put(midpointInSec, 1.0);
			return mapTimeProb;
		}
		
		List<STPoint> cdrs = trip.getTrajectory();
		int numCdrs = cdrs.size();
		// Extract times of intermediate CDRs (excluding first and last)
		// and make it as an array
		int rangeStart = 1;
		int rangeEnd = numCdrs - 1;
		// Only interior points weight the choice; with exactly two points the array is empty.
		long[] cdrTimeArray = new long[numCdrs-2];
		for (int idx = rangeStart; idx < rangeEnd; idx++) {
			STPoint cdr = cdrs.get(idx);
			cdrTimeArray[idx-1] = cdr.getTimeStamp().getTime() / 1000;
		}

		Map<Long, Double> mapTimeProb = new TreeMap<Long, Double>();
		double allSum = 0;
		for (long x = adjustedDepTimeInSec; x <= adjustedArrTimeInSec; x += TurkcellRoutingUDF.ADJUSTMENT_TIME_STEP) {
			double sum = 0;
			double fx = 0;
			if (cdrTimeArray.length != 0) {
				for (long cdrTime : cdrTimeArray) {
					// Standard Gaussian kernel of the distance from each interior CDR time, in
					// bandwidth units.
					double v = (x - cdrTime) / bandwidth;                                
					sum += Math.exp(-1d * v * v / 2d) / Math.sqrt(2d * Math.PI);
				}
				// The 1/(n·h) factor cancels in the normalization below.
				fx = sum / ((double)cdrTimeArray.length * bandwidth);
			}
			allSum = allSum + fx;
			
			mapTimeProb.put(x, fx);
		}
		
		// With no interior CDRs, or kernels that all underflow to zero, every candidate gets equal
		// weight. Otherwise weights are divided by their total so they sum to 1.
		double uniformProb = 1d / mapTimeProb.size();
		for (Map.Entry<Long,Double> entry : mapTimeProb.entrySet()) {
			// Putting an existing key into a TreeMap only replaces its value, so updating during
			// this iteration is not a structural change.
			mapTimeProb.put(entry.getKey(), (allSum == 0) ? uniformProb : entry.getValue() / allSum);
		}
		return mapTimeProb;
	}
	
}
