package jp.ac.ut.csis.pflow.mapred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapredPTParserTest {

	/** person 7 (factor 2.6): walk + rail to work, then home by toll road (105); home zone i9a */
	static final String CSV = "7,2.6,1.5,i9a,1,35,2,,i9a,i9b,1,2,1,1,2008-10-01 08:00:00,139.1,35.1,,2008-10-01 08:10:00,139.2,35.2,,"
			+ "12,2008-10-01 08:10:00,139.2,35.2,S1,2008-10-01 08:50:00,139.5,35.5,S2\n"
			+ "7,2.6,1.5,i9a,1,35,2,,i9b,i9a,2,1,3,105,2008-10-01 18:00:00,139.5,35.5,I1,2008-10-01 18:40:00,139.1,35.1,I2\n";

	/** value fields of an output line */
	static String[] fields(String line) {
		return line.substring(line.indexOf('\t') + 1).split("\t", -1);
	}

	@Test
	void expandsAndReallocates(@TempDir Path tmp) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/pflowdataset", "postgres", "");
				Statement st = con.createStatement()) {
			st.execute("INSERT INTO pt.zone_point(zonecode, purpose, the_geom) VALUES ('i9a', 99, 'SRID=4326;POINT(139.11 35.11)'),"
					+ "('i9a', 99, 'SRID=4326;POINT(139.12 35.12)'), ('i9b', 1, 'SRID=4326;POINT(139.51 35.51)'), ('i9a', 3, 'SRID=4326;POINT(139.13 35.13)')");
			try {
				Files.writeString(tmp.resolve("in.csv"), CSV);
				assertEquals(0, ToolRunner.run(new MapredPTParser(), new String[] { tmp.resolve("in.csv").toString(), tmp.resolve("out").toString() }));
				List<String> lines = Files.readAllLines(tmp.resolve("out/part-r-00000"));
				// (int) 2.6 copies of stay, trip 1 (2 subtrips), stay, trip 2, stay
				assertEquals(12, lines.size());
				for (int c = 0; c < 2; c++) {
					String[] first = fields(lines.get(6 * c));
					assertTrue(first[30].matches("139.1[12]000000"), first[30]);
					assertEquals("2008-10-01 00:00:00", first[20]);
					assertEquals("2008-10-01 23:59:00", fields(lines.get(6 * c + 5))[21]);
					String[] prev = first;
					for (int k = 0; k < 6; k++) {
						String[] f = fields(lines.get(6 * c + k));
						assertEquals("7000" + (c + 1), f[14]);
						// stays and trips chain in time and place
						assertEquals(prev[21] + prev[31] + prev[32], k == 0 ? f[21] + f[31] + f[32] : f[20] + f[29] + f[30]);
						// transport and route flag: stay 0, road 1, railway 2, toll road 3 (codes only for the last two)
						assertEquals(new String[] { "97 0  ", "1 1  ", "12 2 S1 S2", "97 0  ", "5 3 I1 I2", "97 0  " }[k], f[18] + " " + f[19] + " " + f[23] + " " + f[24]);
						prev = f;
					}
					// the going-home trip ends at home (the first departure), not at a drawn point
					String[] home = fields(lines.get(6 * c + 4));
					assertEquals("3", home[11]);
					assertEquals(first[29] + first[30], home[31] + home[32]);
				}
			} finally {
				st.execute("DELETE FROM pt.zone_point WHERE zonecode IN ('i9a', 'i9b')");
			}
		}
	}

	/** a master class that does not load fails the job, even on no rows */
	@Test
	void failsOnUnknownMasterClass(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("in.csv"), "");
		assertEquals(1, ToolRunner.run(new MapredPTParser(), new String[] { "-D", "masterclass=no.Such", tmp.resolve("in.csv").toString(), tmp.resolve("out").toString() }));
	}
}
