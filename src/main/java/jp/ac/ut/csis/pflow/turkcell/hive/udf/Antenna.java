/*
 * Antenna is a longitude/latitude point tagged with a cell id, and load builds a map of them keyed
 * by cell id from a CSV file.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ut.csis.pflow.geom.LonLat;

import org.apache.commons.lang.text.StrTokenizer;

public class Antenna extends LonLat {
	private int cellId;
	
	public Antenna(int cellId, double lon, double lat) {
		super(lon, lat);
		
		this.cellId = cellId;
	}
	
	public int getCellId() {
		return cellId;
	}
	
	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public static Map<Integer, Antenna> load(String inputPath) {
		System.out.print("start loading antenna ... ");
		Map<Integer, Antenna> map = new TreeMap<Integer, Antenna>();
		try(BufferedReader br = Files.newBufferedReader(Paths.get(inputPath))) {
			//(1)read csv (first line is skipped as header)
			String line = br.readLine();
			// The first readLine above discards the header; column 9 is the cell id, 5 the
			// longitude and 6 the latitude.
			while((line = br.readLine()) != null) {
				String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();

				int    cellId = Integer.parseInt(tokens[9]);
				double lon    = Double.parseDouble(tokens[5]);
				double lat    = Double.parseDouble(tokens[6]);
				
				// A repeated cell id replaces the earlier antenna.
				map.put(cellId, new Antenna(cellId, lon, lat));
			}
		} catch(Exception exp) {
			// Any error, such as a short or non-numeric row, ends reading, and the antennas loaded
			// so far are still returned.
			exp.printStackTrace();
		}

		System.out.printf("done (%d antennas)\n", map.size());
		
		return map;
	}
}
