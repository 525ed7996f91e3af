/*
 * Expands person-trip records into per-subtrip output rows with Hadoop MapReduce. The mapper
 * groups raw CSV records by their first field. Each reduce call then rebuilds one person's day:
 * records become instances of a configured IPTMaster class, are sorted by departure time, and get
 * stay entries that fill idle time up to 23:59. They can have their locations redrawn from zones,
 * and are written once per expansion copy. The master class and the expansion and reallocation
 * switches come from the job configuration. The reducer's setup initializes a PostgreSQL
 * connection through DBCPLoader and cleanup closes it.
 */
package jp.ac.ut.csis.pflow.mapred;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.pt.parser.IPTMaster;
import jp.ac.ut.csis.pflow.pt.parser.PTLink;
import jp.ac.ut.csis.pflow.pt.parser.PTNode;
import jp.ac.ut.csis.pflow.pt.parser2.APTMaster;
import jp.ac.ut.csis.pflow.pt.parser2.PTLocations;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;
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

public class MapredPTParser2 extends Configured implements Tool, IPgConfig {

	/**
	 * Keys each non-blank line by its first CSV field, so all records sharing that id reach the
	 * same reduce call; the value is the untouched line.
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
			String[] tokens = StrTokenizer.getCSVInstance(line).getTokenArray();
			String pid = tokens[0];
			Text keyOut = new Text(pid);
			context.write(keyOut,value);
		}
	}

	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		/**
		 * Seconds are fixed to 00 in the pattern, so 08:15:42 prints as 08:15:00.
		 */
		protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
		private Text keyOut = new Text();
		private Text valOut = new Text();
		/**
		 * Concrete master type created once per input record; load casts each instance to
		 * APTMaster, so the configured class must also be an APTMaster subclass.
		 */
		private Class<? extends IPTMaster> _cls = null;
		/**
		 * When on, each person is written magFac1 times with distinct derived ids; when off, once.
		 */
		private boolean _expansion = true;
		/**
		 * When on, trip endpoints are redrawn from their zones before each copy is written.
		 */
		private boolean _reallocation = true;
		
		@Override
		protected void setup(Context context) throws IOException,InterruptedException {
			super.setup(context);
			Configuration conf = context.getConfiguration();
			try {
				// The class comes from the "masterclass" setting. If loading fails, the trace is
				// printed and setup fails.
				Class<?> clz = Class.forName(conf.get("masterclass","jp.ac.ut.csis.pflow.pt.parser2.impl.PTMaster08tky"));
				_cls = clz.asSubclass(IPTMaster.class);
			} catch (Exception exp) {
				exp.printStackTrace();
				throw new IllegalStateException(exp);
			}
			// Any value other than a case-insensitive "true" turns a switch off; an absent key
			// leaves it on.
			_expansion = Boolean.parseBoolean(conf.get("expansion", "true"));
			_reallocation = Boolean.parseBoolean(conf.get("reallocation", "true"));
			// Connects to the pflowdataset database on localhost port 5432, taking user and
			// password from pflow.pg.user and pflow.pg.password when they are set.
			DBCPLoader.initPgSQLConnection("localhost", 5432, conf.get("pflow.pg.user", "postgres"), conf.get("pflow.pg.password", "<db-password>"), "pflowdataset", "UTF-8");
		}
	
		@Override
		protected void cleanup(Context context) throws IOException,InterruptedException {
			DBCPLoader.closePgSQLConnection();
			super.cleanup(context);
		}

		@Override
		public void reduce(Text key, Iterable<Text> value, Context context)
				throws java.io.IOException, InterruptedException {
			// load
			List<IPTMaster> data = load(value);
			if (data == null) {
				return;
			}
			//補完処理
			List<String> output = invokeConvert(data);
			if (output == null) {
				return;
			}
			
			//fill line number
			String pid = data.get(0).getPid();
			int n = 1;
			for (String str : output) {
				keyOut.set(String.format("%s_%08d", pid, n++));
				valOut.set(str);
				context.write(keyOut, valOut);
			}
		}
		
		/**
		 * Builds one tab-separated row per subtrip of every trip, repeated for each copy, so the
		 * list holds copies × total subtrips entries. Requires a non-empty list whose first entry
		 * has a numeric pid.
		 */
		private List<String> invokeConvert(List<IPTMaster> masters) {
			long pid = Long.parseLong(masters.get(0).getPid());
			interpolateStays(masters);
			// magFac1 is truncated: 2.7 gives 2 copies, and a value below 1 gives no rows at all.
			int loopCount = _expansion ? (int) masters.get(0).getMagFac1(): 1;
			List<String> result = new ArrayList<String>();
			for (int n = 1; n <= loopCount; n++) {
				if (_reallocation) {
					// Reallocation overwrites the node locations of the shared master objects, so
					// every copy is written with freshly drawn points.
					reallocateZone(masters);
				}
				// The original id fills the high digits: pid 123, copy 2 gives 1230002; ids stay
				// distinct for copies 1 to 9999.
				long newPid = pid * 10000 + n;
				// Prints the original-to-copy id pair on standard output, which lands in the task
				// log, not in the job output.
				System.out.printf("%s,%d%s",
						masters.get(0).getPid(),
						newPid,
						SystemUtils.LINE_SEPARATOR);
				
				// dump
				int tno = 1;
				for (IPTMaster master : masters) {
					StringBuffer buf = new StringBuffer();
					buf.append(master.getHome()).append("\t");
					buf.append(master.getGender()).append("\t");
					buf.append(master.getAge()).append("\t");
					buf.append(master.getWork()).append("\t");
					// An empty office code is written as 0; a non-empty one must parse as an int.
					buf.append(master.getOffice().isEmpty() ? 0 : Integer.parseInt(master.getOffice())).append("\t");
					buf.append(master.getDepZone()).append("\t");
					buf.append(master.getDepFacility()).append("\t");
					buf.append(Reduce.SDF_TS.format(master.getDepTime())).append("\t");
					buf.append(master.getArrZone()).append("\t");
					buf.append(master.getArrFacility()).append("\t");
					buf.append(Reduce.SDF_TS.format(master.getArrTime())).append("\t");
					buf.append(master.getPurpose()).append("\t");
					buf.append(master.getMagFac1()).append("\t");
					buf.append(master.getMagFac2()).append("\t");
					buf.append(newPid).append("\t");
					String face = buf.toString();
					// tno numbers trips within one copy from 1 and starts again for the next copy.
					face = face + String.format("%d\t", tno++);
					
					int sno = 1;
					for (PTLink link : master.listSubtrips()) {
						int tr = link.getLinkObject();
						// Every code above 100 looks up route type 100; others use their last two
						// digits, e.g. 45 looks up 45.
						IPTMaster.RouteType type = master.getRouteType(tr > 100 ? 100 : tr % 100);
						StringBuffer buf2 = new StringBuffer(face);
						buf2.append(master.countSubtrips()).append("\t");
						buf2.append(sno++).append("\t");
						buf2.append(tr % 100).append("\t");
						buf2.append(type.getFlag()).append("\t");
						buf2.append(Reduce.SDF_TS.format(link.getDepNode().getTimeStamp())).append("\t");
						buf2.append(Reduce.SDF_TS.format(link.getArrNode().getTimeStamp())).append("\t");
						buf2.append(link.getDurationInMinute()).append("\t");
						
						PTNode dep = link.getDepNode();
						PTNode arr = link.getArrNode();
						// Node codes are written only for railway and toll-road subtrips; other
						// modes leave both columns empty.
						buf2.append((type.equals(IPTMaster.RouteType.RAILWAY) ||
								     type.equals(IPTMaster.RouteType.TOLLROAD))
								     ? dep.getCode() : "").append("\t");
						buf2.append((type.equals(IPTMaster.RouteType.RAILWAY) ||
								     type.equals(IPTMaster.RouteType.TOLLROAD))
								     ? arr.getCode() : "").append("\t");
						// The trip's own endpoints come first, then the subtrip's, each printed
						// with eight decimals.
						buf2.append(String.format("%3.8f", master.getDepNode().getLat())).append("\t");;
						buf2.append(String.format("%3.8f", master.getDepNode().getLon())).append("\t");;
						buf2.append(String.format("%3.8f", master.getArrNode().getLat())).append("\t");;
						buf2.append(String.format("%3.8f", master.getArrNode().getLon())).append("\t");;
						
						buf2.append(String.format("%3.8f", dep.getLat())).append("\t");;
						buf2.append(String.format("%3.8f", dep.getLon())).append("\t");;
						buf2.append(String.format("%3.8f", arr.getLat())).append("\t");;
						buf2.append(String.format("%3.8f", arr.getLon()));
						result.add(buf2.toString());
					}
				} //for
			} // for expension
			return result;
		}
		
		/**
		 * Redraws points as a chain: the day starts at a point drawn in the first trip's departure
		 * zone with purpose code 99, and each trip departs where the previous one arrived. Home is
		 * drawn once and reused for every going-home trip, stays (purpose 99) keep the previous
		 * point, and a failed draw keeps the existing node and prints a message. The list is
		 * modified in place.
		 */
		private List<IPTMaster> reallocateZone(List<IPTMaster> masters) {
			APTMaster trip0 = APTMaster.class.cast(masters.get(0));
			PTLocations alloc = trip0.getAllocator();

			String pid     = trip0.getPid();
			String home    = trip0.getHome();
			String depzone = trip0.getDepZone();

			PTNode depnode = alloc.allocate(depzone, 99);
			if (depnode == null) {
				depnode = trip0.getDepNode();
				System.out.println(depzone + " >> fail to allocate dep (" + pid + ")");
			}
			// When home is the departure zone, home is a copy of the start point, so a person
			// starting at home returns to the same spot.
			PTNode homenode = home.equals(depzone) ? 
					depnode.clone() : alloc.allocate(home, 99);
			if (homenode == null) {
				// When no point can be drawn in the home zone, resolveZone supplies one.
				homenode = alloc.resolveZone(home);
				System.out.println(home + " >> fail to allocate home (" + pid + ")");
			}

			PTNode prev = depnode;
			for (IPTMaster master : masters) {
				master.getDepNode().setLocation(prev.getLon(), prev.getLat());
				int    purpose = master.getPurpose();
				String arrzone = master.getArrZone();

				PTNode arrnode = null;
				if (ArrayUtils.contains(alloc.getPurposeOfGoingHome(), purpose)) {
					arrnode = homenode;
				} else if (purpose == 99) {	// stay
					arrnode = prev;
				} else {
					arrnode = alloc.allocate(arrzone, purpose);
				}
				if (arrnode == null) {
					arrnode = master.getArrNode();
					System.out.println(arrzone + " >> fail to allocate arr (" + pid + ")");
				}
				master.getArrNode().setLocation(arrnode.getLon(),arrnode.getLat());
				prev = arrnode;
			}

			return masters;
		}
		
		/**
		 * Fills a fresh instance of the configured class from each record through reset, then
		 * sorts by departure time and adds stays. A record whose instantiation fails is printed
		 * and skipped; a class that is not an APTMaster raises ClassCastException.
		 */
		private List<IPTMaster> load(Iterable<Text> value) {
			List<IPTMaster>data = new ArrayList<IPTMaster>();
			Iterator<Text> itr = value.iterator();
			while (itr.hasNext()) {
				try {
					Text txt = itr.next();
					APTMaster master = APTMaster.class.cast(_cls.newInstance());
					master.reset(txt.toString());
					data.add(master);
				} catch (IllegalAccessException exp) {
					exp.printStackTrace();
				} catch (InstantiationException exp) {
					exp.printStackTrace();
				}
			}

			Collections.sort(data, new Comparator<IPTMaster>() {
				@Override
				public int compare(IPTMaster a, IPTMaster b) {
					return a.getDepTime().compareTo(b.getDepTime());
				}
			});
			
			interpolateStays(data);
			return data;
		}
		
		/**
		 * Inserts stay entries (purpose 99, one link of type 97 with no movement) wherever time
		 * passes without a trip. These cover the span from getPFlowDate to the first departure,
		 * each arrival to the next departure, and the last arrival to 23:59. Expects a sorted,
		 * non-empty list and changes it in place.
		 */
		private void interpolateStays(List<IPTMaster> masters) {
			Date dt = masters.get(0).getPFlowDate();
			
			APTMaster temp = null;
			for (int i=0; i < masters.size(); i++) {
				temp = APTMaster.class.cast(masters.get(i));

				// Example: an arrival at 09:00 followed by a departure at 12:30 gives a 210-minute
				// stay at the later trip's departure node.
				if (!dt.equals(temp.getDepTime())) {
					APTMaster stay = temp.clone();
					PTNode node = temp.getDepNode();

					PTLink link = new PTLink(
							new PTNode(dt, node.getLon(), node.getLat(), node.getCode()),
							new PTNode(temp.getDepTime(), node.getLon(),node.getLat(),node.getCode()),
							97, (int)(STPoint.getDuration(dt, temp.getDepTime())/(60*1000))
					);
					stay.setSubtrips(Arrays.asList(new PTLink[]{link}));
					stay.setPurpose(99);
					// The post-increment steps past the inserted stay so the loop does not revisit
					// it; temp stays the real trip.
					masters.add(i++, stay);
				}
				// dt follows the arrival of the last real trip, never of an inserted stay.
				dt = temp.getArrTime();
			}
			
			// 日付またぎ補完
			long te = DateUtils.getFragmentInMinutes(dt, Calendar.DAY_OF_MONTH);
			// 1439 is 23:59 in minutes of the day. An earlier final arrival gets a closing stay at
			// the last trip's arrival node. Seconds of the arrival time are kept.
			if (te != (24 * 60) - 1) {
				// A final arrival at 22:10 gives a 109-minute closing stay up to 23:59.
				dt = DateUtils.setMinutes(DateUtils.setHours(dt, 23), 59);
				APTMaster stay = temp.clone();
				PTNode node = temp.getArrNode();
				PTLink link = new PTLink(
					new PTNode(temp.getArrTime(), node.getLon(), node.getLat(), node.getCode()),
					new PTNode(dt, node.getLon(),node.getLat(),node.getCode()),
					97, (int)(STPoint.getDuration(temp.getArrTime(), dt)/(60*1000))
				);
				stay.setSubtrips(Arrays.asList(new PTLink[]{link}));
				stay.setPurpose(99);
				masters.add(stay);
			}
		}
	}
	
	/**
	 * ToolRunner parses generic options such as -D masterclass=... into the configuration that the
	 * reducer's setup reads.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MapredPTParser2(), args);
		System.exit(res);
	}

	/**
	 * Reads input from args[0] and writes to the output directory args[1]; returns 0 when the job
	 * succeeds and 1 otherwise.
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
