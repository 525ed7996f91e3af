/*
 * Spreads the lines of one input file round-robin over a given number of output files named
 * split0000.tsv, split0001.tsv and so on in the output directory, so each output gets every num-th
 * line.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Spliter {

	public static void main(String[] args) throws IOException {
		int num = Integer.parseInt(args[0]);
		File infile = new File(args[1]);
		File outdir = new File(args[2]);
		
		List<BufferedWriter> writers = new ArrayList<BufferedWriter>();
		for (int i = 0; i < num; i++) {
			File outfile = new File(outdir, String.format("split%04d.tsv", i));
			writers.add( new BufferedWriter(new FileWriter(outfile)) );
		}
		
		try (BufferedReader br = new BufferedReader(new FileReader(infile))) {
			String line = null;
			int idx = 0;
			while ((line = br.readLine()) != null) {
				int n = idx % num;
				writers.get(n).write(line);
				writers.get(n).newLine();
				idx++;
				// idx cycles through 0 to num-1, so the counter never grows with the file length.
				if (idx >= num) idx = 0;
			}
		} catch (IOException exp) { 
			exp.printStackTrace();
		}
		
		for (BufferedWriter bw : writers) {
			// Runs after a read failure too, because the catch above only logs.
			bw.close();
		}
	}

}
