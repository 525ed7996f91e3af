/*
 * Reallocates one user's trip end points day by day, like the radius-based version, but first
 * looks each point up in Voronoi cells loaded from a file. When a cell is found,
 * ALLOCATOR.reallocate picks the new location for that cell geometry. Only when no cell matches
 * does it fall back to a 300.0 radius around the point. The POI reallocator and the cell loader
 * are both static and built on the first realloc call. Days are cut by the first column, can be
 * filtered to one date, and are returned as rows numbered from 1 per day.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import com.vividsolutions.jts.geom.Geometry;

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

public class TurkcellReallocationVoronoiUDF extends UDF {

	protected static final double REALLOCATE_RADIUS = 300.0;
	/**
	 * Created lazily on the first realloc call and kept for the life of the class, so file
	 * arguments passed to later calls have no effect.
	 */
	protected static CsvReallocator ALLOCATOR = null;
	protected static VoronoiLoader VORONOIS = null;

	@Description(
		name="f_reallocation",
		value="OD reallocation",
		extended=""
	)
	public List<List<String>> evaluate(
		String userid,
		List<List<String>> trips,
		String poiFile,
		String voronoiFile
	) {
		// Passing a null date keeps every day.
		return evaluate(userid, trips, null, poiFile, voronoiFile);
	}

	@Description(
		name="f_reallocation",
		value="OD reallocation",
		extended=""
	)
	public List<List<String>> evaluate(
		String userid,
		List<List<String>> trips,
		String dateYMD,
		String poiFile,
		String voronoiFile
	) {

		List<List<String>> results = new ArrayList<List<String>>();
		List<CdrTrip> dailyTrips = null;

		String strDate0 = null;

		// Consecutive rows with an equal first column form a day; a date that reappears after a
		// different one forms a new group.
		for (List<String> tripTokens : trips) {
			String strDate1 = tripTokens.get(0);
			CdrTrip trip = CdrTrip.parse(
				userid + "," + StringUtils.join(tripTokens, ",")
			);

			if (strDate0 == null) {
				dailyTrips = new ArrayList<CdrTrip>();
			} else if (!strDate0.equals(strDate1)) {

				// Days whose date does not equal dateYMD exactly are collected but dropped here.
				if (dateYMD == null || StringUtils.equals(dateYMD, strDate0)) {
					List<CdrTrip> temp = realloc(dailyTrips, poiFile, voronoiFile);
					results.addAll(format(temp));
				}

				dailyTrips = new ArrayList<CdrTrip>();
			}

			dailyTrips.add(trip);
			strDate0 = strDate1;
		}

		// Flushes the last day under the same date filter; an empty trip list has no day.
		if (dailyTrips != null && (dateYMD == null || StringUtils.equals(dateYMD, strDate0))) {
			List<CdrTrip> temp = realloc(dailyTrips, poiFile, voronoiFile);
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

			// Columns match TurkcellOrganizeTripUDF.format; a duration value of 90500 prints as
			// 90.500.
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

	protected static List<CdrTrip> realloc(
		List<CdrTrip> trips,
		String poiFile,
		String voronoiFile
	) {

		if (ALLOCATOR == null) {
			ALLOCATOR = new CsvReallocator(new File(poiFile), AReallocator.Method.AREA_PROB);
		}

		if (VORONOIS == null) {
			VORONOIS = new VoronoiLoader(new File(voronoiFile));
		}

		// The loop only rewrites coordinates, so the list size and N stay fixed.
		int N = trips.size();
		CdrTrip prev = null;

		for (int i = 0; i < N; i++) {

			CdrTrip trip = trips.get(i);

			switch (trip.getFlag()) {
			case STAY:
				// For the day's first trip, the origin's cell bounds the new point when one is
				// found; later stays copy the previous trip's destination so the sequence stays
				// joined.
				Geometry voronoi = VORONOIS.exploreVoronoi(trip.getOrigin());

				LonLat p = null;

				if (prev != null) {
					p = prev.getDestination();
				} else {
					if (voronoi != null) {
						p = ALLOCATOR.reallocate(voronoi);
					} else {
						p = ALLOCATOR.reallocate(trip.getOrigin(), REALLOCATE_RADIUS);
					}
				}

				trip.getOrigin().setLocation(p.getLon(), p.getLat());
				break;

			case MOVE:
				Geometry voronoiPs = VORONOIS.exploreVoronoi(trip.getOrigin());

				LonLat ps = null;

				if (prev != null) {
					ps = prev.getDestination();
				} else {
					if (voronoiPs != null) {
						ps = ALLOCATOR.reallocate(voronoiPs);
					} else {
						ps = ALLOCATOR.reallocate(trip.getOrigin(), REALLOCATE_RADIUS);
					}
				}

				// The destination is always reallocated, by its cell when one is found and by
				// radius otherwise; the next trip then starts from it.
				Geometry voronoiPe = VORONOIS.exploreVoronoi(trip.getDestination());

				LonLat pe = null;

				if (voronoiPe != null) {
					pe = ALLOCATOR.reallocate(voronoiPe);
				} else {
					pe = ALLOCATOR.reallocate(trip.getDestination(), REALLOCATE_RADIUS);
				}

				trip.getOrigin().setLocation(ps.getLon(), ps.getLat());
				trip.getDestination().setLocation(pe.getLon(), pe.getLat());

				break;

			default:
				break;
			}

			// prev advances for every trip, whatever its flag.
			prev = trip;
		}

		return trips;
	}

}
