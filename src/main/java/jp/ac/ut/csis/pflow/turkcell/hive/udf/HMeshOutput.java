/*
 * Command-line tool that reads a tab-separated file of hour, level-4 mesh code and volume
 * (args[0]) and writes a tab-separated file (args[1]) with a header row. Each output row repeats
 * the three input values and adds the mesh's rectangle as a WKT polygon. An I/O failure prints its
 * stack trace and is rethrown as an UncheckedIOException, so the program ends with an error.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.apache.commons.lang.text.StrTokenizer;

public class HMeshOutput {

    public static void main(String []args) {
        try {
            File inputFile = new File(args[0]);
            File outputFile = new File(args[1]);  
            try (FileReader in = new FileReader(inputFile)) {
                try (BufferedReader br = new BufferedReader(in)) {
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
                        // The header names the four columns that each row written below fills in
                        // the same order.
                        bw.write("hour\tmeshcode\tvolume\twkt");
                        bw.newLine();
                        
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // getTSVInstance splits on tabs and honours quoted fields, so a quoted
                            // value may hold a tab.
                            String []tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
                            int hour = Integer.parseInt(tokens[0]);
                            String mesh4 = tokens[1];
                            int volume = Integer.parseInt(tokens[2]);                                    
                            // Every code is decoded as level 4, whatever its real level.
                            HMesh hmesh = new HMesh(HMesh.Level.LEVEL4, mesh4);
                            Rectangle2D rect = hmesh.getRect();
                            // The ring goes min/min, max/min, max/max, min/max and repeats the
                            // first corner to close it, as WKT requires. %f gives six decimals with
                            // a '.' whatever the default locale.
                            String wkt = String.format(Locale.US,
                                "POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))",
                                rect.getMinX(), rect.getMinY(),
                                rect.getMaxX(), rect.getMinY(),
                                rect.getMaxX(), rect.getMaxY(),
                                rect.getMinX(), rect.getMaxY(),
                                rect.getMinX(), rect.getMinY());
                            // Hour and volume are written back as parsed integers, so leading
                            // zeros in the input are dropped.
                            bw.write(String.format("%d\t%s\t%d\t%s", hour, mesh4, volume, wkt));
                            bw.newLine();
                        }
                    }
                }
            }
        }
        catch (IOException exp) {
            exp.printStackTrace();
            throw new UncheckedIOException(exp);
        }        
    }
}
