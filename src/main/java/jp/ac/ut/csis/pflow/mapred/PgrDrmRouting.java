/*
 * Hadoop job that turns each person's trip records into consecutive timestamped segments. The
 * mapper keys every non-blank CSV line by its first field, so the reducer receives all records of
 * one person together. The reducer sorts those records and copies the next record's start time
 * into the end of each record whose transport code is 97. It then routes each record with codes 1
 * to 12 over a PostgreSQL routing network and interpolates points along the route, while other
 * codes keep only their two end points. Output keys are the person id plus a four-digit running
 * number, and if any record of a person fails, nothing is written for that person.
 */
package jp.ac.ut.csis.pflow.mapred;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing.pgr.PgRouting;
import jp.ac.ut.csis.pflow.routing.pgr.query.IDrmVelocity;
import jp.ac.ut.csis.pflow.routing.pgr.query.PgrDrmLocalRoadVelQuery;
import jp.ac.ut.csis.pflow.routing.res.Route;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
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

/**
 *
 * interpolate latitude and longitude points at unit time interval along routes
 *
 */
public class PgrDrmRouting extends Configured implements Tool, IPgConfig {
	/**
	 * mapper class
	 */
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		@Override
		public void map(LongWritable key, Text value, Context context) throws java.io.IOException, InterruptedException {
			String line = value.toString();
			if(StringUtils.isBlank(line))
				return;

			// Only the first field is parsed here; the whole original line is passed on as the
			// value so the reducer can tokenize it again.
			String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
			String pid = tokens[0];

			Text keyOut = new Text(pid);
			
			context.write(keyOut, value);
		}
	}

	/**
	 * reducer class
	 */
	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		private Text keyOut = new Text();
		private Text valOut = new Text();

		/**
		 * Runs once per reduce task before any reduce call, opening the local PostgreSQL pool that
		 * routing takes connections from; cleanup closes it after the last call.
		 */
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			DBCPLoader.initPgSQLConnection("localhost", 5432, "postgres", "<password>", "pflowdataset", "UTF-8");
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			DBCPLoader.closePgSQLConnection();
			super.cleanup(context);
		}

		@Override
		public void reduce(Text key, Iterable<Text> value, Context context) throws IOException, InterruptedException {
			//(0)load data
			List<String[]> data = load(value);
			// load returns null when a person has exactly one record, so such persons produce no
			// output.
			if(data == null)
				return;

			//(1)interpolate records
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			List<String>     output = new ArrayList<String>();
			// Fields used per record: 11 and 15 are start and end time, 13/14 start lon/lat, 17/18
			// end lon/lat, 19 the transport code.
			for(String[] tokens: data) {
				try {
					double x0 = Double.parseDouble(tokens[13]);
					double y0 = Double.parseDouble(tokens[14]);
					double x1 = Double.parseDouble(tokens[17]);
					double y1 = Double.parseDouble(tokens[18]);
					int    tr = Integer.parseInt(tokens[19]);

					Date ts = sdf.parse(tokens[11]);
					Date te = sdf.parse(tokens[15]);

					List<STPoint> points =  null;
					// Codes 1 to 12 are routed: getMode maps 1 to 10 to road modes and returns -1
					// for 11 and 12, which routing sends to the railway network. Other codes, such
					// as 97, become a single straight segment from start to end.
					if(1 <= tr && tr <= 12) {
						List<? extends LonLat> route  = routing(x0, y0, x1, y1, getMode(tr));
						if(route == null) {
							// A missing route discards every line already built for this person
							// and stops, so a person is written either completely or not at all.
							output.clear();
							break;
						}

						points = TrajectoryUtils.interpolateUnitTime(route, ts, te);
						if(points == null) {
							output.clear();
							break;
						}
					} else {
						points = Arrays.asList(new STPoint[] { new STPoint(ts, x0, y0), new STPoint(te, x1, y1) });
					}

					output.addAll(format(tokens, points));
				} catch (ParseException exp) {
					// Any failure, such as a bad number or date, a short token array or an
					// exception from format, likewise drops the person's whole output.
					exp.printStackTrace();
					output.clear();
					break;
				} catch (Exception exp) {
					exp.printStackTrace();
					output.clear();
					break;
				}
			}

			//(2)output records
			int n = 1;
			String pid = key.toString();
			for(String out: output) {
				// Numbering runs across all segments of the person, e.g. pid 42's third line gets
				// key 42_0003; the zero padding keeps lexical order equal to numeric order up to
				// 9999.
				keyOut.set(String.format("%s_%04d", pid, n++));
				valOut.set(out);
				
				context.write(keyOut, valOut);
			}
		}

		/**
		 * convert tokens into the strings
		 * @param tokens
		 * @param points
		 * @return
		 */
		private List<String> format(String[] tokens, List<STPoint> points) {
			List<String> res = new ArrayList<String>();

			// N points give N-1 lines, one per consecutive pair; a single point gives none, and an
			// empty list throws at get(0), which reduce catches and then drops the person.
			int N = points.size();
			STPoint prev = points.get(0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(int i = 1; i < N; i++) {
				STPoint cur = points.get(i);
				// Output field order: three copied id fields, start time/lon/lat, end
				// time/lon/lat, fields 6, 5, 3, 7 and 10, the constant 1, field 8 and the
				// transport code.
				String[] str = {
					tokens[0],
					tokens[1],
					tokens[2],
					sdf.format(prev.getTimeStamp()),
					String.format("%.08f", prev.getLon()),
					String.format("%.08f", prev.getLat()),
					sdf.format(cur.getTimeStamp()),
					String.format("%.08f", cur.getLon()),
					String.format("%.08f", cur.getLat()),
					tokens[6],
					tokens[5],
					tokens[3],
					tokens[7],
					tokens[10],
					"1",
					tokens[8],
					tokens[19]
				};
				res.add(StringUtils.join(str, "\t"));
				prev = cur;
			}

			return res;
		}

		/**
		 * get PostGIS routing mode id. It returns -1 for other transports (railway routing)
		 * @param transport
		 * @return
		 */
		private int getMode(int transport) {
			// Codes 9 and 10 both map to BUS; 11, 12 and any other value fall through to -1.
			switch (transport) {
				case 1: return IDrmVelocity.Mode.WALK.getMode();
				case 2: return IDrmVelocity.Mode.BICYCLE.getMode();
				case 3: return IDrmVelocity.Mode.MOTORBIKE.getMode();
				case 4: return IDrmVelocity.Mode.BIKE.getMode();
				case 5: return IDrmVelocity.Mode.TAXI.getMode();
				case 6: return IDrmVelocity.Mode.VEHICLE.getMode();
				case 7: return IDrmVelocity.Mode.LIGHT_VEHICLE.getMode();
				case 8: return IDrmVelocity.Mode.SHIPPING_CAR.getMode();
				case 9: return IDrmVelocity.Mode.BUS.getMode();
				case 10: return IDrmVelocity.Mode.BUS.getMode();
			}

			return -1;
		}

		/**
		 * calculate a drm route
		 * @param x0
		 * @param y0
		 * @param x1
		 * @param y1
		 * @param mode PostGIS routing mode id (negative value uses the railway network)
		 * @return
		 */
		private List<? extends LonLat> routing(double x0, double y0, double x1, double y1, int mode) {
			List<? extends LonLat> traj = null;

			Connection con = null;
			try {
				if((con = DBCPLoader.getPgSQLConnection()) == null) {
					System.err.println("fail to make db connection");
					return null;
				}

				// A non-negative mode builds a road query for that mode; a negative one uses the
				// railway network.
				PgRouting routing = new PgRouting(mode >= 0? new PgrDrmLocalRoadVelQuery(3000.0, mode): PgRouting.RAILWAY_V2);
				List<Route> routes = routing.getRoutes(con, x0, y0, x1, y1, true);
				if(routes == null) {
					System.err.println("fail to get route");
					return null;
				}

				// Only the first returned route is used. An empty list throws here and, like any
				// other exception, leaves traj null, so the caller treats it as no route.
				Route route = routes.get(0);
				traj        = route.listNodes();
			} catch(Exception exp) {
				exp.printStackTrace();
			} finally {
				// The connection is closed on every path, including the early returns above.
				try {
					if(con != null)
						con.close();
				} catch(SQLException exp) {
					exp.printStackTrace();
				}
			}

			return traj;
		}
		
		/**
		 * load records, sort them and set end time of stay records
		 * @param value
		 * @return
		 */
		private List<String[]> load(Iterable<Text> value) {
			List<String[]> data = new ArrayList<String[]>();
			Iterator<Text> itr = value.iterator();
			
			while(itr.hasNext()) {
				Text txt = itr.next();
				String[] tokens = StrTokenizer.getCSVInstance(txt.toString()).getTokenArray();
				data.add(tokens);
			}
			
			// A single record is skipped by returning null; an empty group is not special-cased.
			if(data.size() == 1)
				return null;
			
			// Sorts on fields 0, 1 and 2, each right-aligned in 10 characters, so unpadded numbers
			// sort as numbers: "9" before "10".
			Collections.sort(data, new Comparator<String[]>() {
				@Override
				public int compare(String[] array1, String[] array2) {
					String v1 = String.format("%10s%10s%10s", array1[0], array1[1], array1[2]);
					String v2 = String.format("%10s%10s%10s", array2[0], array2[1], array2[2]);
	        
					return v1.compareTo(v2);
				}
			});

			int      trans = -1;
			String[] prev  = null;
			for(String[] tokens: data) {
				int tr = Integer.parseInt(tokens[19]);

				// After a record with code 97, that record's end time in field 15 is overwritten
				// with this record's start time, so a stay lasts until the next record begins; a
				// final 97 record keeps its own end time. This relies on the sort above so that
				// the previous record is the earlier one.
				if(trans == 97)
					prev[15] = tokens[11]; //set previous end

				prev = tokens;
				trans = tr;
			}

			return data;
		}
	}

	/**
	 * main
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic Hadoop options to the configuration before calling run with
		// the remaining arguments.
		int res = ToolRunner.run(new PgrDrmRouting(), args);
		System.exit(res);
	}

	@Override
	public int run(String[] args) throws Exception {
		//(0)create hadoop job
		Job job = Job.getInstance(getConf());
		job.setJobName("Hadoop-interpolation");
		job.setJarByClass(getClass());

	    //(1)set map output classes
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);

	    //(2)set output classes
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);

	    //(3)set mapper and reducer
	    job.setMapperClass(Map.class);
	    job.setReducerClass(Reduce.class);

	    //(4)set input and output format
	    job.setInputFormatClass(TextInputFormat.class);
	    job.setOutputFormatClass(TextOutputFormat.class);

	    //(5)set input and output path
	    FileInputFormat.setInputPaths(job, new Path(args[0]));
	    FileOutputFormat.setOutputPath(job, new Path(args[1]));

	    //(6)run job
	    boolean result = job.waitForCompletion(true);

	    // Exit code 0 means the job succeeded, 1 that it failed.
	    return result? 0: 1;
	}
}
