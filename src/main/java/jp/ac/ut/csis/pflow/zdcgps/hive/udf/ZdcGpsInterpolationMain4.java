/*
 * Runs one interpolation task per input file whose name ends in _0 on a fixed thread pool, writing
 * to a same-named file in the output directory. init reads the boundary polygons from a file and
 * loads the road and rail networks once from the database; every task then gets the same network
 * and bound references. _threadList, guarded by this object's monitor, caps submitted tasks at
 * _threadNum: append waits while it is over the cap, release removes a task and wakes waiters, and
 * terminate waits until it is empty before close shuts the pool and the loader.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.geom.GeometryUtils;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 関東分割実行用プログラム
 */
public class ZdcGpsInterpolationMain4 {

    private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationMain4.class);

    /**
     * Positional arguments: thread count, input directory, output directory, boundary file; the
     * elapsed time is logged in seconds, so 2500 ms prints 2.500.
     */
    public static void main(String[] args) {
        
        final int threadNum = Integer.parseInt(args[0]);
        final File indir = new File(args[1]);
        final File outdir = new File(args[2]);
        final File boundFile = new File(args[3]);
        
        final long t0 = System.currentTimeMillis();
        new ZdcGpsInterpolationMain4(threadNum).invoke(indir, outdir, boundFile);
        final long t1 = System.currentTimeMillis();
        LOGGER.info(String.format("[ALL DONE] %.03f (sec)", ((t1 - t0) / (double) 1000)));
    }

    private int _threadNum;
    private ExecutorService _exService;
    private List<ZdcGpsInterpolationThread4> _threadList;
    private PgLoader _pgLoader;
    /**
     * Polygons read from the boundary file, each held as a MultiPolygon; filled by init and passed
     * unchanged to each task.
     */
    private List<MultiPolygon> _kantoBounds;
    private Network _roadNetwork;
    private Network _railNetwork;

    protected ZdcGpsInterpolationMain4(final int threadNum) {
        _threadNum = threadNum;
        _exService = Executors.newFixedThreadPool(_threadNum);
        _threadList = new ArrayList<>(_threadNum);
        _pgLoader = null;
        _railNetwork = null;
        _kantoBounds = null;
    }

    /**
     * 実行
     * @param indir 入力ディレクトリ
     * @param outdir 出力ディレクトリ
     * @param boundFile 関東ポリゴン
     */
    protected void invoke(final File indir, final File outdir, final File boundFile) {
        try {
            init(boundFile);
            // indir must be a directory, as listFiles returns null otherwise; only names ending in
            // _0 pass the filter.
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
        // Tasks get the built networks and bounds but no loader, so they need no database access
        // of their own.
        final ZdcGpsInterpolationThread4 thread = new ZdcGpsInterpolationThread4(this, _roadNetwork, _railNetwork, _kantoBounds, infile, outfile);
        _threadList.add(thread);
        // With _threadNum 3 the fourth call lists size 4 and waits for a release to bring it to 3
        // before submitting; wait frees the monitor so release can run.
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
    protected synchronized void release(final ZdcGpsInterpolationThread4 thread) {
        // Removing the task lowers the count; notifyAll wakes any append or terminate call waiting
        // on it.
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
    private void init(File boundFile) {
        _pgLoader = new PgLoader("localhost", "postgres", "YOUR_DB_PASSWORD", "pflowdrm");
        // Bounds come from a tab-separated file without a header, WKB in the second column.
        _kantoBounds = loadGeom(boundFile, "\t", 1, false);
        try (final Connection con = _pgLoader.getConnection()) {
            System.out.println("loading road network");
            // The road network is built through the open connection with no query string; the
            // bounds are not applied here and go to each task instead.
            _roadNetwork = new PgDrmLoader("data2403.drmallroad").load(con);
            System.out.println("loading rail network");
            _railNetwork = new PgRailwayLoader(_pgLoader).load();
        } catch (Exception exp) {
            LOGGER.error("fail to load", exp);
            // Wrapping keeps the failure unchecked so invoke stops before adding tasks while its
            // finally still closes.
            throw new IllegalStateException(exp);
        }
    }

    /**
     * 境界ポリゴンをファイルから読み込む
     */
    private List<MultiPolygon> loadGeom(File geometryFile, String delimiter, int geomColumnIdx, boolean hasHeader) {
        final List<MultiPolygon> targets = new ArrayList<>();
        try (final BufferedReader br = new BufferedReader(new FileReader(geometryFile))) {
            // With hasHeader true the first line is read and dropped before the loop reads the
            // rest.
            for (String line = (hasHeader ? br.readLine() : null); (line = br.readLine()) != null; ) {
                // Empty fields are kept as tokens, so the WKB column index holds even when earlier
                // fields are blank.
                final String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, delimiter);
                final Geometry geom = GeometryUtils.parseWKB(tokens[geomColumnIdx]);
                // A lone Polygon is wrapped as a one-element MultiPolygon; other types, including
                // null, are skipped.
                if (geom instanceof Polygon) {
                    targets.add(GeometryUtils.GEOMFAC.createMultiPolygon(new Polygon[] { Polygon.class.cast(geom) }));
                } else if (geom instanceof MultiPolygon) {
                    targets.add(MultiPolygon.class.cast(geom));
                }
            }
        } catch (IOException exp) {
            LOGGER.error("fail to load bound data", exp);
            throw new UncheckedIOException(exp);
        }
        return targets;
    }

    /**
     * クローズ処理
     */
    private void close() {
        // shutdown refuses new tasks but lets submitted ones finish.
        _exService.shutdown();
        _pgLoader.close();
    }

}
