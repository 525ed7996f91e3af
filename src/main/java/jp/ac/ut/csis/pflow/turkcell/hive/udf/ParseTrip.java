/*
 * Command-line tool that converts tab-separated trip rows (args[0]) into comma-separated point
 * rows (args[1]). Consecutive rows with the same id in column 0 are gathered into one group, and
 * each group is passed to parse when the id changes and once more at end of input. Column 2 is the
 * mode, 3 the date, 4 and 5 the start and end times, 6 the trajectory string, and 1 and 7 are
 * copied to the output. A "stay" row is resampled between its start and end times at its first
 * position, and each point gets a mode code: 97 stay, 10 vehicle, 1 otherwise.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;

import org.apache.commons.lang.text.StrTokenizer;

public class ParseTrip {
    public static void main(String []args) {
        try {
            File inputFile = new File(args[0]);
            File outputFile = new File(args[1]);  
            try 
            (FileReader in = new FileReader(inputFile); BufferedReader br = new BufferedReader(in)) {
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
                    String line = null;
                    String prev = null;
                    List<String[]> list = new ArrayList<>();
                    while ((line = br.readLine()) != null) {
                        String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
                        String pid = tokens[0];
                        // Grouping only follows consecutive rows, so one id split across the file
                        // yields separate groups.
                        if (prev != null && prev.equals(pid)) {
                            // nothing to do.
                        }
                        else {
                            // The first call gets an empty list and writes nothing.
                            parse(list, bw);
                            list.clear();
                        }
                        list.add(tokens);
                        prev = pid;
                    }
                    // Writes the final group, which no id change would otherwise flush.
                    parse(list, bw);
                }
            }
        }
        catch (IOException | ParseException exp) {
            // A parse error stops the whole run; the writer is still closed, so rows already
            // written stay in the file.
            exp.printStackTrace();
        }        
    }
    
    protected static void parse(List<String []> list, BufferedWriter bw) throws IOException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Coordinates are written with eight decimals.
        DecimalFormat    df = new DecimalFormat("##0.00000000");
        for (String[] tokens : list) {
            List<STPoint> points = new ArrayList<>();
            for (String traj: tokens[6].split(";")) {
                String []vals = traj.split("\\|");
                Date   dt = sdf.parse(vals[1]);
                double lat = Double.parseDouble(vals[2]);
                double lon = Double.parseDouble(vals[3]);   
                points.add(new STPoint(dt, lon, lat));
            }
            int trans = 99;
            if (tokens[2].equalsIgnoreCase("stay")) {
                trans = 97;
                Date ts = sdf.parse(tokens[3] + " " + tokens[4]);
                Date te = sdf.parse(tokens[3] + " " + tokens[5]);
                // The first point is passed twice, so TrajectoryUtils.interpolateUnitTime fills
                // the span from ts to te at that one position.
                points = TrajectoryUtils.interpolateUnitTime(
                    Arrays.asList(points.get(0), points.get(0)), 
                    ts, te);
            }
            else {
                trans = tokens[2].equalsIgnoreCase("vehicle") ? 10 : 1;
            }
            for (STPoint p : points) {
                // Columns are id, time, longitude, latitude, column 1, six empty fields, column 7,
                // one empty field, then the mode code: fourteen fields in all.
                bw.write(
                    String.format(
                        "%s,%s,%s,%s,%s,,,,,,,%s,,%d", 
                        tokens[0], sdf.format(p.getTimeStamp()),
                        df.format(p.getLon()),
                        df.format(p.getLat()), 
                        tokens[1], 
                        tokens[7], 
                        trans));
                bw.newLine();
            }
        }
    }
}
