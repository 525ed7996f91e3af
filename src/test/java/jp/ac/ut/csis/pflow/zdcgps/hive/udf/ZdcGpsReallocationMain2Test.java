package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZdcGpsReallocationMain2Test {
	@BeforeAll
	static void insert() throws Exception {
		ZdcGpsReallocationUDFTest.insert();
	}

	@AfterAll
	static void delete() throws Exception {
		ZdcGpsReallocationUDFTest.delete();
	}

	@Test
	void reallocatesFiles(@TempDir Path dir) throws Exception {
		Path in = Files.createDirectory(dir.resolve("in")), out = Files.createDirectory(dir.resolve("out"));
		StringBuilder buf = new StringBuilder();
		for (String[] row : ZdcGpsReallocationUDFTest.ROWS)
			buf.append("7\t").append(String.join("\t", row)).append("\n");
		// user 8 starts with two moves after user 7's last stay
		String d = ZdcGpsReallocationUDFTest.D;
		buf.append("8\tWALK\t" + d + "09:00:00\t" + d + "09:10:00\t1|" + d + "09:00:00|38.23|141.23;2|" + d + "09:10:00|38.24|141.24\t-\n");
		buf.append("8\tWALK\t" + d + "09:10:00\t" + d + "09:20:00\t1|" + d + "09:10:00|38.24|141.24;2|" + d + "09:20:00|38.25|141.24\t-\n");
		Files.writeString(in.resolve("a_0"), buf);
		Files.writeString(in.resolve("b_0"), buf.substring(0, buf.indexOf("8\t")));
		Path hw = Files.writeString(dir.resolve("hw.csv"), ZdcGpsReallocationUDFTest.HW);
		ZdcGpsReallocationMain2.main(new String[] { "2", in.toString(), out.toString(), hw.toString() });
		List<String> lines = Files.readAllLines(out.resolve("a_0"));
		assertEquals(7, lines.size());
		assertEquals(5, Files.readAllLines(out.resolve("b_0")).size());
		// the car leaves the home target and arrives at the office target
		assertEquals("7\tCAR\t" + d + "08:00:00\t" + d + "08:30:00\t1|" + d + "08:00:00|38.200000|141.201000;2|" + d
			+ "08:30:00|38.250000|141.251000\t-", lines.get(1));
		assertTrue(lines.get(3).endsWith("|38.220000|141.221000\t-"), lines.get(3));
		assertTrue(lines.get(6).startsWith("8\tWALK\t" + d + "09:10:00\t" + d + "09:20:00\t1|" + d + "09:10:00|38.240000|141.240000;"), lines.get(6));
	}
}
