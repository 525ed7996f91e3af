/*
 * Runs the DrmRouting MapReduce job through ToolRunner on a local input file, against the network
 * that PgNetworkFixture writes into the pflowdataset database for this class.
 */
package jp.ac.ut.csis.pflow.mapred;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.routing2.loader.PgNetworkFixture;

import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrmRoutingTest {
	@BeforeAll
	static void setUp() throws SQLException {
		PgNetworkFixture.insert("pflowdataset");
	}

	@AfterAll
	static void tearDown() throws SQLException {
		PgNetworkFixture.delete("pflowdataset");
	}

	/** a request row: 44 columns, type [2], time [7], O/D [39]-[42], distance [43] */
	private static String row(String type) {
		// Every column is filled with "1" first, so only the columns set below carry meaning.
		String[] t = new String[44];
		Arrays.fill(t, "1");
		t[2] = type;
		t[7] = "2024-01-01 08:00:00";
		t[39] = "135.5";
		t[40] = "34.5";
		t[41] = "135.51";
		t[42] = "34.5";
		return String.join("\t", t);
	}

	@Test
	void routesTheListedTypes(@TempDir Path dir) throws Exception {
		// Two requests with the same time and O/D, one a car and one a ship.
		Path in = Files.writeString(dir.resolve("in.tsv"), row("car") + "\n" + row("ship") + "\n");
		// An exit code of 0 means the job finished, and its output is read from the single reducer
		// part file.
		assertEquals(0, ToolRunner.run(new DrmRouting(), new String[] { in.toString(), dir.resolve("out").toString() }));
		// the ship is dropped; the car follows link 7135101 through its bend
		assertEquals(List.of("2024-01-01 08:00:00\tcar\tLINESTRING(135.5 34.5,135.5025 34.501,135.505 34.5,135.51 34.5)"),
				Files.readAllLines(dir.resolve("out/part-r-00000")));
	}
}
