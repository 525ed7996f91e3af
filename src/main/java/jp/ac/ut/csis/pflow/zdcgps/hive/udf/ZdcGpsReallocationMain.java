/*
 * Reads a tab-separated file of uid and bracketed GPS array per line, breaks each array into CSV
 * token lists, and hands every user to a ZdcGpsReallocationThread on a fixed pool. append and
 * release bound the number of live threads with wait/notifyAll on this object, and terminate
 * blocks until every thread has called release. Output goes to _threadNum files, given to new
 * threads in turn. init must run before any append, because append reads the writers, checker and
 * loader it creates.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.dbi.PgLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ZdcGPSデータの再配置
 *
 * <p>指定したファイルのZdcGPSトリップデータを読み取り再配置する
 *
 * <oL>
 * <li>第１引数：スレッド数
 * <li>第２引数：入力ファイル
 * <li>第３引数：出力ディレクトリ
 * <li>第４引数：自宅・勤務地ファイル
 * </ol>
 *
 */
public class ZdcGpsReallocationMain {
	// ロガー
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsReallocationMain.class);

	// スレッド数
	private int _threadNum;

	// スレッド管理クラス
	private ExecutorService _exService;

	// スレッドリスト
	private List<ZdcGpsReallocationThread> _threadList;

	// 自宅・勤務地判定, DB接続
	private HomeOfficeChecker _hwChecker;
	/**
	 * Null until init runs; passed by reference to every thread.
	 */
	private PgLoader _pgLoader;

	// 出力ファイル
	private List<BufferedWriter> _writers;
	/**
	 * Index of the writer the next thread will get.
	 */
	private int _index = 0;

	/**
	 * メインクラス
	 *
	 * <ol>
	 * <li>[0] スレッド数
	 * <li>[1] 入力ファイル
	 * <li>[2] 出力ディレクトリ
	 * <li>[3] 自宅・勤務地ファイル
	 * </ol>
	 *
	 * @param args コマンド引数
	 */
	public static void main(String[] args) {
		// Arguments are read positionally; too few or a non-numeric thread count fails here before
		// any work starts.
		int threadNum = Integer.parseInt(args[0]);
		File inFile = new File(args[1]);
		File outdir = new File(args[2]);
		File hwFile = new File(args[3]);
		long t0 = System.currentTimeMillis();
		new ZdcGpsReallocationMain(threadNum).invoke(inFile, outdir, hwFile);
		long t1 = System.currentTimeMillis();
		LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
	}

	/**
	 * 親スレッドクラス
	 *
	 * @param threadNum  スレッド数
	 */
	protected ZdcGpsReallocationMain(int threadNum) {
		// 各スレッドインスタンス生成準備
		_threadNum = threadNum;
		// Pool size equals the live-thread cap that append enforces.
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<ZdcGpsReallocationThread>(_threadNum);

		// 出力先・各種インスタンスは init で準備
		_writers = new ArrayList<BufferedWriter>(_threadNum);
		_hwChecker = null;
		_pgLoader = null;
	}

	/**
	 * 補完処理実行
	 *
	 * @param inFile 入力ファイル
	 * @param outdir 出力ディレクトリ
	 * @param hwFile 自宅・勤務地ファイル
	 */
	protected void invoke(File inFile, File outdir, File hwFile) {
		// The outer catch sees only init's IOException; read failures are rethrown unchecked past
		// it.
		try {
			// 出力ファイルの準備
			init(outdir, hwFile);
			try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					String[] tokens = line.split("\t");
					String uid = tokens[0];
					String array = tokens[1];

					List<List<String>> values = new ArrayList<List<String>>();
					// Drops the first two and last three characters of the field, then splits on
					// "],[" keeping empty pieces. For a 20-character field, characters 2 through
					// 16 are kept.
					for (String val : StringUtils.splitByWholeSeparatorPreserveAllTokens(array.substring(2, array.length() - 3), "],[")) {
						// 連結済みGPSデータを解析
						List<String> strs = StrTokenizer.getCSVInstance(val).getTokenList();
						values.add(strs);
					}

					// 再配置対象と提示する
					append(uid, values);
				}
				// Reached only after the whole file is read, so no new threads start while it
				// waits.
				terminate();
			} catch (IOException exp) {
				LOGGER.error("error", exp);
				// Rethrown unchecked so it leaves invoke after the finally block runs close.
				throw new UncheckedIOException(exp);
			}
		} catch (IOException exp) {
			LOGGER.error("fail to load", exp);
		} finally {
			try {
				// 後始末
				close();
			} catch (IOException exp) {
				LOGGER.error("fail to load", exp);
			}
		}
	}

	/**
	 * 再配置スレッド新規追加
	 *
	 * @param uid ユーザID
	 * @param traj 連結済みGPSデータ
	 */
	protected synchronized void append(String uid, List<List<String>> traj) {
		// スレッド作成＆起動
		ZdcGpsReallocationThread thread = new ZdcGpsReallocationThread(this, _hwChecker, _pgLoader, uid, traj, _writers.get(_index));
		// The new thread is counted before waiting, so at most _threadNum threads, this one
		// included, are in the list once the loop exits.
		_threadList.add(thread);
		while (_threadList.size() > _threadNum) {
			// 定員までスレッド起動
			try {
				// wait releases this monitor, letting finishing threads enter release and notify.
				wait();
			}
			catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
		// Cycles 0, 1, …, _threadNum-1, 0; with 3 threads the writers go 0, 1, 2, 0.
		_index = ++_index % _threadNum;
		// Submitted only after the cap allows it, so the pool's queue stays short.
		_exService.execute(thread);
	}

	/**
	 * スレッド終了通知
	 *
	 * @param thread スレッド
	 */
	protected synchronized void release(ZdcGpsReallocationThread thread) {
		// Must be called exactly once by each thread, or append and terminate can wait forever.
		_threadList.remove(thread);
		LOGGER.info("[THREADS]" + _threadList.size());
		// Wakes both a blocked append and terminate.
		notifyAll();
	}

	/**
	 * すべてのスレッドが終了するまで待機
	 */
	private synchronized void terminate() {
		// Loops because notifyAll fires on every release, not only on the last one.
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
	 *
	 * @throws IOException
	 */
	private void init(File outdir, File hwfile) throws IOException {
		for (int i = 0; i < _threadNum; i++) {
			// Files are numbered by index, e.g. realloc_output002.tsv for i = 2.
			File outfile = new File(outdir, String.format("realloc_output%03d.tsv", i));
			_writers.add(new BufferedWriter((new FileWriter(outfile))));
		}

		_hwChecker = new HomeOfficeChecker(hwfile);

		// PG接続インスタンス
		_pgLoader = new PgLoader("localhost", "postgres", "DB_PASSWORD", "pflowdrm");
	}

	/**
	 * 後始末
	 *
	 * @throws IOException
	 */
	private void close() throws IOException {
		// shutdown does not wait; terminate already waited for every registered thread on the
		// normal path.
		_exService.shutdown();
		for (int i = 0; i < _threadNum; i++) {
			_writers.get(i).close();
		}
	}
}
