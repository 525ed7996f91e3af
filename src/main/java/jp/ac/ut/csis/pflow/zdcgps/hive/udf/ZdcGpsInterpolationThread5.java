/*
 * Reads tab-separated trip records from one input file, rebuilds each trip's path and writes it as
 * time-stamped segments to one output file, then reports completion to the parent thread. run
 * parses each line and dispatches on the transport. Stays become two fixed points. Train trips are
 * map-matched against a shared rail network. Other trips are map-matched against road links loaded
 * from the database, but only when the whole trajectory lies inside one of the boundary polygons.
 * Each result is resampled by elapsed time and written as comma-separated start/end rows.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.TrajectoryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.DrmQueryCondition;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.logic.Dijkstra;
import jp.ac.ut.csis.pflow.routing2.logic.DrmLinkCost;
import jp.ac.ut.csis.pflow.routing2.matching.SparseMapMatching;
import jp.ac.ut.csis.pflow.routing2.res.Network;
import jp.ac.ut.csis.pflow.routing2.res.Route;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance handles one input/output file pair and is meant to run on a pool thread; the
 * parent's release must be reached however run ends.
 */
public class ZdcGpsInterpolationThread5 implements Runnable {
	// ロガー
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationThread5.class);

	// 面データアクセス用バッファサイズ
	protected static final double QUERY_WIDTH = 1000.0;

	// 道路近接抽出種別
	protected static final int[] ROAD_TYPES_WIDE_RANGE = {
		1,
		2,
		3,
		4,
		5
	};

	// 親スレッドクラス
	private ZdcGpsInterpolationMain5 _mainThread;

	// DB接続クラス
	private PgLoader _pgLoader;
	/**
	 * Shared loader that queries road links over the connection obtained from _pgLoader.
	 */
	private PgDrmLoader _drmLoader;

	// 鉄道道路ネットワーク
	private Network _railNetwork;

	// 関東圏ポリゴン
	private List<Polygon> _kantoBounds;

	// マップマッチングユニット
	private SparseMapMatching _railMatching;
	/**
	 * Road matcher built on _roadRouting, so it routes with the same link cost whose mode
	 * interpolateRoad switches per trip.
	 */
	private SparseMapMatching _roadMatching;
	/**
	 * Kept as a field so interpolateRoad can reach its DrmLinkCost and change the travel mode.
	 */
	private Dijkstra _roadRouting;

	// 入力ファイル
	private File _infile;

	// 出力ファイル
	private File _outfile;

	/**
	 * コンストラクタ
	 *
	 * @param mainThread 親スレッドクラス
	 * @param pgLoader DB接続クラス
	 * @param drmLoader DRMローダ
	 * @param railNetwork 鉄道道路ネットワーク
	 * @param kantoNetwork 関東圏ネットワーク(未使用)
	 * @param kantoBounds 関東圏ポリゴン
	 * @param infile 入力ファイル
	 * @param outfile 出力ファイル
	 */
	protected ZdcGpsInterpolationThread5(ZdcGpsInterpolationMain5 mainThread, PgLoader pgLoader, PgDrmLoader drmLoader, Network railNetwork, Network kantoNetwork, List<Polygon> kantoBounds, File infile, File outfile) {
		// 親クラス
		_mainThread = mainThread;

		// 各種インスタンス
		_pgLoader = pgLoader;
		// Loaders, rail network and polygons are stored as passed and may be shared with other
		// threads; this class only reads through them.
		_drmLoader = drmLoader;
		_railNetwork = railNetwork;
		_kantoBounds = kantoBounds;

		_infile = infile;
		_outfile = outfile;

		// マップマッチングユニット
		_railMatching = new SparseMapMatching();

		// WALK is only the starting mode; interpolateRoad resets the mode before every road match,
		// and the chosen mode stays in effect until the next road trip.
		_roadRouting = new Dijkstra(new DrmLinkCost(DrmLinkCost.Mode.WALK));
		_roadMatching = new SparseMapMatching(_roadRouting);
	}

	/*
	 * (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		LOGGER.info("[start]" + _infile.getName());

		// Created inside run so each worker has its own formatter, since SimpleDateFormat is not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (
			BufferedReader br = new BufferedReader(new FileReader(_infile));
			BufferedWriter bw = new BufferedWriter(new FileWriter(_outfile));
		) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// A bad date, uid or transport, or a missing field, is logged and skips only that
				// line. release still runs in finally.
				try {
					// Columns are uid, transport, start time, end time, trajectory and, for stays
					// only, a home/office tag.
					String[] tokens = line.split("\t");
					int uid = Integer.parseInt(tokens[0]);

					Transport transport = Transport.valueOf(tokens[1]);
					Date dateTs = sdf.parse(tokens[2]);
					Date dateTe = sdf.parse(tokens[3]);
					List<STPoint> pointList = GpsTripInArray.parseTrajectory(tokens[4]);
					// Column 5 is read only for STAY, so other transports may have just five
					// columns.
					GpsTripInArray.HomeOffice hw = transport.equals(Transport.STAY) ? GpsTripInArray.HomeOffice.valueOf(tokens[5]) : null;
					// A null or empty trajectory writes nothing for that line.
					if (pointList != null && !pointList.isEmpty()) {
						// 復元先データ構造作成
						GpsTripInArray trip = new GpsTripInArray(tokens[0], transport, pointList, hw);
						// The stay's start and end come from columns 2 and 3; interpolateStay
						// reads them back through getDtStart and getDtEnd.
						if (transport.equals(Transport.STAY)) {
							// 滞在情報に時間属性を設定
							trip.getOrigin().setTimeSpan(dateTs, dateTe);
						}

						// 補間処理
						switch (transport) {
							case STAY:
								List<STPoint> stayTraj = interpolateStay(trip);
								export(bw, uid, transport, stayTraj);
								break;
							case TRAIN:
								List<STPoint> railTraj = interpolateRailway(trip);
								export(bw, uid, transport, railTraj);
								break;
							// Covers CAR, BIKE, WALK and any other non-stay, non-train transport.
							default:
								List<STPoint> roadTraj = interpolateRoad(trip);
								export(bw, uid, transport, roadTraj);
								break;
						}
					}
				}
				catch (ParseException | IllegalArgumentException | ArrayIndexOutOfBoundsException exp) {
					LOGGER.error("fail to parse", exp);
				}
			}
		}
		catch (IOException exp) {
			// An I/O failure while opening, reading or writing ends processing of the whole file,
			// not just the current line.
			LOGGER.error("error", exp);
		}
		finally {
			// 親スレッドクラスに終了を通知
			_mainThread.release(this);
		}
	}

	/**
	 * <p>道路データの補間処理
	 *
	 * @param trip トリップ
	 * @return 補完済み軌跡
	 */
	private List<STPoint> interpolateRoad(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		// 始終点を取得
		STPoint ps = trip.getOrigin();
		// The middle DRM query rectangle spans the whole trajectory, intermediate points included.
		STPoint pe = trip.getDestination();
		List<STPoint> traj = trip.getTrajectory();

		// Bounding rectangle of every trajectory point, used for the wide middle query below.
		double[] rect = PgDrmLoader.createRect(traj);

		Network network = null;

		// Only code 1, with all points covered by one polygon, leads to road matching; partial (2)
		// and outside (-1) both fall through to the empty result.
		int type = checkIntersection(traj);
		LOGGER.info(type);
		if (type == 1) {
			// A fresh network per trip, so links loaded for one trip never leak into the next.
			network = new Network(false, true);
			// DRMテーブルアクセス
			try (Connection con = _pgLoader.getConnection()) {
				// 始点側取得(バッファサイズは小さめ)
				network = _drmLoader.load(network, con, new DrmQueryCondition(PgDrmLoader.createRect(ps), QUERY_WIDTH, true));

				// 途中点含む範囲取得(種別に応じてバッファサイズ変更)
				network = _drmLoader.load(network, con, new DrmQueryCondition(rect, QUERY_WIDTH * 2, ROAD_TYPES_WIDE_RANGE, true));

				// 終点側取得(バッファサイズは小さめ)
				network = _drmLoader.load(network, con, new DrmQueryCondition(PgDrmLoader.createRect(pe), QUERY_WIDTH, true));
			} catch (SQLException exp) {
				// On a database error the network keeps whatever the earlier queries loaded, and
				// matching still runs on it.
				LOGGER.error("fail to load", exp);
			}
			List<? extends LonLat> geom = traj;

			// The cast holds because the constructor built _roadRouting with a DrmLinkCost.
			DrmLinkCost linkcost = DrmLinkCost.class.cast(_roadRouting.getLinkCost());
			switch (trip.getTransport()) {
				case CAR:
					// 車の場合
					linkcost.setMode(DrmLinkCost.Mode.VEHICLE);
					break;
				case BIKE:
					// 自転車の場合
					linkcost.setMode(DrmLinkCost.Mode.BIKE);
					break;
				case WALK:
					// 徒歩の場合
					linkcost.setMode(DrmLinkCost.Mode.WALK);
					break;
				// Transports without their own case are costed as vehicles.
				default:
					linkcost.setMode(DrmLinkCost.Mode.VEHICLE);
					break;
			}

			// A null route leaves geom as the raw trajectory.
			Route route = _roadMatching.runSparseMapMatching(network, traj, 3000.0);
			if (route != null) {
				// 道形状再現
				geom = Dijkstra.class.cast(_roadMatching.getRoutingLogic()).fillRouteGeometry(_roadMatching.getMatchingNetwork(), route);
				if (geom == null || geom.isEmpty()) {
					// それでもnullの場合は元シーケンスを利用
					geom = traj;
				}
			}
			// 経過時間に応じて内挿
			return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
		}
		// 関東圏に全て含まれていない場合は、空リストを返す
		return Arrays.asList();
	}

	/**
	 * 道路ネットワークを取得するエリア（関東圏）内に含まれているかチェック
	 * @param traj 軌跡
	 * @return code flag なし：-1 、 一部：2 ; 全部：1
	 */
	private int checkIntersection(List<STPoint> traj) {
		// Stays -1 only if no polygon touches any point.
		int flag = -1;

		MultiPoint mpoint = GeometryUtils.createMultiPoint(traj);

		for (Polygon mPolygon : _kantoBounds) {
			// Returns at the first polygon covering every point. An intersect-only hit just sets 2
			// and scanning continues, so with polygons [partial, full] the result is still 1.
			if (mPolygon.covers(mpoint)) {
				return 1;//包含
			} else if (mPolygon.intersects(mpoint)) {
				flag = 2;
			}
		}
		return flag;
	}

	/**
	 * ＜鉄道データの補間処理＞
	 *
	 * @param trip トリップ
	 * @return 補間済み軌跡
	 */
	private List<STPoint> interpolateRailway(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		// 始終点を取得
		STPoint ps = trip.getOrigin();
		STPoint pe = trip.getDestination();
		List<STPoint> traj = trip.getTrajectory();

		List<? extends LonLat> geom = traj;

		// Uses the rail network passed in at construction, so no database access is needed here.
		Route route = _railMatching.runSparseMapMatching(_railNetwork, traj, 3000.0);
		if (route != null) {
			// 道形状再現
			geom = Dijkstra.class.cast(_railMatching.getRoutingLogic()).fillRouteGeometry(_railMatching.getMatchingNetwork(), route);
			if (geom == null || geom.isEmpty()) {
				// それでもnullの場合は元シーケンスを利用
				geom = traj;
			}
		}

		// 経過時間に応じて内挿
		return TrajectoryUtils.interpolateUnitTime(geom, ps.getTimeStamp(), pe.getTimeStamp());
	}

	/**
	 * ＜滞在データの補間処理＞
	 *
	 * @param trip トリップ
	 * @return 補間済み軌跡
	 */
	private List<STPoint> interpolateStay(GpsTripInArray trip) {
		LOGGER.info(String.format("[%s]%s", trip.getTransport(), trip.getUid()));

		// とりあえず始終点のみ
		STPoint p = trip.getOrigin();
		// Same location at both times, so export writes exactly one row spanning the stay.
		return Arrays.asList(
				new STPoint(p.getDtStart(), p.getLon(), p.getLat()),
				new STPoint(p.getDtEnd(), p.getLon(), p.getLat())
		);
	}

	/**
	 * カンマ区切りで出力(uid, start_time, end_time, lon, lat, trans)
	 *
	 * @param bw writer
	 * @param uid ユーザID
	 * @param trans トランスポート
	 * @param traj 軌跡
	 * @throws IOException
	 */
	private void export(BufferedWriter bw, int uid, Transport trans, List<STPoint> traj) throws IOException {
		// A local formatter again keeps threads from sharing one instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		STPoint prev = null;
		// n points produce n-1 rows, each using the earlier point's coordinates. For A, B, C the
		// rows are A→B and B→C; a list of zero or one point writes nothing.
		for (STPoint p : traj) {
			// uid, start_time, end_time, lon, lat, trans
			if (prev != null) {
				// 始点-終点となるように書き込み
				bw.write(String.format("%d,%s,%s,%.06f,%.06f,%s", uid, sdf.format(prev.getTimeStamp()), sdf.format(p.getTimeStamp()), prev.getLon(), prev.getLat(), trans.toString()));
				bw.newLine();
			}
			prev = p;
		}
		// Flushed per trip so finished trips reach the file even if a later line fails.
		bw.flush();
	}
}
