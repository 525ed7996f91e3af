/*
 * Reads a tab-separated trip file line by line, moves each stay to a relocated point, and writes
 * the trips to another file in the same column layout. Whenever the user ID changes, that user's
 * home and office come from the HomeOfficeChecker and are passed through the PgReallocator within
 * REALLOCATION_RADIUS. Each stay then goes to home, office or an allocator point chosen by
 * exploreTarget. Output runs one trip behind the input, so a stay can still change the destination
 * of the trip before it, and format turns a trip back into columns. Lines of one user must be
 * consecutive, since any change of user ID between neighbouring lines starts a new user.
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator.AReallocator;
import jp.ac.ut.csis.pflow.zdcgps.hive.udf.allocator.PgReallocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 空間リロケーションスレッド
 */
public class ZdcGpsReallocationThread2 implements Runnable {
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsReallocationThread2.class);
	/** リロケーション半径 */
	protected static final double REALLOCATION_RADIUS = 200d;

	/**
	 * Owner that gets this thread back through release in the finally block, whether run ends
	 * normally or with an exception.
	 */
	private ZdcGpsReallocationMain2 _mainThread;
	private HomeOfficeChecker _hwChecker;
	private PgReallocator _allocator;
	private File _infile;
	private File _outfile;

	/**
	 * コンストラクタ
	 *
	 * @param mainThread メインスレッド
	 * @param hwChecker 自宅/勤務先判別部
	 * @param pgLoader DB接続
	 * @param infile 入力ファイル
	 * @param outfile 出力ファイル
	 */
	protected ZdcGpsReallocationThread2(ZdcGpsReallocationMain2 mainThread, HomeOfficeChecker hwChecker, PgLoader pgLoader, File infile, File outfile) {
		_mainThread = mainThread;
		_hwChecker = hwChecker;
		_infile = infile;
		_outfile = outfile;

		// Built once per thread over the given connection and set to the AREA_PROB method; it is
		// used for the home, office and stay points.
		_allocator = new PgReallocator(pgLoader);
		_allocator.setMethod(AReallocator.Method.AREA_PROB);
	}

	@Override
	public void run() {
		LOGGER.info(new StringBuilder().append("[start]").append(_infile.getName()).toString());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// prev is the trip that has been read but not yet written; trgt is the relocated point of
		// the latest stay, waiting to become the origin of the next moving trip; home and work
		// belong to the user of prev.
		GpsTripInArray prev = null;
		LonLat work = null, trgt = null, home = null;

		try (
			BufferedReader br = new BufferedReader(new FileReader(_infile));
			BufferedWriter bw = new BufferedWriter(new FileWriter(_outfile));
		) {
			String line = null;
			while ( (line = br.readLine()) != null ) {
				try {
					String[] tokens = line.split("\t");
					// A non-numeric user ID, an unknown transport name or a missing column throws
					// an unchecked exception that this loop does not catch, so it ends run; the
					// streams are closed and finally still releases the thread. Only a
					// ParseException skips a single line.
					int uid = Integer.parseInt(tokens[0]);
					Transport transport = Transport.valueOf(tokens[1]);
					Date dateTs = sdf.parse(tokens[2]);
					Date dateTe = sdf.parse(tokens[3]);
					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tokens[4]);
					// The home/office column is read only for stays, so a moving line may have
					// just five columns.
					GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY) ? GpsTripInArray.HomeOffice.valueOf(tokens[5]) : null;
					// A line with no points is dropped and leaves prev and trgt as they were.
					if ( pointList != null && !pointList.isEmpty() ) {
						// トリップオブジェクトの作成
						GpsTripInArray trip = new GpsTripInArray(tokens[0], transport, pointList, hw);
						if ( transport.equals(Transport.STAY) )
							trip.getOrigin().setTimeSpan(dateTs, dateTe);

						// Same user as the held trip: adjust both trips, then write the held one,
						// because its destination can change only until the next trip has been
						// seen.
						if ( prev != null && StringUtils.equals(prev.getUid(), trip.getUid()) ) {
							if ( trip.isStay() ) {
								LonLat target = exploreTarget(trip, home, work);
								// 静止点が来たら先にリロケーション情報を設定する
								trip.getOrigin().setLocation(target);
								// When two stays follow each other, the earlier stay keeps its own
								// destination; only a moving trip is bent toward the stay.
								if ( !prev.isStay() ) {
									// 静止点の直前が移動の場合は目的地も変更する
									prev.getDestination().setLocation(target);
								}
								trgt = target;
							} else {
								// 静止点ではないときで，静止点があった場合は開始位置を補正済み座標にする
								if ( trgt != null ) {
									// trgt is cleared after one use, so only the first moving trip
									// after a stay starts at the stay's point.
									trip.getOrigin().setLocation(trgt);
									trgt = null;
								}
							}

							bw.write(StringUtils.join(format(prev), "\t"));
							bw.newLine();
							prev = trip;
						} else {
							// The held trip of the previous user can no longer change, so it is
							// written and flushed before the new user's home and office are
							// loaded.
							if ( prev != null && !StringUtils.equals(prev.getUid(), trip.getUid()) ) {
								// 直前に処理していた個人の最後の情報を吐き出す
								bw.write(StringUtils.join(format(prev), "\t"));
								bw.newLine();
								bw.flush();
							}

							// 新しい個人なので自宅/勤務先再処理を行い，必要であれば直近の静止点補正を行う
							trgt = null;
							// trgt was reset above, so a stay point of the previous user never
							// becomes the origin of this user's first trip.
							home = _hwChecker.getHome(uid);
							if ( home != null )
								home = _allocator.reallocate(home, REALLOCATION_RADIUS);
							work = _hwChecker.getOffice(uid);
							if ( work != null )
								work = _allocator.reallocate(work, REALLOCATION_RADIUS);

							if ( trip.isStay() ) {
								LonLat target = exploreTarget(trip, home, work);

								// 静止点が来たら先にリロケーション情報を設定する
								trip.getOrigin().setLocation(target);
								trgt = target;
							}
							prev = trip;
						}
					}
				} catch ( ParseException exp ) {
					LOGGER.error("fail to parse time stamp", exp);
				}
			}

			// The loop writes prev only when a later trip arrives, so the last held trip is
			// written here.
			if ( prev != null ) {
				bw.write(StringUtils.join(format(prev), "\t"));
				bw.newLine();
			}
		} catch ( IOException exp ) {
			LOGGER.error("error", exp);
		} finally {
			// 自分を待合室に返却する
			_mainThread.release(this);
		}
	}

	/**
	 * 補正軌跡整形
	 *
	 * @param trip 軌跡情報
	 */
	private List<String> format(GpsTripInArray trip) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		STPoint org = trip.getOrigin();
		// The start time is the origin's timestamp, or the span start when the origin holds a
		// span; the end time likewise uses the destination's timestamp or span end. Columns are
		// user ID, transport, start, end, trajectory and home/office, with "-" for moving trips.
		Date t0 = org.isTimeStamp() ? org.getTimeStamp() : org.getDtStart();
		STPoint dst = trip.getDestination();
		Date t1 = dst.isTimeStamp() ? dst.getTimeStamp() : dst.getDtEnd();
		GpsTripInArray.HomeOffice hw = trip.getHomeOffice();
		return Arrays.asList(
			trip.getUid(),
			trip.getTransport().toString(),
			sdf.format(t0),
			sdf.format(t1),
			trip.getTrajectoryString(),
			(hw == null) ? "-" : hw.toString()
		);
	}

	/**
	 * リロケーション地点の決定
	 *
	 * @param trip 移動情報
	 * @param home 自宅
	 * @param office 勤務先
	 */
	private LonLat exploreTarget(GpsTripInArray trip, LonLat home, LonLat office) {
		LonLat target = null;

		// Home stays go to the user's relocated home and office stays to the relocated office.
		// When that point is null, or for any other stay, the allocator picks a point from the
		// stay's destination, and a null from it falls back to the destination itself.
		if ( trip.isHome() ) {
			// 自宅では自宅
			target = home;
			if ( target == null ) {
				target = _allocator.reallocate(trip.getDestination());
				if ( target == null )
					target = trip.getDestination();
			}
		} else if ( trip.isOffice() ) {
			// 勤務先では勤務先
			target = office;
			if ( target == null ) {
				target = _allocator.reallocate(trip.getDestination());
				if ( target == null )
					target = trip.getDestination();
			}
		} else {
			// それ以外で分布に応じて
			target = _allocator.reallocate(trip.getDestination());
			if ( target == null )
				target = trip.getDestination();
		}

		return target;
	}
}
