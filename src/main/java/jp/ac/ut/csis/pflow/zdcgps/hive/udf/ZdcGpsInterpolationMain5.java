/*
 * Runs a fixed-size pool of interpolation workers, one per input file whose name ends in "_0", and
 * writes each result to a file of the same name in the output directory. The constructor builds
 * the pool, and init connects to PostgreSQL, loads the boundary polygons and the rail network,
 * which every worker shares. append and release share _threadList under this object's monitor:
 * append blocks while too many workers are registered, and release removes one and wakes the
 * waiters. terminate blocks until the list is empty, and close then shuts the pool down and closes
 * the loader.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.dbi.PgLoader;
import jp.ac.ut.csis.pflow.routing2.loader.PgDrmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsInterpolationMain5 {

	private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationMain5.class);

	/** number of worker threads for map matching **/
	private int _threadNum;

	private ExecutorService _exService;
	/**
	 * Workers that have been registered and not yet released; it is guarded by this object's
	 * monitor, and its size is what limits concurrency.
	 */
	private List<ZdcGpsInterpolationThread5> _threadList;

	/** db loaders **/
	private PgLoader _pgLoader;
	private Network _railNetwork;
	private Network _kantoNetwork;
	private List<Polygon> _kantoBounds;
	private PgDrmLoader _drmLoader;

	public static void main(String[] args) {

		// Arguments are the worker count, the input directory and the output directory, in that
		// order.
		int threadNum = Integer.parseInt(args[0]);
		File indir = new File(args[1]);
		File outdir = new File(args[2]);

		long t0 = System.currentTimeMillis();
		(new ZdcGpsInterpolationMain5(threadNum)).invoke(indir, outdir);
		long t1 = System.currentTimeMillis();
		// Elapsed milliseconds are shown as seconds with three decimals, for example 12345 ms
		// gives "12.345".
		LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
	}

	protected ZdcGpsInterpolationMain5(int threadNum) {

		_threadNum = threadNum;
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<ZdcGpsInterpolationThread5>(_threadNum);

		/** initialize resources **/
		_pgLoader = null;

		_drmLoader = null;
		_railNetwork = null;
		_kantoNetwork = null;
		_kantoBounds = null;
	}

	protected void invoke(File indir, File outdir) {
		try {
			// close runs in the finally block, so the pool and the loader are shut down even if
			// init throws.
			init();
			File[] files = indir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.getName().endsWith("_0");
				}
			});
			for (File file : files) {
				File outfile = new File(outdir, file.getName());
				this.append(file, outfile);
			}
			terminate();
		} finally {
			close();
		}
	}

	/**
	 * The new worker is counted before the wait, so it starts only once at most _threadNum are
	 * registered, itself included. With _threadNum 4 and four running, adding a fifth gives size 5
	 * and blocks until a release brings it back to 4.
	 */
	protected synchronized void append(File infile, File outfile) {

		ZdcGpsInterpolationThread5 thread = new ZdcGpsInterpolationThread5(this, _pgLoader, _drmLoader,
				_railNetwork, _kantoNetwork, _kantoBounds, infile, outfile);
		_threadList.add(thread);

		// wait() gives up the monitor so release can run, and the loop re-checks the size after
		// every wake-up. An interrupt is only logged and the wait goes on.
		while (_threadList.size() > _threadNum) {

			try {
				this.wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}

		_exService.execute(thread);
	}

	protected synchronized void release(ZdcGpsInterpolationThread5 thread) {

		_threadList.remove(thread);
		LOGGER.info(new StringBuilder("[THREADS]").append(_threadList.size()).toString());
		// notifyAll wakes both a blocked append and terminate, since each waits on the same
		// monitor.
		this.notifyAll();
	}

	/**
	 * This must run after the last append, otherwise close could shut the pool down while workers
	 * are still queued.
	 */
	private synchronized void terminate() {

		while (!_threadList.isEmpty()) {

			LOGGER.info(new StringBuilder("[TERMINATING]").append(_threadList.size()).toString());

			try {
				this.wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
	}

	private void init() {

		// The loader is created first, because loadGeom and the rail load both take connections
		// from it.
		_pgLoader = new PgLoader("localhost", "postgres", "DB_PASSWORD", "pflowdrm");
		_drmLoader = new PgDrmLoader("data2403.drmallroad");
		_kantoBounds = loadGeom();

		try (Connection con = _pgLoader.getConnection()) {
			System.out.println("loading rail network");
			// A failure here is logged and stops the run.
			_railNetwork = (new PgRailwayLoader(_pgLoader)).load();
		} catch (Exception exp) {
			LOGGER.error("fail to load", exp);
			throw new IllegalStateException(exp);
		}
	}

	/**
	 * Each row's geometry is read as WKB. Rows that fail to parse are skipped. A non-Polygon
	 * geometry makes the cast throw ClassCastException, which is not caught here. An SQLException
	 * is logged and stops the run.
	 */
	private List<Polygon> loadGeom() {

		List<Polygon> targets = new ArrayList<Polygon>();
		// Every column is selected, plus the geometry as WKB under the alias bgeom, which is the
		// only column read.
		String sql = String.format("select *,ST_AsBinary(geom) as bgeom from kanto.kanto_bounds");

		/* load boundary **/
		try (Connection con = _pgLoader.getConnection(); Statement stmt = con.createStatement();) {
			try (ResultSet res = stmt.executeQuery(sql)) {
				WKBReader wkbReader = new WKBReader();
				while (res.next()) {
					try {
						Geometry geom = wkbReader.read(res.getBytes("bgeom"));
						targets.add(Polygon.class.cast(geom));
					} catch (ParseException exp) {
						// A row whose WKB cannot be parsed is printed to standard error and left
						// out of the result.
						exp.printStackTrace();
					}
				}
			}
		} catch (SQLException exp) {
			LOGGER.error("fail to load boundary", exp);
			throw new IllegalStateException(exp);
		}
		return targets;
	}

	private void close() {

		// shutdown stops the pool accepting new tasks; tasks already submitted still run.
		_exService.shutdown();
		_pgLoader.close();

	}

}
