/*
 * Converts a tab-separated file of user trips into a comma-separated file of timed segments, with
 * one Runnable per input/output file pair. Each line is parsed into a trip and dispatched by
 * transport: stays become two points spanning their time span, train trips are map-matched on the
 * rail network, and other trips are map-matched on roads, using the preloaded network, roads
 * queried from the database, or none. Matched or raw geometry is resampled to unit time between
 * origin and destination timestamps, then written as consecutive point pairs. When the file is
 * done, or reading fails, the main object is notified through release.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;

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
import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.DrmQueryCondition;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.matching.SparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsInterpolationThread2 implements Runnable {
	private static final Log LOGGER = LogFactory.getLog( ZdcGpsInterpolationThread2.class );

	/**
	 * Query width around the origin and destination; the query over the whole trajectory rectangle
	 * uses twice this value.
	 */
	protected static final double QUERY_WIDTH = 1000.0;

	/**
	 * Road types passed only to the trajectory-rectangle query, not to the origin or destination
	 * queries.
	 */
	protected static final int[] ROAD_TYPES_WIDE_RANGE = new int[] {1, 2, 3, 4, 5};

	private ZdcGpsInterpolationMain2 _mainThread;
	private PgLoader _pgLoader;
	private PgDrmLoader _drmLoader;
	private Network _railNetwork;
	private Network _shikokuNetwork;
	private List<MultiPolygon> _shikokuBounds;
	private SparseMapMatching _railMatching;
	private SparseMapMatching _roadMatching;
	private Dijkstra _roadRouting;
	private File _infile;
	private File _outfile;

	/**
	 * Loaders, networks and bounds come from the caller, while the matchers and the Dijkstra
	 * router are created per instance. The road matcher routes with _roadRouting, whose cost mode
	 * interpolateRoad changes on every call.
	 */
	protected ZdcGpsInterpolationThread2(ZdcGpsInterpolationMain2 mainThread, PgLoader pgLoader, PgDrmLoader drmLoader, Network railNetwork, Network shikokuNetwork, List<MultiPolygon> shikokuBounds, File infile, File outfile) {
		_mainThread = mainThread;
		_pgLoader = pgLoader;
		_drmLoader = drmLoader;
		_railNetwork = railNetwork;
		_shikokuNetwork = shikokuNetwork;
		_shikokuBounds = shikokuBounds;
		_infile = infile;
		_outfile = outfile;
		_railMatching = new SparseMapMatching();
		_roadRouting = new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.WALK));
		_roadMatching = new SparseMapMatching(_roadRouting);
	}

	@Override
	public void run() {
		LOGGER.info("[start]" + _infile.getName());
		// Expected columns are uid, transport, start time, end time and trajectory, plus a
		// home/office value for STAY lines; times use this pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try(BufferedReader br = new BufferedReader(new FileReader(_infile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(_outfile))) {
			String line = null;
			while((line = br.readLine()) != null) {
				try {
					String[] tokens = line.split("\t");
					int uid = Integer.parseInt(tokens[0]);
					Transport transport = Transport.valueOf(tokens[1]);
					Date dateTs = sdf.parse(tokens[2]);
					Date dateTe = sdf.parse(tokens[3]);
					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tokens[4]);
					// Only STAY lines must carry a sixth column; if it is absent, the
					// ArrayIndexOutOfBoundsException is caught below and the line is skipped.
					GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY) ? GpsTripInArray.HomeOffice.valueOf(tokens[5]) : null;
					if(pointList == null || pointList.isEmpty()) {
						continue;
					}
					GpsTripInArray trip = new GpsTripInArray(tokens[0], transport, pointList, hw);
					if(transport.equals(Transport.STAY)) {
						// interpolateStay reads the stay's start and end from the origin, so the
						// span has to be set here before dispatch.
						trip.getOrigin().setTimeSpan(dateTs, dateTe);
					}
					switch(transport) {
					case STAY:
						List<STPoint> stayTraj = interpolateStay(trip);
						export(bw, uid, transport, stayTraj);
						break;
					case TRAIN:
						List<STPoint> railTraj = interpolateRailway(trip);
						export(bw, uid, transport, railTraj);
						break;
					default:
						List<STPoint> roadTraj = interpolateRoad(trip);
						export(bw, uid, transport, roadTraj);
					}
				} catch (ParseException | IllegalArgumentException | ArrayIndexOutOfBoundsException exp) {
					LOGGER.error("fail to parse", exp);
					continue;
				}
			}
		} catch (IOException exp) {
			LOGGER.error("error", exp);
		} finally {
			// Runs in finally so the main object is told this worker is done even after an
			// IOException.
			_mainThread.release(this);
		}
	}

	/**
	 * Uses the preloaded network when a single bound covers the whole trajectory. When it only
	 * touches a bound, loads roads from the database around the origin, along the rectangle of
	 * the whole trajectory (double width, types 1-5) and around the destination.
	 * Otherwise the raw trajectory is interpolated without matching.
	 */
	private List<STPoint> interpolateRoad(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		STPoint ps = trip.getOrigin();
		STPoint pe = trip.getDestination();
		List<STPoint> traj = trip.getTrajectory();
		double[] rect = PgDrmLoader.createRect(traj);

		// Default network for trajectories that lie entirely inside one bound.
		Network network = _shikokuNetwork;

		int type = checkIntersection(traj);
		LOGGER.info(type);
		if(TYPE_INSIDE != type) {
			if(TYPE_TOUCHED == type) {
				// If a load throws SQLException, network keeps whatever value it held before the
				// failing call, and matching still runs on it.
				network = new Network(false, true);
				try(Connection con = _pgLoader.getConnection()) {
					network = _drmLoader.load(network, con, new DrmQueryCondition(PgDrmLoader.createRect(ps), QUERY_WIDTH, true));
					network = _drmLoader.load(network, con, new DrmQueryCondition(rect, QUERY_WIDTH * 2.0, ROAD_TYPES_WIDE_RANGE, true));
					network = _drmLoader.load(network, con, new DrmQueryCondition(PgDrmLoader.createRect(pe), QUERY_WIDTH, true));
				} catch (SQLException exp) {
					LOGGER.error("fail to load", exp);
				}
			} else {
				return TrajectoryUtils.interpolateUnitTime(traj, ps.getTimeStamp(), pe.getTimeStamp());
			}
		}

		List<? extends LonLat> geom = traj;
		// The mode is set on the shared link cost before every matching call, so a mode left over
		// from a previous trip does not carry over; unknown transports fall back to VEHICLE.
		DrmLinkCost linkcost = DrmLinkCost.class.cast(_roadRouting.getLinkCost());
		switch(trip.getTransport()) {
		case CAR:
			linkcost.setMode(DrmLinkCost.Mode.VEHICLE);
			break;
		case BIKE:
			linkcost.setMode(DrmLinkCost.Mode.BIKE);
			break;
		case WALK:
			linkcost.setMode(DrmLinkCost.Mode.WALK);
			break;
		default:
			linkcost.setMode(DrmLinkCost.Mode.VEHICLE);
		}
		Route route = _roadMatching.runSparseMapMatching(network, traj, 3000.0);
		if(route != null) {
			geom = Dijkstra.class.cast(_roadMatching.getRoutingLogic()).fillRouteGeometry(_roadMatching.getMatchingNetwork(), route);
			// Falls back to the raw trajectory if no geometry can be filled from the route, so
			// interpolation always has points.
			if(geom == null || geom.isEmpty()) {
				geom = traj;
			}
		}

		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	private static final int TYPE_INSIDE = 1;
	// TYPE_INSIDE if a bound covers all points, TYPE_TOUCHED if a bound only intersects them, -1 otherwise
	private int checkIntersection(List<STPoint> traj) {
		int flag = -1;
		MultiPoint mpoint = GeometryUtils.createMultiPoint(traj);
		// The loop keeps going after a bound that only intersects, so a later bound that covers
		// all points still yields TYPE_INSIDE.
		for (MultiPolygon mPolygon : _shikokuBounds) {
			if(mPolygon.covers(mpoint)) {
				return TYPE_INSIDE;
			}
			if(mPolygon.intersects(mpoint)) {
				flag = TYPE_TOUCHED;
			}
		}
		return flag;
	}

	private static final int TYPE_TOUCHED = 2;

	private List<STPoint> interpolateRailway(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		STPoint ps = trip.getOrigin();
		STPoint pe = trip.getDestination();
		List<STPoint> traj = trip.getTrajectory();
		List<? extends LonLat> geom = traj;

		// Same flow as the road case but always on the preloaded rail network, without database
		// loading or a cost mode.
		Route route = _railMatching.runSparseMapMatching(_railNetwork, traj, 3000.0);
		if(route != null) {
			geom = Dijkstra.class.cast(_railMatching.getRoutingLogic()).fillRouteGeometry(_railMatching.getMatchingNetwork(), route);
			if(geom == null || geom.isEmpty()) {
				geom = traj;
			}
		}
		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	private List<STPoint> interpolateStay(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));
		STPoint p = trip.getOrigin();
		// Gives exactly two points at the stay's location, so export writes one row from its start
		// to its end.
		return Arrays.asList(new STPoint[] {new STPoint(p.getDtStart(), p.getLon(), p.getLat()), new STPoint(p.getDtEnd(), p.getLon(), p.getLat())});
	}

	/**
	 * Writes one row per consecutive pair, using the earlier point's time and position with the
	 * later point's time. For example, three points give two rows, while one point or none gives
	 * no row.
	 */
	private void export(BufferedWriter bw, int uid, Transport trans, List<STPoint> traj) throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		STPoint prev = null;
		for (STPoint p : traj) {
			if(prev != null) {
				bw.write(String.format("%d,%s,%s,%.06f,%.06f,%s",
						uid,
						sdf.format(prev.getTimeStamp()),
						sdf.format(p.getTimeStamp()),
						prev.getLon(),
						prev.getLat(),
						trans.toString()));
				bw.newLine();
			}
			prev = p;
		}
		// Flushed after each trip so rows for finished trips reach the file before the next line
		// is processed.
		bw.flush();
	}

}
