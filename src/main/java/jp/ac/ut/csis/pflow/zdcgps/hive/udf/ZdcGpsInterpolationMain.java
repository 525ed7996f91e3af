/*
 * Runs one interpolation task per .tsv file in the input directory, writing to a same-named file
 * in the output directory. At most threadNum tasks run at once: append registers a task and blocks
 * until a slot is free, release frees the slot, and terminate waits until every registered task
 * has been released. All tasks share one database loader, one road loader and one rail network,
 * which init builds before any task is created.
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
import jp.ac.ut.csis.pflow.routing2.loader.PgRailLoader;
import jp.ac.ut.csis.pflow.routing2.loader.QueryCondition;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Interpolate all passed time points into regular GPS records
 */
public class ZdcGpsInterpolationMain {

	private static final Log LOGGER = LogFactory.getLog(ZdcGpsInterpolationMain.class);
	
	private int _threadNum;
	private ExecutorService _exService;
	/**
	 * Tasks that have been registered by append and not yet removed by release; its size is the
	 * number of occupied slots.
	 */
	private List<ZdcGpsInterpolationThread> _threadList;
	private PgLoader _pgLoader;
	private Network _railNetwork;
	private PgDrmLoader _drmLoader;
	
	public static void main(String[] args) {
		int threadNum = Integer.parseInt(args[0]);
		File indir = new File(args[1]);
		File outdir = new File(args[2]);
		
		long t0 = System.currentTimeMillis();
		new ZdcGpsInterpolationMain(threadNum).invoke(indir, outdir);
		long t1 = System.currentTimeMillis();
		LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
	}

	protected ZdcGpsInterpolationMain(int threadNum) {
		_threadNum = threadNum;
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<ZdcGpsInterpolationThread>(_threadNum);
		_pgLoader = null;
		_drmLoader = null;
		_railNetwork = null;
	}
	
	protected void invoke(File indir, File outdir) {
		try {
			init();
			
			File[] files = indir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.getName().endsWith(".tsv");
				}
			});
			
			for (File file : files) {
				File outfile = new File(outdir, file.getName());
				append(file, outfile);
			}	// end for infile
			
			terminate();
		} finally {
			close();
		}
	}
	
	/**
	 * The new task counts before the wait, so with threadNum = 2 the third call waits until one
	 * release brings the list back to 2, and only then is its task started.
	 */
	protected synchronized void append(File infile, File outfile) {
		ZdcGpsInterpolationThread thread = new ZdcGpsInterpolationThread(this, _pgLoader, 
				_drmLoader, _railNetwork, infile, outfile);
		_threadList.add(thread);
		// block while more threads are registered than allowed
		while (_threadList.size() > _threadNum) {
			try {
				// wait gives up the monitor, so release can enter, remove a task and wake this
				// caller.
				wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
		
		_exService.execute(thread);
	}

	/**
	 * Removes a task from the registered list and wakes every thread blocked in append or
	 * terminate.
	 */
	protected synchronized void release(ZdcGpsInterpolationThread thread) {
		_threadList.remove(thread);
		LOGGER.info("[THREADS]" + _threadList.size());
		notifyAll();
	}
	
	/**
	 * Returns only when the list is empty, so close does not shut down the pool or the loader
	 * while tasks are still registered.
	 */
	private synchronized void terminate() {
		while (!_threadList.isEmpty()) {
			LOGGER.info("[TERMINATING]" + _threadList.size());
			try {
				wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
	}
	
	/**
	 * The loaders and rail network are shared by every task. If the rail load fails, it is
	 * logged and the run stops.
	 */
	private void init() {
		_pgLoader = new PgLoader("localhost",
			"postgres", "DB_PASSWORD", "pflowdrm");
		// Built before the loop in invoke, because each task receives these loaders when it is
		// constructed.
		_drmLoader = new PgDrmLoader("data2403.drmallroad");
		// The connection is used only to load the rail network and is closed by try-with-resources
		// afterwards.
		try (Connection con = _pgLoader.getConnection()) {
			PgRailLoader loader = new PgRailLoader();
			_railNetwork = loader.load(con, new QueryCondition[0]);
		} catch (Exception exp) {
			LOGGER.error("fail to load", exp);
			throw new IllegalStateException(exp);
		}
	}
	
	/**
	 * Runs in invoke's finally block, so it also runs when init or the file loop throws.
	 */
	private void close() {
		_exService.shutdown();
		_pgLoader.close();
	}
}
