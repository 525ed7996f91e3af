/*
 * Checks the Hive UDFs, the UDAF and the command-line jobs of the zdcgps package on small inputs
 * built from gpsDay() and the other helpers of Fix. The areas covered are trip arrays, trip
 * checks, trip organizing with HOME/WORK labels, the four gap organizers, the splitters and
 * 15-minute time slicing. File jobs read and write inside the per-test temporary folder. Each test
 * of ZdcGpsTripOrganizeUDF first clears its static HW_CHECKER, and some tests restore System.out
 * around main calls.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static jp.ac.ut.csis.pflow.Fix.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer.*;

import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZdcGpsJobsTest {
	@TempDir
	Path dir;

	/**
	 * The stay that opens the organized day, 00:00 to 09:00 at 35/139, without its label.
	 */
	static final String STAY0 = "STAY,2024-05-01 00:00:00,2024-05-01 09:00:00,1|2024-05-01 00:00:00|35.000000|139.000000";

	@Test
	void tripArrayUDAF() {
		// The two evaluators stand for two partial aggregations, and init is called on each before
		// use.
		ZdcGpsTripArrayUDAF.TrajectoryArrayEvaluator e0 = new ZdcGpsTripArrayUDAF.TrajectoryArrayEvaluator(), e1 = new ZdcGpsTripArrayUDAF.TrajectoryArrayEvaluator();
		e0.init();
		e1.init();
		List<List<String>> day = gpsDay();
		// The day is fed in reverse, rows 2 and 0 into e0 and row 1 into e1, each as its first
		// four columns.
		for (int i = 2; i >= 0; i--) (i == 1 ? e1 : e0).iterate(new Text(day.get(i).get(0)), new Text(day.get(i).get(1)), new Text(day.get(i).get(2)), new Text(day.get(i).get(3)));
		// e1's partial result is merged into e0, and the assert then needs the full day back in
		// its original order.
		e0.merge(e1.terminatePartial());
		assertEquals(day, e0.terminate());
	}

	@Test
	void tripCheckUDF() {
		List<List<String>> trips = gpsDay();
		// Adding a fourth trip three days later gives the first date, the last date, 4 days
		// spanned counting both ends, and a last value of 2.
		trips.add(Arrays.asList("CAR", "2024-05-04 10:00:00"));
		assertEquals(Arrays.asList("2024-05-01", "2024-05-04", "4", "2"), new ZdcGpsTripCheckUDF().evaluate(trips));
	}

	/** trips over the new year span 2 days; no parsable start time gives null */
	@Test
	void tripCheckUDFNewYear() {
		List<List<String>> trips = rows(new String[][] { { "STAY", "2024-12-31 20:00:00" }, { "CAR", "2025-01-01 10:00:00" } });
		// Dec 31 to Jan 1 counts as 2 days, not as a difference between days within each year.
		assertEquals(Arrays.asList("2024-12-31", "2025-01-01", "2", "2"), new ZdcGpsTripCheckUDF().evaluate(trips));
		// An unparsable time and an empty list both give null.
		assertNull(new ZdcGpsTripCheckUDF().evaluate(rows(new String[][] { { "STAY", "bad" } })));
		assertNull(new ZdcGpsTripCheckUDF().evaluate(new ArrayList<>()));
	}

	/** day 1: gpsDay() with B reached at 09:10 but stayed from 09:40, and a second stay 110 m from B (merged); day 3 (a new
	 * segment): a stay 30 min before the car leaves from it, and two cars 10 min apart (they meet halfway) */
	@Test
	void tripOrganizeUDF() throws Exception {
		ZdcGpsTripOrganizeUDF.HW_CHECKER = null;
		// The hw line is a uid and then two lat,lon pairs. With the first pair near A, the first
		// stay is labelled HOME here; in tripOrganizeMain the second pair at A gives WORK, and 0,0
		// matches no stay.
		Path hw = write(dir.resolve("hw.csv"), Arrays.asList("1,35.0001,139.0,0,0"));
		List<List<String>> in = gpsDay();
		// B's stay now starts at 09:40, 30 minutes after the car arrives at 09:10.
		in.get(2).set(1, "2024-05-01 09:40:00");
		// The two day-3 cars end and start at 35.01 and 35.03, ten minutes apart.
		in.addAll(rows(new String[][] { { "STAY", "2024-05-01 19:00:00", "2024-05-01 20:00:00", "1|2024-05-01 19:00:00|35.011|139.0" },
				{ "STAY", "2024-05-03 07:00:00", "2024-05-03 07:30:00", "1|2024-05-03 07:00:00|35.00|139.0" },
				{ "CAR", "2024-05-03 08:00:00", "2024-05-03 08:10:00", "1|2024-05-03 08:00:00|35.00|139.0;2|2024-05-03 08:10:00|35.01|139.0" },
				{ "CAR", "2024-05-03 08:20:00", "2024-05-03 08:30:00", "1|2024-05-03 08:20:00|35.03|139.0;2|2024-05-03 08:30:00|35.04|139.0" } }));
		List<String> out = new ArrayList<>();
		for (List<String> r : new ZdcGpsTripOrganizeUDF().evaluate("1", in, hw.toString())) out.add(String.join(",", r));
		// Seven rows come back: three for day 1, since the 19:00 stay merges into B's, and four
		// for day 3.
		assertEquals(7, out.size());
		assertEquals(STAY0 + ",HOME", out.get(0));
		assertTrue(out.get(1).startsWith("CAR,2024-05-01 09:00:00,2024-05-01 09:10:00,") && out.get(1).endsWith(",-"), out.get(1));
		// B's stay is pulled back to the car's 09:10 arrival, ends at 23:59:59, and sits at
		// 35.010500, shifted toward the merged stay's 35.011.
		assertEquals("STAY,2024-05-01 09:10:00,2024-05-01 23:59:59,1|2024-05-01 09:10:00|35.010500|139.000000,OTHER", out.get(2));
		// Day 3 opens with a stay from midnight that runs to the car's 08:00 departure instead of
		// to its own 07:30 end.
		assertEquals("STAY,2024-05-03 00:00:00,2024-05-03 08:00:00,1|2024-05-03 00:00:00|35.000000|139.000000,HOME", out.get(3));
		// The first car now ends at 08:15, midway between 08:10 and 08:20, at lat 35.02, midway
		// between 35.01 and 35.03.
		assertTrue(out.get(4).startsWith("CAR,2024-05-03 08:00:00,2024-05-03 08:15:00,") && out.get(4).endsWith("|35.020000|139.000000,-"), out.get(4));
		assertTrue(out.get(5).startsWith("CAR,2024-05-03 08:15:00,2024-05-03 08:30:00,"), out.get(5));
		// The last stay begins at the second car's arrival and runs to 23:59:59.
		assertEquals("STAY,2024-05-03 08:30:00,2024-05-03 23:59:59,1|2024-05-03 08:30:00|35.040000|139.000000,OTHER", out.get(6));
	}

	@Test
	void tripOrganizeMain() throws Exception {
		ZdcGpsTripOrganizeUDF.HW_CHECKER = null;
		// The input line is the uid, a tab, and Hive's text of the day's array.
		Path in = write(dir.resolve("in.txt"), Arrays.asList("1\t" + hive(gpsDay())));
		// Home is near B and work is at A, so the labels here are the reverse of those in
		// tripOrganizeUDF.
		Path hw = write(dir.resolve("hw.csv"), Arrays.asList("1,35.0101,139.0,35.0,139.0"));
		PrintStream out = System.out;
		// System.out is restored in finally, so whatever main leaves there does not carry into
		// later tests.
		try {
			ZdcGpsTripOrganizeUDF.main(new String[] { in.toString(), dir.resolve("out.txt").toString(), hw.toString(), dir.resolve("log").toString() });
		} finally {
			System.setOut(out);
		}
		List<String> lines = read(dir.resolve("out.txt"));
		// The output keeps Hive's array layout: the uid, a tab, '[' and the first row, with later
		// rows on their own lines starting with ','.
		assertEquals("1\t[" + STAY0 + ",WORK]", lines.get(0));
		assertTrue(lines.get(2).startsWith(",[STAY,2024-05-01 09:10:00,2024-05-01 23:59:59,"));
		assertTrue(lines.get(2).endsWith(",HOME]"));
		// The log file must name the uid.
		assertTrue(read(dir.resolve("log")).contains("1"));
	}

	/** ProbeTrip CSV of the trip rows, for user uid */
	static List<String> probe(String uid, List<List<String>> trips) {
		List<String> lines = new ArrayList<>();
		// The fields are an empty first field, the uid, a fixed date, a seq from 1, the mode, four
		// placeholder strings, two zeros, start, end, 1, three zeros and the points.
		for (List<String> r : trips) lines.add("," + uid + ",2024-05-01," + (lines.size() + 1) + "," + r.get(0) + ",m,a,t,l,0,0," + r.get(1) + "," + r.get(2) + ",1,0,0,0," + r.get(3));
		return lines;
	}

	@Test
	void tripOrganize4NexcoUDF() {
		List<ProbeTrip> trips = new ArrayList<>();
		// Inserting at index 0 reverses the trips, yet the output below is still in time order
		// with the stay as seq 1.
		for (String line : probe("1", gpsDay())) trips.add(0, ProbeTrip.parse(line));
		List<String> out = new ZdcGpsTripOrganize4NexcoUDF().evaluate(trips);
		assertEquals(3, out.size());
		// 540.0 is the stay's nine hours in minutes, 00:00 to 09:00.
		assertEquals(",1,2024-05-01,1,STAY,STAY,UNKNOWN,UNKNOWN,UNKNOWN,0.0,540.0,2024-05-01 00:00:00,2024-05-01 09:00:00,1,0.0,0.0,0.0,1|2024-05-01 00:00:00|35.000000|139.000000", out.get(0));
		assertTrue(out.get(1).startsWith(",1,2024-05-01,2,CAR,MOVE,UNKNOWN,UNKNOWN,UNKNOWN,1"));
		// The ten-minute car gives 10.0 and its count of two points.
		assertTrue(out.get(1).contains(",10.0,2024-05-01 09:00:00,2024-05-01 09:10:00,2,"));
	}

	@Test
	void tripOrganize4NexcoMain() throws Exception {
		List<String> lines = probe("1", gpsDay());
		// User 2 has the car alone, and then a stay at 0|0 in the evening.
		lines.addAll(probe("2", gpsDay().subList(1, 2)));
		lines.add(probe("2", Arrays.asList(Arrays.asList("STAY", "2024-05-01 20:00:00", "2024-05-01 21:00:00", "1|2024-05-01 20:00:00|0|0"))).get(0));
		write(dir.resolve("in.csv"), lines);
		ZdcGpsTripOrganize4NexcoUDF.main(new String[] { dir.resolve("in.csv").toString(), dir.resolve("out.csv").toString() });
		List<String> out = read(dir.resolve("out.csv"));
		// Six rows come back, three per user.
		assertEquals(6, out.size());
		// User 2's rows begin with a stay before the car, though that user's input begins with the
		// car.
		assertTrue(out.get(3).startsWith(",2,2024-05-01,1,STAY,STAY,"));
		assertTrue(out.get(4).startsWith(",2,2024-05-01,2,CAR,MOVE,"));
		// User 2's third row runs from the car's 09:10 arrival to 23:59:59, not over the 20:00 to
		// 21:00 of the input stay.
		assertTrue(out.get(5).contains(",2024-05-01 09:10:00,2024-05-01 23:59:59,1,"));
	}

	/** stays on Dec 30 and Jan 3 are two segments (a gap of 4 days, not 4 - 365) */
	@Test
	void tripOrganizeNewYear() throws Exception {
		List<List<String>> in = rows(new String[][] { { "STAY", "2024-12-30 08:00:00", "2024-12-30 09:00:00", "1|2024-12-30 08:00:00|35.00|139.00" },
				{ "STAY", "2025-01-03 08:00:00", "2025-01-03 09:00:00", "1|2025-01-03 08:00:00|35.00|139.00" } });
		List<ProbeTrip> trips = new ArrayList<>();
		// probe stamps both rows with 2024-05-01, so only the start times carry the year change.
		for (String line : probe("1", in)) trips.add(ProbeTrip.parse(line));
		assertEquals(2, new ZdcGpsTripOrganize4NexcoUDF().evaluate(trips).size());
		ZdcGpsTripOrganizeUDF.HW_CHECKER = null;
		// Both UDFs keep the two stays apart, one row each.
		assertEquals(2, new ZdcGpsTripOrganizeUDF().evaluate("1", in, write(dir.resolve("hw.csv"), Arrays.asList("1,0,0,0,0")).toString()).size());
	}

	/** a line whose only trip has no usable point gives the uid and no rows; a missing input fails the run */
	@Test
	void tripOrganizeMainNoRows() throws Exception {
		ZdcGpsTripOrganizeUDF.HW_CHECKER = null;
		// The trip's only point is 0|0.
		Path in = write(dir.resolve("in.txt"), Arrays.asList("1\t[[\"STAY\",\"2024-05-01 08:00:00\",\"2024-05-01 09:00:00\",\"1|2024-05-01 08:00:00|0|0\"]]"));
		String hw = write(dir.resolve("hw.csv"), Arrays.asList("1,0,0,0,0")).toString(), none = dir.resolve("none").toString();
		// A missing input makes each main throw NoSuchFileException.
		assertThrows(NoSuchFileException.class, () -> ZdcGpsTripOrganize4NexcoUDF.main(new String[] { none, none + ".csv" }));
		PrintStream out = System.out;
		try {
			ZdcGpsTripOrganizeUDF.main(new String[] { in.toString(), dir.resolve("out.txt").toString(), hw, dir.resolve("log").toString() });
			assertThrows(NoSuchFileException.class, () -> ZdcGpsTripOrganizeUDF.main(new String[] { none, none + ".txt", hw, none + ".log" }));
		} finally {
			System.setOut(out);
		}
		// The uid is written with a tab and nothing after it.
		assertEquals(Arrays.asList("1\t"), read(dir.resolve("out.txt")));
	}

	/** a stay keeps its end through clone; a file that cannot be read stops loadTrips */
	@Test
	void probeTrip() {
		// %tF %<tT prints the clone's end as date and time from the one argument.
		assertEquals("2024-05-01 09:00:00", String.format("%tF %<tT", ProbeTrip.parse(probe("1", gpsDay()).get(0)).clone().getEndTime()));
		assertThrows(UncheckedIOException.class, () -> ProbeTrip.loadTrips(dir.resolve("none.csv").toFile()));
	}

	/** a 2024-05-01 trip along lon 139 from lat0 at t0 to lat1 at t1 (a stay stays at lat0) */
	static GpsTripInArray trip(String mode, String t0, String lat0, String t1, String lat1) {
		String d = "2024-05-01 ";
		// A STAY gets one point at lat0, and a move adds a second point at lat1 and t1.
		return GpsTripInArray.parse("1", mode + "," + d + t0 + "," + d + t1 + ",1|" + d + t0 + "|" + lat0 + "|139" + (mode.equals("STAY") ? "" : ";2|" + d + t1 + "|" + lat1 + "|139"));
	}

	/** each organized trip's start-end */
	static String org(ITripOrganizer o, GpsTripInArray prev, GpsTripInArray next) {
		String s = "";
		// Each organized trip prints as its origin's start and its destination's end, joined by
		// spaces.
		for (GpsTripInArray t : o.organize(prev, next)) s += String.format(" %tT-%tT", t.getOrigin().getDtStart(), t.getDestination().getDtEnd());
		return s.trim();
	}

	/** the crossing of a gap takes at most the gap, a half crossing to the midpoint half of it, and moves meet halfway */
	@Test
	void organizersTimeTheGap() {
		String car = "CAR", t0 = "09:00:00", t1 = "09:10:00";
		// The two cars are about 110 m apart. The first car is stretched 5 s to 09:10:05, the
		// second starts 6 s early at 11:09:54, and a third trip fills the time between them.
		assertEquals("09:00:00-09:10:05 09:10:05-11:09:54 11:09:54-11:20:00", org(new OrganizeLongNearby(), trip(car, t0, "35.00", t1, "35.01"), trip(car, "11:10:00", "35.011", "11:20:00", "35.02")));
		// The two cars are about 32 km apart with an hour between them. The first car ends 26:48
		// later and the second starts 26:49 earlier, which leaves 09:36:48 to 09:43:11 in between.
		assertEquals("09:00:00-09:36:48 09:36:48-09:43:11 09:43:11-10:20:00", org(new OrganizeLongFaraway(), trip(car, t0, "35.00", t1, "35.01"), trip(car, "10:10:00", "35.30", "10:20:00", "35.31")));
		// After a stay, the car alone takes the whole gap and starts at 09:10 instead of 10:10.
		assertEquals("09:00:00-09:10:00 09:10:00-10:20:00", org(new OrganizeLongFaraway(), trip("STAY", t0, "35.01", t1, ""), trip(car, "10:10:00", "35.60", "10:20:00", "35.61")));
		// Before a stay, the car takes the gap and ends at 10:10.
		assertEquals("09:00:00-10:10:00 10:10:00-10:20:00", org(new OrganizeLongFaraway(), trip(car, t0, "35.00", t1, "35.01"), trip("STAY", "10:10:00", "35.60", "10:20:00", "")));
		assertEquals("08:00:00-09:00:00 09:00:00-09:10:00", org(new OrganizeShortFaraway(), trip("STAY", "08:00:00", "35.00", t0, ""), trip(car, "09:01:00", "35.03", t1, "35.04")));
		// A 10-minute gap between two cars splits at 09:15.
		assertEquals("09:00:00-09:15:00 09:15:00-09:30:00", org(new OrganizeShortFaraway(), trip(car, t0, "35.00", t1, "35.01"), trip(car, "09:20:00", "35.03", "09:30:00", "35.04")));
		assertEquals("09:00:00-09:11:00 09:11:00-09:20:00", org(new OrganizeShortFaraway(), trip(car, t0, "35.00", t1, "35.01"), trip("STAY", "09:11:00", "35.04", "09:20:00", "")));
		// When a car follows a stay 5 s later, the car starts at the stay's 09:00 end.
		assertEquals("08:00:00-09:00:00 09:00:00-09:01:00", org(new OrganizeShortNearby(), trip("STAY", "08:00:00", "35.00", t0, ""), trip(car, "09:00:05", "35.0015", "09:01:00", "35.002")));
		assertEquals("09:00:00-09:15:00 09:15:00-09:30:00", org(new OrganizeShortNearby(), trip(car, t0, "35.00", t1, "35.01"), trip(car, "09:20:00", "35.011", "09:30:00", "35.02")));
	}

	@Test
	void spliter() throws Exception {
		write(dir.resolve("in.tsv"), Arrays.asList("a", "b", "c"));
		// Splitting into two parts sends lines out in turn: a and c to split0000, b to split0001.
		Spliter.main(new String[] { "2", dir.resolve("in.tsv").toString(), dir.toString() });
		assertEquals(Arrays.asList("a", "c"), read(dir.resolve("split0000.tsv")));
		assertEquals(Arrays.asList("b"), read(dir.resolve("split0001.tsv")));
	}

	@Test
	void spliter2() throws Exception {
		write(dir.resolve("in.txt"), Arrays.asList("1\t" + hive(gpsDay())));
		Spliter2.main(new String[] { dir.resolve("in.txt").toString(), dir.resolve("out.tsv").toString() });
		// The output must equal tsv("1", gpsDay()) for the same day.
		assertEquals(tsv("1", gpsDay()), read(dir.resolve("out.tsv")));
	}

	/** Hive's text of an array of numbers keeps its last value; a missing input file throws */
	@Test
	void spliter2Numbers() throws Exception {
		write(dir.resolve("in.txt"), Arrays.asList("1\t[[148,-112,4],[5,6]]"));
		Spliter2.main(new String[] { dir.resolve("in.txt").toString(), dir.resolve("out.tsv").toString() });
		// Negative numbers and the last value of each inner array survive.
		assertEquals(Arrays.asList("1\t148\t-112\t4", "1\t5\t6"), read(dir.resolve("out.tsv")));
		assertThrows(IOException.class, () -> Spliter2.main(new String[] { dir.resolve("no.txt").toString(), dir.resolve("out.tsv").toString() }));
	}

	@Test
	void spliter3() throws Exception {
		write(dir.resolve("in/a.tsv"), Arrays.asList("u1\t1", "u1\t2", "u2\t3"));
		Files.createDirectory(dir.resolve("out"));
		Spliter3.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() });
		// Rows are grouped by their first column into one file per id under out/0000.
		assertEquals(Arrays.asList("u1\t1", "u1\t2"), read(dir.resolve("out/0000/u1.tsv")));
		assertEquals(Arrays.asList("u2\t3"), read(dir.resolve("out/0000/u2.tsv")));
	}

	/** 5000 ids in each of two files: the first id of the second file opens directory 0001; no output folder throws */
	@Test
	void spliter3Limit() throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 5000; i++) ids.add("u" + i + "\t1");
		write(dir.resolve("in/a.tsv"), ids);
		write(dir.resolve("in/b.tsv"), ids);
		Files.createDirectory(dir.resolve("out"));
		PrintStream out = System.out;
		try {
			// stdout is silenced for the 10000 writes and restored in finally.
			System.setOut(new PrintStream(OutputStream.nullOutputStream()));
			Spliter3.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() });
			assertThrows(UncheckedIOException.class, () -> Spliter3.main(new String[] { dir.resolve("in").toString(), dir.resolve("no").toString() }));
		} finally {
			System.setOut(out);
		}
		assertEquals(5000, dir.resolve("out/0000").toFile().list().length);
		// b.tsv repeats a.tsv's ids, and those ids land in a new directory 0001 rather than in
		// 0000.
		assertEquals(5000, dir.resolve("out/0001").toFile().list().length);
	}

	@Test
	void timeSliceExtractionMain() throws Exception {
		write(dir.resolve("in/a.tsv"), Arrays.asList("1,2024-05-01 08:10:00,2024-05-01 09:00:00,139.0,35.0,STAY"));
		write(dir.resolve("in/b.tsv"), Arrays.asList("2,2024-05-01 23:50:00,2024-05-02 00:20:00,139.0,35.0,CAR"));
		for (String threads : new String[] { "1", "3" }) {
			Path out = Files.createDirectory(dir.resolve("out" + threads));
			ZdcGpsTimeSliceExtractionMain.main(new String[] { threads, dir.resolve("in").toString(), out.toString() });
			TreeSet<String> rows = new TreeSet<>();
			// Each thread writes its own %08d.csv, and a TreeSet gathers the rows so that neither
			// file nor order matters.
			for (int i = 0; i < Integer.parseInt(threads); i++) rows.addAll(read(out.resolve(String.format("%08d.csv", i))));
			// Rows are sliced at quarter hours inside each interval with the end excluded. So
			// 08:10-09:00 gives 08:15, 08:30 and 08:45, and 23:50-00:20 gives 00:00 and 00:15 of
			// the next day. Columns are uid, time, lon, lat and mode.
			assertEquals("[1,2024-05-01 08:15:00,139.0,35.0,STAY, 1,2024-05-01 08:30:00,139.0,35.0,STAY, 1,2024-05-01 08:45:00,139.0,35.0,STAY, "
					+ "2,2024-05-02 00:00:00,139.0,35.0,CAR, 2,2024-05-02 00:15:00,139.0,35.0,CAR]", rows.toString());
		}
	}

	/** a stay over the new year, then a blank line: the file's rows are kept; no output folder throws */
	@Test
	void timeSliceExtractionNewYear() throws Exception {
		write(dir.resolve("in/a.tsv"), Arrays.asList("1,2024-12-31 23:50:00,2025-01-01 00:20:00,139.0,35.0,CAR", ""));
		ZdcGpsTimeSliceExtractionMain.main(new String[] { "1", dir.resolve("in").toString(), dir.toString() });
		// With the output in the temp folder itself, the year change gives 00:00 and 00:15 of Jan
		// 1.
		assertEquals(Arrays.asList("1,2025-01-01 00:00:00,139.0,35.0,CAR", "1,2025-01-01 00:15:00,139.0,35.0,CAR"), read(dir.resolve("00000000.csv")));
		// A missing output folder throws UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> ZdcGpsTimeSliceExtractionMain.main(new String[] { "1", dir.resolve("in").toString(), dir.resolve("no").toString() }));
	}
}
