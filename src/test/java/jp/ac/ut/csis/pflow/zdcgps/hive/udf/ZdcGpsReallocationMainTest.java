package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZdcGpsReallocationMainTest {
	@BeforeAll
	static void insert() throws Exception {
		ZdcGpsReallocationUDFTest.insert();
	}

	@AfterAll
	static void delete() throws Exception {
		ZdcGpsReallocationUDFTest.delete();
	}

	@Test
	void twoUsersOnTwoThreads(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.tsv"), ZdcGpsReallocationUDFTest.hiveLine("7") + ZdcGpsReallocationUDFTest.hiveLine("8"));
		Path hw = Files.writeString(dir.resolve("hw.csv"), ZdcGpsReallocationUDFTest.HW);
		ZdcGpsReallocationMain.main(new String[] { "2", in.toString(), dir.toString(), hw.toString() });
		for (int i = 0; i < 2; i++) {
			List<String> lines = Files.readAllLines(dir.resolve("realloc_output00" + i + ".tsv"));
			String uid = (i == 0) ? "7" : "8";
			assertEquals(5, lines.size());
			// the office target is also the end of the trip before it; the last stay moves the walk's end
			assertEquals(uid + "\t2\tCAR\t2026-01-05 08:00:00\t2026-01-05 08:30:00\t1|2026-01-05 08:00:00|38.200000|141.200000;"
				+ "2|2026-01-05 08:30:00|38.250000|141.251000\t-", lines.get(1));
			assertTrue(lines.get(2).endsWith("\t1|2026-01-05 08:30:00|38.250000|141.251000\tWORK"), lines.get(2));
			assertTrue(lines.get(3).endsWith("|38.250000|141.251000;2|2026-01-05 17:30:00|38.220000|141.221000\t-"), lines.get(3));
		}
	}
}
