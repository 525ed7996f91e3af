/*
 * Splits each .tsv file in the input directory into one file per value of the first column, named
 * after that value. Output files are spread over numbered subdirectories 0000, 0001 and so on,
 * with at most 5000 files in each.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.io.IOUtils;

/**
 * Split customized uno files by tid
 */
public class Spliter3 {

	public static void main(String[] args) {
		File indir = new File(args[0]);
		File outdir = new File(args[1]);
		
		File[] files = indir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(".tsv");
			}
		});
		
		// N is the next subdirectory number and n counts files written into the current one.
		int N = 0;
		int n = 0;
		File dir = new File(outdir, String.format("%04d", N++));
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		for (File file : files) {
			// prevId is reset for each input file, so only consecutive lines with the same id
			// share an output file.
			String prevId = null;
			BufferedWriter bw = null;
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
					// A change of id closes the current writer and opens a new file for the new
					// id.
					if (prevId == null || !prevId.equals(tokens[0])) {
						if (bw != null) {
							bw.close();
						}
						// start a new output directory every 5000 files
						if (n >= 5000) {
							dir = new File(outdir, String.format("%04d", N++));
							if (!dir.exists()) {
								dir.mkdir();
							}
							n = 0;
						}
						
						// FileWriter opens without append, so an id that reappears later, even in
						// another input file, rewrites its file from the start.
						bw = new BufferedWriter( 
								new FileWriter(new File(dir, tokens[0] + ".tsv")));
						
						System.out.println(tokens[0]);
						n++;
					}
					
					bw.write(line);
					bw.newLine();
					
					prevId = tokens[0];
				}	// end while
				
				if (bw != null) {
					bw.close();
				}
			} catch (IOException exp) { 
				exp.printStackTrace();
				throw new UncheckedIOException(exp);
			} finally {
				// Closes the last writer on the error path too; after the close above it has
				// already been closed.
				IOUtils.closeStream(bw);
			}
		}
	}

}
