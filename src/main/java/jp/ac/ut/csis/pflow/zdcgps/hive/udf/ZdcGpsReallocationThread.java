package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedWriter;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 空間リロケーションスレッド
 */
public class ZdcGpsReallocationThread implements Runnable {
	/**
	 * Each instance works through one user's trajectory and writes its lines to _writer, which it
	 * locks so lines from threads sharing it do not interleave.
	 */
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsReallocationThread.class);

	/** リロケーション半径 */
	protected static final double REALLOCATION_RADIUS = 200d;

	private ZdcGpsReallocationMain _mainThread;
	private HomeOfficeChecker _hwChecker;
	private PgReallocator _allocator;

	private String _uid;
	private List<List<String>> _traj;
	private BufferedWriter _writer;

	/**
	 * コンストラクタ
	 *
	 * @param mainThread メインスレッド
	 * @param hwChecker 自宅/勤務先判別部
	 * @param pgLoader DB接続
	 * @param uid ユーザID
	 * @param traj 軌跡データ
	 * @param writer 出力
	 */
	protected ZdcGpsReallocationThread(ZdcGpsReallocationMain mainThread, HomeOfficeChecker hwChecker, PgLoader pgLoader, String uid, List<List<String>> traj, BufferedWriter writer) {
		_mainThread = mainThread;
		_hwChecker = hwChecker;

		_uid = uid;
		_traj = traj;
		_writer = writer;

		// Each thread builds its own reallocator over the given loader, always set to AREA_PROB.
		_allocator = new PgReallocator(pgLoader);
		_allocator.setMethod(AReallocator.Method.AREA_PROB);
	}

	@Override
	public void run() {
		LOGGER.info(new StringBuilder().append("[start]").append(_uid).toString());

		try {
			// The user ID must parse as an int. Otherwise run() throws here, before any output; the
			// finally below still releases this thread.
			int id = Integer.parseInt(_uid);

			// 自宅/勤務先しばき
			LonLat home = _hwChecker.getHome(id);
			// Home and office are each moved within REALLOCATION_RADIUS (200) once per user. Every
			// home or office stay of this user then gets the same point.
			if ( home != null )
				home = _allocator.reallocate(home, REALLOCATION_RADIUS);
			LonLat office = _hwChecker.getOffice(id);
			if ( office != null )
				office = _allocator.reallocate(office, REALLOCATION_RADIUS);

			List<List<String>> results = new ArrayList<List<String>>();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			List<GpsTripInArray> tripSegment = new ArrayList<GpsTripInArray>();
			Date datePrevTe = null;
			for ( List<String> tripTokens : _traj ) {
				try {
					// Row layout is transport, start, end, trajectory, and for STAY rows a home/office
					// flag at index 4. A ParseException skips only this row.
					Transport transport = Transport.valueOf(tripTokens.get(0));
					Date dateTs = sdf.parse(tripTokens.get(1));
					Date dateTe = sdf.parse(tripTokens.get(2));
					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tripTokens.get(3));
					GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY) ? GpsTripInArray.HomeOffice.valueOf(tripTokens.get(4)) : null;
					// Rows with no points are dropped and do not advance datePrevTe, so a gap is
					// measured from the last kept row.
					if ( pointList != null && !pointList.isEmpty() ) {
						// トリップデータの日付が途切れた場合はリロケーションにかける
						if ( datePrevTe != null ) {
							// A trip starting on day 12 after one ending on day 10 gives 2 and closes
							// the segment. Consecutive days give 1 and keep it open.
							if ( diffDate(datePrevTe, dateTs) > 1 ) {
								List<GpsTripInArray> reallocArray = reallocate(tripSegment, home, office);
								results.addAll(format(reallocArray));

								// The current trip is added right after the reset, so every segment
								// passed to reallocate is non-empty, which reallocate relies on.
								tripSegment = new ArrayList<GpsTripInArray>();
							}
						}

						GpsTripInArray trip = new GpsTripInArray(_uid, transport, pointList, hw);
						// Only stays get a span on their origin. format reads the start time from it
						// when the origin has no timestamp.
						if ( transport.equals(Transport.STAY) )
							trip.getOrigin().setTimeSpan(dateTs, dateTe);
						tripSegment.add(trip);

						datePrevTe = dateTe;
					}
				} catch ( ParseException exp ) {
					LOGGER.error("fail to parse data", exp);
				}
			}

			if ( tripSegment != null && !tripSegment.isEmpty() ) {
				List<GpsTripInArray> reallocArray = reallocate(tripSegment, home, office);
				results.addAll(format(reallocArray));
			}

			try {
				// Each line is the numeric ID, a 1-based number running across all segments, then the
				// five formatted fields, tab-separated.
				synchronized ( _writer ) {
					int n = 1;
					for ( List<String> out : results ) {
						_writer.write(String.format("%d\t%d\t%s", id, n++, StringUtils.join(out, "\t")));
						_writer.newLine();
						_writer.flush();
					}
				}
			} catch ( IOException exp ) {
				exp.printStackTrace();
			}
		} finally {
			// 自分を待合室に返却する
			_mainThread.release(this);
		}
	}

	/**
	 * 補正軌跡整形
	 *
	 * @param trips 軌跡情報配列
	 */
	private List<List<String>> format(List<GpsTripInArray> trips) {
		// Missing home/office flags are written as "-".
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
	 * @param trips 軌跡情報配列
	 * @param home 自宅
	 * @param office 勤務先
	 */
	private List<GpsTripInArray> reallocate(List<GpsTripInArray> trips, LonLat home, LonLat office) {
		// This keeps a window of three trips: trip0 before, trip1 in the middle, and trip after.
		// The first pass only fills the window, and the first trip has no trip0. When the middle
		// trip is a stay, the previous trip's destination, the stay's destination and the next
		// trip's origin all move to one target, so the path stays joined.
		GpsTripInArray trip0 = null, trip1 = null;

		for ( GpsTripInArray trip : trips ) {
			if ( trip1 == null ) {
				trip0 = trip1;
				trip1 = trip;
				continue;
			}

			if ( trip1.isStay() ) {
				// 静止点の補正
				LonLat target = exploreTarget(trip1, home, office);

				if ( trip0 != null )
					trip0.getDestination().setLocation(target);
				trip1.getDestination().setLocation(target);
				trip.getOrigin().setLocation(target);
			}

			trip0 = trip1;
			trip1 = trip;
		}

		// The last trip has no follower, so only its destination and the one before are moved.
		// trip0 is null when the segment holds a single trip.
		if ( trip1.isStay() ) {
			// 静止点の補正
			LonLat target = exploreTarget(trip1, home, office);
			if ( trip0 != null )
				trip0.getDestination().setLocation(target);
			trip1.getDestination().setLocation(target);
		}

		return trips;
	}

	/**
	 * リロケーション地点の決定
	 *
	 * @param prev トリップ情報
	 * @param home 自宅
	 * @param office 勤務先
	 */
	private LonLat exploreTarget(GpsTripInArray prev, LonLat home, LonLat office) {
		// The per-user point is used if set. Otherwise the allocator picks one from the
		// destination, and failing that the destination itself is kept, so the result is non-null
		// whenever the destination is.
		LonLat target = null;

		if ( prev.isHome() ) {
			// 自宅では自宅
			target = home;
			if ( target == null ) {
				target = _allocator.reallocate(prev.getDestination());
				if ( target == null )
					target = prev.getDestination();
			}
		} else if ( prev.isOffice() ) {
			// 勤務先では勤務先
			target = office;
			if ( target == null ) {
				target = _allocator.reallocate(prev.getDestination());
				if ( target == null )
					target = prev.getDestination();
			}
		} else {
			// それ以外で分布に応じて
			target = _allocator.reallocate(prev.getDestination());
			if ( target == null )
				target = prev.getDestination();
		}

		return target;
	}

	/**
	 * 開始終了日付の差分を日単位で取得
	 *
	 * @param date0 開始日付
	 * @param date1 終了日付
	 */
	private int diffDate(Date date0, Date date1) {
		// Only the calendar day counts. For example, Jan 5 23:00 and Jan 6 01:00 give 6 - 5 = 1.
		long t0 = date0.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		long t1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
		return (int) (t1 - t0);
	}
}
