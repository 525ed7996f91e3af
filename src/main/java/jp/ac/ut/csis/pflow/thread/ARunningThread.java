package jp.ac.ut.csis.pflow.thread;

/**
 * Base of a worker appended to an AMainThread.
 */
public abstract class ARunningThread implements Runnable {
	/** the main thread that holds this worker's slot */
	private AMainThread _main;

	protected ARunningThread(AMainThread main) {
		_main = main;
	}

	/**
	 * Runs doMain and releases the worker's slot, also after an exception.
	 */
	@Override
	public void run() {
		try {
			doMain();
		} finally {
			_main.release();
		}
	}

	protected abstract void doMain();
}
