package jp.ac.ut.csis.pflow.thread;

import java.util.concurrent.Semaphore;

/**
 * Base of a main thread that hands work to a fixed number of worker threads.
 */
public abstract class AMainThread {
	/** number of workers that may run at once */
	private int _threadNum;
	/** one permit per free worker slot */
	private Semaphore _slots;

	protected AMainThread(int threadNum) {
		_threadNum = threadNum;
		_slots = new Semaphore(threadNum);
	}

	/**
	 * Runs init, doMain and close (close also after an exception).
	 */
	public void invoke() {
		init();
		try {
			doMain();
		} finally {
			close();
		}
	}

	protected void init() {
	}

	protected void close() {
	}

	protected abstract void doMain();

	protected int getThreadNum() {
		return _threadNum;
	}

	/**
	 * Starts a worker; blocks while threadNum workers are running.
	 */
	protected void append(ARunningThread w) {
		_slots.acquireUninterruptibly();
		new Thread(w).start();
	}

	/**
	 * Blocks until every appended worker has finished.
	 */
	protected void terminate() {
		_slots.acquireUninterruptibly(_threadNum);
		_slots.release(_threadNum);
	}

	/** called by a worker when it ends */
	void release() {
		_slots.release();
	}
}
