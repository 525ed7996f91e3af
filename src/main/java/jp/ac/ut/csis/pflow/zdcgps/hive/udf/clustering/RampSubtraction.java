/*
 * Removes ramp sections from highway lines and writes the results. loadHighways reads each highway
 * row's full line, ramps and ramp centroids from PostGIS as JTS geometries. update then sets the
 * highway's lines to the full line minus its ramps, or to the unchanged full line when there are
 * no ramps. main updates every highway before writing any output, then writes one tab-separated
 * row per highway through Highway.toLine.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.clustering;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.GeometryUtils;

import org.apache.commons.lang.StringUtils;
import org.postgis.PGgeometry;

/**
 * 高速道路のランプ接続部分から，ランプ部分を除去する
 */
public class RampSubtraction {
	
	public RampSubtraction() {
	
		
	}

	/**
	 * args[0] names the output file, opened only after all highways are processed; no header row
	 * is written.
	 */
	public static void main(String[] args) {
		
		File outputFile = new File(args[0]);
		
		List<Highway> highwayList = loadHighways();
		for(Highway highway:highwayList){
			System.out.println(highway._gid+"::"+highway._lineName);
			update(highway);
		}
		
		// 出力
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
			
			for(Highway highway : highwayList){
				bw.write(highway.toLine("\t"));
				bw.newLine();
			}
			
		}catch(IOException exp){
			exp.printStackTrace();
			throw new UncheckedIOException(exp);
		}
	}
	
	protected static Highway update(Highway highway){
		
		MultiLineString fullLines = highway.getFullLines();
		MultiLineString ramps = highway.getRamps();
		
		if(ramps != null){
			MultiLineString line = null;
			// JTS difference keeps the parts of the full line not covered by the ramps, and the
			// result type depends on what remains.
			Geometry geom = fullLines.difference(ramps);
			
			// Prints whether the full line met the ramps and whether the result still does, as a
			// check on the subtraction.
			System.out.println(fullLines.intersects(ramps)+"::"+geom.intersects(ramps));
			
			if(geom instanceof MultiLineString){
				line = MultiLineString.class.cast(geom);
			}else if(geom instanceof LineString){
				line = GeometryUtils.GEOMFAC.createMultiLineString(new LineString[]{LineString.class.cast(geom)});
			}

			highway.setLines(line);
			
		}else{
			highway.setLines(fullLines);
		}
		
		
		return highway;
	}

	
	protected static List<Highway> loadHighways() {
		
		List<Highway> highwayList = new ArrayList<Highway>();
		
		PgLoader loader = new PgLoader("localhost","postgres","<PASSWORD>","pflowdrm");
		String sql = "select * from nexco.highway_line_data order by seq";
		System.out.println(sql);
		try(Connection con = loader.getConnection();
				Statement stmt = con.createStatement();
				ResultSet res=stmt.executeQuery(sql);){
			while(res.next()){
				int seq = res.getInt("seq");
				String lineName = res.getString("lineName");
				
				// geomFullLine is dereferenced without a check, so every row needs one; a null
				// ramp or centroid geometry stays null in the Highway.
				PGgeometry g01 = org.postgis.PGgeometry.class.cast(res.getObject("geomFullLine"));
				PGgeometry g02 = org.postgis.PGgeometry.class.cast(res.getObject("geomRamp3"));
				PGgeometry g03 = org.postgis.PGgeometry.class.cast(res.getObject("geomPoint"));
						
				// The PostGIS geometry's text begins with an SRID prefix ending in ";", and taking
				// what follows leaves plain WKT for GeometryUtils.parseWKT.
				String strFullLine = StringUtils.substringAfter(g01.getGeometry().toString(),";");
				String strRamps = g02!=null?StringUtils.substringAfter(g02.getGeometry().toString(),";"):null;
				String strCentroids = g03!=null?StringUtils.substringAfter(g03.getGeometry().toString(),";"):null;
				
				// The full line and ramps must parse as multilinestrings and the centroids as a
				// multipoint, or the casts throw ClassCastException.
				MultiLineString fullLine = MultiLineString.class.cast(GeometryUtils.parseWKT(strFullLine));
				MultiLineString ramps = g02!=null?MultiLineString.class.cast(GeometryUtils.parseWKT(strRamps)):null;
				MultiPoint centroid = g03!=null?MultiPoint.class.cast(GeometryUtils.parseWKT(strCentroids)):null;
				
				// seq becomes the Highway's _gid, and lines start null until update sets them.
				highwayList.add(new Highway(seq,lineName,fullLine,ramps,centroid,null));
			}
			
		}catch(SQLException exp){
			// An SQLException stops the run rather than write the highways read so far.
			exp.printStackTrace();
			throw new IllegalStateException(exp);
		}finally{
			loader.close();
		}
		
		return highwayList;
	}
	
	
	
	protected static class Highway{
		
		private int _gid;
		private String _lineName;
		
		private MultiLineString _fullLines;
		private MultiLineString _ramps;
		private MultiPoint _rampCentroids;
		private MultiLineString _lines;
		
		
		protected Highway(int gid,String lineName,
				MultiLineString fullLines,
				MultiLineString ramps,
				MultiPoint rampCentroids,
				MultiLineString lines){
			
			_gid = gid;
			_lineName = lineName;
			_fullLines = fullLines;
			_ramps = ramps;
			_rampCentroids = rampCentroids;
			_lines = lines;
		}
		
		protected void setLines(MultiLineString lines){
			_lines = lines;
		}
		
		protected MultiLineString getFullLines(){
			return _fullLines;
		}

		protected MultiLineString getRamps(){
			return _ramps;
		}
		
		/**
		 * Writes six fields in order: seq, line name, full line, ramps, ramp centroids and derived
		 * lines. Each non-null geometry becomes WKT with the SRID=4326 prefix restored, and a null
		 * one becomes an empty string, so the column count stays fixed.
		 */
		protected String toLine(String delim){
			
			List<String> list = Arrays.asList(new String[]{String.valueOf(_gid),
					_lineName,
					"SRID=4326;"+GeometryUtils.createWKTString(_fullLines),
					_ramps==null?"":"SRID=4326;"+GeometryUtils.createWKTString(_ramps),
					_rampCentroids==null?"":"SRID=4326;"+GeometryUtils.createWKTString(_rampCentroids),
					_lines==null?"":"SRID=4326;"+GeometryUtils.createWKTString(_lines)
			});
			
			return StringUtils.join(list,delim);
		}
	}
}
