/*
 * Runs a Hadoop job that turns tab-separated trip records into road-network routes. The mapper
 * drops blank lines and any record whose mode is not in the configured list, that has a zero
 * coordinate, or whose column-43 distance exceeds the configured maximum. It keys the remaining
 * records by the first space-separated part of column 7. The reducer opens a PostgreSQL loader in
 * setup and routes each record with Dijkstra over network data loaded for its two end points. It
 * writes column 7 with the mode and the route as WKT, and cleanup closes the loader.
 */
package jp.ac.ut.csis.pflow.mapred;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.hadoop.conf.Configuration;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DRMルーティングを実行する
 *
 */
public class DrmRouting extends Configured implements Tool, IPgConfig{

	public static class Map extends Mapper<LongWritable, Text, Text, Text> {

		/**
		 * Comma-separated list of modes to keep. It is read for every record and defaults to
		 * walk,bicycle,car,bus.
		 */
		private static final String KEY_TRANSIT_TYPES = "pflow.hadoop-routing.transit_types";
		/**
		 * Upper bound compared with column 43. It is parsed as an int and defaults to 1000000.
		 */
		private static final String KEY_MAX_DIST = "pflow.hadoop-routing.max_distance";

		@Override
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString();
			if (StringUtils.isBlank(line)) {
				return;
			}

			// Columns used: 2 is the mode, 7 the time field, 39-42 the origin and destination
			// lon/lat, and 43 the distance. A row with fewer than 44 columns throws
			// ArrayIndexOutOfBoundsException.
			StrTokenizer stk = StrTokenizer.getTSVInstance(line);
			String[] tokens = stk.getTokenArray();

			// All numbers are parsed before any filtering, so an unparsable value fails the task
			// even for a record that would have been dropped.
			String[] req_times = tokens[7].split(" ");
			String type = tokens[2].trim().toLowerCase();
			double o_lon = Double.parseDouble(tokens[39]);
			double o_lat = Double.parseDouble(tokens[40]);
			double d_lon = Double.parseDouble(tokens[41]);
			double d_lat = Double.parseDouble(tokens[42]);
			double dist = Double.parseDouble(tokens[43]);

			Configuration config = context.getConfiguration();
			// The mode test below is a substring match on this whole string, not a split list, so
			// "bus" passes against "walk,bicycle,car,bus".
			String transits = config.get(KEY_TRANSIT_TYPES, "walk,bicycle,car,bus").toLowerCase();
			int maxdist = Integer.parseInt(config.get(KEY_MAX_DIST, "1000000"));

			// 対象となる交通手段かチェック
			if (!transits.contains(type)) {
				return ;
			}

			// 座標の整合性チェック
			if (o_lon == 0 || o_lat == 0 || d_lon == 0 || d_lat == 0) {
				return ;
			}

			// 最大距離
			if (dist > maxdist) {
				return ;
			}

			// 出力
			Text keyOut = new Text(req_times[0]);
			// The untouched input line is forwarded, so the reducer parses the same columns again.
			context.write(keyOut, value);
		}
	}

	/**
	 * Routes each grouped record on its own; records under one key are never merged.
	 */
	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		protected static final String NETWORK_TABLE = "data2503.drmallroad";
		/**
		 * Created in setup and closed in cleanup. Each routed record borrows one connection from
		 * it.
		 */
		private PgLoader _pgloader = null;
		/**
		 * Reused for every write; Hadoop serializes the contents at write time.
		 */
		private Text keyOut = new Text();
		private Text valOut = new Text();

		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			_pgloader = new PgLoader(PG_HOST, PG_PORT, PG_USER, PG_PASS, PG_DB, PG_ENC);
		}

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			_pgloader.close();
			super.cleanup(context);
		}

		@Override
		public void reduce(Text key, Iterable<Text> value, Context context)
				throws IOException, InterruptedException {

			Iterator<Text> itr = value.iterator();
			while (itr.hasNext() ) {
				String line = itr.next().toString();
				StrTokenizer stk = StrTokenizer.getTSVInstance(line);
				String[] tokens = stk.getTokenArray();
				String type = tokens[2].trim().toLowerCase();
				int mode = getMode(type);
				double x0 = Double.parseDouble(tokens[39]);
				double y0 = Double.parseDouble(tokens[40]);
				double x1 = Double.parseDouble(tokens[41]);
				double y1 = Double.parseDouble(tokens[42]);

				// A null result covers every failure: no connection, an empty network, no route,
				// no geometry, or an exception. Such a record is skipped and nothing is written
				// for it.
				List<LonLat> points = routing(x0, y0, x1, y1, mode, NETWORK_TABLE);
				if (points == null) {
					continue;
				}

				// The output key is the full column 7, whereas the map key was only its first
				// piece.
				keyOut.set(tokens[7]);
				valOut.set(format(type, points));
				context.write(keyOut, valOut);
			}
		}

		/**
		 * The output value is the mode, a tab, then the route points as WKT.
		 */
		private String format(String type, List<LonLat> points) {
			String wkt = TrajectoryUtils.asWKT(points);

			return new StringBuilder().append(type)
									  .append("\t")
									  .append(wkt).toString();

		}

		/**
		 * Yields the code passed to DrmLinkCost.Mode.valueOf: walk 0, bicycle 1, bus 8, car 5. Any
		 * other mode also gets 5.
		 */
		private int getMode(String type) {
			if (type.equalsIgnoreCase("walk")) {
				// Walk
				return 0;
			} else if (type.equalsIgnoreCase("bicycle")) {
				// Bicycle
				return 1;
			} else if (type.equalsIgnoreCase("bus")) {
				// Bus
				// パラメータでルーティングの条件を変更する
				return 8;
			} else if (type.equalsIgnoreCase("car")) {
				// Car
				return 5;
			} else {
				// Default
				return 5;
			}
		}

		private List<LonLat> routing(double x0, double y0, double x1, double y1,
				 int mode, String tablename) {

			List<LonLat> trajectory = null;
			// try-with-resources opens and closes a connection for each record.
			try (Connection con = _pgloader.getConnection() ) {
				if (con  == null) {
					LOGGER.error("fail to connect PostgreSQL:" + NETWORK_TABLE);
					return null;
				}

				PgDrmLoader loader = new PgDrmLoader(tablename);

				// ネットワークデータをロード
				Network network = loader.load(con, new double[]{x0, y0, x1, y1}, false);
				if (network == null || network.isEmpty()) {
					LOGGER.error("fail to load network data");
					return null;
				}

				// The link cost depends on the mode code from getMode.
				Dijkstra logic = new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.valueOf(mode)));
				Route route = logic.getRoute(network, x0, y0, x1, y1);
				if (route == null) {
					LOGGER.error("fail to get route");
					return null;
				} else {
					// geometry情報をロードして補間
					trajectory = loader.fillGeometry(con, route.listNodes());
					if (trajectory == null) {
						LOGGER.error("fail to load geometry");
						return null;
					} else {
						return trajectory;
					}
				}
			} catch (Exception exp) {
				// After logging, control falls through to return trajectory, which is still null
				// when the failure came before fillGeometry.
				LOGGER.error("error on DB connection", exp);
			} finally {
				// Runs after every record, whether it succeeded or failed.
				System.gc();
			}
			return trajectory;
		}
	}

	/**
	 * Shared by both nested classes.
	 */
	private static Logger LOGGER = LogManager.getLogger(DrmRouting.class);

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new DrmRouting(), args);
		System.exit(res);
	}

	@Override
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

	    // args[0] is the input path and args[1] the output directory.
	    FileInputFormat.setInputPaths(job, new Path(args[0]));
	    FileOutputFormat.setOutputPath(job, new Path(args[1]));

	    boolean result = job.waitForCompletion(true);
	    // Returns 0 on success and 1 otherwise; main passes this to System.exit.
	    return result ? 0 : 1;
	}
}
