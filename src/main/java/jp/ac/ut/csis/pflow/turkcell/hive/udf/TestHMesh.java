/*
 * Copies a tab-separated file with its header, adding a wkt column that holds, as a WKT polygon,
 * the rectangle of a level-4 HMesh built from each row's first column.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.lang.text.StrTokenizer;

public class TestHMesh {

	public static void main(String[] args) {
		File inputFile = new File(args[0]);
		File outputFile = new File(args[1]);
		try(
				BufferedReader br = Files.newBufferedReader(inputFile.toPath());
				BufferedWriter bw = Files.newBufferedWriter(outputFile.toPath())
		) {
			String line = br.readLine();
			bw.write(line+"\t"+"wkt");
			bw.newLine();
			while ((line = br.readLine()) != null) {
				String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
				HMesh mesh = new HMesh(HMesh.Level.LEVEL4, tokens[0]);
				Rectangle2D rect = mesh.getRect();
				// The ring lists the four corners and repeats the first to close it; Locale.US
				// keeps '.' as the decimal mark, so 35.5 prints as 35.500000 rather than
				// 35,500000.
				bw.write(line+"\t"+String.format(Locale.US, "POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))",
						rect.getMinX(), rect.getMinY(),
						rect.getMinX(), rect.getMaxY(),
						rect.getMaxX(), rect.getMaxY(),
						rect.getMaxX(), rect.getMinY(),
						rect.getMinX(), rect.getMinY()
				));
				bw.newLine();
			}
		} catch(IOException exp) {
			exp.printStackTrace();
		}
	}

}
