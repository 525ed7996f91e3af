/*
 * Multi-threaded variant of trip parsing: the input (args[1]) is read on the main thread,
 * consecutive rows with the same id are grouped, and each group runs as a RunningThread on a fixed
 * pool of args[0] threads. Groups go to output_0.csv through output_{n-1}.csv in the output
 * directory (args[2]) in round-robin order. append blocks while more than n tasks are outstanding,
 * each task calls release when it ends, and terminate waits for the task list to empty before
 * close. Each row holds id, time, longitude, latitude and a 24-bit RGB code: white for stay, green
 * for vehicle, red for walk and gray for any other mode.
 */
package jp.ac.ut.csis.pflow.turkcell.hive.udf;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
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

public class ParseTripMT {
	private static final Logger LOGGER = LogManager.getLogger(ParseTripMT.class);
    
	public static void main(String []args) throws IOException {
		int     thredNum   = Integer.parseInt(args[0]);
		File    tripFile   = new File(args[1]);
		File    outputFile = new File(args[2]);
		new ParseTripMT(thredNum).invoke(tripFile, outputFile);
	}

	/**
	 * Tasks handed to the pool and not yet finished; all access goes through this object's
	 * monitor.
	 */
	private int _threadNum;
    private ExecutorService _exService;
    private List<RunningThread> _threadList;	
    private List<BufferedWriter>  _writers;
    /**
     * Index of the writer the next group gets, wrapped back to 0 after the last one.
     */
    private int _idx;

	/**
	 * The pool, task list and writers stay null until init runs in invoke.
	 */
	protected ParseTripMT(int threadNum) {
    	_threadNum = threadNum;
        _exService = null;
		_threadList = null;
		_writers  = null;	
	}
	
	/**
	 * Must run before any append; the output directory must already exist, since FileWriter does
	 * not create it.
	 */
	private void init(File outputDir) throws IOException {
        _exService = Executors.newFixedThreadPool(_threadNum);
		_threadList = new ArrayList<>(_threadNum);
		_writers = new ArrayList<>(_threadNum);
		for (int i = 0; i < _threadNum; i++) {
			_writers.add(new BufferedWriter(new FileWriter(new File(outputDir, String.format("output_%s.csv", i)))));
		}
		_idx = 0;
	}

	/**
	 * Runs from each task's finally block, so a failed task still frees its slot and wakes append
	 * or terminate.
	 */
	private synchronized void release(RunningThread thread) {
    	_threadList.remove(thread);
    	notifyAll();
    }

    /**
     * An interrupt is only logged, and the loop keeps waiting while any task remains.
     */
    private synchronized void terminate() {
    	while (!_threadList.isEmpty()) {
    		System.out.println("[TERMINATING]" + _threadList.size());
    		try {
				wait();
			} catch (InterruptedException exp) {
				exp.printStackTrace();
				System.err.println("fail to wait: ");
			}
    	}
    }
    
    private void close() throws IOException {
		for (BufferedWriter writer : _writers) {
			writer.close();
		}
    	// shutdown lets tasks already queued run to the end but does not wait for them.
    	_exService.shutdown();
    }
    
    /**
     * The new task is listed before the size check, so with n = 4 a fifth call waits until one
     * task calls release; wait gives up the monitor so release can get in.
     */
    protected synchronized void append(List<String[]> tokens) {
		// Writers rotate 0, 1, ..., n-1, 0, so two running tasks can hold the same writer.
		RunningThread thread = new RunningThread(this, tokens, _writers.get(_idx++));
		if (_idx >= _threadNum) _idx = 0;
        _threadList.add(thread);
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

	protected void invoke(File inputFile, File outputDir) {
		try {
			init(outputDir);
            try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            	String line = null;
        		String prev = null;
        		List<String[]> list = new ArrayList<>();
                while ((line = br.readLine()) != null) {
        			String[] tokens = StrTokenizer.getTSVInstance(line).getTokenArray();
        			String pid = tokens[0];
        			if (prev != null && prev.equals(pid)) {
        				// nothing to do.
        			}
        			else {
                		// The first call passes an empty list; its task writes nothing but still
                		// uses a writer slot.
                		append(list);
                    	// A new list is made instead of clearing, because the old one now belongs
                    	// to the submitted task.
                    	list = new ArrayList<>();
        			}
        			list.add(tokens);
        			prev = pid;
        		}
        		append(list);
                // Returns only after every task has released itself, so close does not cut off
                // running writes.
                terminate();
        	}
            catch (IOException exp) {
            	LOGGER.error("fail to run::", exp);
            }
        }
        catch (IOException exp) {
        	LOGGER.error("fail to run::", exp);
        }	
		finally {
        	try {
				close();
			} catch (IOException exp) {
				LOGGER.error("fail to run::", exp);
			}
        }
	}

    /**
     * One task per id group, writing to the writer chosen by append.
     */
    protected class RunningThread implements Runnable {
    	private ParseTripMT _mainThread;
    	private List<String[]> _trips;
    	private BufferedWriter _writer;
    	
        protected RunningThread(ParseTripMT mainThread, List<String[]> trips, BufferedWriter writer) {
            _mainThread = mainThread;    	
        	_trips = trips;
            _writer = writer;
        }

        @Override
        public void run() {
            try {
                // SimpleDateFormat is not thread-safe, so each task builds its own formatter.
                SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DecimalFormat    df    = new DecimalFormat("##0.00000000");
            	for (String[] tokens : _trips) {
                    List<STPoint> points = new ArrayList<>();
                    for (String traj: tokens[6].split(";")) {
                        String []vals = traj.split("\\|");
                        Date   dt = sdf.parse(vals[1]);
                        double lat = Double.parseDouble(vals[2]);
                        double lon = Double.parseDouble(vals[3]);   
                        points.add(new STPoint(dt, lon, lat));
                    }
                    // The mask drops the alpha byte; gray becomes 0x808080 = 8421504, white
                    // 16777215, green 65280 and red 16711680.
                    int trans = Color.GRAY.getRGB() & 0x00FFFFFF;
                    if (tokens[2].equalsIgnoreCase("stay")) {
                    	trans = Color.WHITE.getRGB() & 0x00FFFFFF;
                        Date ts = sdf.parse(tokens[3] + " " + tokens[4]);
                        Date te = sdf.parse(tokens[3] + " " + tokens[5]);                    
                        STPoint p = points.get(0);
            			// A stay is reduced to two points at its first position, one at the start
            			// time and one at the end time.
            			points = Arrays.asList(new STPoint(ts, p.getLon(), p.getLat()), new STPoint(te, p.getLon(), p.getLat()));
                    } 
                    else if (tokens[2].equalsIgnoreCase("vehicle")) { 
                    	trans = Color.GREEN.getRGB() & 0x00FFFFFF;
                    }
                    else if (tokens[2].equalsIgnoreCase("walk")) { 
                    	trans = Color.RED.getRGB() & 0x00FFFFFF;
                    }
                    // Locking the writer keeps a trip's lines together when another task shares
                    // the same file.
                    synchronized (_writer) {
                        for (STPoint p : points) {
                            _writer.write(
                                String.format(
                                    "%s,%s,%s,%s,%d", 
                                    tokens[0], sdf.format(p.getTimeStamp()),
                                    df.format(p.getLon()),
                                    df.format(p.getLat()), 
                                    trans));
                            _writer.newLine();
                        }
                	}
                }
            }
            catch (IOException | ParseException exp) {
                LOGGER.error("fail to run::", exp);
            }
            finally {
                _mainThread.release(this);
            }
        }
    }
}
