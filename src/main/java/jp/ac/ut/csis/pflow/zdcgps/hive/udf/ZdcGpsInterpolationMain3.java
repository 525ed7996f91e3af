/*
 * Runs one interpolation task per input file whose name ends in _0 on a fixed thread pool, each
 * writing to a same-named file in the output directory. init loads only the rail network, and
 * every task gets the database loader, the road loader and that network. _threadList, guarded by
 * this object's monitor, limits submitted tasks: append blocks while it holds more than
 * _threadNum, release shrinks it and wakes waiters, and terminate waits for it to empty before
 * close.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsInterpolationMain3 {

    private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationMain3.class);

    /**
     * Positional arguments: thread count, input directory, output directory.
     */
    public static void main(String[] args) {
        final int threadNum = Integer.parseInt(args[0]);
        final File indir = new File(args[1]);
        final File outdir = new File(args[2]);
        final long t0 = System.currentTimeMillis();
        new ZdcGpsInterpolationMain3(threadNum)
            .invoke(indir, outdir);
        final long t1 = System.currentTimeMillis();
        LOGGER.info(String.format("[ALL DONE] %.03f (sec)", ((t1 - t0) / (double) 1000)));
    }

    private int _threadNum;
    private ExecutorService _exService;
    private List<ZdcGpsInterpolationThread3> _threadList;
    private PgLoader _pgLoader;
    private Network _railNetwork;
    private PgDrmLoader _drmLoader;

    protected ZdcGpsInterpolationMain3(final int threadNum) {
        _threadNum = threadNum;
        _exService = Executors.newFixedThreadPool(_threadNum);
        _threadList = new ArrayList<>(_threadNum);
        _pgLoader = null;
        _drmLoader = null;
        _railNetwork = null;
    }

    /**
     * 実行
     * @param indir 入力ディレクトリ
     * @param outdir 出力ディレクトリ
     */
    protected void invoke(final File indir, final File outdir) {
        try {
            init();
            // Only names ending in _0 are picked, so part_0 is processed and part_1 is not.
            for (final File file : indir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File f) {
                    return f.getName().endsWith("_0");
                }
            })) {
                File outfile = new File(outdir, file.getName());
                append(file, outfile);
            }
            terminate();
        } finally {
            close();
        }
    }

    /**
     * 処理追加
     * @param infile 入力ファイル
     * @param outfile 出力ファイル
     */
    protected synchronized void append(final File infile, final File outfile) {
        final ZdcGpsInterpolationThread3 thread = new ZdcGpsInterpolationThread3(this, _pgLoader, _drmLoader, _railNetwork, infile, outfile);
        _threadList.add(thread);
        // With _threadNum 2 the third call lists size 3 and waits until a release leaves 2, then
        // submits the task.
        while (_threadList.size() > _threadNum) {
            try {
                wait();
            } catch (InterruptedException exp) {
                LOGGER.error("fail to wait", exp);
            }
        }
        _exService.execute(thread);
    }

    /**
     * 処理終了
     * @param thread スレッド情報
     */
    protected synchronized void release(final ZdcGpsInterpolationThread3 thread) {
        // Shrinks the count and wakes both append and terminate waiters.
        _threadList.remove(thread);
        LOGGER.info(new StringBuilder("[THREADS]")
            .append(_threadList.size())
            .toString());
        notifyAll();
    }

    /**
     * 残スレッドが終了するまで待つ
     */
    private synchronized void terminate() {
        while (!_threadList.isEmpty()) {
            LOGGER.info(new StringBuilder("[TERMINATING]")
                .append(_threadList.size())
                .toString());
            try {
                wait();
            } catch (InterruptedException exp) {
                LOGGER.error("fail to wait", exp);
            }
        }
    }

    /**
     * インスタンス生成
     */
    private void init() {
        _pgLoader = new PgLoader("localhost", "postgres", "YOUR_DB_PASSWORD", "pflowdrm");
        _drmLoader = new PgDrmLoader("data2403.drmallroad");
        try (final Connection con = _pgLoader.getConnection()) {
            // The rail network is loaded through the PgLoader; no road network is built here, so
            // tasks receive the PgDrmLoader itself.
            _railNetwork = new PgRailwayLoader(_pgLoader).load();
        } catch (Exception exp) {
            LOGGER.error("fail to load", exp);
            // Any load failure becomes unchecked and ends invoke before any task is added; close
            // still runs from the finally.
            throw new IllegalStateException(exp);
        }
    }

    /**
     * クローズ処理
     */
    private void close() {
        // Tasks already submitted still finish after shutdown; new ones are refused.
        _exService.shutdown();
        _pgLoader.close();
    }

}
