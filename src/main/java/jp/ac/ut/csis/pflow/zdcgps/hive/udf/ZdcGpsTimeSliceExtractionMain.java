/*
 * Runs a per-file extraction over every .tsv file in an input directory on a fixed thread pool,
 * spreading the output over one CSV writer per thread. main reads the thread count and the input
 * and output directories from args, then times invoke. invoke opens the writers, submits one
 * ZdcGpsTimeSliceExtractionThread per file through append, waits in terminate, and closes
 * everything in finally. append, release and terminate share _threadList under this object's
 * monitor: append blocks while more tasks are listed than there are threads, and each task calls
 * release when it finishes, which wakes both append and terminate.
 */
package jp.ac.ut.csis.pflow.zdcgps.hive.udf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZdcGpsTimeSliceExtractionMain
{
	/**
	 * LOGGER.
	 */
	private static final Log LOGGER = LogFactory.getLog(ZdcGpsTimeSliceExtractionMain.class);

	private int _threadNum;

	private ExecutorService _exService;
	private List<ZdcGpsTimeSliceExtractionThread> _threadList;

	private List<BufferedWriter> _writers;
	/**
	 * Index of the next writer to hand out, cycling from 0 to _threadNum - 1.
	 */
	private int _index;

	public static void main(String[] args)
	{
		int threadNum = Integer.parseInt(args[0]);
		File indir = new File(args[1]);
		File outdir = new File(args[2]);

		long t0 = System.currentTimeMillis();
		ZdcGpsTimeSliceExtractionMain main = new ZdcGpsTimeSliceExtractionMain(threadNum);
		main.invoke(indir, outdir);
		long t1 = System.currentTimeMillis();

		LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
		return;
	}

	protected ZdcGpsTimeSliceExtractionMain(int threadNum)
	{
		_threadNum = threadNum;

		_exService = null;
		_threadList = null;

		_writers = null;
		_index = 0;
		return;
	}

	protected void invoke(File inDir, File outDir)
	{
		try {
			init(_threadNum, outDir);

			File[] files = inDir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File f)
				{
					return f.getName().endsWith(".tsv");
				}
			});

			for (File file : files) {
				append(file);
			}

			terminate();
		}
		catch (IOException exp) {
			LOGGER.error("fail to wait", exp);
			throw new UncheckedIOException(exp);
		}
		finally {
			close();
		}
		return;
	}

	protected synchronized void append(File infile)
	{
		// choose writer
		BufferedWriter writer = _writers.get(_index ++);
		// Writers are assigned round-robin: with 3 threads, files go to writers 0, 1, 2, 0, 1 and
		// so on. One writer can therefore serve several tasks at once, which is why each task
		// locks its writer while writing.
		if (_index >= _threadNum) {
			_index = 0;
		}

		ZdcGpsTimeSliceExtractionThread thread = new ZdcGpsTimeSliceExtractionThread(this, infile, writer);

		_threadList.add(thread);
		// The new task is added to the list before waiting, so the wait ends once release brings
		// the list back down to _threadNum entries.
		while (_threadList.size() > _threadNum) {
			try {
				wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}

		_exService.execute(thread);
		return;
	}

	protected synchronized void release(ZdcGpsTimeSliceExtractionThread thread)
	{
		_threadList.remove(thread);
		LOGGER.info(new StringBuilder("[THREADS]").append(_threadList.size()).toString());
		notifyAll();
		return;
	}

	private synchronized void terminate()
	{
		while (!_threadList.isEmpty()) {
			LOGGER.info(new StringBuilder("[TERMINATING]").append(_threadList.size()).toString());
			try {
				wait();
			} catch (InterruptedException exp) {
				LOGGER.error("fail to wait", exp);
			}
		}
		return;
	}

	private void init(int threadNum, File outDir) throws IOException
	{
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<>(_threadNum);
		_writers = new ArrayList<>(_threadNum);

		for (int i = 0; i < threadNum; i ++) {
			// Each output file is named by its writer index padded to 8 digits, for example
			// 00000003.csv for index 3; an existing file of that name is overwritten.
			File outputFile = new File(outDir, String.format("%08d.csv", i));
			_writers.add(new BufferedWriter(new FileWriter(outputFile)));
		}
		_index = 0;
		return;
	}

	private void close()
	{
		// shutdown lets queued tasks finish but does not block. On the normal path, terminate has
		// already waited for the task list to empty.
		_exService.shutdown();
		for (BufferedWriter bw : _writers) {
			try {
				bw.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
		return;
	}
}
