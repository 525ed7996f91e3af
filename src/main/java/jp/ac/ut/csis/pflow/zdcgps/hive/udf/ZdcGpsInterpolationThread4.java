/*
 * Reads tab-separated trip lines from one input file, rebuilds each trip as a time-stamped point
 * sequence and writes it as comma-separated segments to one output file. The road and rail
 * networks and a list of boundary multipolygons come from the caller, so no database is queried
 * per trip. STAY trips keep their origin over the line's time span and TRAIN trips are map-matched
 * on the rail network. Other trips are map-matched on the road network only when their points
 * touch a boundary polygon; the rest are resampled as recorded. The parent is notified through
 * release when run ends.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.matching.SparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsInterpolationThread4 implements Runnable {

	private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationThread4.class);

	// parameter: Query Area Width
	protected static final double QUERY_WIDTH = 1000;

	// parameter: Wider Road
	protected static final int[] ROAD_TYPES_WIDE_RANGE = { 1, 2, 3, 4, 5 };

	// parent thread
	private ZdcGpsInterpolationMain4 _mainThread;

	// property in common
	private Network _roadNetwork;
	private Network _railNetwork;
	private List<MultiPolygon> _kantoBounds;

	private SparseMapMatching _railMatching;
	private SparseMapMatching _roadMatching;
	/**
	 * Given to _roadMatching in the constructor, so the link cost whose mode interpolateRoad sets
	 * before each matched road trip belongs to the road matcher's routing logic.
	 */
	private Dijkstra _roadRouting;

	// processing of this thread
	private java.io.File _infile, _outfile;

	/**
	 * constructor
	 * 
	 * @param mainThread
	 * @param roadNetwork
	 * @param railNetwork
	 * @param kantoBounds
	 * @param infile
	 * @param outfile
	 */
	protected ZdcGpsInterpolationThread4(final ZdcGpsInterpolationMain4 mainThread, final Network roadNetwork,
			final Network railNetwork, final List<MultiPolygon> kantoBounds, final java.io.File infile,
			final java.io.File outfile) {

		this._mainThread = mainThread;

		this._roadNetwork = roadNetwork;
		this._railNetwork = railNetwork;
		this._kantoBounds = kantoBounds;

		this._infile = infile;
		this._outfile = outfile;

		// The rail matcher is built without routing logic, while the road matcher uses
		// _roadRouting; the WALK mode is only a starting value that interpolateRoad overwrites.
		this._railMatching = new SparseMapMatching();
		this._roadRouting = new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.WALK));
		this._roadMatching = new SparseMapMatching(this._roadRouting);
	}

	/**
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		LOGGER.info(new StringBuilder("[start]").append(this._infile.getName()).toString());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try (BufferedReader br = new BufferedReader(new FileReader(this._infile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(this._outfile))) {

			String line = null;
			// Expected fields: uid, transport, start time, end time, trajectory text, and for STAY
			// a home/office tag as a sixth field.
			while ((line = br.readLine()) != null) {
				// A bad date, uid or transport, or a missing field, skips only that line.
				try {

					final String[] tokens = line.split("\t");

					int uid = Integer.parseInt(tokens[0]);
					Transport transport = Transport.valueOf(tokens[1]);

					// Both times are parsed on every line, so a bad time skips a moving trip too,
					// though only STAY uses them, as the origin's time span.
					Date dateTs = sdf.parse(tokens[2]);
					Date dateTe = sdf.parse(tokens[3]);

					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tokens[4]);
					GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY)
							? GpsTripInArray.HomeOffice.valueOf(tokens[5]) : null;

					// This runs after tokens[5] is read, so a STAY line lacking that field is
					// dropped as a parse error even if its trajectory is empty.
					if (pointList == null || pointList.isEmpty())
						continue;

					final GpsTripInArray trip = new GpsTripInArray(tokens[0], transport, pointList, hw);

					if (transport.equals(Transport.STAY))
						trip.getOrigin().setTimeSpan(dateTs, dateTe);

					// Every transport other than STAY and TRAIN takes the road branch.
					switch (transport) {
					case STAY:
						final List<STPoint> stayTraj = this.interpolateStay(trip);

						export(bw, uid, transport, stayTraj);

						break;

					case TRAIN:
						final List<STPoint> railTraj = this.interpolateRailway(trip);

						export(bw, uid, transport, railTraj);

						break;

					default:
						final List<STPoint> roadTraj = this.interpolateRoad(trip);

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
			// Runs after normal completion and after an I/O error alike, so the parent learns this
			// worker has finished.
			this._mainThread.release(this);
		}
	}

	private List<STPoint> interpolateRoad(final GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		final STPoint ps = trip.getOrigin();
		final STPoint pe = trip.getDestination();

		final List<STPoint> traj = trip.getTrajectory();

		// check intersection; only trajectories touching the bounds are map-matched
		final int type = this.checkIntersection(traj);

		// Results 1 and 2 are handled alike; -1 skips matching and falls through to resampling the
		// raw points.
		switch (type) {

		case 1:
		case 2:

			// route search
			List<? extends LonLat> geom = traj;

			final DrmLinkCost linkcost = DrmLinkCost.class.cast(this._roadRouting.getLinkCost());
			// The mode is set afresh for each matched trip because the link cost persists between
			// trips; transports other than CAR, BIKE and WALK get VEHICLE costs.
			switch (trip.getTransport()) {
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
				break;
			}

			// A null route, or an empty filled geometry below, leaves geom as the raw trajectory.
			Route route = this._roadMatching.runSparseMapMatching(this._roadNetwork, traj, 3000);
			if (route != null) {

				geom = Dijkstra.class.cast(this._roadMatching.getRoutingLogic())
						.fillRouteGeometry(this._roadMatching.getMatchingNetwork(), route);
				if (geom == null || geom.isEmpty())
					geom = traj;
			}

			// interpolate route
			return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
		}

		return TrajectoryUtils.interpolateUnitTime(traj, ps.getTimeStamp(), pe.getTimeStamp());
	}

	// 1: covered by a bound, 2: intersects a bound, -1: outside all bounds
	private int checkIntersection(final List<STPoint> traj) {

		// All points are tested together as one multipoint; an empty bounds list leaves -1.
		int flag = -1;

		final MultiPoint mpoint = GeometryUtils.createMultiPoint(traj);
		for (MultiPolygon mPolygon : this._kantoBounds) {

			// A covering polygon wins whatever the order: with A only intersecting and B covering,
			// A sets 2 and B then returns 1.
			if (mPolygon.covers(mpoint))
				return 1;

			if (mPolygon.intersects(mpoint))
				flag = 2;
		}

		return flag;
	}

	private List<STPoint> interpolateRailway(final GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		final STPoint ps = trip.getOrigin();
		final STPoint pe = trip.getDestination();

		final List<STPoint> traj = trip.getTrajectory();

		// route search
		List<? extends LonLat> geom = traj;

		// With no route or an empty filled geometry, the raw points are resampled instead.
		Route route = this._railMatching.runSparseMapMatching(this._railNetwork, traj, 3000);
		if (route != null) {

			geom = Dijkstra.class.cast(this._railMatching.getRoutingLogic())
					.fillRouteGeometry(this._railMatching.getMatchingNetwork(), route);
			if (geom == null || geom.isEmpty())
				geom = traj;
		}

		// interpolate route
		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	// a stay becomes two points at its start and end time
	private List<STPoint> interpolateStay(final GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		final STPoint p = trip.getOrigin();

		// Both points share the origin's position and take its start and end from the span set in
		// run.
		return Arrays.asList(new STPoint(p.getDtStart(), p.getLon(), p.getLat()),
				new STPoint(p.getDtEnd(), p.getLon(), p.getLat()));
	}

	/**
	 * 
	 * @param trans
	 * @param traj
	 */
	private void export(final BufferedWriter bw, int uid, Transport trans, final List<STPoint> traj)
			throws IOException {

		// For points p0, p1, p2 two lines are written, p0 to p1 and p1 to p2, each as uid, start
		// time, end time, start lon, start lat, mode; a one-point list writes nothing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		STPoint prev = null;
		for (STPoint p : traj) {

			if (prev != null) {
				bw.write(String.format("%d,%s,%s,%.06f,%.06f,%s", uid, sdf.format(prev.getTimeStamp()),
						sdf.format(p.getTimeStamp()), prev.getLon(), prev.getLat(), trans.toString()));
				bw.newLine();
			}

			prev = p;
		}

		// Flushing per trip pushes each finished trip to the file before the next line is read.
		bw.flush();
	}

}
