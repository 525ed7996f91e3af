/*
 * Runs MapredPTParser2 through ToolRunner on the one-person fixture CSV of MapredPTParserTest and
 * reads back the single reducer output file. With expansion and reallocation switched off, the
 * person gives one copy of six rows, and selected columns of the railway subtrip and of the
 * closing stay are compared. A second case expects exit code 1 when the master class cannot load.
 */
package jp.ac.ut.csis.pflow.mapred;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapredPTParser2Test {

	@Test
	void keepsSurveyPointsWithoutExpansion(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("in.csv"), MapredPTParserTest.CSV);
		// ToolRunner's generic option parsing takes the -D pairs into the configuration, which
		// leaves the input file and the output directory as the tool's own arguments.
		String[] args = { "-D", "expansion=false", "-D", "reallocation=false", tmp.resolve("in.csv").toString(), tmp.resolve("out").toString() };
		assertEquals(0, ToolRunner.run(new MapredPTParser2(), args));
		List<String> lines = Files.readAllLines(tmp.resolve("out/part-r-00000"));
		assertEquals(6, lines.size());
		String[] trip = MapredPTParserTest.fields(lines.get(2));
		assertEquals("70001 2 12 2 S1 35.10000000 139.50000000", String.join(" ", trip[14], trip[17], trip[18], trip[19], trip[23], trip[25], trip[28]));
		// the closing stay stays where the last trip arrived, until 23:59
		String[] last = MapredPTParserTest.fields(lines.get(5));
		assertEquals("99 2008-10-01 18:40:00 2008-10-01 23:59:00 319 139.10000000 139.10000000", String.join(" ", last[11], last[20], last[21], last[22], last[30], last[32]));
	}

	/** a master class that does not load fails the job, even on no rows */
	@Test
	void failsOnUnknownMasterClass(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("in.csv"), "");
		assertEquals(1, ToolRunner.run(new MapredPTParser2(), new String[] { "-D", "masterclass=no.Such", tmp.resolve("in.csv").toString(), tmp.resolve("out").toString() }));
	}
}
