package com.quadetia.android.v1.util.scheduler;

import com.quadetia.android.v1.util.CallbackManager;

import java.util.concurrent.Future;

public abstract class Task implements Runnable {
	/**
	 * Holds one callback per event. It is protected so subclasses can fire UPDATED, COMPLETED or
	 * FAILED from run().
	 */
	protected final CallbackManager<Callbacks> callbackManager = new CallbackManager<Callbacks>(Callbacks.class);
	private long id;
	private TaskScheduler taskScheduler;
	private State state = State.INITIALIZED;
	/**
	 * Set by TaskScheduler.addTask. While it is null, cancel() returns false.
	 */
	Future<?> future = null;
	
	public enum Callbacks {
		STARTED, 	// The thread is started
		UPDATED,  	// The download proceeded
		COMPLETED, 	// The thread finished normally
		CANCELLED,
		FAILED 		// The thread failed
	}
	
	public enum State {
		INITIALIZED, // Executor hasn't .executed() the task yet.
		RUNNING, 	 // Task has been non-interruptably running for at least a moment. Can only be set before and after the actual execution.
		COMPLETED, 	 // Same as above
		CANCELLED, 	 // Task is cancelled and no longer possible of being executed.
		FAILED 		 // Task failed of own accord. Invoked from inside run().
	}
	
	public enum FailureReason {
		NO_SPACE, 
		STREAM_KEY_FAILED, 
		CANT_WRITE_FILE
	}

	public Task() {
		return;
	}

	public void registerCallback(Callbacks eventName, CallbackManager.Callback callback) {
		callbackManager.registerCallback(eventName, callback);
	}

	/**
	 * State stays INITIALIZED unless a subclass sets it, and cancel() uses it to decide who
	 * removes the task.
	 */
	protected synchronized void setState(State state) {
		this.state = state;
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized long getID() {
		return id;
	}

	synchronized void setFuture(Future<?> fut) {
		future = fut;
	}

	protected synchronized TaskScheduler getScheduler() {
		return taskScheduler;
	}

	/**
	 * Constructor that must be invoked when the object is instantiated.
	 * 
	 * Needed to actually run
	 * 
	 * @param id The ID of this Task.
	 * @param taskScheduler The scheduler assigned to this Task.
	 */
	protected synchronized void construct(long id, TaskScheduler taskScheduler) {
		this.id = id;
		this.taskScheduler = taskScheduler;
	}

	/**
	 * Hook meant to be invoked at the top of run(); does nothing unless overridden.
	 */
	protected synchronized void start() {

	}

	/**
	 * Should be invoked at the end of run().
	 * 
	 * Causes this task to deregister itself with the managing TaskScheduler.
	 */
	protected void finish() {
		// Needs construct() first, or taskScheduler is null. Removing an ID already removed just
		// returns false.
		getScheduler().removeTask(getID());
	}

	/**
	 * Called when this task is declared cancelled, regardless of state.
	 */
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		boolean cancelled = false;

		if (future != null) {
			// In the INITIALIZED branch this is the only finish() call unless run() also reaches
			// finish(). A second removal is harmless. Callbacks here run with this task's lock
			// held.
			if (future.cancel(mayInterruptIfRunning)) {
				// If it was interrupted before its state ever became running
				if (this.getState() == State.INITIALIZED) {
					// Set state to cancelled
					this.setState(State.CANCELLED);
					// Invoke "cancelled" callbacks.
					callbackManager.call(Callbacks.CANCELLED);
					// Override this method to add any cleanup necessary in that case.

					// Removes this task from the taskScheduler's pool of unexecuted tasks.
					finish();
				}

				// Cancelling after it. Execution will complete normally though.
				else {
					// The state change is all a running body sees. It keeps going unless it checks
					// getState() or is interrupted.
					this.setState(State.CANCELLED);
				}

				cancelled = true;
			}
		}

		return cancelled;
	}

	/**
	 * Override this method to provide the correct decoding behavior on being started!
	 * 
	 * Remember to call start() when it needs to be set to running, if you want that behavior.
	 * Same with finish().
	 */
	@Override
	public abstract void run();
}
