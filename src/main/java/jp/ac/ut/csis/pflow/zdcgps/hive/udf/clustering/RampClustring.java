/*
 * Groups ramp polylines read from PostGIS into clusters and writes one tab-separated row per
 * cluster. loadRamp turns each table row into a Ramp. main wraps each Ramp in its own Cluster,
 * then repeatedly merges any two clusters that nearby finds close, testing every ramp pair with a
 * vertex-to-line distance. Each Cluster recomputes its centroid in update after every addition.
 * Each output row gives the cluster's centroid, its ramps as one MULTILINESTRING, and the largest
 * distance from the centroid to a ramp vertex.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf.clustering;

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
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.DistanceUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;

import org.apache.commons.lang.StringUtils;

public class RampClustring {
	
	/**
	 * args[0] is the output path, opened only after clustering finishes.
	 */
	public static void main(String[] args) {
		
		File outputFile = new File(args[0]);
		
		// ramp shape の読み込み
		List<Ramp> rampList = loadRamp();

		// クラスタリング
		double threshold = 150.0;
		
		
		List<Cluster> clusters = new ArrayList<Cluster>();
		for(Ramp ramp: rampList){
			Cluster cluster = new Cluster(null,new HashSet<Ramp>());
			cluster.update(ramp);
			clusters.add(cluster);
		}
		
		// 併合が起きなくなるまで近接クラスタを統合する
		int prevSize = Integer.MAX_VALUE;
		// Single-linkage merging: c0 absorbs each later nearby cluster in turn, and as it grows,
		// pairs tested earlier in the pass can become near, hence the repeat until a pass removes
		// nothing.
		do{
			prevSize = clusters.size();
			for(int i=0;i<clusters.size();i++){
				Cluster c0 = clusters.get(i);
			for(int j=i+1;j<clusters.size();j++){
				Cluster c1 = clusters.get(j);
				
				if(nearby(c0, c1, threshold)){
					c0.update(c1.getRamps());
					clusters.remove(c1);
					// The removal shifts the next cluster into index j; stepping back keeps it
					// from being skipped.
					j--;
				}
			}
			}
			System.out.println("cluster size::"+prevSize+" >> "+clusters.size());
		}while(clusters.size()<prevSize);
		
		// 出力
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
			bw.write("idx\tpointEWKT\trampEWKT\tMaxRadius");
			bw.newLine();
			int N = 1;
			for(Cluster cluster: clusters){
			
				LonLat c = cluster.getCentroid();
				double dist = 0.0;
				
				List<String> wkts = new ArrayList<String>();
				
				for(Ramp ramp: cluster.getRamps()){
					// dist ends as the largest distance from the centroid to any vertex of any
					// ramp in the cluster, written as MaxRadius.
					dist = Math.max(dist, maxDistance(ramp.getPoints(), c));
					// Dropping the LINESTRING keyword leaves each ramp's coordinate list in
					// parentheses, so joining them with commas forms the body of one
					// MULTILINESTRING; ramp order follows HashSet iteration, not gid.
					wkts.add(TrajectoryUtils.asWKT(ramp.getPoints()).replace("LINESTRING", ""));
				}
			
				bw.write(String.format("%d\tSRID=4326;POINT(%.08f %.08f)\tSRID=4326;MULTILINESTRING(%s)\t%.03f",
							N++,
							c.getLon(),
							c.getLat(),
							StringUtils.join(wkts,","),
							dist));
				bw.newLine();
			}
			
		}catch(IOException exp){
			exp.printStackTrace();
			throw new UncheckedIOException(exp);
		}
			
		
	}


	
	protected static double maxDistance(List<LonLat> points, LonLat c) {
		
		double dist=0.0;
		for(LonLat p: points){
			double d = DistanceUtils.distance(c,p);
			dist = Math.max(dist,d);
		}
		return dist;
	}



	protected static boolean nearby(Cluster a, Cluster b, double threshold) {
		
		for(Ramp aRamp : a.getRamps()){
		for(Ramp bRamp : b.getRamps()){
			
			double d = distance(aRamp.getPoints(),bRamp.getPoints());
			if(d<=threshold)
				return true;
		}
		}
		
		return false;
	}

	/**
	 * Estimates the gap between two polylines from their vertices: each vertex of one is measured
	 * against the other line, and the smaller of the two directional minima is returned.
	 */
	private static double distance(List<LonLat> a, List<LonLat> b){
		
		double minA = Double.MAX_VALUE;
		for(LonLat p: a){
			double d = DistanceUtils.distance(b,p);
			if(d<minA)
				minA = d;
		}
		
		double minB = Double.MAX_VALUE;
		for(LonLat p: b){
			double d = DistanceUtils.distance(a,p);
			if(d<minB)
				minB = d;
		}
		
		return Math.min(minA,minB);
		
	}

	
	public static List<Ramp> loadRamp() {
		
		List<Ramp> rampList = new ArrayList<Ramp>();
		
		PgLoader loader = new PgLoader("localhost","postgres","<PASSWORD>","pflowdrm");
		String sql = "select gid,geom from nexco2.drm_32_ramp3 order by gid";
		System.out.println(sql);
		try(Connection con = loader.getConnection();
				Statement stmt = con.createStatement();
				ResultSet res=stmt.executeQuery(sql);){
			while(res.next()){
				int gid = res.getInt("gid");
				
				// The geom column must hold a LineString, or the cast throws ClassCastException;
				// vertex x becomes longitude and y latitude.
				org.postgis.LineString pgline = 
						org.postgis.LineString.class.cast(
								org.postgis.PGgeometry.class.cast(
										res.getObject("geom")).getGeometry());
				
				List<LonLat> points = new ArrayList<LonLat>();
				for(org.postgis.Point p: pgline.getPoints()){
					points.add(new LonLat(p.getX(),p.getY()));
				}
				rampList.add(new Ramp(gid,points));
			}
			
		}catch(SQLException exp){
			// An SQLException stops the run rather than cluster the ramps read so far.
			exp.printStackTrace();
			throw new IllegalStateException(exp);
		}finally{
			loader.close();
		}
		
		return rampList;
	}

	public static double dist(Ramp a, Ramp b){
		
		return DistanceUtils.hausdorff(a.getPoints(), b.getPoints());
	}

	/**
	 * Without equals or hashCode, Ramps are told apart by identity in the cluster sets.
	 */
	protected static class Ramp{
		
		private int _gid;
		private List<LonLat> _points;
		protected Ramp(int gid, List<LonLat> points){
			
			_gid = gid;
			_points = points;
		}
		
		protected List<LonLat> getPoints(){
			return _points;
		}
		
		protected int getGid(){
			return _gid;
		}
	}
	
	/**
	 * The constructor stores the centroid as given, so it is only meaningful after update has run
	 * at least once.
	 */
	protected static class Cluster{
		
		private LonLat _centroid;
		private Set<Ramp> _ramps;
		
		protected Cluster(LonLat centroid,Set<Ramp> ramps){
			
			_centroid = centroid;
			_ramps = ramps;
		}
		
		protected LonLat getCentroid(){
			return _centroid;
		}
		
		protected Set<Ramp> getRamps(){
			return _ramps;
		}
		
		private LonLat updateCentroid(){
			double sumX = 0.0 ,sumY = 0.0;
			int N = 0;
			for(Ramp r: _ramps){
				N += r.getPoints().size();
				for(LonLat p :r.getPoints()){
					sumX += p.getLon();
					sumY += p.getLat();
				}
			}
			// Mean of all vertices, so ramps with more points weigh more: ramps (0,0),(2,0) and
			// (4,3) give sums 6 and 3 over N=3, a centroid of (2,1).
			return new LonLat(sumX/N,sumY/N);
		}
		
		protected void update(Collection<Ramp> ramp){
			
			_ramps.addAll(ramp);
			_centroid = updateCentroid();
		}
		
		protected void update(Ramp ramp){
			
			_ramps.add(ramp);
			_centroid = updateCentroid();
		}
	}
}
