/*
 * Reassigns the origin and destination coordinates of one user's trips to points chosen by a
 * CsvReallocator built from a POI file, working day by day, and returns them as string rows.
 * evaluate groups rows into days by their first column and can keep a single day. realloc rewrites
 * each day's trips in place so that every stay or move after the first starts where the previous
 * trip ends. format turns them back into rows numbered from 1 per day. The reallocator sits in a
 * static field shared by all calls in the JVM.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class TurkcellReallocationUDF extends UDF {

	protected static final double REALLOCATE_RADIUS = 300.0;
	/**
	 * Built on the first realloc call and reused afterwards, so the poiFile of any later call is
	 * ignored.
	 */
	protected static CsvReallocator ALLOCATOR = null;

	@Description(
		name="f_reallocation",
		value="OD reallocation",
		extended=""
	)
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String poiFile) {
		// A null date turns the filter off, so every day is reallocated.
		return evaluate(userid, trips, null, poiFile);
	}

	@Description(
		name="f_reallocation",
		value="OD reallocation",
		extended=""
	)
	public List<List<String>> evaluate(String userid, List<List<String>> trips, String dateYMD, String poiFile) {

		List<List<String>> results = new ArrayList<List<String>>();
		List<CdrTrip> dailyTrips = null;

		String strDate0 = null;

		for (List<String> tripTokens : trips) {
			String strDate1 = tripTokens.get(0);
			CdrTrip trip = CdrTrip.parse(
				userid + "," + StringUtils.join(tripTokens, ",")
			);

			if (strDate0 == null) {
				dailyTrips = new ArrayList<CdrTrip>();
			} else if (!strDate0.equals(strDate1)) {

				// The filter is an exact string comparison against the day's first column; days
				// that fail it are still collected and then discarded here.
				if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
					List<CdrTrip> temp = realloc(dailyTrips, poiFile);
					results.addAll(format(temp));
				}

				dailyTrips = new ArrayList<CdrTrip>();
			}

			dailyTrips.add(trip);
			strDate0 = strDate1;
		}

		// Flushes the last day under the same date filter; an empty trip list has no day.
		if (dailyTrips != null && (dateYMD == null || StringUtils.equals(dateYMD, strDate0))) {
			List<CdrTrip> temp = realloc(dailyTrips, poiFile);
			results.addAll(format(temp));
		}

		return results;
	}

	private List<List<String>> format(List<CdrTrip> trips) {
		List<List<String>> output = new ArrayList<List<String>>();
		SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfHMS = new SimpleDateFormat("HH:mm:ss");
		DecimalFormat df = new DecimalFormat("###0.000");

		int seq = 1;
		for (CdrTrip trip : trips) {
			STPoint org = trip.getOrigin();
			Date t0 = (org.isTimeStamp())
				? org.getTimeStamp()
				: org.getDtStart();

			STPoint dst = trip.getDestination();
			Date t1 = (dst.isTimeStamp())
				? dst.getTimeStamp()
				: dst.getDtEnd();

			// Rows are laid out as in TurkcellOrganizeTripUDF.format, with the duration divided by
			// 1000 and printed with three decimals.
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

	protected static List<CdrTrip> realloc(List<CdrTrip> trips, String poiFile) {

		if (ALLOCATOR == null) {
			ALLOCATOR = new CsvReallocator(new File(poiFile), AReallocator.Method.AREA_PROB);
		}

		// realloc never adds or removes trips, so N can be fixed before the loop.
		int N = trips.size();
		CdrTrip prev = null;

		for (int i = 0; i < N; i++) {

			CdrTrip trip = trips.get(i);

			switch (trip.getFlag()) {
			case STAY:
				// Only the day's first trip gets a freshly drawn point within REALLOCATE_RADIUS of
				// its origin; a later stay copies the previous trip's destination coordinates,
				// which keeps consecutive trips joined.
				LonLat p = (prev == null)
					? ALLOCATOR.reallocate(trip.getOrigin(), REALLOCATE_RADIUS)
					: prev.getDestination();

				trip.getOrigin().setLocation(p.getLon(), p.getLat());
				break;

			case MOVE:
				LonLat ps = (prev == null)
					? ALLOCATOR.reallocate(trip.getOrigin(), REALLOCATE_RADIUS)
					: prev.getDestination();

				// A move's destination is always drawn anew, and it becomes the origin of the next
				// trip.
				LonLat pe = ALLOCATOR.reallocate(
					trip.getDestination(),
					REALLOCATE_RADIUS
				);

				trip.getOrigin().setLocation(ps.getLon(), ps.getLat());
				trip.getDestination().setLocation(pe.getLon(), pe.getLat());
				break;

			default:
				break;
			}

			// prev advances for every trip, including flags that neither case handles.
			prev = trip;
		}

		return trips;
	}

}
