/*
 * Turns one user's segmented trip rows into a day-by-day sequence of stays and moves for a Hive
 * query. evaluate cuts the rows into days by their first column. organize rewrites each day's list
 * in place: it merges neighbouring trips of the same kind and bridges distant stays with a move.
 * fillTime then stretches the day to midnight at both ends. format turns the result back into
 * string rows numbered from 1 per day.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class TurkcellOrganizeTripUDF extends UDF {

	private static final Log LOGGER = LogFactory.getLog(
		TurkcellOrganizeTripUDF.class
	);

	@Description(
		name="f_organizearray",
		value="organize trip segmented result",
		extended="organize trip connection to be consistent as possible"
	)
	public List<List<String>> evaluate(String userid, List<List<String>> trips) {

		List<List<String>> results = new ArrayList<List<String>>();
		List<CdrTrip> dailyTrips = null;

		String strDate0 = null;

		// Days are split only where the date column changes from one row to the next, so rows must
		// arrive grouped by date; a date that appears again later starts a second, separately
		// organized group.
		for (List<String> tripTokens : trips) {
			String strDate1 = tripTokens.get(0);

			CdrTrip trip = CdrTrip.parse(
				userid + "," + StringUtils.join(tripTokens, ",")
			);

			// The first row only opens the list; any later row closes the previous day first when
			// its date differs.
			if (strDate0 == null) {
				dailyTrips = new ArrayList<CdrTrip>();
			} else if (!strDate0.equals(strDate1)) {
				List<CdrTrip> temp = organize(dailyTrips);
				results.addAll(format(temp));
				dailyTrips = new ArrayList<CdrTrip>();
			}

			dailyTrips.add(trip);
			strDate0 = strDate1;
		}

		// Flushes the last day, which the loop never closes; an empty trip list has no day.
		if (dailyTrips != null) {
			List<CdrTrip> temp = organize(dailyTrips);
			results.addAll(format(temp));
		}

		return results;
	}

	private List<List<String>> format(List<CdrTrip> trips) {
		List<List<String>> output = new ArrayList<List<String>>();
		SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfHMS = new SimpleDateFormat("HH:mm:ss");
		DecimalFormat df = new DecimalFormat("###0.000");

		// Numbering restarts at 1 for each day because format is called once per day.
		int seq = 1;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			// A point with a timestamp uses it; otherwise the origin gives its span start and the
			// destination its span end, so the trip covers both end points fully.
			Date t0 = (org.isTimeStamp())
				? org.getTimeStamp()
				: org.getDtStart();

			STPoint dst = trip.getDestination();
			Date t1 = (dst.isTimeStamp())
				? dst.getTimeStamp()
				: dst.getDtEnd();

			// The row holds the start date, sequence, flag, trajectory length, duration divided by
			// 1000 with three decimals (5400000 prints as 5400.000), start and end clock times,
			// point count and trajectory string. A trip crossing midnight is dated by its start.
			output.add(Arrays.asList(
				sdfYMD.format(t0),
				String.valueOf(seq),
				trip.getFlag().toString(),
				df.format(TrajectoryUtils.length(trip.getTrajectory())),
				df.format((double)STPoint.getDuration(t0, t1) / 1000.0),
				sdfHMS.format(t0),
				sdfHMS.format(t1),
				String.valueOf(trip.getTrajectory().size()),
				trip.getTrajectoryString()
			));

			seq++;
		}

		return output;
	}

	/**
	 * Two consecutive stays closer than this, as DistanceUtils.distance measures it, are merged
	 * into one.
	 */
	public static final double DISTANCE_THRESHOLD_FOR_STAY = 10.0;

	/**
	 * Edits the list in place and returns it; prev is the last trip kept, so a run of same-flag
	 * trips collapses into the first trip of the run.
	 */
	private List<CdrTrip> organize(List<CdrTrip> trips) {
		CdrTrip prev = null;
		for (int i = 0; i < trips.size(); i++) {

			CdrTrip trip = trips.get(i);

			// a move with a single point is treated as a stay
			if (trip.isMove() && trip.getTrajectory().size() <= 1) {
				STPoint p = trip.getOrigin();
				trip.setFlag(CdrTrip.Flag.STAY);
				// A stay is read through its span, so the converted trip starts and ends at the
				// single point's timestamp.
				trip.getOrigin().setTimeSpan(p.getTimeStamp(), p.getTimeStamp());
			}

			// This check runs after the conversion above, so a single-point move can merge with a
			// stay just before it.
			if (prev == null || !prev.getFlag().equals(trip.getFlag())) {
				prev = trip;
				continue;
			}

			switch (trip.getFlag()) {
			case STAY:
				STPoint p0 = prev.getDestination();
				STPoint p1 = trip.getOrigin();

				if (DistanceUtils.distance(p0, p1) < DISTANCE_THRESHOLD_FOR_STAY) {
					LOGGER.info("[STAY]Merge");
					// prev absorbs the later stay: its span runs to the later stay's end, and its
					// location becomes the midpoint, e.g. lon 30.000 and 30.002 give 30.001.
					p0.setTimeSpan(p0.getDtStart(), p1.getDtEnd());
					p0.setLocation(
						(p0.getLon() + p1.getLon())/2,
						(p0.getLat() + p1.getLat())/2
					);
					trips.remove(trip);
					// Removal shifts the next trip into slot i, so i is stepped back to visit it;
					// prev is unchanged, letting a chain of near stays collapse into one.
					i--;
				} else {
					// insert a move connecting the two distant stays
					LOGGER.info("[STAY]append");
					STPoint q0 = new STPoint(
						Date.class.cast(p0.getDtEnd().clone()),
						p0.getLon(),
						p0.getLat()
					);

					STPoint q1 = new STPoint(
						Date.class.cast(p1.getDtStart().clone()),
						p1.getLon(),
						p1.getLat()
					);

					// The bridging move goes in at index i and pushes trip to i+1. i++ skips past
					// trip, and prev becomes trip so the next comparison is against this stay.
					trips.add(i, new CdrTrip(
						trip.getImsi(),
						trip.getDateId(),
						1,
						CdrTrip.Flag.MOVE,
						Arrays.asList(q0, q1)
					));

					prev = trip;
					i++;
				}

				break;

			case MOVE:
				// Consecutive moves become one move holding prev's points followed by trip's;
				// removal and i-- work as in the stay merge.
				prev.getTrajectory().addAll(trip.getTrajectory());
				trips.remove(trip);
				i--;
				break;
			default:
				break;
			}
		}

		// fillTime reads the first element, which exists because evaluate only passes days holding
		// at least one trip.
		fillTime(trips);

		return trips;
	}

	// extends the day's first and last stay to the start and end of the day
	protected static List<CdrTrip> fillTime(List<CdrTrip> trips) {

		CdrTrip trip0 = trips.get(0);
		STPoint org = trip0.getOrigin();

		if (trip0.isStay()) {

			// DateUtils returns a new Date with the fields cleared in the JVM's default time zone,
			// giving midnight of the stay's start day; 08:15:30.250 becomes 00:00:00.000.
			Date t = DateUtils.setHours(
				DateUtils.setMinutes(
					DateUtils.setSeconds(
						DateUtils.setMilliseconds(
							org.getDtStart(), 0
						), 0
					), 0
				), 0
			);

			org.setTimeSpan(t, org.getDtEnd());

		} else {
			// A day that opens with a move gets a new stay in front of it, at the move's origin
			// from midnight to the move's first timestamp; the timestamp is cloned so the stay
			// holds its own Date.
			Date ts = DateUtils.setHours(
				DateUtils.setMinutes(
					DateUtils.setSeconds(
						DateUtils.setMilliseconds(
							org.getTimeStamp(), 0
						), 0
					), 0
				), 0
			);

			Date te = Date.class.cast(org.getTimeStamp().clone());

			trips.add(
				0,
				new CdrTrip(
					trip0.getImsi(),
					trip0.getDateId(),
					trip0.getSeq(),
					CdrTrip.Flag.STAY,
					Arrays.asList(new STPoint(ts, te, org.getLon(), org.getLat()))
				)
			);

		}

		// The last trip is read after any insertion at the front, so a day holding one move gets a
		// stay on both sides.
		CdrTrip trip1 = trips.get(trips.size() - 1);
		STPoint dst = trip1.getDestination();

		if (trip1.isStay()) {
			// The day is closed at 23:59:59.999 on the date of the span end, so 17:42:10.000
			// becomes 23:59:59.999.
			Date t = DateUtils.setHours(
				DateUtils.setMinutes(
					DateUtils.setSeconds(
						DateUtils.setMilliseconds(
							dst.getDtEnd(), 999
						), 59
					), 59
				), 23
			);

			dst.setTimeSpan(dst.getDtStart(), t);

		} else {

			Date ts = Date.class.cast(dst.getTimeStamp().clone());

			Date te = DateUtils.setHours(
				DateUtils.setMinutes(
					DateUtils.setSeconds(
						DateUtils.setMilliseconds(
							dst.getTimeStamp(), 999
						), 59
					), 59
				), 23
			);

			trips.add(
				new CdrTrip(
					trip1.getImsi(),
					trip1.getDateId(),
					trip1.getSeq(),
					CdrTrip.Flag.STAY,
					Arrays.asList(new STPoint(ts, te, dst.getLon(), dst.getLat()))
				)
			);

		}

		return trips;

	}

}
