/*
 * Builds an STRtree of Voronoi cells from a tab-separated file and answers point-in-cell lookups.
 * A lookup returns the containing polygon, an antenna-to-radius map, or one radius per trajectory
 * point. init must run, through the File constructor or directly, before any lookup, because the
 * index is only created there.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.text.StrTokenizer;

public class VoronoiLoader {
	private STRtree _spatialIndex;

	public static void main(String[] args) {
		
	}
	
	public VoronoiLoader(){
		
	}

	public VoronoiLoader(File voronoiFile) {
		init(voronoiFile);
	}
	
	/**
	 * The search box reaches 0.012 degrees each way around the point. The first polygon that
	 * strictly contains the point is returned, and a point on a border alone gives null.
	 */
	public Geometry exploreVoronoi( LonLat point){

		// within 1.2km
		double w = 0.012; 
		double h = 0.012; 
		Envelope search = new Envelope( 
				point.getLon() - w , point.getLon() + w ,
				point.getLat() - h , point.getLat() + h ); 
		List<Voronoi> voronois = _spatialIndex.query(search);

		Point p = GeometryUtils.createPoint(point.getLon(), point.getLat());
		for( Voronoi voronoi : voronois){
			Geometry polygon = voronoi.getPolygon();
			if( polygon.contains(p)) return polygon;
		}		
		
		return null;
	}
	
	/**
	 * An antenna whose cell contains several points is stored once with its radius.
	 */
	public Map<LonLat,Double> getWeight(List<STPoint> trajectory){
		Map<LonLat,Double> weight = new Hashtable<LonLat,Double>();
		double bias = 0.001; // about 100m
		for( STPoint point : trajectory){
			Envelope search = new Envelope( 
					point.getLon() - bias , point.getLon() + bias ,
					point.getLat() - bias , point.getLat() + bias); 
			List<Voronoi> voronois = _spatialIndex.query(search);
			for( Voronoi voronoi : voronois){
				Point p = GeometryUtils.createPoint(point.getLon(), point.getLat());
				if( voronoi.getPolygon().contains(p)){
					weight.put(voronoi.getAntenna(), voronoi.getMaxRadius());
				}
			}
		}
		return weight;
	}

	public List<Double> listRadius(List<STPoint> trajectory){
		List<Double> radiusList = new ArrayList<Double>();
		double bias = 0.001; // about 100m
		for( STPoint point : trajectory){
			Envelope search = new Envelope(
					point.getLon() - bias , point.getLon() + bias ,
					point.getLat() - bias , point.getLat() + bias);
			List<Voronoi> voronois = _spatialIndex.query(search);

			// A point in no cell gets 50 m. intersects also accepts border points, and the first
			// matching cell wins, so the list stays index-aligned with the trajectory.
			double radius = 50;
			for( Voronoi voronoi : voronois){
				Point p = GeometryUtils.createPoint(point.getLon(), point.getLat());
				if( voronoi.getPolygon().intersects(p)){
					radius = voronoi.getMaxRadius();
					break;
				}
			}
			radiusList.add(radius);
		}
		return radiusList;
	}


	public void init(File voronoiFile) {
		try (BufferedReader br = new BufferedReader(new FileReader(voronoiFile))) {
			_spatialIndex = new STRtree();
			// Each data line after the header holds cell id, longitude, latitude, radius and the
			// WKB cell geometry. Rows whose geometry is not a polygon or multipolygon are dropped.
			String line = br.readLine(); // skip header
			while ((line = br.readLine()) != null) {
				String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();

				Geometry geom = GeometryUtils.parseWKB(tokens[4]);
				if (geom instanceof Polygon || geom instanceof MultiPolygon) {
					PreparedGeometry prepGeom = PreparedGeometryFactory.prepare(geom);
					Envelope envelope = prepGeom.getGeometry().getEnvelopeInternal();
					Voronoi voronoi = new Voronoi(Integer.parseInt(tokens[0]), Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3]),
							geom);

					_spatialIndex.insert(envelope, voronoi);
				}
			}

		} catch (IOException exp) {
			exp.printStackTrace();
			throw new UncheckedIOException(exp);
		}
	}
}
