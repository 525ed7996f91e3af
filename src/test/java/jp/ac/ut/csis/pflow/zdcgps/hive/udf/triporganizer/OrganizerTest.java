package jp.ac.ut.csis.pflow.zdcgps.hive.udf.triporganizer;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.GpsTripInArray;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.Transport;

import org.junit.jupiter.api.Test;

/** Points on lon 139; 0.01 deg of lat is about 1.1 km. */
class OrganizerTest {
	static Date t(String hms) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 " + hms);
	}

	static GpsTripInArray stay(double lat, String ts, String te) throws ParseException {
		return new GpsTripInArray("1", Transport.STAY, Arrays.asList(new STPoint(t(ts), t(te), 139, lat)));
	}

	static GpsTripInArray move(double lat0, String t0, double lat1, String t1) throws ParseException {
		return new GpsTripInArray("1", Transport.CAR, new ArrayList<>(Arrays.asList(new STPoint(t(t0), 139, lat0), new STPoint(t(t1), 139, lat1))));
	}

	static void assertAt(String hms, double lat, Date t, STPoint p) throws ParseException {
		assertEquals(t(hms).getTime(), t.getTime(), 1000);
		assertEquals(lat, p.getLat(), 1e-9);
	}

	@Test
	void stay2Stay() throws Exception {
		ITripOrganizer org = new OrganizeStay2Stay();
		assertFalse(org.check(stay(35, "08:00:00", "09:00:00"), move(35, "09:00:00", 35.01, "09:10:00")));
		// under 200 m: one stay at the midpoint over both spans
		List<GpsTripInArray> trips = org.organize(stay(35, "08:00:00", "09:00:00"), stay(35.001, "11:00:00", "12:00:00"));
		assertEquals(1, trips.size());
		STPoint p = trips.get(0).getOrigin();
		assertAt("08:00:00", 35.0005, p.getDtStart(), p);
		assertEquals(t("12:00:00"), p.getDtEnd());
		// 1.1 km with no gap: an UNKNOWN move of 1.1 km / 10 m/s centred on the instant, the stays trimmed
		GpsTripInArray s0 = stay(35, "08:00:00", "09:00:00");
		trips = org.organize(s0, stay(35.01, "09:00:00", "10:00:00"));
		assertEquals(3, trips.size());
		assertEquals(Transport.UNKNOWN, trips.get(1).getTransport());
		assertAt("08:59:05", 35, trips.get(1).getOrigin().getTimeStamp(), trips.get(1).getOrigin());
		assertAt("09:00:55", 35.01, trips.get(1).getDestination().getTimeStamp(), trips.get(1).getDestination());
		assertEquals(trips.get(1).getOrigin().getTimeStamp(), s0.getOrigin().getDtEnd());
		assertEquals(trips.get(1).getDestination().getTimeStamp(), trips.get(2).getOrigin().getDtStart());
	}

	/** the stay lasts until the move, at its own speed, must leave to reach its origin */
	@Test
	void stay2Move() throws Exception {
		List<GpsTripInArray> trips = new OrganizeStay2Move().organize(stay(35, "08:00:00", "09:00:00"), move(35.01, "09:30:00", 35.03, "09:40:00"));
		assertEquals(2, trips.size());
		assertAt("09:15:00", 35, trips.get(0).getOrigin().getDtEnd(), trips.get(0).getOrigin());
		assertEquals(3, trips.get(1).getTrajectory().size());
		assertAt("09:15:00", 35, trips.get(1).getOrigin().getTimeStamp(), trips.get(1).getOrigin());
	}

	/** the move goes on, at its own speed, to the stay, which starts on arrival */
	@Test
	void move2Stay() throws Exception {
		List<GpsTripInArray> trips = new OrganizeMove2Stay().organize(move(35, "08:00:00", 35.02, "08:10:00"), stay(35.03, "09:10:00", "10:00:00"));
		assertEquals(2, trips.size());
		assertAt("08:40:00", 35.03, trips.get(0).getDestination().getTimeStamp(), trips.get(0).getDestination());
		STPoint s = trips.get(1).getOrigin();
		assertAt("08:40:00", 35.03, s.getDtStart(), s);
		assertEquals(t("10:00:00"), s.getDtEnd());
	}

	/** under an hour both moves meet halfway at half time; over an hour a stay sits between them */
	@Test
	void move2Move() throws Exception {
		ITripOrganizer org = new OrganizeMove2Move();
		List<GpsTripInArray> trips = org.organize(move(35, "08:00:00", 35.01, "08:10:00"), move(35.03, "08:20:00", 35.04, "08:30:00"));
		assertEquals(2, trips.size());
		assertAt("08:15:00", 35.02, trips.get(0).getDestination().getTimeStamp(), trips.get(0).getDestination());
		assertEquals(trips.get(0).getDestination(), trips.get(1).getOrigin());
		trips = org.organize(move(35, "08:00:00", 35.01, "08:10:00"), move(35.03, "10:10:00", 35.04, "10:20:00"));
		assertEquals(3, trips.size());
		STPoint s = trips.get(1).getOrigin();
		assertTrue(trips.get(1).isStay());
		assertAt("08:20:00", 35.02, s.getDtStart(), s);
		assertAt("10:00:00", 35.02, s.getDtEnd(), s);
	}
}
