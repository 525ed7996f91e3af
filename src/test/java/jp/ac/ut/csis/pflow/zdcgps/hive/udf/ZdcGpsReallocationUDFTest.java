package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J53, J54; the rows and POIs here serve J66 and J67 too. */
class ZdcGpsReallocationUDFTest {
	static final String D = "2026-01-05 ";
	/** uid 7: home (141.2, 38.2), office (141.25, 38.25) */
	static final String HW = "7,38.2,141.2,38.25,141.25\n";
	/** STAY at home, CAR to the office, STAY there, WALK on, STAY elsewhere */
	static final String[][] ROWS = {
		{ "STAY", D + "00:00:00", D + "08:00:00", "1|" + D + "00:00:00|38.2|141.2", "HOME" },
		{ "CAR", D + "08:00:00", D + "08:30:00", "1|" + D + "08:00:00|38.2|141.2;2|" + D + "08:30:00|38.25|141.25", "-" },
		{ "STAY", D + "08:30:00", D + "17:00:00", "1|" + D + "08:30:00|38.25|141.25", "WORK" },
		{ "WALK", D + "17:00:00", D + "17:30:00", "1|" + D + "17:00:00|38.25|141.25;2|" + D + "17:30:00|38.22|141.22", "-" },
		{ "STAY", D + "17:30:00", D + "23:00:00", "1|" + D + "17:30:00|38.22|141.22", "OTHER" } };

	/** one POI 87 m east of home, of the office and of the last stay */
	@BeforeAll
	static void insert() throws Exception {
		sql("INSERT INTO poi.poi(area, the_geom) VALUES (1, ST_SetSRID(ST_MakePoint(141.201, 38.2), 4326)),"
			+ "(1, ST_SetSRID(ST_MakePoint(141.251, 38.25), 4326)), (1, ST_SetSRID(ST_MakePoint(141.221, 38.22), 4326))");
	}

	@AfterAll
	static void delete() throws Exception {
		sql("DELETE FROM poi.poi WHERE the_geom && ST_MakeEnvelope(141.1, 38.1, 141.3, 38.3, 4326)");
	}

	static void sql(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pflowdrm", "postgres", "");
			Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** the user's row as Hive writes array&lt;array&lt;string&gt;&gt; */
	static String hiveLine(String uid) {
		List<String> rows = new ArrayList<String>();
		for (String[] row : ROWS)
			rows.add("\"" + String.join("\",\"", row) + "\"");
		return uid + "\t[[" + String.join("],[", rows) + "]]\n";
	}

	@Test
	void evaluate(@TempDir Path dir) throws Exception {
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		List<List<String>> in = new ArrayList<List<String>>();
		for (String[] row : ROWS)
			in.add(Arrays.asList(row));
		List<List<String>> out = new ZdcGpsReallocationUDF().evaluate("7", in, hw.toString());
		assertEquals(5, out.size());
		assertEquals("1|" + D + "00:00:00|38.200000|141.201000", out.get(0).get(3), "home target");
		assertEquals("1|" + D + "08:00:00|38.200000|141.201000;2|" + D + "08:30:00|38.250000|141.250000", out.get(1).get(3));
		assertEquals("1|" + D + "08:30:00|38.250000|141.251000", out.get(2).get(3), "office target");
		assertTrue(out.get(3).get(3).startsWith("1|" + D + "17:00:00|38.250000|141.251000;"));
		assertEquals(Arrays.asList("STAY", D + "17:30:00", D + "23:00:00", "1|" + D + "17:30:00|38.220000|141.221000", "OTHER"), out.get(4));
	}

	@Test
	void main(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.tsv"), hiveLine("7"));
		Path hw = Files.writeString(dir.resolve("hw.csv"), HW);
		Path out = dir.resolve("out.tsv");
		ZdcGpsReallocationUDF.main(new String[] { in.toString(), out.toString(), hw.toString() });
		String text = Files.readString(out);
		assertTrue(text.startsWith("7\t[STAY,2026-01-05 00:00:00,2026-01-05 08:00:00,1|2026-01-05 00:00:00|38.200000|141.201000,HOME]\n,[CAR,"), text);
		assertTrue(text.contains("|38.220000|141.221000,OTHER]\n"), text);
	}
}
