/*
 * Flattens lines of the form "uid<TAB>[[...],[...]]" into one tab-separated row per inner
 * bracketed list, each prefixed with the uid. The inner lists are cut apart on the literal "],["
 * and their comma-separated values are rejoined with tabs.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

public class Spliter2 {

	public static void main(String[] args) throws IOException {
		File infile = new File(args[0]);
		File outfile = new File(args[1]);
		
		try (BufferedReader br = new BufferedReader(new FileReader(infile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(outfile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split("\t");
				String uid = tokens[0];
				String array = tokens[1];
				// substring(2, length - 2) strips the outer "[[" and "]]", which assumes the array
				// field has at least four characters.
				String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(
						array.substring(2, array.length() - 2), "],[");
				
				// [[148,736505357,-112,-540076778,4]]
				for (String val : vals) {
					// 148,736505357,-112,-540076778,4
					List<String> strs = StrTokenizer.getCSVInstance(val).getTokenList();
					// Output row is the uid followed by the values of one inner list, all
					// tab-separated.
					bw.write( String.format("%s\t%s", uid, StringUtils.join(strs, "\t") ));
					bw.newLine();
				}
				
			}
		} catch (IOException exp) { 
			exp.printStackTrace();
			throw exp;
		}
	}

}
