package com.quadetia.android.v1.util.scheduler;

import com.quadetia.android.v1.util.CallbackManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A scheduler meant to control the ongoing download and decode tasks.
 * 
 * At minimum, this provides a level of callback communication between a thread which spawns tasks,
 * the TaskScheduler, and the thread which invokes the Executor's execute method.
 */
public class TaskScheduler {
	private final static Logger logger = Logger.getLogger(TaskScheduler.class.getName());
	/**
	 * Task IDs are chosen by callers of addTask. An ID can be reused once its task has been
	 * removed.
	 */
	private final Hashtable<Long, Task> taskMap = new Hashtable<Long, Task>();
	private final CallbackManager<Callbacks> callbackManager = new CallbackManager<Callbacks>(Callbacks.class);
	private final ExecutorService executor;
	private final String instanceName;
	/**
	 * Guarded by this and changed only through setState inside synchronized methods.
	 */
	private State state;

	public enum State {
		INITIALIZED, 	// Scheduler just initialized. 
		RUNNING, 		// Scheduler should remain in this state while it's executing tasks.
		IDLE, 			// Scheduler is alive, and ready to be used, but has no tasks to execute.
		SHUTDOWN 		// At absolutely minimum, executor should be declared shut down, 
		// after which any new .execute(Runnable) calls will be denied.
	}

	public enum Callbacks {
		STARTED, 		// The TaskScheduler first gets a Task and goes into RUNNING state
		FINISHED, 		// The TaskScheduler's taskMap is now empty, and its state has changed to IDLE
		DYING			// The TaskScheduler has been declared SHUTDOWN.
	}

	private TaskScheduler(ExecutorService exec, String name) {
		executor = exec;
		instanceName = name;
		state = State.INITIALIZED;

		// The logger is static, so every new scheduler resets the level for all instances.
		logger.setLevel(Level.INFO);
	}

	/**
	 * The name of this TaskScheduler.
	 */
	public String getName() {
		return instanceName;
	}

	/**
	 * Create a task scheduler backed by a cached threadpool.
	 * 
	 * @param instanceName The name of the new task scheduler.
	 * @return a new TaskScheduler
	 */
	public static TaskScheduler newCachedScheduler(String instanceName) {
		// A cached pool starts a new thread for each task submitted while all threads are busy, so
		// tasks never wait in a queue.
		return new TaskScheduler(Executors.newCachedThreadPool(), instanceName);
	}

	/**
	 * Create a task scheduler backed by a threadpool with one thread.
	 * 
	 * @param instanceName The name of the new task scheduler.
	 * @return a new TaskScheduler
	 */
	public static TaskScheduler newSingleThreadedScheduler(String instanceName) {
		return new TaskScheduler(Executors.newSingleThreadExecutor(), instanceName);
	}

	/**
	 * Create a task scheduler backed by a thread pool with a fixed number of threads.
	 * 
	 * @param instanceName The name of the new task scheduler.
	 * @return a new TaskScheduler
	 */
	public static TaskScheduler newFixedThreadScheduler(String instanceName, int numThreads) {
		// newFixedThreadPool throws IllegalArgumentException when numThreads is below 1.
		return new TaskScheduler(Executors.newFixedThreadPool(numThreads), instanceName);
	}

	protected synchronized void setState(State state) {
		this.state = state;
	}

	public synchronized State getState() {
		return state;
	}

	public void registerCallback(Callbacks eventName, CallbackManager.Callback callback) {
		callbackManager.registerCallback(eventName, callback);
	}

	/**
	 * Add a new Task associated with taskID to the taskmap, then run it.
	 * Any thread which wishes to be notified when the task is complete should
	 * register callbacks before invoking this. 
	 * 
	 * Will return false if the scheduler is in a SHUTDOWN state, or if the given taskID is 
	 * already being used. Will return false without adding the task if taskClass is null.
	 * 
	 * I feel it's important to note that this doesn't run Tasks in a thread. This purely
	 * constructs and registers the Thread. It leaves the actual call to its run() method up
	 * to the executor thread which is waiting for it to be posted available.
	 * 
	 * @param instance an instance of the concrete Task class
	 * @param taskID the ID for the task to be added to the taskMap and invoked.
	 * @return true upon successfully adding the task; otherwise, false.
	 */
	public synchronized <T extends Task> boolean addTask(T instance, long taskID) {
		// The scheduler lock is held throughout. A task that ends at once therefore blocks in
		// removeTask until this returns, so STARTED fires before that task's FINISHED.
		boolean result = true;

		if (getState() == State.SHUTDOWN) {
			logger.finer("TaskScheduler [" + instanceName + "]: Refused to add a new Task with ID [" + taskID + "]" +
					", Scheduler is shutting down; returning false.");
			result = false;
		}
		else if (instance == null) {
			logger.finer("TaskScheduler [" + instanceName + "]: Could not add new Task with ID [" + taskID + "]" +
					", taskClass was null; returning false.");
			result = false;
		}
		else if (taskMap.containsKey(taskID)) {
			logger.finer("TaskScheduler [" + instanceName + "]: Could not add new Task, taskID was already in use; returning false.");
			result = false;
		}
		else {
			// Tasks only deregister themselves or are removed from this class
			instance.construct(taskID, this);

			// To check for two tasks w/ same ID
			taskMap.put(taskID, instance);

			// Executes Task#run() in a thread, eventually.
			instance.setFuture(executor.submit(instance));

			logger.finest("TaskScheduler [" + instanceName + "]: Added new Task [" + taskID + "].");

			// Invoke the "something started" callback.
			if (getState() == State.INITIALIZED || getState() == State.IDLE) {
				// STARTED fires only on the move out of INITIALIZED or IDLE and carries the ID of
				// the task that caused it. Adds made while RUNNING fire nothing. Callbacks run on
				// the caller's thread with the scheduler lock held.
				setState(State.RUNNING);
				callbackManager.call(Callbacks.STARTED, taskID);
			}
		}

		return result;
	}


	/**
	 * Used by tasks to remove themselves from the taskMap.
	 * Attempting to remove a nonexistent task has no negative side effects, but 
	 * could be useful. Use the return value.
	 * 
	 * If the task is being removed to cause a shutdown, use forceShutdown().
	 * 
	 * @param taskID long value corresponding to the taskID to remove
	 * @return true if a task was removed, else false
	 */
	public synchronized boolean removeTask(long taskID) {
		boolean result = true;

		if (!taskMap.containsKey(taskID)) {
			logger.finer("TaskScheduler [" + instanceName + "]: Could not remove Task from taskMap" +
					", taskMap does not contain key [" + taskID + "]; returning false.");
			result = false;
		}
		else {
			// Remove the corresponding task from the taskMap.
			taskMap.remove(taskID);
			logger.finest("TaskScheduler [" + instanceName + "]: Removed task [" + taskID + "].");

			// Removing the last task
			if (taskMap.isEmpty() && getState() == State.RUNNING) {
				// FINISHED carries the ID of the last task removed. A map emptied while
				// INITIALIZED or SHUTDOWN leaves the state as it is.
				setState(State.IDLE);
				// Invoke the "finished" callback
				callbackManager.call(Callbacks.FINISHED, taskID);
			}
		}

		return result;
	}


	/**
	 * Returns a pointer to the Task corresponding to taskID. Exposing instances of Tasks 
	 * is discouraged.
	 * Attempting to get a nonexistent task has no negative side effects (though the caller
	 * should check for the returned result).
	 * 
	 * @param taskID
	 * @return null if a task corresponding to taskID was not found or has been interrupted by cancelTask.
	 */
	@Deprecated
	synchronized Task getTask(long taskID) {
		Task result;

		// Hashtable holds no null values, so this check only adds the log line to a plain get.
		if (!taskMap.containsKey(taskID)) {
			logger.finer("TaskScheduler [" + instanceName + "]: Could not get Task from taskMap" +
					", taskMap does not contain key [" + taskID + "]; returning null.");
			result = null;
		}
		else {
			result = taskMap.get(taskID);
		}

		return result;
	}

	/**
	 * Blocking cancellation of a running task.
	 * 
	 * TODO: Consider having the running task interrupted by the
	 * executor's thread pool.
	 * 
	 * @param taskID long value corresponding to the taskID to cancel
	 * @return false if taskID could not be found in taskMap or the task
	 * 			could not be cancelled; otherwise, true.
	 * @see java.util.concurrent.Future#cancel(boolean) cancel(boolean)
	 */
	public synchronized boolean cancelTask(long taskID, boolean mayInterruptIfRunning) {
		boolean wasInterrupted;

		if (!taskMap.containsKey(taskID)) {
			logger.finer("TaskScheduler [" + instanceName + "]: Could not cancel requested Task, " +
					"taskMap does not contain key [" + taskID + "]; returning false.");
			wasInterrupted = false;
		}
		else {
			// Pull corresponding task out
			Task task = taskMap.get(taskID);
			// The task stays in the map unless Task.cancel removed it. A task cancelled mid-run
			// leaves when its run() calls finish().
			wasInterrupted = task.cancel(mayInterruptIfRunning);
		}

		return wasInterrupted;
	}

	/**
	 * Blocking cancellation of all tasks. Works on a copy of the taskMap;
	 * will not cancel any tasks added during its operation.
	 * 
	 * @param mayInterruptIfRunning true if the running task should be 
	 * 								cancelled if required; otherwise, only
	 * 								queued tasks will be removed
	 * @return true if all tasks were cancelled; otherwise, false.
	 */
	public synchronized boolean cancelAllTasks(boolean mayInterruptIfRunning) {
		boolean wereAllTasksInterrupted;

		if (taskMap.isEmpty()) {
			logger.finer("TaskScheduler [" + instanceName + "]: Cancel all tasks requested, but no tasks are present; returning true.");
			// Nothing to cancel counts as success.
			wereAllTasksInterrupted = true;
		}
		else {
			wereAllTasksInterrupted = true;
			boolean wasInterrupted;
			int numFailedInterrupts = 0;

			// Work on a copy of the taskMap in case of new tasks being added
			// This *should* only happen when cancelling a task triggers another task being added:
			// e.g.: Play/Download.
			Hashtable<Long, Task> copyOfTaskMap = new Hashtable<Long, Task>(taskMap);
			// Task.cancel may call finish(), which removes entries from taskMap. Iterating the
			// live map would throw ConcurrentModificationException, hence the copy.
			Set<Map.Entry<Long,Task>> tasks = copyOfTaskMap.entrySet();

			for (Map.Entry<Long,Task> task : tasks) {
				wasInterrupted = task.getValue().cancel(mayInterruptIfRunning);
				// Using &= keeps the loop going after a failure, so every task gets a cancel
				// attempt.
				wereAllTasksInterrupted &= wasInterrupted;
				if (!wasInterrupted) {
					numFailedInterrupts += 1;
				}
			}

			if (wereAllTasksInterrupted) {
				logger.finer("TaskScheduler [" + instanceName + "]: All tasks were cancelled; returning [" + wereAllTasksInterrupted + "].");
			}
			else {
				logger.finer("TaskScheduler [" + instanceName + "]: Cancel all tasks requested, " +
						"failed to interrupt [" + numFailedInterrupts + "] tasks; returning [" + wereAllTasksInterrupted + "].");
			}
		}

		return wereAllTasksInterrupted;
	}


	/**
	 * Set state to SHUTDOWN, thus refusing all further task additions,
	 * fires the DYING callback and shuts the executor down.
	 */
	public synchronized void requestShutdown() {
		// Repeat calls do nothing. DYING fires before shutdown(). Tasks already submitted still
		// run, and addTask refuses new ones from here on.
		if (getState() != State.SHUTDOWN) {
			setState(State.SHUTDOWN);
			callbackManager.call(Callbacks.DYING);

			executor.shutdown();
		}
	}

	/**
	 * Cancels all tasks with interruption and shuts the executor down immediately.
	 * 
	 * Exercise care in its use.
	 * 
	 * @return true if all tasks were able to be interrupted; otherwise, false.
	 */
	public synchronized boolean forceShutdown() {
		boolean wereTasksInterrupted = false;
		if (getState() != State.SHUTDOWN) {
			// Each task's own cancel path runs before shutdownNow interrupts workers and drops
			// queued work. Once SHUTDOWN, this returns false without acting.
			wereTasksInterrupted = this.cancelAllTasks(true);
			setState(State.SHUTDOWN);
			executor.shutdownNow();
		}
		return wereTasksInterrupted;
	}

	/**
	 * Only has an effect once the Scheduler is SHUTDOWN.
	 * 
	 * Blocks until all tasks complete or millisToWait elapses.
	 * @throws InterruptedException 
	 */
	public void awaitShutdown(long millisToWait) throws InterruptedException {
		if (getState() == State.SHUTDOWN) {
			// The scheduler lock is not held during the wait, so tasks calling finish() can
			// proceed.
			executor.awaitTermination(millisToWait, TimeUnit.MILLISECONDS);
		}
	}
}
