/*
 * Reads one input file of tab-separated trips, rebuilds each trip's path and writes it to one
 * output file as time segments. STAY trips become two points at one position, TRAIN trips are
 * map-matched to the shared rail network, and every other transport is matched to a road network
 * loaded from the database around that trip. Each path is resampled between the trip's start and
 * end timestamps, and export writes its consecutive point pairs as CSV rows. Each instance owns
 * its matchers and router, and run always ends by calling release on the main object so that its
 * slot is freed.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.DrmQueryCondition;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost.Mode;
import jp.ac.ut.csis.pflow.routing2.matching.SparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray.HomeOffice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsInterpolationThread implements Runnable {

	private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationThread.class);

	/** parameters **/
	protected static final double QUERY_WIDTH = 1000;
	/**
	 * Road types passed only to the query that covers the whole trajectory; the two endpoint
	 * queries pass no type list.
	 */
	protected static final int[] ROAD_TYPES_WIDE_RANGE = { 1, 2, 3, 4, 5 };

	private ZdcGpsInterpolationMain _mainThread;
	private PgLoader _pgLoader;
	private PgDrmLoader _drmLoader;
	private Network _railNetwork;

	private SparseMapMatching _railMatching;
	/**
	 * Built on _roadRouting, so the mode set on that router's link cost in interpolateRoad decides
	 * how road matching costs each link.
	 */
	private SparseMapMatching _roadMatching;
	private Dijkstra _roadRouting;
	private File _infile;
	private File _outfile;

	protected ZdcGpsInterpolationThread(ZdcGpsInterpolationMain mainThread, PgLoader pgLoader,
			PgDrmLoader drmLoader, Network railNetwork, File infile, File outfile) {

		_mainThread = mainThread;
		_pgLoader = pgLoader;
		_drmLoader = drmLoader;
		_railNetwork = railNetwork;

		_infile = infile;
		_outfile = outfile;

		_railMatching = new SparseMapMatching();
		_roadRouting = new Dijkstra(new DrmLinkCost(Mode.WALK));
		_roadMatching = new SparseMapMatching(_roadRouting);
	}

	@Override
	public void run() {

		LOGGER.info(new StringBuilder("[start]").append(_infile.getName()).toString());

		// SimpleDateFormat is not thread-safe, so each worker creates its own.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (BufferedReader br = new BufferedReader(new FileReader(_infile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(_outfile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				try {
					// Tokens are uid, transport name, start time, end time and trajectory, plus a
					// HomeOffice name in token 5 for STAY only. A bad date or number, an unknown
					// enum name or a missing token skips only that line.
					String[] tokens = line.split("\t");
					int uid = Integer.parseInt(tokens[0]);
					Transport transport = Transport.valueOf(tokens[1]);

					/** parse trajectory point seq **/
					Date dateTs = sdf.parse(tokens[2]);
					Date dateTe = sdf.parse(tokens[3]);
					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tokens[4]);
					HomeOffice hw = transport.equals(Transport.STAY) ? HomeOffice.valueOf(tokens[5])
							: null;

					// A trip with no points writes nothing.
					if (pointList == null || pointList.isEmpty())
						continue;

					/** make datum **/
					GpsTripInArray trip = new GpsTripInArray(tokens[0], transport, pointList, hw);
					// Only the STAY origin gets the time span, which interpolateStay later reads
					// back as its start and end.
					if (transport.equals(Transport.STAY))
						trip.getOrigin().setTimeSpan(dateTs, dateTe);

					switch (transport) {
						case STAY :
							List<STPoint> stayTraj = interpolateStay(trip);
							export(bw, uid, transport, stayTraj);
							break;
						case TRAIN :
							List<STPoint> railTraj = interpolateRailway(trip);
							export(bw, uid, transport, railTraj);
							break;
						default :
							List<STPoint> roadTraj = interpolateRoad(trip);
							export(bw, uid, transport, roadTraj);
							break;
					}
				} catch (ParseException | IllegalArgumentException | ArrayIndexOutOfBoundsException exp) {
					LOGGER.error("fail to parse", exp);
				}
			}
		} catch (IOException exp) {
			LOGGER.error("error", exp);
		} finally {

			// Without this call, the main object's append and terminate could wait forever for
			// this slot.
			_mainThread.release(this);
		}
	}

	private List<STPoint> interpolateRoad(GpsTripInArray trip) {

		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		STPoint ps = trip.getOrigin();
		STPoint pe = trip.getDestination();

		List<STPoint> traj = trip.getTrajectory();

		/** load road network **/

		double[] rect = PgDrmLoader.createRect(traj);

		/** load drm network **/
		Network network = new Network(false, true);
		// The three loads add to the same network: around the origin, along the whole trajectory
		// with the wider width and type list, and around the destination. On an SQLException,
		// matching goes on with whatever was loaded.
		try (Connection con = _pgLoader.getConnection()) {
			network = _drmLoader.load(network, con, new DrmQueryCondition(
					PgDrmLoader.createRect(ps), QUERY_WIDTH, true));
			network = _drmLoader.load(network, con, new DrmQueryCondition(rect, QUERY_WIDTH * 2,
					ROAD_TYPES_WIDE_RANGE, true));
			network = _drmLoader.load(network, con, new DrmQueryCondition(
					PgDrmLoader.createRect(pe), QUERY_WIDTH, true));
		} catch (SQLException exp) {
			LOGGER.error("fail to load", exp);
		}

		/** exec matching **/
		List<? extends LonLat> geom = traj;
		DrmLinkCost linkcost = DrmLinkCost.class.cast(_roadRouting.getLinkCost());
		// The router is reused across trips within this worker, so the mode is reset on every
		// call: CAR gives VEHICLE, BIKE gives BIKE, WALK gives WALK, and any other transport falls
		// back to VEHICLE.
		switch (trip.getTransport()) {
			case CAR :
				linkcost.setMode(Mode.VEHICLE);
				break;
			case BIKE :
				linkcost.setMode(Mode.BIKE);
				break;
			case WALK :
				linkcost.setMode(Mode.WALK);
				break;
			default :
				linkcost.setMode(Mode.VEHICLE);
				break;
		}

		Route route = _roadMatching.runSparseMapMatching(network, traj, 3000);
		// If there is no route, or its filled geometry is null or empty, the raw GPS points are
		// resampled instead.
		if (route != null) {
			geom = Dijkstra.class.cast(_roadMatching.getRoutingLogic()).fillRouteGeometry(
					_roadMatching.getMatchingNetwork(), route);
			if (geom == null || geom.isEmpty())
				geom = traj;
		}

		// The matched or raw path is resampled at unit time steps between the origin and
		// destination timestamps.
		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	private List<STPoint> interpolateRailway(GpsTripInArray trip) {

		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		STPoint ps = trip.getOrigin();
		STPoint pe = trip.getDestination();

		List<STPoint> traj = trip.getTrajectory();

		/** exec matching **/
		List<? extends LonLat> geom = traj;
		// Uses the preloaded rail network shared by all workers, so no database access happens per
		// trip. The cast below relies on the default routing logic being a Dijkstra.
		Route route = _railMatching.runSparseMapMatching(_railNetwork, traj, 3000);
		if (route != null) {
			geom = Dijkstra.class.cast(_railMatching.getRoutingLogic()).fillRouteGeometry(
					_railMatching.getMatchingNetwork(), route);
			if (geom == null || geom.isEmpty())
				geom = traj;
		}

		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	private List<STPoint> interpolateStay(GpsTripInArray trip) {

		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		STPoint p = trip.getOrigin();
		// Two points at the same position, at the stay's start and end, which export turns into a
		// single row.
		return Arrays.asList(new STPoint(p.getDtStart(), p.getLon(), p.getLat()), new STPoint(
				p.getDtEnd(), p.getLon(), p.getLat()));
	}

	/**
	 * n points give n-1 rows of uid, start time, end time, longitude, latitude and transport,
	 * using the position of the earlier point of each pair. Points at 10:00:00, 10:01:00 and
	 * 10:02:00 give two rows, and a list of zero or one point writes nothing.
	 */
	private void export(BufferedWriter bw, int uid, Transport trans, List<STPoint> traj)
			throws IOException {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		STPoint prev = null;
		for (STPoint p : traj) {
			if (prev != null) {
				bw.write(String.format("%d,%s,%s,%.06f,%.06f,%s", uid, sdf.format(prev
						.getTimeStamp()), sdf.format(p.getTimeStamp()), prev.getLon(), prev
						.getLat(), trans.toString()));
				bw.newLine();
			}
			prev = p;
		}

		// Flushing after each trip puts finished trips into the file even if a later line ends the
		// run.
		bw.flush();
	}
}
