/*
 * Turns each person's subtrip records into time-stamped positions along network routes with Hadoop
 * MapReduce. The mapper keys every line by the person id read through MidtermData. Each reduce
 * call sorts that person's subtrips, routes each one against PostgreSQL through PgRouting, and
 * writes points interpolated over time along each route. A person is written only when every
 * subtrip routes. The reducer opens one PgLoader in setup, takes a connection per routing call,
 * and closes the loader in cleanup.
 */
package jp.ac.ut.csis.pflow.mapred;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.pt.interpolation.MidtermData;
import jp.ac.ut.csis.pflow.pt.interpolation.roadquery.RoadQuery04gkn;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrDrmLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PTRouting extends Configured implements Tool, IPgConfig {

	/**
	 * Parses the line only to read its person id; the raw line is passed on and parsed again by
	 * the reducer.
	 */
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		@Override
		public void map(LongWritable key, Text value, Context context)
				throws java.io.IOException, InterruptedException {
			String line = value.toString();
			if (StringUtils.isBlank(line)) {
				return;
			}
			// 一旦分割
			MidtermData data = MidtermData.parse(line);
			Text keyOut = new Text(data.getPID());
			Text valOut = new Text(line);
			context.write(keyOut, valOut);
		}
	}

	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		/**
		 * Created in setup and closed in cleanup; each routing call takes one connection from it
		 * and closes that connection itself.
		 */
		private PgLoader _pgloader = null;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			// Connects to the pflowdataset database on localhost port 5432 as user postgres; none
			// of these settings come from the job configuration.
			_pgloader = new PgLoader("localhost", 5432, "postgres", "<db-password>", "pflowdataset", "UTF-8");
		}
	
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			_pgloader.close();
			super.cleanup(context);
		}

		@Override
		public void reduce(Text key, Iterable<Text> value, Context context)
				throws java.io.IOException, InterruptedException {
			List<MidtermData> data = load(value);
			if (data == null) {
				return;
			}
			
			// Insertion order keeps routes in sorted subtrip order; a failed route empties the
			// map, so the person gets no output rather than a partial day.
			LinkedHashMap<MidtermData, List<? extends LonLat>> res = new LinkedHashMap<MidtermData, List<? extends LonLat>>();
			for (MidtermData d : data) {
				// ルーティング。
				// もしルーティングに失敗したらresをクリアして抜ける。
				List<? extends LonLat> route = routing(d.getDepPoint(), d.getArrPoint(),d.getTransport());
				if (route == null) {
					res.clear();
					break;
				}
				res.put(d, route);
			}
			
			// 経路上を単位時間ごとに補間する。
			Text keyOut = new Text();
			Text valOut = new Text();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// n runs across all subtrips of the person, giving keys such as 42_0001, 42_0002 that
			// continue into the next subtrip.
			int n = 1;
			String pid = key.toString();
			for (java.util.Map.Entry<MidtermData, List<? extends LonLat>> entry : res.entrySet()) {
				MidtermData d = entry.getKey();
				// Positions are spread along the route polyline between the subtrip's departure
				// and arrival times at the unit time step used by TrajectoryUtils.
				List<STPoint> points = TrajectoryUtils.interpolateUnitTime(entry.getValue(),d.getDepPoint().getTimeStamp(),d.getArrPoint().getTimeStamp());
				for (STPoint p : points) {
					keyOut.set(String.format("%s_%04d", pid, n++));
					// Fourteen tab-separated columns: ids, point time and coordinates, then person
					// and trip attributes copied unchanged from the subtrip.
					String[] str = new String[] {
						d.getPID(),
						d.getTripNo(),
						d.getSubTripNo(),
						sdf.format(p.getTimeStamp()),
						String.format("%.08f", p.getLon()),
						String.format("%.08f", p.getLat()),
						String.valueOf(d.getSex()),
						String.valueOf(d.getAge()),
						d.getAddress(),
						String.valueOf(d.getWork()),
						String.valueOf(d.getPurpose()),
						String.valueOf(d.getExfactor1()),
						String.valueOf(d.getExfactor2()),
						String.valueOf(d.getTransport())
					};
					valOut.set(StringUtils.join(str, "\t"));
					context.write(keyOut, valOut);
				}
			}
		}
		
		/**
		 * Returns the node list of the first route found, or null when no connection is available,
		 * no route is found or an exception is thrown; the caller treats null as failure for the
		 * whole person.
		 */
		private List<? extends LonLat> routing(LonLat dep, LonLat arr, int trans) {
			List<? extends LonLat> traj = null;
			Connection con = null;
			try {
				if ((con = _pgloader.getConnection()) == null) {
					System.err.println("fail to make db connection");
					return null;
				}
				
				// Transport codes 0 to 12 are routed on the road network with a road mode from
				// RoadQuery04gkn; any other code becomes a straight two-point line from departure
				// to arrival with no route query.
				if (trans >= 0 && trans <= 12) {
					PgrDrmLocalRoadVelQuery query = new PgrDrmLocalRoadVelQuery();
					query.setTransport(new RoadQuery04gkn().getRoadQueryMode(trans));
					PgRouting routing = new PgRouting((trans >= 0 && trans <= 12) ? query : PgRouting.RAILWAY_V2);
					
					List<Route> routes = routing.getRoutes(con,dep.getLon(),dep.getLat(),arr.getLon(),arr.getLat(), true);
					if (routes == null || routes.isEmpty()) {
						System.err.println("fail to get route");
						return null;
					}
					Route route = routes.get(0);
					traj = route.listNodes();
				} else {
					traj = Arrays.asList(dep, arr);
				}

			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				// Runs on every path, including early returns, so each call releases its
				// connection.
				try {
					if (con != null) {
						con.close();
					}
				} catch (SQLException exp) {
					exp.printStackTrace();
				}
			}
			
			return traj;
		}
		
		/**
		 * Parses every record and sorts by trip number, then subtrip number, then departure time,
		 * by comparing formatted strings; trip 3 subtrip 1 becomes 03_01_<millis> and sorts before
		 * 03_02_<millis>. A non-numeric trip or subtrip number makes parseInt throw while sorting.
		 */
		private List<MidtermData> load(Iterable<Text> value) {
			List<MidtermData>data = new ArrayList<MidtermData>();
			Iterator<Text> itr = value.iterator();
			while (itr.hasNext()) {
				Text txt = itr.next();
				data.add(MidtermData.parse(txt.toString()));
			}

			Collections.sort(data, new Comparator<MidtermData>() {
				@Override
				public int compare(MidtermData a, MidtermData b) {
					String v1 = String.format("%02d_%02d_%d",
							Integer.parseInt(a.getTripNo()),
							Integer.parseInt(a.getSubTripNo()),
							a.getDepPoint().getTimeStamp().getTime());
					String v2 = String.format("%02d_%02d_%d",
							Integer.parseInt(b.getTripNo()),
							Integer.parseInt(b.getSubTripNo()),
							b.getDepPoint().getTimeStamp().getTime());
					return v1.compareTo(v2);
				}
			});
			
			return data;
		}
	}
	
	/**
	 * ToolRunner applies generic Hadoop options to the configuration before calling run.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new PTRouting(), args);
		System.exit(res);
	}

	/**
	 * Reads input from args[0] and writes to the output directory args[1]; returns 0 on success
	 * and 1 on failure.
	 */
	public int run(String[] args) throws Exception {
		Job job = Job.getInstance(getConf());
		job.setJobName("Hadoop-interpolation");
		job.setJarByClass(getClass());

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);		

		job.setMapperClass(Map.class);
		job.setReducerClass(Reduce.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		FileInputFormat.setInputPaths(job, new Path(args[0]));
		FileOutputFormat.setOutputPath(job, new Path(args[1]));

		boolean result = job.waitForCompletion(true);
		return result ? 0 : 1;
	}
}
