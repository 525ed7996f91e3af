/*
 * Runs an interpolation task over every .tsv file in an input directory on a fixed thread pool,
 * writing each result to a file of the same name in the output directory. init first loads the
 * boundary polygons, the rail network and an area-limited road network, and every task gets the
 * same references to these and to both loaders. append, release and terminate share _threadList
 * under this object's monitor, so no more than _threadNum tasks are ever handed to the pool, and
 * close runs only after terminate sees the list empty.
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
import jp.ac.ut.csis.pflow.routing2.loader.PgRailLoader;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 四国分割実行用プログラム
 */
public class ZdcGpsInterpolationMain2 {

    private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationMain2.class);

    /**
     * Arguments are positional: thread count, input directory, output directory, boundary file.
     * Elapsed milliseconds are divided by 1000 for the log, so 12345 ms prints 12.345.
     */
    public static void main(String[] args) {
        final int threadNum = Integer.parseInt(args[0]);
        final File indir = new File(args[1]);
        final File outdir = new File(args[2]);
        final File boundFile = new File(args[3]);
        final long t0 = System.currentTimeMillis();
        new ZdcGpsInterpolationMain2(threadNum).invoke(indir, outdir, boundFile);
        final long t1 = System.currentTimeMillis();
        LOGGER.info(String.format("[ALL DONE] %.03f (sec)", ((t1 - t0) / (double) 1000)));
    }

    private int _threadNum;
    private ExecutorService _exService;
    /**
     * Tasks created but not yet released; it is the counter that append and terminate wait on, and
     * is only touched inside synchronized methods.
     */
    private List<ZdcGpsInterpolationThread2> _threadList;
    private PgLoader _pgLoader;
    private Network _railNetwork;
    private Network _shikokuNetwork;
    private List<MultiPolygon> _shikokuBounds;
    private PgDrmLoader _drmLoader;

    protected ZdcGpsInterpolationMain2(final int threadNum) {
        _threadNum = threadNum;
        _exService = Executors.newFixedThreadPool(_threadNum);
        _threadList = new ArrayList<>(_threadNum);
        _pgLoader = null;
        _drmLoader = null;
        _railNetwork = null;
        _shikokuNetwork = null;
        _shikokuBounds = null;
    }

    /**
     * 実行
     * @param indir 入力ディレクトリ
     * @param outdir 出力ディレクトリ
     * @param boundFile 四国ポリゴン
     */
    protected void invoke(final File indir, final File outdir, final File boundFile) {
        // init must come before any append because tasks are built from the fields it fills; the
        // finally still runs close if init throws.
        try {
            init(boundFile);
            for (final File file : indir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File f) {
                    return f.getName().endsWith(".tsv");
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
        final ZdcGpsInterpolationThread2 thread = new ZdcGpsInterpolationThread2(this, _pgLoader, _drmLoader, _railNetwork, _shikokuNetwork, _shikokuBounds, infile, outfile);
        _threadList.add(thread);
        // The task is listed before waiting, so with _threadNum 4 the fifth call sees size 5 and
        // waits until a release brings it back to 4, then submits. wait gives up the monitor,
        // which lets release run meanwhile; an interrupt is only logged and the loop waits again.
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
    protected synchronized void release(final ZdcGpsInterpolationThread2 thread) {
        // Shrinks the count; notifyAll wakes every waiter because append and terminate may both be
        // waiting.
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
        _drmLoader = new PgDrmLoader("data2403.drmallroad");
        _shikokuBounds = loadGeom(boundFile, "\t", 1, false);
        try (final Connection con = _pgLoader.getConnection()) {
            _railNetwork = new PgRailLoader().load(new Network(false, true), con);
            // Only road rows whose the_geom intersects a geometry in shikoku.shikoku_bounds are
            // loaded, so the road network is cut to that area.
            String query = String.format("select * from %s d,shikoku.shikoku_bounds b where ST_Intersects(d.the_geom,b.geom)", _drmLoader.getTableName());
            _shikokuNetwork = _drmLoader.load(new Network(false, true), con, query, true);
        } catch (Exception exp) {
            LOGGER.error("fail to load", exp);
            throw new IllegalStateException(exp);
        }
    }

    /**
     * 境界ポリゴンをファイルから読み込む
     */
    private List<MultiPolygon> loadGeom(File geometryFile, String delimiter, int geomColumnIdx, boolean hasHeader) {
        final List<MultiPolygon> targets = new ArrayList<>();
        try (final BufferedReader br = new BufferedReader(new FileReader(geometryFile))) {
            // With hasHeader true the initializer reads and drops the first line; the condition
            // then reads each following line until end of file.
            for (String line = (hasHeader ? br.readLine() : null); (line = br.readLine()) != null; ) {
                final String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, delimiter);
                final Geometry geom = GeometryUtils.parseWKB(tokens[geomColumnIdx]);
                // A lone Polygon becomes a one-element MultiPolygon so the list has one type;
                // anything else, including null, is skipped.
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
        // shutdown refuses new tasks without waiting; tasks already submitted still run to
        // completion, even when an exception ended invoke early.
        _exService.shutdown();
        _pgLoader.close();
    }

}
