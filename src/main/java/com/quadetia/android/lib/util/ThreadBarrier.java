/*
 * A reusable gate: threads calling await block until release is called, and reset closes the gate
 * again for later callers.
 */
package com.quadetia.android.lib.util;

import java.util.logging.Logger;

public class ThreadBarrier {
	private static final Logger logger = Logger.getLogger(ThreadBarrier.class.getName());
	
	private boolean isReleased;
	private final String name;
	
	public ThreadBarrier(String name) {
		this.name = "ThreadBarrier[" + name + "]";
	}
	
	public synchronized void reset() {
		isReleased = false;
		logger.fine("resetting " + name);
	}

	public synchronized void await() throws InterruptedException {
		// The loop sends a thread back to waiting after a spurious wakeup, or if reset ran before
		// it woke.
		while (!isReleased) {
			logger.fine("awaiting release of " + name + " in thread id " + Thread.currentThread().getId());
			wait();
		}
	}
	
	public synchronized void release() {
		isReleased = true;
		logger.fine("releasing " + name);
		notifyAll();
	}
}
