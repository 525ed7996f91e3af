/*
 * Turns one user's CDR trips into road-routed, re-timed trajectories, both as a Hive UDF and from
 * the command line through main. evaluate splits the trips into runs of equal date and passes each
 * run to doInterpolation. doInterpolation map-matches MOVE trips through routing, re-times them
 * with adjustTime and prepareProbability, and aligns the neighbouring trip times. format then
 * turns each trip into a row of ten strings. The road network and the Voronoi index are static and
 * loaded on first use, so every instance in the JVM shares them and later file arguments are
 * ignored.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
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
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class TurkcellRoutingUDF2 extends UDF {
	// static vriable is used for avoiding the network data initialization every call.
	protected static Network ROAD_NETWORK = null;
	/**
	 * Gives each CDR point its matching radius; it is built from the first voronoiFile passed in.
	 */
	protected static VoronoiLoader VORONOI_LOADER = null;
	protected static int ADJUSTMENT_TIME_STEP = 15;
	protected static VelocityModel VELOCITY_MODEL = new VelocityModel();

	/**
	 * The arguments are, in order: input CSV, network file, Voronoi file, output file. Each line
	 * is a user id followed by one trip's fields, starting with its date. Lines are grouped per
	 * user in id order and keep their file order within a user, so they must already be sorted by
	 * date for evaluate's day split.
	 */
	public static void main(String[] args) throws IOException {
		File inputFile = new File(args[0]);
		File outputFile = new File(args[3]);

		Map<String, List<List<String>>> trips = new TreeMap<>();
		try (BufferedReader br = Files.newBufferedReader(inputFile.toPath());){
			String line = null;
			while ((line = br.readLine()) != null) {
				List<String> tokenList = StrTokenizer.getCSVInstance(line).getTokenList();
				String userid = tokenList.get(0);
				if (!trips.containsKey(userid)) {
					trips.put(userid, new ArrayList<>());
				}
				trips.get(userid).add(tokenList.subList(1, tokenList.size()));
			}
		}catch(IOException exp){
			exp.printStackTrace();
			throw exp;
		}

		long t0 = System.currentTimeMillis();
		TurkcellRoutingUDF2 inst = new TurkcellRoutingUDF2();
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
			for (Map.Entry<String, List<List<String>>> entry : trips.entrySet()) {
				List<List<String>> result = inst.evaluate(entry.getKey(), entry.getValue(), args[1], args[2]);
				for (List<String> list : result) {
					// Only the sequence number (column 1), the mode (column 3) and the trajectory
					// (column 9) of each row are written. Each ';'-separated point becomes one
					// line with its '|' separators turned into commas.
					String idx = list.get(1);
					String mode = list.get(3);
					String traj = list.get(9);
					for (String token : traj.split(";")) {
						bw.write(String.format("1,%s,%s,%s", idx,mode, token.replace("|", ",")));
						bw.newLine();
					}
				}
			}
		}catch(IOException exp){
			exp.printStackTrace();
			throw exp;
		}
		long t1 = System.currentTimeMillis();
		System.err.println("duration: "+(t1-t0)/1000.0+"(sec)");
	}

	@Description(name = "f_routingarray",
			value = "route interpolation",
			extended = "route interpolation")
	
	/**
	 * @param osmNetworkFile 	OSM csv network data (nodes.csv, links.csv)
	 * @param voronoiFile		Voronoi TSV data
	 * @return interpolated (expansion)
	 */
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String osmNetworkFile, String voronoiFile) {
		return evaluate(userid,trips,null,osmNetworkFile,voronoiFile);
	}
	
	@Description(name = "f_routingarray",
			value = "route interpolation",
			extended = "route interpolation")
	/**
	 * @param dateYMD			date target "yyyy-MM-dd"
	 * @param osmNetworkFile 	OSM csv network data (nodes.csv, links.csv)
	 * @param voronoiFile		Voronoi TSV data
	 * @return interpolated (expansion)
	 */
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String dateYMD, String osmNetworkFile, String voronoiFile) {
		// The first token of each trip is its date, and consecutive trips with equal dates form
		// one day. Dates A,A,B,A give the days [A,A], [B], [A]. A finished day is interpolated
		// only when dateYMD is null or equal to it, and a day whose routing fails adds no rows.
		List<List<String>> results = new ArrayList<>();
		List<CdrTrip> dailyTrips = new ArrayList<>();
		String strDate0 = null;
		for (List<String> tripTokens : trips) {
			String strDate1 = tripTokens.get(0);
			CdrTrip trip = CdrTrip.parse(userid + "," +StringUtils.join(tripTokens, ","));
			if (strDate0 == null) {
				dailyTrips = new ArrayList<>();
			} else if (!strDate0.equals(strDate1)) {
				if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
					List<CdrTrip> temp = doInterpolation(dailyTrips, osmNetworkFile, voronoiFile);
					if (temp != null) {
						results.addAll(format(temp));
					}
				}
				dailyTrips = new ArrayList<>();
			}
			dailyTrips.add(trip);
			strDate0 = strDate1;
		}

		// The last day is never closed inside the loop. With no trips, a non-null dateYMD never
		// matches the null strDate0.
		if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
			List<CdrTrip> temp = doInterpolation(dailyTrips, osmNetworkFile, voronoiFile);
			if (temp != null)
				results.addAll(format(temp));
		}
		return results;
	}

	/**
	 * Each row holds the start date, the 1-based sequence number within the day, the flag, STAY or
	 * the date id, then length and duration in seconds with three decimals, start and end clock
	 * time, point count and trajectory. Start and end use a point's timestamp when it has one,
	 * else the origin span start and destination span end. Dates are printed in the JVM's default
	 * time zone.
	 */
	protected List<List<String>> format(List<CdrTrip> trips) {
		List<List<String>> output = new ArrayList<>();

		java.text.SimpleDateFormat sdfYMD = new java.text.SimpleDateFormat("yyyy-MM-dd");
		java.text.SimpleDateFormat sdfHMS = new java.text.SimpleDateFormat("HH:mm:ss");
		java.text.DecimalFormat df = new java.text.DecimalFormat("###0.000");
		int seq = 1;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			Date t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();

			STPoint dst = trip.getDestination();
			Date t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
			output.add(
					Arrays.asList(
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
							)
					);
			seq++;
		}

		return output;
	}

	/**
	 * 	Map-matching of MOVE trips by sparse map-matching; returns null when routing of a MOVE fails
	 */
	protected List<CdrTrip> doInterpolation(List<CdrTrip> trips, String osmNetworkFile, String voronoiFile) {
		if (ROAD_NETWORK == null) {
			ROAD_NETWORK = new CsvOsmLoader(new File(osmNetworkFile), false, ACsvNetworkLoader.Delimiter.TSV).load();
		}

		if (VORONOI_LOADER == null) {
			VORONOI_LOADER = new VoronoiLoader(new File(voronoiFile));
		}

		CdrTrip prev = null;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			STPoint dst = trip.getDestination();
			switch (trip.getFlag()) {
				case MOVE: {
					// MOVE trips with fewer than two CDR points keep their trajectory and times.
					if (trip.getTrajectory().size() >= 2) {
						List<Double> radiusList = VORONOI_LOADER.listRadius(trip.getTrajectory());

						List<LonLat> traj = routing(ROAD_NETWORK, trip.getTrajectory(), radiusList);
						// One failed MOVE discards the whole day.
						if (traj == null)
							return null;

						// A one-node route means the trip stayed at one spot. It is held there
						// between the original timestamps, without velocity re-timing.
						if (traj.size() == 1) {
							LonLat p = traj.get(0);
							trip.setTrajectory(TrajectoryUtils.interpolateUnitTime(Arrays.asList(p, p), org.getTimeStamp(), dst.getTimeStamp()));
						} else {
							trip = adjustTime(trip, traj);
							// The preceding trip's destination span is cut to end where this
							// trip's origin span starts.
							if (prev != null) {
								prev.getDestination().setTimeSpan(prev.getDestination().getDtStart(), org.getDtStart()); // 切断されたTrajの時間修正
							}
						}
					}
					break;
				}
				case STAY: {
					// A stay starts at the previous trip's destination timestamp, which for a
					// re-timed MOVE is its new arrival.
					if (prev != null) {
						trip.getOrigin().setTimeSpan(prev.getDestination().getTimeStamp(), org.getDtEnd());
					}
					break;
				}
				default:
					// do-nothing
			}

			prev = trip;
		}
		return trips;
	}

	/**
	 * Sparse map matching of all points with their radii is tried first. If it finds no route, a
	 * shortest path between the first and last CDR point on the full network is used instead. A
	 * multi-node route is expanded into link geometry, and a single-node route is returned as that
	 * node. Null means both attempts failed.
	 */
	private List<LonLat> routing(Network network, List<STPoint> cdrTrajectory, List<Double> radiusList) {
		Dijkstra dijkstra = new Dijkstra(new OsmLinkCost());
		CdrSparseMapMatching logic = new CdrSparseMapMatching(dijkstra);
		Route route = logic.runSparseMapMatching(network, cdrTrajectory, radiusList);
		if (route != null) {
			if (route.listNodes().size() > 1) {
				return dijkstra.fillRouteGeometry(logic.getMatchingNetwork(), route);
			} else {
				return new ArrayList<>(route.listNodes()); // 同一スポットの推移
			}
		} else {
			// Map-Matching失敗の場合、始点・終点のノードでルーティングする(TripはNot-Stayのみ)
			STPoint org = cdrTrajectory.get(0);
			STPoint dst = cdrTrajectory.get(cdrTrajectory.size() - 1);
			Route route1 = dijkstra.getRoute(network, org.getLon(), org.getLat(), dst.getLon(), dst.getLat());
			if (route1 != null) {
				if (route1.listNodes().size() > 1) {
					return dijkstra.fillRouteGeometry(network, route1);
				} else {
					return new ArrayList<>(route1.listNodes()); // 同一スポットの推移
				}
			}
			return null;
		}
	}

	/**
	 * Re-times the trip along the routed trajectory, choosing the travel time window
	 * from the probability of the intermediate CDR times.
	 */
	protected CdrTrip adjustTime(CdrTrip trip, List<LonLat> trajectory) {
		List<STPoint> cdrs = trip.getTrajectory();
		int numCdrs = cdrs.size();
		// doInterpolation never reaches this, because it only re-times trips of two or more
		// points.
		if (numCdrs < 2) {
			// ルーティング結果の数も注視すべき？
			trip.setDateId(VelocityModel.VelocityMode.UNKNOWN.toString());
			return trip;
		}

		// get the trip time from the estimated velocity
		double trajLength = TrajectoryUtils.length(trajectory);
		VelocityModel.VelocityMode mode = VELOCITY_MODEL.estimateVelocity(trajLength);
		double avgVelocity = mode.getVelocity() * (1000.0 / 3600);	// km/h -> m/s
		// The travel time is truncated to whole seconds. For example, a 6000 m route at a 36 km/h
		// mode gives 10 m/s and 600 s.
		double tripTimeInSec = (long) (trajLength / avgVelocity);

		// get the departure/arrival time
		Date depTime = trip.getOrigin().getTimeStamp();
		Date arrTime = trip.getDestination().getTimeStamp();

		long depTimeInSec = depTime.getTime() / 1000;
		long arrTimeInSec = arrTime.getTime() / 1000;

		// prepare the probability for each time
		Map<Long, Double> timeProbability = prepareProbability(trip, 900, depTimeInSec, arrTimeInSec, tripTimeInSec);

		// select a time
		double rand = new Random().nextDouble();
		double sum = 0.0;
		// This is a roulette-wheel pick over the ascending centre times. With probabilities 0.2,
		// 0.5, 0.3 and rand 0.6, the second time wins. The midpoint stays only if rounding leaves
		// the sum below rand.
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

		// interpolate [start, end] by trajectory
		Date newDepTime = new Date((long) (timeKey - (tripTimeInSec / 2)) * 1000);
		Date newArrTime = new Date((long) (timeKey + (tripTimeInSec / 2)) * 1000);

		List<STPoint> newTraj = TrajectoryUtils.interpolateUnitTime(trajectory, newDepTime, newArrTime);

		// update cdr trip
		trip.getOrigin().setTimeStamp(newDepTime);
		trip.getDestination().setTimeStamp(newArrTime);
		trip.setTrajectory(newTraj);
		trip.setDateId(mode.toString());

		return trip;
	}

	/**
	 * Candidate centres run from departure plus half the trip time to arrival minus half, every
	 * ADJUSTMENT_TIME_STEP seconds, so the whole trip fits in the observed window. Departure 0,
	 * arrival 3600 and a 600 s trip give 201 centres, from 300 to 3300.
	 */
	private Map<Long, Double> prepareProbability(CdrTrip trip, double bandwidth, long depTimeInSec, long arrTimeInSec, double tripTimeInSec) {
		double sum;

		int timeRadius = (int) (tripTimeInSec / 2);
		long adjustedDepTimeInSec = depTimeInSec + timeRadius;
		long adjustedArrTimeInSec = arrTimeInSec - timeRadius;

		// If the trip time fills or exceeds the window, the midpoint is the only candidate, with
		// probability 1.
		if (adjustedDepTimeInSec >= adjustedArrTimeInSec) {
			long midpointInSec = (depTimeInSec + arrTimeInSec) / 2;

			Map<Long, Double> mapTimeProb = new TreeMap<Long, Double>();
			mapTimeProb.put(midpointInSec, 1.0);
			return mapTimeProb;
		}

		// prepare the time series data
		List<STPoint> cdrs = trip.getTrajectory();
		int numCdrs = cdrs.size();
		int rangeStart = 1;
		int rangeEnd = numCdrs - 1; // without 1st and last CDR
		long[] cdrTimeArray = new long[numCdrs - 2];
		for (int idx = rangeStart; idx < rangeEnd; ++idx) {
			STPoint cdr = cdrs.get(idx);
			cdrTimeArray[idx - 1] = cdr.getTimeStamp().getTime() / 1000;
		}

		// compute the probabilities by kernel smoothing
		Map<Long, Double> mapTimeProb = new TreeMap<Long, Double>();
		double allSum = 0.0;
		for (long x = adjustedDepTimeInSec; x <= adjustedArrTimeInSec; x += ADJUSTMENT_TIME_STEP) {
			sum = 0.0;
			double fx = 0.0;

			// Each centre gets a Gaussian kernel density over the intermediate CDR times,
			// excluding the first and the last.
			if (cdrTimeArray.length != 0) {
				for (long cdrTime : cdrTimeArray) {
					double v = (x - cdrTime) / bandwidth;
					double normalized_v = Math.exp(-1 * v * v / 2) / Math.sqrt(2 * Math.PI);
					sum += normalized_v;
				}
				fx = sum / (cdrTimeArray.length * bandwidth);
			}

			allSum += fx;
			mapTimeProb.put(x, fx);
		}

		// check and normalize
		double uniformProb = 1.0 / mapTimeProb.size();
		for (Map.Entry<Long, Double> entry : mapTimeProb.entrySet()) {
			// If every density is zero, as with exactly two CDRs, all candidates get the same
			// probability.
			mapTimeProb.put(entry.getKey(), (allSum == 0.0 ? uniformProb : entry.getValue() / allSum));
		}

		return mapTimeProb;
	}
}
