package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.dbi.PgLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ZdcGPSデータの再配置
 *
 * <p>指定したディレクトリ配下のZdcGPSトリップデータを読み取り再配置する
 *
 * <oL>
 * <li>第１引数：スレッド数
 * <li>第２引数：入力ディレクトリ
 * <li>第３引数：出力ディレクトリ
 * <li>第４引数：自宅・勤務地ファイル
 * </ol>
 *
 */
public class ZdcGpsReallocationMain2 {
	// ロガー
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsReallocationMain2.class);

	// スレッド数
	private int _threadNum;

	// スレッド管理クラス
	private ExecutorService _exService;

	// スレッドリスト
	private List<ZdcGpsReallocationThread2> _threadList;

	// 自宅・勤務地判定, DB接続
	private HomeOfficeChecker _hwChecker;
	private PgLoader _pgLoader;

	/**
	 * メインクラス
	 *
	 * <ol>
	 * <li>[0] スレッド数
	 * <li>[1] 入力ファイルディレクトリ
	 * <li>[2] 出力ディレクトリ
	 * <li>[3] 自宅・勤務地ファイル
	 * </ol>
	 *
	 * @param args コマンド引数
	 */
	public static void main(String[] args) {
		// args[2] is passed to invoke as the output directory.
		int threadNum = Integer.parseInt(args[0]);
		File indir = new File(args[1]);
		File outdir = new File(args[2]);
		File hwFile = new File(args[3]);
		long t0 = System.currentTimeMillis();
		new ZdcGpsReallocationMain2(threadNum).invoke(indir, outdir, hwFile);
		long t1 = System.currentTimeMillis();
		LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
	}

	/**
	 * 親スレッドクラス
	 *
	 * @param threadNum  スレッド数
	 */
	protected ZdcGpsReallocationMain2(int threadNum) {
		// 各スレッドインスタンス生成準備
		_threadNum = threadNum;
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<ZdcGpsReallocationThread2>(_threadNum);

		// 各種インスタンスは init で準備
		_hwChecker = null;
		_pgLoader = null;
	}

	/**
	 * 補完処理実行
	 *
	 * @param indir 入力ディレクトリ
	 * @param outdir 出力ディレクトリ
	 * @param hwFile 自宅・勤務地ファイル
	 */
	protected void invoke(File indir, File outdir, File hwFile) {
		try {
			// 事前準備
			init(hwFile);
			// 複数ファイルを一度に検索
			for (File file : indir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return f.getName().endsWith("_0");
						}
					}
			)) {
				// 再配置対象と提示する
				File outfile = new File(outdir, file.getName());
				append(file, outfile);
			}
			terminate();
		} finally {
			// 後始末
			close();
		}
	}

	/**
	 * 再配置スレッド新規追加
	 *
	 * @param infile 入力ファイル
	 * @param outfile 出力ファイル
	 */
	protected synchronized void append(File infile, File outfile) {
		// スレッド作成＆起動
		ZdcGpsReallocationThread2 thread = new ZdcGpsReallocationThread2(this, _hwChecker, _pgLoader, infile, outfile);
		_threadList.add(thread);
		// The thread is counted before waiting. This blocks until fewer than _threadNum others
		// remain registered.
		while (_threadList.size() > _threadNum) {
			// 定員までスレッド起動
			try {
				wait();
			}
			catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
		_exService.execute(thread);
	}

	/**
	 * スレッド終了通知
	 *
	 * @param thread スレッド
	 */
	protected synchronized void release(ZdcGpsReallocationThread2 thread) {
		// notifyAll wakes both append and terminate waiters.
		_threadList.remove(thread);
		LOGGER.info("[THREADS]" + _threadList.size());
		notifyAll();
	}

	/**
	 * すべてのスレッドが終了するまで待機
	 */
	private synchronized void terminate() {
		// The loop re-checks after every wakeup. An interrupt is logged and waiting resumes.
		while (!_threadList.isEmpty()) {
			LOGGER.info("[TERMINATING]" + _threadList.size());
			try {
				wait();
			}
			catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
	}

	/**
	 * 事前準備
	 */
	private void init(File hwfile) {
		// Both instances are handed to every thread, so they must exist before the first append.
		_hwChecker = new HomeOfficeChecker(hwfile);

		// PG接続インスタンス
		_pgLoader = new PgLoader("localhost", "postgres", "DB_PASSWORD", "pflowdrm");
	}

	/**
	 * 後始末
	 */
	private void close() {
		_exService.shutdown();
		// In the normal path this runs after terminate, so no thread still uses the loader.
		_pgLoader.close();
	}
}
