package jp.ac.ut.csis.pflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fixtures shared by the job tests: one day at A (139.00, 35.00) and B (139.00, 35.01), 1.1 km apart. */
public interface Fix {
	String A = "1|2024-05-01 08:00:00|35.00|139.00";
	String B = "1|2024-05-01 09:10:00|35.01|139.00";
	/** a move A 09:00 to B 09:10 */
	String TRAJ = "1|2024-05-01 09:00:00|35.00|139.00;2|2024-05-01 09:10:00|35.01|139.00";

	/** one CDR trip day: stay at A 08-09, move A to B, stay at B 09:10-18:00 */
	static List<List<String>> cdrDay() {
		return rows(new String[][] { { "2024-05-01", "1", "STAY", "0", "0", "08:00:00", "09:00:00", "1", A },
				{ "2024-05-01", "2", "MOVE", "0", "0", "09:00:00", "09:10:00", "2", TRAJ },
				{ "2024-05-01", "3", "STAY", "0", "0", "09:10:00", "18:00:00", "1", B } });
	}

	/** the same day as a ZDC GPS trip list (mode, start, end, trajectory) */
	static List<List<String>> gpsDay() {
		return rows(new String[][] { { "STAY", "2024-05-01 08:00:00", "2024-05-01 09:00:00", A },
				{ "CAR", "2024-05-01 09:00:00", "2024-05-01 09:10:00", TRAJ },
				{ "STAY", "2024-05-01 09:10:00", "2024-05-01 18:00:00", B } });
	}

	static List<List<String>> rows(String[][] rows) {
		List<List<String>> list = new ArrayList<>();
		for (String[] r : rows) list.add(new ArrayList<>(Arrays.asList(r)));
		return list;
	}

	/** the rows as TSV lines, each after a user id */
	static List<String> tsv(String uid, List<List<String>> rows) {
		List<String> lines = new ArrayList<>();
		for (List<String> r : rows) lines.add(uid + "\t" + String.join("\t", r));
		return lines;
	}

	/** the rows as Hive writes array&lt;array&lt;string&gt;&gt; */
	static String hive(List<List<String>> rows) {
		List<String> out = new ArrayList<>();
		for (List<String> r : rows) out.add("[\"" + String.join("\",\"", r) + "\"]");
		return "[" + String.join(",", out) + "]";
	}

	/** the "uid,time,lon,lat,colour" rows the mobmap writers make of cdrDay(): stays white, the move in moveColour */
	static List<String> mobmapRows(int uid, int moveColour) {
		String w = ",16777215", m = "," + moveColour, a = ",139.00000000,35.00000000", b = ",139.00000000,35.01000000", d = uid + ",2024-05-01 ";
		return Arrays.asList(d + "08:00:00" + a + w, d + "09:00:00" + a + w, d + "09:00:00" + a + m, d + "09:10:00" + b + m, d + "09:10:00" + b + w, d + "18:00:00" + b + w);
	}

	static Path write(Path file, List<String> lines) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, lines);
	}

	static List<String> read(Path file) throws IOException {
		return Files.readAllLines(file);
	}
}
