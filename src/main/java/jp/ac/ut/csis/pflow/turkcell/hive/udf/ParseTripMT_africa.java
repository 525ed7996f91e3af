/*
 * Reads a tab-separated trip file, groups consecutive rows sharing their first column, and
 * converts each group on a fixed thread pool into CSV lines of id, timestamp, longitude, latitude
 * and color code. invoke calls init to open one output_N.csv per thread, append to bind each group
 * to a writer chosen round-robin and run it as a RunningThread, terminate to block until every
 * task has called release, and close to flush the writers and stop the pool. _threadList, guarded
 * by this object's monitor, limits how many tasks are outstanding at once.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ut.csis.pflow.geom.STPoint;

import org.apache.commons.lang.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParseTripMT_africa {
	
	private static final Logger LOGGER = LogManager.getLogger(ParseTripMT_africa.class);
	
	private int _threadNum;
	private ExecutorService _exService;
	private List<RunningThread> _threadList;
	private List<BufferedWriter> _writers;
	/**
	 * Writer index for the next group, wrapping at _threadNum: with 3 threads, groups 1 to 4 go to
	 * output_0, output_1, output_2, output_0.
	 */
	private int _idx;
	

	public static void main(String[] args) throws IOException {
		int thredNum = Integer.parseInt(args[0]);
		File tripFile = new File(args[1]);
		File outputFile = new File(args[2]);
		
		new ParseTripMT_africa(thredNum).invoke(tripFile, outputFile);

	}
	
	protected ParseTripMT_africa(int threadNum) {
		_threadNum = threadNum;
		_exService = null;
		_threadList = null;
		_writers = null;
	}
	
	private void init(File outputDir) throws IOException {
		_exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<>(_threadNum);
		_writers = new ArrayList<>(_threadNum);
		for(int i = 0; i < _threadNum; i++) {
			_writers.add(new BufferedWriter(new FileWriter(new File(outputDir, String.format("output_%s.csv", i)))));
		}
		_idx = 0;
	}
	
	/**
	 * Each task calls this when it ends, whether or not it failed, which wakes both a waiting
	 * append and a waiting terminate.
	 */
	private synchronized void release(RunningThread thread) {
		_threadList.remove(thread);
		notifyAll();
	}
	
	private synchronized void terminate() {
		while (!_threadList.isEmpty()) {
			System.out.println("[TERMINATING]"+_threadList.size());
			try {
				wait();
			} catch (InterruptedException exp) {
				exp.printStackTrace();
				System.err.println("fail to wait: ");
			}
		}
	}

	private void close() throws IOException {
		for(BufferedWriter writer : _writers) {
			writer.close();
		}
		_exService.shutdown();
		
	}
	protected synchronized void append(int uid, List<String[]> tokens) {
		// writers are assigned round-robin
		RunningThread thread = new RunningThread(this, uid, tokens, _writers.get(_idx++));
		if(_idx >= _threadNum) {
			_idx = 0;
		}
		_threadList.add(thread);
		// wait releases the monitor so finishing tasks can enter release; since the new task is
		// already in the list, at most _threadNum tasks are listed when the loop exits.
		while (_threadList.size() > _threadNum) {
			try {
				wait();
			} catch (InterruptedException exp) {
				exp.printStackTrace();
				System.err.println("fail to wait: ");
			}
		}

		_exService.execute(thread);
	}
	
	/**
	 * The finally block waits for the submitted tasks and then closes the writer files, even when
	 * reading fails.
	 */
	protected void invoke(File inputFile, File outputDir) {
		try {
			init(outputDir);
			try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
				String line = null;
				String prev = null;
				int uid = 1;
				List<String[]> list = new ArrayList<>();
				// consecutive rows with the same pid form one group
				while((line = br.readLine()) != null) {
					String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
					String pid = tokens[0];
					if(prev != null && !prev.equals(pid)) {
						append(uid++, list);
						list = new ArrayList<>();
					}
					list.add(tokens);
					prev = pid;
				}
				// The last group is never flushed inside the loop; on an empty file this submits
				// an empty list that writes nothing.
				append(uid++, list);
			}
		} catch(IOException exp) {
			LOGGER.error("fail to run::", exp);
			throw new UncheckedIOException(exp);
		} finally {
			// Tasks may still be writing to the shared writers, so they must all finish before
			// close.
			terminate();
			try {
				close();
			} catch(IOException exp) {
				LOGGER.error("fail to run::", exp);
			}
		}

	}
	
	protected class RunningThread implements Runnable {
		private ParseTripMT_africa _mainThread;
		private int _uid;
		private List<String[]> _trips;
		private BufferedWriter _writer;

		protected RunningThread(ParseTripMT_africa mainThread, int uid, List<String[]> trips, BufferedWriter writer) {
			_mainThread = mainThread;
			_uid = uid;
			_trips = trips;
			_writer = writer;
		}

		@Override
		public void run() {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
				DecimalFormat df = new DecimalFormat("##0.00000000");
				for(String[] tokens : _trips) {
					List<STPoint> points = new ArrayList<>();
					// Column 9 holds points separated by ';', each split on '|' into timestamp at
					// index 1, latitude at 2 and longitude at 3; STPoint takes longitude first.
					for(String traj : tokens[9].split(";")) {
						String[] vals = traj.split("\\|");
						Date dt = sdf.parse(vals[1]);
						double lat = Double.parseDouble(vals[2]);
						double lon = Double.parseDouble(vals[3]);
						points.add(new STPoint(dt, lon, lat));
					}
					String ymd = sdf2.format(points.get(0).getTimeStamp());
					// transport mode encoded as RGB color
					int trans = Color.GRAY.getRGB() & 0x00ffffff;
					if(tokens[3].equalsIgnoreCase("stay")) {
						trans = Color.WHITE.getRGB() & 0x00ffffff;
						// A stay collapses to two points at the first position, timed by the first
						// point's day joined with the times of day in columns 6 and 7.
						Date ts = sdf.parse(ymd+" "+tokens[6]);
						Date te = sdf.parse(ymd+" "+tokens[7]);
						STPoint p = points.get(0);
						points = Arrays.asList(new STPoint(ts, p.getLon(), p.getLat()), new STPoint(te, p.getLon(), p.getLat()));
					} else if(tokens[3].equalsIgnoreCase("vehicle")) {
						trans = Color.GREEN.getRGB() & 0x00ffffff;
					} else if(tokens[3].equalsIgnoreCase("walk")) {
						trans = Color.RED.getRGB() & 0x00ffffff;
					}
					// Groups with the same writer index share one writer; the lock keeps each
					// row's lines together in the file.
					synchronized(_writer) {
						for(STPoint p : points) {
							_writer.write(String.format("%d,%s,%s,%s,%d", _uid, sdf.format(p.getTimeStamp()), df.format(p.getLon()), df.format(p.getLat()), trans));
							_writer.newLine();
						}
					}
				}
			} catch(IOException | ParseException exp)  {
				LOGGER.error("fail to run::", exp);
			} finally {
				_mainThread.release(this);
			}
		}
		
	}

}
