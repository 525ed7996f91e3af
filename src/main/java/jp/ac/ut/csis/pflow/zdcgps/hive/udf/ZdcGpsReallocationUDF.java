/*
 * Hive UDF that takes one user's trips as rows of strings and returns them with stays moved to
 * relocated points; main runs the same logic over a file for debugging. evaluate parses each row
 * into a GpsTripInArray and cuts the list into segments wherever consecutive trips are more than
 * one calendar day apart. Each segment goes to reallocate, which asks exploreTarget for each
 * stay's point and moves the stay and its successor there, and format turns the result back into
 * rows in input order. The home/office checker and the database connection are static, created on
 * the first call and shared by all later calls in the JVM.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator.AReallocator;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator.PgReallocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * 移動スパンベースの軌跡情報をリロケーションする
 */
public class ZdcGpsReallocationUDF extends UDF {
	/** ロギング */
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsReallocationUDF.class);
	/** リロケーション半径 */
	protected static final double REALLOCATION_RADIUS = 200d;
	/** 自宅/勤務先判定器 */
	protected static HomeOfficeChecker HW_CHECKER = null;
	/** PostGIS接続 */
	protected static PgLoader PG_LOADER = null;

	/**
	 * デバッグ
	 *
	 * @param argv 入力ファイル，出力ファイル，自宅/勤務先情報設定ファイル
	 */
	public static void main(String[] argv) throws IOException {
		// argv holds the input file, the output file and the home/office file, in that order.
		File infile = new File(argv[0]);
		File outfile = new File(argv[1]);
		System.out.println(infile.getAbsolutePath());

		try (
			BufferedReader br = new BufferedReader(new FileReader(infile));
			BufferedWriter bw = new BufferedWriter(new FileWriter(outfile));
		) {
			String line = null;
			while ( (line = br.readLine()) != null ) {
				String[] tokens = line.split("\t");
				String uid = tokens[0];
				String array = tokens[1];
				System.out.println(uid);

				List<List<String>> values = new ArrayList<List<String>>();
				// Drops the first two and last three characters of the array column, then splits
				// on the whole separator "],[" while keeping empty pieces; each piece is read as
				// one CSV record to form a trip row.
				String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(array.substring(2, array.length() - 3), "],[");
				for ( String val : vals ) {
					List<String> strs = StrTokenizer.getCSVInstance(val).getTokenList();
					values.add(strs);
				}
				// A new UDF object per line costs little, because the checker and the connection
				// live in static fields.
				List<List<String>> output = new ZdcGpsReallocationUDF().evaluate(uid, values, argv[2]);

				StringBuffer buf = new StringBuffer();
				for ( List<String> out : output )
					buf.append(",[").append(StringUtils.join(out, ",")).append("]\n");
				bw.write(new StringBuilder().append(uid).append("\t").append(buf.substring(1)).toString());
				bw.newLine();
			}
		} catch ( IOException exp ) {
			LOGGER.error("error", exp);
			throw exp;
		}
	}

	/**
	 * コンストラクタ
	 */
	public ZdcGpsReallocationUDF() {}

	/**
	 * UDFのエントリポイント
	 *
	 * @param uid ユーザID
	 * @param trips 当該日の移動情報配列
	 * @param hwfile 自宅/勤務先情報設定ファイル
	 * @return リロケーション後の移動情報配列
	 */
	@Description(
		name = "f_ZdcReallocate",
		value = "",
		extended = ""
	)
	public List<List<String>> evaluate(String uid, List<List<String>> trips, String hwfile) {
		// Lazy static setup: hwfile matters only on the first call, and later calls reuse that
		// checker whatever file they name.
		if ( HW_CHECKER == null )
			HW_CHECKER = new HomeOfficeChecker(new File(hwfile));

		if ( PG_LOADER == null )
			PG_LOADER = new PgLoader("localhost", "postgres", "YOUR_PASSWORD", "pflowdrm");

		// A new allocator for each call, set to the AREA_PROB method, over the shared connection.
		PgReallocator allocator = new PgReallocator(PG_LOADER);
		allocator.setMethod(AReallocator.Method.AREA_PROB);

		// uid must parse as an int; otherwise NumberFormatException reaches the caller.
		int id = Integer.parseInt(uid);

		// 自宅/勤務先しばき
		LonLat home = HW_CHECKER.getHome(id);
		// Home and office are relocated within REALLOCATION_RADIUS once per call and reused for
		// every stay of this user.
		if ( home != null )
			home = allocator.reallocate(home, REALLOCATION_RADIUS);
		LonLat office = HW_CHECKER.getOffice(id);
		if ( office != null )
			office = allocator.reallocate(office, REALLOCATION_RADIUS);

		List<List<String>> results = new ArrayList<List<String>>();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<GpsTripInArray> tripSegment = new ArrayList<GpsTripInArray>();
		Date datePrevTe = null;
		for ( List<String> tripTokens : trips ) {
			try {
				String strMode = tripTokens.get(0);
				String strTs = tripTokens.get(1);
				String strTe = tripTokens.get(2);
				String strTraj = tripTokens.get(3);
				// Every row needs five elements, since the fifth is read before the transport is
				// known, even though only stays use it; a shorter row throws an exception that is
				// not caught here.
				String strHW = tripTokens.get(4);
				Transport transport = Transport.valueOf(strMode);
				Date dateTs = sdf.parse(strTs);
				Date dateTe = sdf.parse(strTe);
				List<STPoint> pointList = GpsTripInArray.parseTrajectory(strTraj);
				GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY) ? GpsTripInArray.HomeOffice.valueOf(strHW) : null;
				// Rows without points are skipped and do not move datePrevTe.
				if ( pointList != null && !pointList.isEmpty() ) {
					// トリップデータの日付が途切れた場合はリロケーションにかける
					if ( datePrevTe != null ) {
						// diffDate counts calendar days, not 24-hour spans: a trip ending on epoch
						// day 100 followed by one starting on day 101 stays in the segment
						// (difference 1), while a start on day 102 gives 2 and closes it. The
						// segment is never empty here, because datePrevTe is set only after a trip
						// is added.
						if ( diffDate(datePrevTe, dateTs) > 1 ) {
							List<GpsTripInArray> orgArray1 = reallocate(tripSegment, allocator, home, office);
							results.addAll(format(orgArray1));

							tripSegment = new ArrayList<GpsTripInArray>();
						}
					}

					GpsTripInArray trip = new GpsTripInArray(uid, transport, pointList, hw);
					// A stay's origin gets the row's start and end times, which format later reads
					// back.
					if ( transport.equals(Transport.STAY) )
						trip.getOrigin().setTimeSpan(dateTs, dateTe);
					tripSegment.add(trip);

					datePrevTe = dateTe;
				}
			} catch ( ParseException exp ) {
				LOGGER.error("fail to parse data", exp);
			}
		}

		// The guard keeps an empty list away from reallocate, which reads its last trip after its
		// loop.
		if ( tripSegment != null && !tripSegment.isEmpty() ) {
			List<GpsTripInArray> orgArray1 = reallocate(tripSegment, allocator, home, office);
			results.addAll(format(orgArray1));
		}

		return results;
	}

	/**
	 * 開始終了日付の差分を日単位で取得
	 *
	 * @param date0 開始日付
	 * @param date1 終了日付
	 */
	private int diffDate(Date date0, Date date1) {
		// Both dates become local dates in the JVM's default time zone and their epoch days are
		// subtracted; a negative result means date1 falls on an earlier day.
		long t0 = date0.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		long t1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		return (int) (t1 - t0);
	}

	/**
	 * 補正軌跡整形
	 *
	 * @param trips 軌跡情報配列
	 */
	private List<List<String>> format(List<GpsTripInArray> trips) {
		List<List<String>> output = new ArrayList<List<String>>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for ( GpsTripInArray trip : trips ) {
			STPoint org = trip.getOrigin();
			Date t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();
			STPoint dst = trip.getDestination();
			Date t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
			GpsTripInArray.HomeOffice hw = trip.getHomeOffice();
			output.add(Arrays.asList(
				trip.getTransport().toString(),
				sdf.format(t0),
				sdf.format(t1),
				trip.getTrajectoryString(),
				(hw == null) ? "-" : hw.toString()
			));
		}

		return output;
	}

	/**
	 * 軌跡補正しバッファ
	 *
	 * @param array 軌跡情報配列
	 * @param allocator PgReallocator
	 * @param home 自宅
	 * @param office 勤務先
	 */
	private List<GpsTripInArray> reallocate(List<GpsTripInArray> array, PgReallocator allocator, LonLat home, LonLat office) {
		// Walks the list one trip behind. When the held trip is a stay, its destination and the
		// next trip's origin both move to one target, so the path stays joined. For example, in
		// move, stay, move, the stay's destination and the second move's origin are moved, while
		// the first move is left as it is. Trips are changed in place and the same list is
		// returned.
		GpsTripInArray prev = null;

		for ( GpsTripInArray tripped : array ) {
			if ( prev == null ) {
				prev = tripped;
				continue;
			}

			if ( prev.isStay() ) {
				// 静止点の補正
				LonLat target = exploreTarget(allocator, prev, home, office);

				prev.getDestination().setLocation(target);
				tripped.getOrigin().setLocation(target);
			}

			prev = tripped;
		}

		// The final trip has no successor, so a final stay moves only its own destination.
		if ( prev.isStay() ) {
			// 静止点の補正
			LonLat target = exploreTarget(allocator, prev, home, office);
			prev.getDestination().setLocation(target);
		}

		return array;
	}

	/**
	 * リロケーション地点の決定
	 *
	 * @param allocator PgReallocator
	 * @param trip トリップ情報
	 * @param home 自宅
	 * @param office 勤務先
	 */
	private LonLat exploreTarget(PgReallocator allocator, GpsTripInArray trip, LonLat home, LonLat office) {
		LonLat target = null;

		// Home stays take the relocated home and office stays the relocated office; when that is
		// null, or for any other stay, the allocator works from the destination, and a null from
		// it falls back to the destination itself.
		if ( trip.isHome() ) {
			// 自宅では自宅
			target = home;
			if ( target == null ) {
				target = allocator.reallocate(trip.getDestination());
				if ( target == null )
					target = trip.getDestination();
			}
		} else if ( trip.isOffice() ) {
			// 勤務先では勤務先
			target = office;
			if ( target == null ) {
				target = allocator.reallocate(trip.getDestination());
				if ( target == null )
					target = trip.getDestination();
			}
		} else {
			// それ以外で分布に応じて
			target = allocator.reallocate(trip.getDestination());
			if ( target == null )
				target = trip.getDestination();
		}

		return target;
	}
}
