/*
 * Reads every CSV file in the input directory, splits its lines into batches of consecutive trips
 * that share an IMSI and date, and runs each batch on a fixed thread pool. init must run first: it
 * opens one output writer per thread and loads the Voronoi data and the road network that every
 * batch receives. append blocks while the pool is full and gives each batch the next writer in
 * turn. Each runnable calls release when it ends, which frees its slot and wakes the waiters.
 * terminate waits until no batch is in flight, and close does the same before shutting the pool
 * and closing the writers.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.routing2.loader.ACsvNetworkLoader;
import jp.ac.ut.csis.pflow.routing2.loader.CsvOsmLoader;
import jp.ac.ut.csis.pflow.routing2.res.Network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TurkcellRoutingMain {

    private static final Log LOGGER = LogFactory.getLog(TurkcellRoutingMain.class);

    /**
     * Pool size, the limit on batches in flight, and the number of output files.
     */
    private int _threadNum;

    private ExecutorService _exService;

    /**
     * Batches that were dispatched and have not yet called release; only read or changed under
     * this object's monitor.
     */
    private List<TurkcellRoutingThread> _threadList;

    private Network _roadNetwork;

    private VoronoiLoader _voronoiLoader;

    /**
     * One writer per slot; batches given the same index share a writer and lock it while writing.
     */
    private List<BufferedWriter> _writers;

    /**
     * Round-robin position in _writers for the next batch.
     */
    private int _index = 0;

    /**
     * Arguments in order: thread count, input directory, output directory, road network TSV,
     * Voronoi file; a non-numeric first argument makes parseInt throw.
     */
    public static void main(String[] args) {
        int threadNum = Integer.parseInt(args[0]);
        File indir = new File(args[1]);
        File outdir = new File(args[2]);
        File osmNetworkFile = new File(args[3]);
        File voronoiFile = new File(args[4]);

        long t0 = System.currentTimeMillis();
        new TurkcellRoutingMain(threadNum).invoke(indir, outdir, osmNetworkFile, voronoiFile);
        long t1 = System.currentTimeMillis();
        LOGGER.info(String.format("[ALL DONE] %.03f (sec)", (t1 - t0) / 1000.0));
    }

    /**
     * The network and Voronoi loader stay null until init runs inside invoke, so append must not
     * be called before that.
     */
    protected TurkcellRoutingMain(int threadNum) {
        _threadNum = threadNum;
        _exService = Executors.newFixedThreadPool(_threadNum);
        _threadList = new ArrayList<>(_threadNum);
        _writers = new ArrayList<>(_threadNum);
        _voronoiLoader = null;
        _roadNetwork = null;

    }

    protected void invoke(File indir, File outdir, File osmNetworkFile, File voronoiFile) {
        try {
            init(outdir, osmNetworkFile, voronoiFile);

            // Only regular files whose names end in .csv are read.
            File[] infiles = indir.listFiles(new FileFilter(){
                @Override
                public boolean accept(File f) {
                    if (f.isFile() && f.getName().endsWith(".csv")) {
                        return true;
                    }

                    return false;
                }
            });

            for (File infile : infiles) {
                LOGGER.info(new StringBuilder("[OPEN]").append(infile.getName()).toString());
                try (BufferedReader br = Files.newBufferedReader(infile.toPath())) {
                    String prev = null;
                    String line = null;
                    List<CdrTrip> trips = new ArrayList<>();

                    while ((line = br.readLine()) != null) {
                        try {
                            // A line that fails to parse is logged by the catch below and skipped,
                            // leaving prev and the open batch as they were.
                            CdrTrip trip = CdrTrip.parse(line);
                            String id = trip.getImsi() + "," + trip.getDateId();

                            // Input lines must be grouped by IMSI and date. A batch is one user's
                            // day: it is flushed when the IMSI or the date changes, so one
                            // user-day appearing in two separate runs yields two batches.
                            if (prev != null && !prev.equals(id)) {
                                // IMSI or date changed
                                append(trips);
                                // A fresh list is needed because the previous one now belongs to
                                // the dispatched runnable.
                                trips = new ArrayList<>();
                            }
                            // Keep list
                            trips.add(trip);
                            prev = id;

                        } catch (Exception | Error exp) {
                            LOGGER.error("somthing failture", exp);
                        }
                    }

                    if (!trips.isEmpty()) {
                        append(trips); // last subject
                    }

                    // Waits until every batch of this file has finished before the next file is
                    // opened.
                    terminate();

                } catch (IOException exp) {
                    LOGGER.error("fail to read", exp);
                    // The unchecked exception is not caught by the outer IOException handler, so
                    // it leaves invoke after the finally block has run close.
                    throw new UncheckedIOException(exp);
                }
            }

        } catch (IOException exp) {
            LOGGER.error("fail to something", exp);

        } finally {
            try {
                // Runs whether init, the reading or the dispatching fails or not.
                close();

            } catch (IOException exp) {
                LOGGER.error("fail to finalize", exp);
            }
        }
    }

    protected synchronized void append(List<CdrTrip> trips) {

        // Waits while _threadNum threads are running. release() wakes it.
        while (_threadList.size() >= _threadNum) {

            try {
                // wait gives up the monitor so release can run; after an interrupt, which is only
                // logged, the loop checks the count again.
                wait();

            } catch (InterruptedException exp) {
                LOGGER.error("fail to wait", exp);
            }
        }
        // スレッド displatch
        TurkcellRoutingThread thread =
                new TurkcellRoutingThread(this, _roadNetwork, _voronoiLoader, trips, _writers.get(_index));
        _threadList.add(thread);
        // With four threads the index runs 0, 1, 2, 3, 0, so the fifth batch writes to the same
        // file as the first.
        _index = ++_index % _threadNum;
        _exService.execute(thread);
    }

    protected synchronized void release(TurkcellRoutingThread thread) {
        _threadList.remove(thread);
        LOGGER.info(new StringBuilder("[THREADS]").append(_threadList.size()).toString());

        // Wakes both a blocked append and a waiting terminate.
        notifyAll();
    }

    private synchronized void terminate() {
        while (!_threadList.isEmpty()) {
            LOGGER.info(new StringBuilder("[TERMINATING]").append(_threadList.size()).toString());
            try {
                wait();

            } catch (InterruptedException exp) {
                LOGGER.error("fail to wait", exp);
            }
        }
    }

    private void init(File outdir, File osmNetworkFile, File voronoiFile) throws IOException {

        // Outputs
        for (int i = 0; i < _threadNum; ++i) {
            // For example, i = 7 gives interpolate_output007.tsv; newBufferedWriter with no
            // options creates the file or truncates an existing one.
            File outfile = new File(outdir, String.format("interpolate_output%03d.tsv", i));
            _writers.add(Files.newBufferedWriter(outfile.toPath()));
        }

        _voronoiLoader = new VoronoiLoader(voronoiFile);

        _roadNetwork = new CsvOsmLoader(osmNetworkFile, false, ACsvNetworkLoader.Delimiter.TSV).load();
    }

    private void close() throws IOException {
        // Waits for the dispatched threads to release, so the writers are closed after their output.
        terminate();
        // shutdown lets tasks already submitted finish and refuses new ones.
        _exService.shutdown();

        for (int i = 0; i < _threadNum; ++i) {
            _writers.get(i).close();
        }
    }
}
