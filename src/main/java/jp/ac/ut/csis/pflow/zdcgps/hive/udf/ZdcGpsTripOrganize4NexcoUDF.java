/*
 * Turns one user's probe trips into a sequence of trip rows padded to whole days. evaluate sorts
 * the trips by start time and cuts them into segments wherever a full calendar day has no trips.
 * For each segment, organize reconciles neighbouring stay and move trips, fillTime pads the
 * segment from midnight to the end of the day, and format renders comma-joined rows. main applies
 * the same steps offline to a text file whose lines are grouped by pid, dropping any trip that has
 * a zero coordinate.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.ITripOrganizer;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeMove2Move;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeMove2Stay;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeStay2Move;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeStay2Stay;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class ZdcGpsTripOrganize4NexcoUDF extends UDF
{
	/**
	 * LOGGER.
	 */
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsTripOrganize4NexcoUDF.class);

	public static final double DISTANCE_THRESHOLD_FOR_STAY = 10.0;

	public static void main(String[] args) throws IOException
	{
		File infile = new File(args[0]);
		File outfile = new File(args[1]);
		System.out.println(infile.getAbsolutePath());
		try (
			BufferedReader br = Files.newBufferedReader(infile.toPath());
			BufferedWriter bw = Files.newBufferedWriter(outfile.toPath());
		) {
			String line = null;
			String prev = null;

			List<ProbeTrip> values = new ArrayList<>();
			ZdcGpsTripOrganize4NexcoUDF inst = new ZdcGpsTripOrganize4NexcoUDF();
			while ((line = br.readLine()) != null) {
				ProbeTrip probetrip = ProbeTrip.parse(line);
				// A trip with any point at longitude or latitude 0.0 is dropped entirely, before
				// grouping.
				if (inst.checkZero(probetrip.getTrajectory())) {
					continue;
				}
				// Each pid's lines must be adjacent in the input. A group is flushed whenever the
				// pid changes, so a pid that appears again later produces a separate group.
				if (prev != null && !prev.equals(probetrip.getPid())) {
					List<String> output = inst.evaluate(values);
					bw.write(StringUtils.join(output, "\n"));
					bw.newLine();

					values = new ArrayList<>();
				}

				values.add(probetrip);
				prev = probetrip.getPid();
			}

			// Flushes the final group, which the loop never reaches through a pid change.
			List<String> output = inst.evaluate(values);
			bw.write(StringUtils.join(output, "\n"));
			bw.newLine();
		} catch (IOException exp) {
			LOGGER.error("error", exp);
			throw exp;
		}
		return;
	}

	protected boolean checkZero(List<STPoint> traj)
	{
		// Returns true at the first point with either coordinate exactly 0.0; an empty trajectory
		// returns false.
		for (STPoint p : traj) {
			if (p.getLon() == 0.0 || p.getLat() == 0.0) {
				return true;
			}
		}
		return false;
	}

	@Description(name = "f_ZdcTripOrganize", value = "", extended = "")
	public List<String> evaluate(List<ProbeTrip> trips)
	{
		List<String> results = new ArrayList<>();

		// Sorts the caller's list in place by start time.
		Collections.sort(trips, new Comparator<ProbeTrip>()
		{
			@Override
			public int compare(ProbeTrip a, ProbeTrip b)
			{
				Date ta = a.getStartTime();
				Date tb = b.getStartTime();
				return ta.compareTo(tb);
			}
		});

		List<GpsTripInArray> tripSegment = new ArrayList<>();

		Date datePrevTe = null;
		for (ProbeTrip ptrip : trips) {
			Transport transport = Transport.valueOf(ptrip.getTransport());
			Date dateTs = ptrip.getStartTime();
			Date dateTe = ptrip.getEndTime();
			List<STPoint> pointList = ptrip.getTrajectory();

			// Trips without points are skipped and do not update datePrevTe, so the day-gap test
			// measures from the last trip that had points.
			if (pointList == null || pointList.isEmpty()) {
				continue;
			}

			if (datePrevTe != null) {
				// A gap of more than one calendar day between the previous end and this start
				// closes the segment. An end on day 10 and a start on day 12 gives 2 and splits;
				// day 10 to day 11 gives 1 and does not. The segment flushed here always holds at
				// least one trip, because datePrevTe is only set after a trip is added.
				if (diffDate(datePrevTe, dateTs) > 1) {
					List<GpsTripInArray> orgArray1 = organize(tripSegment);
					List<GpsTripInArray> orgArray2 = fillTime(orgArray1);

					results.addAll(format(orgArray2));

					tripSegment = new ArrayList<>();
				}
			}

			GpsTripInArray trip = new GpsTripInArray(ptrip.getPid(), transport, pointList);
			// Only stay trips carry their start and end times on the origin point; move trips keep
			// their per-point timestamps.
			if (transport.equals(Transport.STAY)) {
				trip.getOrigin().setTimeSpan(dateTs, dateTe);
			}
			tripSegment.add(trip);

			datePrevTe = dateTe;
		}

		if (tripSegment != null && !tripSegment.isEmpty()) {
			List<GpsTripInArray> orgArray1 = organize(tripSegment);
			List<GpsTripInArray> orgArray2 = fillTime(orgArray1);

			results.addAll(format(orgArray2));
		}
		return results;
	}

	/**
	 * Difference in calendar days, ignoring the time of day: 23:59 to 00:01 the next day gives 1.
	 */
	private int diffDate(Date date0, Date date1)
	{
		long t0 = date0.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		long t1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		return (int) (t1 - t0);
	}

	private List<String> format(List<GpsTripInArray> trips)
	{
		List<String> output = new ArrayList<>();

		// idx numbers trips from 1 and restarts on every call, so trip ids start again in each
		// segment.
		int idx = 1;
		SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfFULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (GpsTripInArray trip : trips) {
			STPoint org = trip.getOrigin();
			// A stay endpoint holds a time span and a move endpoint holds a timestamp, so start
			// and end are read from whichever the point has.
			Date t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();
			STPoint dst = trip.getDestination();
			Date t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
			double dist = TrajectoryUtils.length(trip.getTrajectory());
			// The result of getDuration is divided by 60000 to give the duration column.
			double time = STPoint.getDuration(t0, t1) / 60000.0;

			output.add(StringUtils.join(Arrays.asList(new Serializable[] {
					"",		//	ProbeCarTrip pid
					trip.getUid(),	// ProbeCarTrip uid
					sdfYMD.format(t0),	// ProbeCarTrip dateofyear
					idx ++,		// ProbeCarTrip tripId
					trip.getTransport().toString(),	// ProbeCarTrip transport (detected result)
					trip.isMove() ? "MOVE" : "STAY",	// ProbeCarTrip behavior
					"UNKNOWN",	// ProbeCarTrip transpo_done (ground truth)
					"UNKNOWN",	// ProbeCarTrip transpo_plan (ground truth)
					"UNKNOWN",	// ProbeCarTrip purpose (ground truth)
					String.valueOf(dist),	// ProbeCarTrip dist (meta data)
					String.valueOf(time),	// ProbeCarTrip duration (meta data)
					sdfFULL.format(t0),		// ProbeCarTrip start_time (meta data)
					sdfFULL.format(t1),		// ProbeCarTrip end_time (meta data)
					String.valueOf(trip.getTrajectory().size()),	// ProbeCarTrip plength (meta data)
					"0.0",		// ProbeCarTrip speedavg
					"0.0",		// ProbeCarTrip speedmax
					"0.0",		// ProbeCarTrip accelavg
					trip.getTrajectoryString()	// ProbeCarTrip trajectory
			}), ","));
		}
		return output;
	}

	private List<GpsTripInArray> organize(List<GpsTripInArray> trips)
	{
		GpsTripInArray prev = null;

		ITripOrganizer org1 = new OrganizeStay2Stay();
		ITripOrganizer org2 = new OrganizeStay2Move();
		ITripOrganizer org3 = new OrganizeMove2Stay();
		ITripOrganizer org4 = new OrganizeMove2Move();

		List<GpsTripInArray> result = new ArrayList<>();
		for (int i = 0; i < trips.size(); i++) {
			GpsTripInArray trip = trips.get(i);
			// A move with a single point is turned into a stay with a zero-length span at that
			// point's timestamp before it is paired with its neighbours.
			if (trip.isMove() && trip.getTrajectory().size() == 1) {
				LOGGER.info("[MOVE]conversion");
				STPoint p = trip.getOrigin();
				trip.setTransport(Transport.STAY);
				trip.getOrigin().setTimeSpan(p.getTimeStamp(), p.getTimeStamp());
			}

			if (prev == null) {
				result.add(trip);
				prev = trip;
				continue;
			}

			List<GpsTripInArray> temp = null;
			// The organizers are tried in a fixed order, and only the first one whose check
			// accepts the pair runs.
			if (org1.check(prev, trip)) {
				temp = org1.organize(prev, trip);
			}
			else if (org2.check(prev, trip)) {
				temp = org2.organize(prev, trip);
			}
			else if (org3.check(prev, trip)) {
				temp = org3.organize(prev, trip);
			}
			else if (org4.check(prev, trip)) {
				temp = org4.organize(prev, trip);
			}

			// The organizer's output replaces the previous trip, and its last element becomes
			// prev. Each step can therefore rewrite the trip before it as well as add the current
			// one.
			result.remove(result.size() - 1);
			result.addAll(temp);
			prev = result.get(result.size() - 1);

		}
		return result;
	}

	/**
	 * Requires a non-empty list, and changes that list and its endpoint points in place.
	 */
	protected List<GpsTripInArray> fillTime(List<GpsTripInArray> trips)
	{
		GpsTripInArray trip0 = trips.get(0);
		STPoint org = trip0.getOrigin();
		if (trip0.isStay()) {
			// A leading stay is stretched back to 00:00:00.000 of its start day.
			Date t = DateUtils.setHours(DateUtils.setMinutes(DateUtils.setSeconds(DateUtils.setMilliseconds(org.getDtStart(), 0), 0), 0), 0);
			org.setTimeSpan(t, org.getDtEnd());
		}
		else {
			// A leading move gets a new stay inserted before it at its origin, running from
			// midnight to the move's start. For example, a move starting at 08:12:30 gets a stay
			// from 00:00:00.000 to 08:12:30.
			Date ts = DateUtils.setHours(DateUtils.setMinutes(DateUtils.setSeconds(DateUtils.setMilliseconds(org.getTimeStamp(), 0), 0), 0), 0);
			// The clone gives the new stay point its own Date instead of sharing the move point's.
			Date te = Date.class.cast(org.getTimeStamp().clone());
			trips.add(0, new GpsTripInArray(trip0.getUid(), Transport.STAY, Arrays.asList(new STPoint[] {new STPoint(ts, te, org.getLon(), org.getLat())})));
		}

		GpsTripInArray trip1 = trips.get(trips.size() - 1);
		STPoint dst = trip1.getDestination();
		if (trip1.isStay()) {
			// A trailing stay is stretched to 23:59:59.999 of its end day. A trailing move instead
			// gets a new stay at its destination, running from its end timestamp to that same
			// instant.
			Date t = DateUtils.setHours(DateUtils.setMinutes(DateUtils.setSeconds(DateUtils.setMilliseconds(dst.getDtEnd(), 999), 59), 59), 23);
			dst.setTimeSpan(dst.getDtStart(), t);
		}
		else {
			Date ts = Date.class.cast(dst.getTimeStamp().clone());
			Date te = DateUtils.setHours(DateUtils.setMinutes(DateUtils.setSeconds(DateUtils.setMilliseconds(dst.getTimeStamp(), 999), 59), 59), 23);
			trips.add(new GpsTripInArray(trip1.getUid(), Transport.STAY, Arrays.asList(new STPoint[] {new STPoint(ts, te, dst.getLon(), dst.getLat())})));
		}

		return trips;
	}
}
