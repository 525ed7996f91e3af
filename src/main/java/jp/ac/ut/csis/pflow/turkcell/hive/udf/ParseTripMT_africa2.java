/*
 * Single-threaded form of the same conversion: rows of a tab-separated trip file are grouped by
 * consecutive equal first columns, and each group is written to one CSV file as lines of id,
 * timestamp, longitude, latitude and mode color. invoke reads and groups the rows, and append
 * converts one group using the writer that invoke opened.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.text.StrTokenizer;

public class ParseTripMT_africa2 {

	public static void main(String[] args) throws IOException {
		File tripFile = new File(args[0]);
		File outputFile = new File(args[1]);
		
		new ParseTripMT_africa2().invoke(tripFile, outputFile);

	}
	
	protected void invoke(File inputFile, File outputFile) {
		try (
				BufferedReader br = new BufferedReader(new FileReader(inputFile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
		){
			String line = null;
			String prev = null;
			int uid = 1;
			List<String[]> list = new ArrayList<>();
			while((line = br.readLine()) != null) {
				String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
				String pid = tokens[0];
				// A change of key closes the current group; its uid is the group's position in the
				// file, starting at 1.
				if(prev != null && !prev.equals(pid)) {
					append(uid++, list, bw);
					list = new ArrayList<>();
				}
				list.add(tokens);
				prev = pid;
			}
			// Writes the last group, which no later key change triggers.
			append(uid++, list, bw);
		} catch(IOException exp) {
			exp.printStackTrace();
			throw new UncheckedIOException(exp);
		}

	}
	
	/**
	 * Rows whose mode is stay are reduced to two points at the first position, timed from columns
	 * 6 and 7 on the first point's day; other rows keep every point of column 9.
	 */
	public void append(int uid, List<String[]> trips, BufferedWriter writer) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			DecimalFormat df = new DecimalFormat("##0.00000000");
			for(String[] tokens : trips) {
				List<STPoint> points = new ArrayList<>();
					for(String traj : tokens[9].split(";")) {
						String[] vals = traj.split("\\|");
						Date dt = sdf.parse(vals[1]);
						double lat = Double.parseDouble(vals[2]);
						double lon = Double.parseDouble(vals[3]);
						points.add(new STPoint(dt, lon, lat));
					}
					String ymd = sdf2.format(points.get(0).getTimeStamp());
					// RGB without alpha: gray 8421504 by default, white for stay, green for
					// vehicle, red for walk.
					int trans = Color.GRAY.getRGB() & 0x00ffffff;
					if(tokens[3].equalsIgnoreCase("stay")) {
						trans = Color.WHITE.getRGB() & 0x00ffffff;
						Date ts = sdf.parse(ymd+" "+tokens[6]);
						Date te = sdf.parse(ymd+" "+tokens[7]);
						STPoint p = points.get(0);
						points = Arrays.asList(new STPoint(ts, p.getLon(), p.getLat()), new STPoint(te, p.getLon(), p.getLat()));
					} else if(tokens[3].equalsIgnoreCase("vehicle")) {
						trans = Color.GREEN.getRGB() & 0x00ffffff;
					} else if(tokens[3].equalsIgnoreCase("walk")) {
						trans = Color.RED.getRGB() & 0x00ffffff;
					}
					for(STPoint p : points) {
						writer.write(String.format("%d,%s,%s,%s,%d", uid, sdf.format(p.getTimeStamp()), df.format(p.getLon()), df.format(p.getLat()), trans));
						writer.newLine();
					}
				}
		} catch(Exception exp) {
			exp.printStackTrace();
		}
	}

}
