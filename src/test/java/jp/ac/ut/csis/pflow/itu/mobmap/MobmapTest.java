/*
 * Runs the mobmap command-line mains on files in a temporary folder, built from the shared CDR
 * trip day fixture, and compares their output lines exactly.
 */
package jp.ac.ut.csis.pflow.itu.mobmap;

import static jp.ac.ut.csis.pflow.Fix.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobmapTest {
	@TempDir
	Path dir;

	/** two persons of one CDR trip day each; with n threads person k goes to output_(k-1 mod n) */
	@Test
	void mainThread() throws Exception {
		// Two persons with the same day, whose output rows differ only in the numbers 1 and 2 that
		// the writer gives them.
		List<String> in = tsv("p1", cdrDay());
		in.addAll(tsv("p2", cdrDay()));
		write(dir.resolve("in.tsv"), in);
		// With one thread both persons land in output_0 in input order; with two, person 2 goes to
		// output_1. Each run writes to its own subfolder.
		for (String n : new String[] { "1", "2" }) {
			Path out = Files.createDirectory(dir.resolve(n));
			MainThread.main(new String[] { n, dir.resolve("in.tsv").toString(), out.toString() });
			List<String> rows = new ArrayList<>(mobmapRows(1, 65280));
			if (n.equals("1")) rows.addAll(mobmapRows(2, 65280));
			else assertEquals(mobmapRows(2, 65280), read(out.resolve("output_1.csv")));
			assertEquals(rows, read(out.resolve("output_0.csv")));
		}
		// an output folder or an input file that is missing fails the run
		assertThrows(UncheckedIOException.class, () -> MainThread.main(new String[] { "1", dir.resolve("in.tsv").toString(), dir.resolve("none").toString() }));
		assertThrows(UncheckedIOException.class, () -> MainThread.main(new String[] { "1", dir.resolve("none.tsv").toString(), dir.toString() }));
	}

	@Test
	void randomSelection() throws Exception {
		write(dir.resolve("in/a.csv"), Arrays.asList("0,a", "5,b", "2,c", "1,d"));
		// With these arguments three of the four rows come back in their input order, and 5,b is
		// left out.
		RandomSelection.main(new String[] { "3", "3", dir.resolve("in").toString(), dir.resolve("out.csv").toString() });
		assertEquals(Arrays.asList("0,a", "2,c", "1,d"), read(dir.resolve("out.csv")));
	}

	@Test
	void countPid() throws Exception {
		List<String> in = tsv("p1", cdrDay());
		in.addAll(tsv("p2", cdrDay()));
		write(dir.resolve("in.tsv"), in);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf));
			CountPid.main(new String[] { dir.resolve("in.tsv").toString() });
		} finally {
			System.setOut(out);
		}
		// The ids are compared as sets, so the order in which they are printed does not matter;
		// each printed line holds one id.
		assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), new HashSet<>(Arrays.asList(buf.toString().split("\\R"))));
	}
}
