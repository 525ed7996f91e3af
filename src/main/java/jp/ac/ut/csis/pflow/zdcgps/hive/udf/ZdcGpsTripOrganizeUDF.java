/*
 * Turns one user's trip records (mode, start, end, trajectory) into a cleaned day-by-day sequence
 * of STAY and MOVE rows. evaluate sorts the trips by start time and buffers them into segments,
 * closing a segment when the next trip starts more than one calendar day after the previous one
 * ends. Each segment then passes through organize, which merges neighbouring trips, fillTime,
 * which pads the day edges with stays, and format, which builds output rows. main runs the same
 * path on the first line of a local file. The static HW_CHECKER is shared by all calls and labels
 * stays.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.ITripOrganizer;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeMove2Move;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeMove2Stay;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeStay2Move;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.OrganizeStay2Stay;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

public class ZdcGpsTripOrganizeUDF extends UDF{
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsTripOrganizeUDF.class);
	public static final double DISTANCE_THRESHOLD_FOR_STAY = 10.0;
	/**
	 * Built lazily by the first evaluate call from that call's hwfile, then reused, so a different
	 * hwfile passed later has no effect.
	 */
	public static HomeOfficeChecker HW_CHECKER = null;
	
	public static void main(String[] args) throws IOException{
		//args[0]: input file
		//args[1]: output file
		//args[2]: home&work file
		//args[3]: log (route of stdout)
		File infile = new File(args[0]);
		File outfile = new File(args[1]);
		
		// From here on, every System.out line, including the input path and uid printed below,
		// goes to the log file args[3].
		File stdout = new File(args[3]);
		PrintStream ps = new PrintStream(stdout);
		System.setOut(ps);
		System.out.println(infile.getAbsolutePath());
		
		
		try(BufferedReader br = Files.newBufferedReader(infile.toPath());
				BufferedWriter bw = Files.newBufferedWriter(outfile.toPath());){
			String line = null;
			// only the first line of the input file is processed
			if((line = br.readLine()) != null){
				String[] tokens = line.split("\t");//{uid}\t[[trip],...]
				String uid = tokens[0];
				String array = tokens[1];
				System.out.println(uid);
				//process
				//convert data (ArrayList)
				List<List<String>> values = new ArrayList<List<String>>();
				// Drops the first two and last three characters of the array text, then splits on
				// "],[" keeping empty pieces; each piece is read as one CSV record.
				String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(array.substring(2, array.length() - 3), "],[");
				for(String val : vals){
					List<String> strs = StrTokenizer.getCSVInstance(val).getTokenList();
					values.add(strs);
				}
				//organize trip
				List<List<String>> output = new ZdcGpsTripOrganizeUDF().evaluate(uid, values, args[2]);
				StringBuffer buf = new StringBuffer();
				for(List<String> out : output){
					// Every row is prefixed with a comma so the join below can drop only the first
					// one with substring(1); with no rows the line holds just the uid and a tab.
					buf.append(",[").append(StringUtils.join(out, ",")).append("]\n");
				}
				
				//output
				bw.write(uid + "\t" + (buf.length() == 0 ? "" : buf.substring(1)));
				bw.newLine();
			}
		}catch(IOException exp){
			LOGGER.error("error", exp);
			throw exp;
		}
	}
	
	/**
	 * Accepts trips in any order, since they are sorted here; the sort reorders the caller's list
	 * in place. Trips that fail date parsing or have no points are skipped.
	 */
	@Description(name = "f_ZdcTripOrganize", value = "", extended = "")
	public List<List<String>> evaluate(String uid, List<List<String>> trips, String hwfile){
		//initialize
		if(HW_CHECKER == null) HW_CHECKER = new HomeOfficeChecker(new File(hwfile));
		List<List<String>> results = new ArrayList<>();
		//sort list
		Collections.sort(trips, new Comparator<List<String>>(){
			@Override
			public int compare(List<String> list0, List<String> list1) {
				//sort by <timeStart>
				//{trip}\t{timeStart}
				final int posTimeStart = 1;
				String ta = list0.get(posTimeStart);
				String tb = list1.get(posTimeStart);
				return ta.compareTo(tb);
			}
		});
		//for each trip
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<GpsTripInArray> tripSegment = new ArrayList<>();
		Date datePrevTe = null;
		for(List<String> tripTokens : trips){
			try {
				//trip format; -> {trip}\t{timeStart}\t{timeEnd}\t{trajectory}
				final int posTps = 0;
				final int posTs = 1;
				final int posTe = 2;
				final int posTraj = 3;
	
				String strMode = tripTokens.get(posTps);
				String strTs = tripTokens.get(posTs);
				String strTe = tripTokens.get(posTe);
				String strTraj = tripTokens.get(posTraj);

				Transport transport = Transport.valueOf(strMode);
				Date dateTs = sdf.parse(strTs);
				Date dateTe = sdf.parse(strTe);
				List<STPoint> pointList = GpsTripInArray.parseTrajectory(strTraj);
				// A skipped trip also leaves datePrevTe unchanged, so the day-gap test compares
				// against the last kept trip.
				if(pointList == null || pointList.isEmpty()) continue;
				//check if more than one day has passed since the previous trip
				if(datePrevTe != null && this.diffDate(datePrevTe, dateTs) > 1){
					//organize data
					List<GpsTripInArray> orgArray1 = this.organize(tripSegment);
					// The segment closes when the gap exceeds one calendar day. A trip ending on
					// day 5 followed by one starting on day 7 gives 2 and closes it, while a start
					// on day 6 gives 1 and stays in the same segment.
					List<GpsTripInArray> orgArray2 = this.fillTime(orgArray1);
					//export data
					results.addAll(this.format(orgArray2, HW_CHECKER));
					//refresh buffer
					tripSegment = new ArrayList<>();
				}
				//put trip point to buffer
				GpsTripInArray trip = new GpsTripInArray(uid, transport, pointList);
				// Only STAY trips get an explicit time span on their origin. MOVE trips keep the
				// timestamps carried by their trajectory points.
				if(transport.equals(Transport.STAY)) trip.getOrigin().setTimeSpan(dateTs, dateTe);
				tripSegment.add(trip);
				//update latest DateTe
				datePrevTe = dateTe;
			}catch(ParseException exp){
				// A bad date drops only this trip; the loop continues with the next one.
				LOGGER.error("fail to parse data", exp);
			}
		}
		
		//organize last trips in list
		if(tripSegment != null && !tripSegment.isEmpty()){
			//organize data
			List<GpsTripInArray> orgArray1 = this.organize(tripSegment);
			// The loop flushes only when a gap is found, so the last segment must be organized
			// here.
			List<GpsTripInArray> orgArray2 = this.fillTime(orgArray1);
			//export data
			results.addAll(this.format(orgArray2, HW_CHECKER));
		}
		//return format
		return results;
	}
	
	/**
	 * Difference of calendar days, ignoring time of day: 23:59 on Dec 31 and 00:01 on Jan 1
	 * give 1.
	 */
	private int diffDate(Date date0, Date date1){
		// local date of each date, as a day count
		long t0 = date0.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		long t1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		// Negative when date1 falls on an earlier local day than date0.
		return (int) (t1 - t0);
	}
	
	
	/**
	 * Each row is mode, start, end, trajectory and a label. Start comes from the origin's
	 * timestamp or, for a span, its start; end from the destination's timestamp or span end. Only
	 * STAY rows get a home/work label, others get "-". The uid must parse as an int.
	 */
	private List<List<String>> format(List<GpsTripInArray> trips, HomeOfficeChecker checker) {
		List<List<String>> output = new ArrayList<List<String>>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(GpsTripInArray trip : trips){
			int uid = Integer.parseInt(trip.getUid());
			STPoint org = trip.getOrigin();
			Date t0, t1;
			t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();
			STPoint dst = trip.getDestination();
			t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
			//check h&w label
			String hw = "-";
			if(trip.getTransport().equals(Transport.STAY)) hw = checker.getLabel(uid, org);
			output.add(Arrays.asList(trip.getTransport().toString(), sdf.format(t0), sdf.format(t1), trip.getTrajectoryString(), hw));
		}
		return output;
	}

	/**
	 * Walks the trips pairwise. For each new trip, the first organizer whose check accepts
	 * (previous, current) decides, in the order stay-stay, stay-move, move-stay, move-move. Its
	 * output replaces the last result entry, and its final trip becomes the new previous one.
	 */
	private List<GpsTripInArray> organize(List<GpsTripInArray> trips){
		GpsTripInArray prev = null;
		ITripOrganizer org1 = new OrganizeStay2Stay();
		ITripOrganizer org2 = new OrganizeStay2Move();
		ITripOrganizer org3 = new OrganizeMove2Stay();
		ITripOrganizer org4 = new OrganizeMove2Move();
		
		
		List<GpsTripInArray> result = new ArrayList<>();
		for(int i = 0; i < trips.size(); i++){
			//get next trip
			GpsTripInArray trip = trips.get(i);
			//(integration) check if this trip is "MOVE" and include only one waypoint
			if(trip.isMove() && trip.getTrajectory().size() == 1){
				//convert this trip to "STAY"
				LOGGER.info("[MOVE]conversion");
				// A MOVE with a single point becomes a STAY whose span starts and ends at that
				// point's timestamp.
				STPoint p = trip.getOrigin();
				trip.setTransport(Transport.STAY);
				trip.getOrigin().setTimeSpan(p.getTimeStamp(), p.getTimeStamp());
			}
			//initialize trip organizer
			if(prev == null){
				//record first trip
				result.add(trip);
				prev = trip;
			}else{
				List<GpsTripInArray> temp = null;
				if(org1.check(prev, trip)) temp = org1.organize(prev, trip);
				else if(org2.check(prev, trip)) temp = org2.organize(prev, trip);
				else if(org3.check(prev, trip)) temp = org3.organize(prev, trip);
				else if(org4.check(prev, trip)) temp = org4.organize(prev, trip);

				//update result
				result.remove(result.size() - 1);
				// The organizer's output stands in for the previous trip, which was just removed,
				// so the previous trip is not listed twice.
				result.addAll(temp);
				prev = result.get(result.size() - 1);
			}
		}
		
		return result;
	}
	/**
	 * Pads a segment so it spans whole days and edits the given list in place, so the list must be
	 * non-empty and mutable. A leading STAY has its start moved to 00:00:00.000. A leading MOVE
	 * gets a new STAY inserted before it at its origin, e.g. a move starting at 08:15:30 gets a
	 * stay from 00:00:00.000 to 08:15:30. The tail works the same way up to 23:59:59.999.
	 */
	protected List<GpsTripInArray> fillTime(List<GpsTripInArray> trips){
		//fill head
		//head information
		GpsTripInArray trip0 = trips.get(0);
		STPoint org1 = trip0.getOrigin();
		if(trip0.isStay()){
			//hh:mm:ss should be 00:00:00.000
			Date t;
			t = org1.getDtStart();
			t = DateUtils.setMilliseconds(t, 0);
			t = DateUtils.setSeconds(t, 0);
			t = DateUtils.setMinutes(t, 0);
			t = DateUtils.setHours(t, 0);
			org1.setTimeSpan(t, org1.getDtEnd());
		}else{
			//when org1 is TimeStamp : convert to STAY
			//hh:mm:ss should be 00:00:00.000
			Date ts, te;
			ts = org1.getTimeStamp();
			ts = DateUtils.setMilliseconds(ts, 0);
			ts = DateUtils.setSeconds(ts, 0);
			ts = DateUtils.setMinutes(ts, 0);
			ts = DateUtils.setHours(ts, 0);
			// Cloned so the new stay's end is its own Date, not the one held by the move's point.
			te = Date.class.cast(org1.getTimeStamp().clone());
			trips.add(0, new GpsTripInArray(trip0.getUid(), Transport.STAY, Arrays.asList(new STPoint(ts, te, org1.getLon(), org1.getLat()))));
		}
		//fill tail
		GpsTripInArray trip1 = trips.get(trips.size() - 1);
		STPoint dst = trip1.getDestination();
		if(trip1.isStay()){
			//hh:mm:ss should be 23:59:59.999
			Date t;
			t = dst.getDtEnd();
			t = DateUtils.setMilliseconds(t, 999);
			t = DateUtils.setSeconds(t, 59);
			t = DateUtils.setMinutes(t, 59);
			t = DateUtils.setHours(t, 23);
			dst.setTimeSpan(dst.getDtStart(), t);
		}else{
			Date ts, te;
			//end time hh:mm:ss should be 23:59:59.999
			ts = Date.class.cast(dst.getTimeStamp().clone());
			te = dst.getTimeStamp();
			te = DateUtils.setMilliseconds(te, 999);
			te = DateUtils.setSeconds(te, 59);
			te = DateUtils.setMinutes(te, 59);
			te = DateUtils.setHours(te, 23);
			trips.add(new GpsTripInArray(trip1.getUid(), Transport.STAY, Arrays.asList(new STPoint(ts, te, dst.getLon(), dst.getLat()))));
		}
		return trips;
	}
	
}
