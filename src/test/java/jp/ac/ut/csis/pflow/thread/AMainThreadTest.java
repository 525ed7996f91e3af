/*
 * Runs an anonymous AMainThread with two slots through invoke and records the order of init,
 * doMain and close, plus the peak count of workers running at once. doMain appends six workers
 * that each sleep 50 ms and then throw, waits for them with terminate, and then throws itself.
 * invoke is expected to pass that exception on only after close has run.
 */
package jp.ac.ut.csis.pflow.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class AMainThreadTest {
	/** 2 slots, 6 failing workers: never more than 2 at once, terminate waits for all, close runs after doMain throws */
	@Test
	@Timeout(20)
	void poolBlocksWaitsAndCloses() {
		AtomicInteger running = new AtomicInteger(), max = new AtomicInteger(), done = new AtomicInteger();
		List<String> calls = new Vector<>();
		AMainThread main = new AMainThread(2) {
			protected void init() { calls.add("init"); }
			protected void close() { calls.add("close"); }
			protected void doMain() {
				for (int i = 0; i < 6; i++) append(new ARunningThread(this) {
					protected void doMain() {
						max.accumulateAndGet(running.incrementAndGet(), Math::max);
						LockSupport.parkNanos(50_000_000L);
						running.decrementAndGet();
						done.incrementAndGet();
						throw new IllegalStateException("worker fails");
					}
				});
				terminate();
				calls.add("done " + done.get());
				throw new IllegalArgumentException();
			}
		};
		assertThrows(IllegalArgumentException.class, main::invoke);
		assertEquals(List.of("init", "done 6", "close"), calls);
		assertEquals(2, max.get());
	}
}
