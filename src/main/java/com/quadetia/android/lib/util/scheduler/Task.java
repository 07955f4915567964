package com.quadetia.android.lib.util.scheduler;

import java.util.concurrent.Callable;

/**
 * This base class represents a single unit of work to be completed
 * asynchronously.
 * 
 * Where possible, Task instances should be instantiated via TaskFactory
 * subclasses.
 * 
 * @param <I> Class type of the parameter object to be processed
 * @param <O> Class type of the return value
 */
public abstract class Task<I, O> implements Callable<O> {
	
	private final I input;
	
	public Task(I input) {
		this.input = input;
	}
	
	/**
	 * start always runs, and finish runs even when doWork throws. The result stays null if the
	 * thread was already interrupted or doWork failed.
	 */
	public final O call() throws Exception {
		start(input);
		O result = null;
		try {
			if(!Thread.currentThread().isInterrupted()) {
				result = doWork(input);
			}
		} finally {
			finish(input, result);
		}
		return result;
	}
	
	protected synchronized void start(I args) {
		;
	}
	
	protected abstract O doWork(I args) throws Exception;
	
	protected synchronized void finish(I args, O result) {
		;
	}
}
