/*
 * Runs a Hadoop job that groups CSV trip records by their first column and rewrites each group as
 * tab-separated subtrip lines. The mapper keys lines by that id. The reducer builds one trip
 * object per line, using the class named by the masterclass setting, sorts the trips by departure
 * and fills time gaps with purpose-99 stay records. It then writes every subtrip, either once or
 * once per expansion copy; when reallocation is on, each copy's locations are redrawn from zones
 * first. Setup must run before reduce to load the trip class and open the DBCP connection that
 * cleanup closes.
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
import jp.ac.ut.csis.pflow.pt.parser.APTMaster;
import jp.ac.ut.csis.pflow.pt.parser.IPTMaster;
import jp.ac.ut.csis.pflow.pt.parser.PTLink;
import jp.ac.ut.csis.pflow.pt.parser.PTLocations;
import jp.ac.ut.csis.pflow.pt.parser.PTNode;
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

/**
 * Tool entry point: run configures the job, and main passes its result to System.exit.
 */
public class MapredPTParser extends Configured implements Tool, IPgConfig {

	public static class Map extends Mapper<LongWritable, Text, Text, Text> {

		@Override
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString();
			if (StringUtils.isBlank(line)) {
				return;
			}

			// Only the first CSV column is read here; the whole line is forwarded so the trip
			// class can parse it.
			StrTokenizer stk = StrTokenizer.getCSVInstance(line);
			String[] tokens = stk.getTokenArray();
			String pid = tokens[0];

			Text keyOut = new Text(pid);
			context.write(keyOut, value);
		}
	}

	public static class Reduce extends Reducer<Text, Text, Text, Text> {

		/**
		 * Minutes are kept and seconds are always written as 00, so 08:15:42 becomes 08:15:00.
		 */
		protected static final SimpleDateFormat SDF_TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");

		private Text keyOut = new Text();
		private Text valOut = new Text();

		/**
		 * Trip class resolved in setup and instantiated once per input line in load.
		 */
		private Class<? extends IPTMaster> _cls = null;

		/**
		 * When true, each person's trips are written magFac1 times under new ids.
		 */
		private boolean _expansion = true;
		/**
		 * When true, locations are redrawn from their zones before each written copy.
		 */
		private boolean _reallocation = true;

		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			super.setup(context);

			// 出力するフォーマットを指定する
			Configuration conf = context.getConfiguration();

			try {
				 // If the class cannot be loaded or is not an IPTMaster, the stack trace is printed
				 // and setup fails.
				 Class<?> clz = Class.forName(conf.get("masterclass", "jp.ac.ut.csis.pflow.pt.parser.impl.PTMaster08tky"));
				 _cls = clz.asSubclass(IPTMaster.class);
			} catch (Exception exp) {
				exp.printStackTrace();
				throw new IllegalStateException(exp);
			}

			// データセットの拡張処理を実行するかどうか
			_expansion = Boolean.parseBoolean(conf.get("expansion", "true"));
			// 居住地と目的地のゾーンを再割当するかどうか
			_reallocation = Boolean.parseBoolean(conf.get("reallocation", "true"));

			// Opens the DBCP PostgreSQL connection that cleanup closes.
			DBCPLoader.initPgSQLConnection(PG_HOST, PG_PORT, PG_USER, PG_PASS, PG_DB, PG_ENC);
		}

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			DBCPLoader.closePgSQLConnection();
			super.cleanup(context);
		}

		@Override
		public void reduce(Text key, Iterable<Text> value, Context context)
				throws IOException, InterruptedException {

			List<IPTMaster> data = load(value);
			if (data == null) {
				return;
			}

			// トリップの拡張
			List<String> output = invokeConvert(data);
			if (output == null) {
				return;
			}
			// 出力
			String pid = data.get(0).getPid();
			int n = 1;
			for (String str : output) {
				// n runs across all copies and subtrips of the person, so pid 123 gives
				// 123_00000001, 123_00000002 and so on.
				keyOut.set(String.format("%s_%08d", pid, n++));
				valOut.set(str);

				context.write(keyOut, valOut);
			}
		}

		/**
		 * トリップを拡張して文字列のリストを返す
		 * @param masters
		 * @return
		 */
		private List<String> invokeConvert(List<IPTMaster> masters) {
			// The id must parse as a long, because every new id is derived from it.
			long pid = Long.parseLong(masters.get(0).getPid());

			// 滞在箇所を補間する
			interpolateStays(masters);

			// トリップを拡張する
			int loopCount = _expansion ? (int) masters.get(0).getMagFac1() : 1;

			List<String> result = new ArrayList<>();
			for (int n = 1; n <= loopCount; n++) {
				// 居住地と滞在箇所のゾーンを再割当する
				if (_reallocation) {
					// Moves the trip objects' nodes in place before this copy is formatted. A
					// failed allocation therefore keeps the location left by the previous copy.
					reallocateZone(masters);
				}

				// For example, pid 42 and copy 2 give 420002.
				long newPid = pid * 10000L + n;

				// Prints the old-to-new id mapping to standard output, one line per copy.
				System.out.printf("%s,%d%s",
						masters.get(0).getPid(),
						newPid,
						SystemUtils.LINE_SEPARATOR);

				int tno = 1;
				for (IPTMaster master : masters) {
					// Fields shared by every subtrip line of this trip. An empty office becomes 0;
					// otherwise it must parse as an int.
					StringBuffer buf = new StringBuffer();
					buf.append(master.getHome()).append("\t");
					buf.append(master.getGender()).append("\t");
					buf.append(master.getAge()).append("\t");
					buf.append(master.getWork()).append("\t");
					buf.append(master.getOffice().isEmpty() ? 0 : Integer.parseInt(master.getOffice())).append("\t");
					buf.append(master.getDepZone()).append("\t");	// ORIGINCITYCODE
					buf.append(master.getDepFacility()).append("\t");	// ORIGINLOCTYPE
					buf.append(SDF_TS.format(master.getDepTime())).append("\t");		// ORIGINTIME
					buf.append(master.getArrZone()).append("\t");	// DESTCITYCODE
					buf.append(master.getArrFacility()).append("\t");		// DESTLOCTYPE
					buf.append(SDF_TS.format(master.getArrTime())).append("\t");	// DESTTIME
					buf.append(master.getPurpose()).append("\t"); 	// PurposeCODE
					buf.append(master.getMagFac1()).append("\t");	// WeightHome
					buf.append(master.getMagFac2()).append("\t");	// WeightOffice
					buf.append(newPid).append("\t");	// UserCode
					String face = buf.toString();

					// header
					face += String.format("%d\t", tno++);      // TID
					int sno = 1;
					for (PTLink link : master.listSubtrips()) {
						int tr = link.getLinkObject();
						// Codes above 100 look up route type 100, and others use their remainder:
						// 205 gives 100, 45 gives 45, and exactly 100 gives 0.
						IPTMaster.RouteType type = master.getRouteType(tr > 100 ? 100 : tr % 100);

						StringBuffer buf2 = new StringBuffer(face);
						buf2.append(master.countSubtrips()).append("\t");	// number of subtrips
						buf2.append(sno++).append("\t");	// sid
						// The written mode is the remainder, so 205 is written as 5.
						buf2.append(tr % 100).append("\t");	// category of transpotation method
						buf2.append(type.getFlag()).append("\t");	// category of routes
						buf2.append(SDF_TS.format(link.getDepNode().getTimeStamp())).append("\t");	// o_time
						buf2.append(SDF_TS.format(link.getArrNode().getTimeStamp())).append("\t");	// d_time
						buf2.append(link.getDurationInMinute()).append("\t");	// min_need
						PTNode dep = link.getDepNode();
						PTNode arr = link.getArrNode();
						// Node codes are written only for railway and toll-road subtrips; all
						// other route types get an empty field.
						buf2.append(type.equals(IPTMaster.RouteType.RAILWAY) || type.equals(IPTMaster.RouteType.TOLLROAD) ? dep.getCode() : "").append("\t");	// o_code
						buf2.append(type.equals(IPTMaster.RouteType.RAILWAY) || type.equals(IPTMaster.RouteType.TOLLROAD) ? arr.getCode() : "").append("\t");	// d_code
						// The first four coordinates belong to the whole trip and the last four to
						// this subtrip. All use eight decimals, with latitude before longitude in
						// each pair.
						buf2.append(String.format("%3.8f", master.getDepNode().getLat())).append("\t");	// from_x
						buf2.append(String.format("%3.8f", master.getDepNode().getLon())).append("\t");	// from_y
						buf2.append(String.format("%3.8f", master.getArrNode().getLat())).append("\t");	// to_x
						buf2.append(String.format("%3.8f", master.getArrNode().getLon())).append("\t");	// to_y
						buf2.append(String.format("%3.8f", dep.getLat())).append("\t");	// o_x
						buf2.append(String.format("%3.8f", dep.getLon())).append("\t");	// o_y
						buf2.append(String.format("%3.8f", arr.getLat())).append("\t");	// d_x
						buf2.append(String.format("%3.8f", arr.getLon()));	// d_y

						result.add(buf2.toString());
					}
				}
			}

			return result;
		}

		/**
		 * ゾーンを再割り当ったリストを返す
		 * @param masters
		 * @return
		 */
		private List<IPTMaster> reallocateZone(List<IPTMaster> masters) {
			// The first trip's allocator serves every trip of the person. The cast fails unless
			// the trip class extends APTMaster.
			APTMaster trip0 = APTMaster.class.cast(masters.get(0));
			PTLocations alloc = trip0.getAllocator();
			String pid = trip0.getPid();

			// 居住地と出発地を再割り当て
			String home = trip0.getHome();
			String depzone = trip0.getDepZone();
			// The departure point is drawn with purpose 99. If allocation returns null, the trip's
			// current node is kept and a message is printed.
			PTNode depnode = alloc.allocate(depzone, 99);
			if (depnode == null) {
				depnode = trip0.getDepNode();
				System.out.println(new StringBuilder()
								.append(depzone)
								.append(" >> fail to allocate dep (")
								.append(pid)
								.append(")").toString());
			}

			// Home reuses the departure point when the two zones match; otherwise it is drawn on
			// its own, falling back to resolveZone.
			PTNode homenode = home.equals(depzone) ? depnode.clone() : alloc.allocate(home, 99);
			if (homenode == null) {
				homenode = alloc.resolveZone(home);
				System.out.println(new StringBuilder()
								.append(home)
								.append(" >> fail to allocate home (")
								.append(pid)
								.append(")").toString());
			}

			// 再割り当て
			PTNode prev = depnode;
			// Chains the trips by moving each departure to the previous arrival, so consecutive
			// trips meet at one point.
			for (IPTMaster master : masters) {
				master.getDepNode().setLocation(prev.getLon(), prev.getLat()); // 出発地を固定化

				int purpose = master.getPurpose();

				String arrzone = master.getArrZone();
				PTNode arrnode = null;
				// Going-home purposes end at the home node, stays (99) remain at the previous
				// point, and other purposes are drawn in the arrival zone.
				if (ArrayUtils.contains(alloc.getPurposeOfGoingHome(), purpose)) {
					arrnode = homenode;
				} else if (purpose == 99) {
					arrnode = prev;
				} else {
					arrnode = alloc.allocate(arrzone, purpose);
				}

				if (arrnode == null) {
					arrnode = master.getArrNode();
					System.out.println(new StringBuilder()
									.append(arrzone)
									.append(" >> fail to allocate arr (")
									.append(pid)
									.append(")").toString());
				}

				// Only the coordinates are copied into the trip's own arrival node; prev keeps the
				// chosen node for the next trip.
				master.getArrNode().setLocation(arrnode.getLon(), arrnode.getLat());
				prev = arrnode;
			}

			return masters;
		}

		/**
		 * テキストデータをロード
		 * @param value
		 * @return
		 */
		private List<IPTMaster> load(Iterable<Text> value) {
			List<IPTMaster> data = new ArrayList<IPTMaster>();

			Iterator<Text> itr = value.iterator();
			while (itr.hasNext() ) {
				Text txt = itr.next();
				try {
					// Each line gets a new instance filled by reset. A line whose instance cannot
					// be created is skipped after its stack trace is printed.
					APTMaster master = APTMaster.class.cast(_cls.newInstance());
					master.reset(txt.toString());
					data.add(master);
				} catch (IllegalAccessException | InstantiationException exp) {
					exp.printStackTrace();
				}
			}

			// 出発時間のSort
			Collections.sort(data, new Comparator<IPTMaster>(){
				@Override
				public int compare(IPTMaster o1, IPTMaster o2) {
					return o1.getDepTime().compareTo(o2.getDepTime());
				}
			});

			interpolateStays(data);

			return data;
		}

		/**
		 * 滞在を挿入する
		 * @param masters
		 */
		private void interpolateStays(List<IPTMaster> masters) {

			// dt marks how far the timeline has reached; it starts at the date returned by
			// getPFlowDate.
			Date dt = masters.get(0).getPFlowDate();
			APTMaster temp = null;
			for (int i = 0; i < masters.size(); i++) {
				temp = APTMaster.class.cast(masters.get(i));
				// No gap here: this trip departs exactly when the previous one arrived, so dt just
				// advances.
				if (dt.equals(temp.getDepTime())) {
					dt = temp.getArrTime();
					continue;
				}

				// The stay copies this trip's attributes and sits at its departure node from dt
				// until the departure time, with link code 97 and purpose 99.
				APTMaster stay = temp.clone();
				PTNode node = temp.getDepNode();
				// The integer division by 60000 truncates, so 90000 gives 1.
				PTLink link = new PTLink(
						new PTNode(dt, node.getLon(), node.getLat(), node.getCode()),
						new PTNode(temp.getDepTime(), node.getLon(), node.getLat(), node.getCode()),
						97,
						(int) (STPoint.getDuration(dt, temp.getDepTime()) / 60000));

				stay.setSubtrips(Arrays.asList(link));
				stay.setPurpose(99);
				// Inserting at i shifts the current trip to i+1; the post-increment plus the loop
				// step land past it. For example, inserting at 2 puts the trip at 3, and the next
				// i is 4.
				masters.add(i++, stay);

				dt = temp.getArrTime();
			}


			// 最終トリップの到着から23:59まで滞在を追加する
			long te = DateUtils.getFragmentInMinutes(dt, Calendar.DATE);
			if (te != 1439) {
				// Sets 23:59 on the last arrival's date, keeping dt's seconds and milliseconds.
				dt = DateUtils.setMinutes(DateUtils.setHours(dt, 23), 59);

				// The closing stay copies the last trip (temp) and sits at its arrival node until
				// 23:59.
				APTMaster stay = temp.clone();
				PTNode node = temp.getArrNode();
				PTLink link = new PTLink(
						new PTNode(temp.getArrTime(), node.getLon(), node.getLat(), node.getCode()),
						new PTNode(dt, node.getLon(), node.getLat(), node.getCode()),
						97,
						(int) (STPoint.getDuration(temp.getArrTime(), dt) / 60000));

				stay.setSubtrips(Arrays.asList(link));
				stay.setPurpose(99);
				masters.add(stay);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MapredPTParser(), args);
		System.exit(res);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.hadoop.util.Tool#run(java.lang.String[])
	 */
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

	    // args[0] is the input path and args[1] the output directory. The method returns 0 on
	    // success and 1 otherwise.
	    FileInputFormat.setInputPaths(job, new Path(args[0]));
	    FileOutputFormat.setOutputPath(job, new Path(args[1]));

	    boolean result = job.waitForCompletion(true);
	    return result ? 0 : 1;
	}
}
