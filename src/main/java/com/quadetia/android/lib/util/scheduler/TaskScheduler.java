/*
 * Runs task factories tagged with IDs on an executor and reports each outcome through callbacks.
 * addTask queues a factory. ProcessingWorker, posted to its own HandlerThread by start(), polls
 * that queue, builds the Task, submits it and records the Future in taskMap. On every pass it also
 * scans taskMap, sends a TASK_RESULT with the value or exception of each finished Future, removes
 * that entry, and moves the state between RUNNING and IDLE with matching callbacks. Each factory
 * method builds the scheduler and then calls start(), and a shutdown or an unexpected error ends
 * the loop.
 */
package com.quadetia.android.lib.util.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;

import java.security.InvalidParameterException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * This scheduler class handles submission and scheduling of {@link Task}s
 * to an internal {@link ExecutorService}.<br>
 * <br>
 * The following scheduler types are available:<br>
 *  <pre>
 *   newCachedScheduler          A scheduler that maintains its own cached thread pool
 *                               (equivalent to
 *                               {@link Executors#newCachedThreadPool()})
 *                               
 *   newSharedCacheScheduler     A scheduler which shares a single cached thread pool
 *                               with all other Schedulers instantiated with this
 *                               method (created lazily with
 *                               {@link Executors#newCachedThreadPool()})
 *                               
 *   newSingleThreadedScheduler  A scheduler with a single worker thread that will not
 *                               be expired (equivalent to 
 *                               {@link Executors#newSingleThreadExecutor()})
 *                               
 *   newFixedThreadScheduler     A scheduler with a user specified fixed pool of threads
 *                               (equivalent to 
 *                               {@link Executors#newFixedThreadPool(int)})
 *  </pre>
 *  
 * Any {@link TaskFactory} instances enqueued for execution must not return
 * null from {@link TaskFactory#build()}.  This may fall within the
 * {@link TaskFactory}'s contract to throw or return null rather than build a Task,
 * in which case the Task should be aborted or retried.
 * 
 */
public class TaskScheduler<T> {
	
	/**
	 * INITIALIZED lasts until the first scan that finds a submitted task. After that the worker
	 * switches between RUNNING and IDLE, the shutdown methods set SHUTDOWN, and the worker sets
	 * ERROR when it stops on an exception.
	 */
	public enum State {
		INITIALIZED,
		SHUTDOWN,
		IDLE,
		RUNNING,
		ERROR
	}
	
	/**
	 * IDLE, RUNNING and SHUTDOWN are sent with a null payload. ERROR comes with a TaskResult that
	 * holds the exception and ID 0, and TASK_RESULT is sent once per finished task with that
	 * task's ID.
	 */
	public enum Callbacks {
	    SHUTDOWN,
	    ERROR,
	    IDLE,
	    RUNNING,
	    TASK_RESULT
	}
	
    private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

	/**
	 * Created once and shared by every newSharedCacheScheduler instance. The shutdown methods shut
	 * down the scheduler's own executor, so stopping one such scheduler stops this pool for all of
	 * them.
	 */
	@GuardedBy("class")
	private static ExecutorService sharedExecutor = null;	
	
	private final String instanceName;

	/**
	 * Holds submitted tasks that have not yet been reported. An entry is removed right after its
	 * TASK_RESULT callback. A duplicate ID replaces the earlier future, which is then never
	 * reported. Kept in ID order, so tasks done by the same scan are reported in the order they
	 * were given, as a socket's reads must be.
	 */
	private final ConcurrentSkipListMap<Long, Future<T>> taskMap =
		new ConcurrentSkipListMap<Long, Future<T>>();
	
	/**
	 * ProcessingWorker holds this thread's looper for the whole life of its loop, so anything else
	 * posted here runs only after the loop ends.
	 */
	private final HandlerThread processingThread;

	private final ExecutorService executor;
	
	private final BlockingQueue<Pair<Long, TaskFactory<T>>> inputQueue =
		new LinkedBlockingQueue<Pair<Long, TaskFactory<T>>>();
	
	private final ProcessingWorker processingWorker = new ProcessingWorker();
	
	@GuardedBy("stateLock")
	private State state = State.INITIALIZED;
	
	private final ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
	
	private final CallbackManager<Callbacks, TaskResult<T>> callbackManager;
    
	private static ExecutorService getSharedCacheExecutor() {
		synchronized (TaskScheduler.class) {
			if(null == sharedExecutor) {
				sharedExecutor = Executors.newCachedThreadPool();
			}
			return sharedExecutor;
		}
    }
    
	private TaskScheduler(ExecutorService threadPool, String name) {
		this.executor = threadPool;
		this.instanceName = name;
		// The logger is static, so each new scheduler resets the level for all of them. At INFO,
		// the finer and finest messages below are dropped.
		logger.setLevel(Level.INFO);
		callbackManager = new CallbackManager<TaskScheduler.Callbacks, TaskResult<T>>(Callbacks.class);
		processingThread = new HandlerThread("TaskScheduler[" + name + "]");
    }
    
    public String getName() {
		return instanceName;
	}

    
	/**
	 * getLooper blocks until the new thread has prepared its looper and returns null only if that
	 * thread is not alive. Posting the worker then starts the loop on that thread.
	 */
	private boolean start() {
		processingThread.start();
		Looper looper = processingThread.getLooper();

		if(looper != null) {
			(new Handler(looper)).post(processingWorker);
			return true;
		}

		return false;
	}

    public static <T> TaskScheduler<T> newCachedScheduler(String instanceName) {
        TaskScheduler<T> taskScheduler = new TaskScheduler<T>(Executors.newCachedThreadPool(), instanceName);
        taskScheduler.start();
        return taskScheduler;
    }
    
    @Deprecated
    public static <T> TaskScheduler<T> newSharedCacheScheduler(String instanceName) {
        TaskScheduler<T> taskScheduler = new TaskScheduler<T>(getSharedCacheExecutor(), instanceName);
        taskScheduler.start();
        return taskScheduler;
    }

    public static <T> TaskScheduler<T> newSingleThreadedScheduler(String instanceName) {
        TaskScheduler<T> taskScheduler = new TaskScheduler<T>(Executors.newSingleThreadExecutor(), instanceName);
        taskScheduler.start();
        return taskScheduler;
    }

    public static <T> TaskScheduler<T> newFixedThreadScheduler(String instanceName, int nThreads) {
        TaskScheduler<T> taskScheduler = new TaskScheduler<T>(Executors.newFixedThreadPool(nThreads), instanceName);
        taskScheduler.start();
        return taskScheduler;
    }
    
    protected void setState(State newState) {
        stateLock.writeLock().lock();
        try {
            this.state = newState;
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }
    
    /**
     * Gets the current state of the scheduler.  The value may change as soon
     * as it has been read, so it is only suitable for informational use
     * (e.g. displaying in a user interface).
     */
    public State getState() {
        stateLock.readLock().lock();
        try {
            return state;
        } finally {
            stateLock.readLock().unlock();
        }
    }
    
    public void registerCallback(Callbacks eventName, CallbackManager.Callback<TaskResult<T>> callback) {
        callbackManager.registerCallback(eventName, callback);
    }

	/**
	 * Only checks and queues; IDs are not checked here. taskId must be non-null because
	 * ConcurrentSkipListMap rejects null keys, and a null key makes the worker's put throw and
	 * stop the scheduler in ERROR.
	 */
	public boolean addTask(Long taskId, TaskFactory<T> task) throws IllegalStateException, IllegalArgumentException {
	    boolean couldQueue;
		if(getState() == State.SHUTDOWN) {
		    logger.warning("TaskScheduler [" + instanceName + "]: Refused to add a new Task with ID [" +
		                   taskId + " because the Scheduler is shutting down; throwing IllegalStateException.");
			throw new IllegalStateException("TaskScheduler is shutting down, no new tasks may be submitted.");
		}
		else if(task == null) {
		    logger.warning("TaskScheduler[" + instanceName + "]: Refused to add null Task with ID[" + taskId +
		                   "]; throwing IllegalArgumentException.");
			throw new IllegalArgumentException("TaskScheduler cannot enqueue null TaskFactory instances.");
		}
		else {
		    couldQueue = inputQueue.add(new Pair<Long, TaskFactory<T>>(taskId, task));
		}
		if(!couldQueue) {
		    logger.severe("TaskScheduler [" + instanceName + "]: Could not Queue Task with ID [" + taskId +
		                   "], inputQueue was full.");
		}
		else {
		    logger.info("TaskScheduler [" + instanceName + "]: Queued new Task with ID [" + taskId + "].");
		}
		return couldQueue;
	}
	
	/**
	 * Finds only tasks the worker has already submitted, so a task still waiting in inputQueue
	 * gives false. A cancelled Future counts as done, so the next scan reports it through
	 * TASK_RESULT with the CancellationException thrown by get().
	 */
	public synchronized boolean cancelTask(
			long uniqueId) {
		Future<?> task = taskMap.get(uniqueId);
		return task != null && task.cancel(true);
	}
	
	/**
	 * Returns true on an empty map; otherwise it returns the AND of every cancel(true). Cancel
	 * fails on a Future that already finished. With three entries, one of them done but not yet
	 * reported, the result is false and numFailedInterrupts is 1.
	 */
	public synchronized boolean cancelAllTasks() {
	    boolean callSuccessful = true;
	    boolean interruptSucceeded;
	    int numFailedInterrupts = 0;
	    
	    if(taskMap.isEmpty()) {
	        logger.finer("TaskScheduler [" + instanceName + "]: Cancel all tasks requested, but no tasks are present; returning true.");
	    }
	    else {
	        for (Map.Entry<Long, Future<T>> entry : taskMap.entrySet()) {
	            Future<?> task = entry.getValue();
	            if(task != null) {
	                interruptSucceeded = task.cancel(true);
	                callSuccessful &= interruptSucceeded;
	                if(!interruptSucceeded) {
	                    numFailedInterrupts++;
	                }
	            }
	            else {
	                logger.warning("TaskScheduler [" + instanceName + "]: Task entry.getValue() for key[" +
	                               String.valueOf(entry.getKey()) + "] was null while attempting to cancel all tasks.");
	            }
	        }
	        if(callSuccessful) {
	            logger.finer("TaskScheduler [" + instanceName + "]: All tasks were cancelled; returning [" + callSuccessful + "].");
	        }
	        else {
	            logger.finer("TaskScheduler [" + instanceName + "]: Cancel all tasks requested, failed to interrupt [" + 
	                         numFailedInterrupts + "] tasks; returning [" + callSuccessful + "].");
	        }
	    }
		return callSuccessful;
	}

	/**
	 * shutdown lets running tasks finish but refuses new submissions. The worker sees SHUTDOWN
	 * after its current poll, within 500 ms, and exits, so tasks still running at that point get
	 * no TASK_RESULT, and no SHUTDOWN callback is sent here.
	 */
	public synchronized void requestShutdown() {
	    if(getState() != State.SHUTDOWN) {
	        setState(State.SHUTDOWN);
	        executor.shutdown();
	    }
	}
	
	/**
	 * Returns false when the scheduler is already shut down or when any cancel fails. The
	 * InterruptedException in the signature comes from callbackManager.call.
	 */
	public synchronized boolean forceShutdown() throws InterruptedException {
		boolean success = false;
	    if(getState() != State.SHUTDOWN) {
	        setState(State.SHUTDOWN);
	        success = cancelAllTasks();
	        executor.shutdownNow();
	        processingThread.quit();
	        callbackManager.call(Callbacks.SHUTDOWN, null);
	    }
		return success;
	}
	
	/**
	 * Waits only in the SHUTDOWN state and returns at once otherwise. It holds this object's
	 * monitor while waiting, so the other synchronized methods block until it returns.
	 */
	public synchronized void awaitShutdown(long millisToWait) throws InterruptedException {
	    if(getState() == State.SHUTDOWN) {
	        executor.awaitTermination(millisToWait, TimeUnit.MILLISECONDS);
	    }
	}

	private class ProcessingWorker implements Runnable {
		
		public void run() {
			for(;;) {
				try {
				    if(TaskScheduler.this.getState() == State.ERROR) {
				        if(TaskScheduler.this.getState() == State.SHUTDOWN) {
				            break;
				        }
				    }
					// The 500 ms timeout keeps the loop cycling when no input arrives, so finished
					// tasks and a change to SHUTDOWN are still noticed.
					Pair<Long, TaskFactory<T>> input =
						TaskScheduler.this.inputQueue.poll(500, TimeUnit.MILLISECONDS);
					
					// Checked after the poll, so a factory taken in this pass is dropped when the
					// scheduler is stopping.
					if(TaskScheduler.this.getState() == State.ERROR || TaskScheduler.this.getState() == State.SHUTDOWN) {
					    break;
					}
					
					if(input != null) {
						Long id = input.first;
						TaskFactory<T> factory = input.second;		
						// build runs on this thread. A null return becomes
						// InvalidParameterException, which skips only this entry, while any other
						// exception from build stops the worker in ERROR.
						Task<?, T> task = factory.build();
						if(task == null) {
						    throw new InvalidParameterException("TaskFactory.build() returned null; aborting task.");
						}
						try {
							Future<T> result = executor.submit(task);
							synchronized (taskMap) {
								taskMap.put(id, result);
							}
							logger.finest("TaskScheduler [" + instanceName + "]: Started new task.");
						}
						catch(RejectedExecutionException exception) {
							if(executor.isShutdown()) {
								throw exception;
							}
							logger.warning("TaskScheduler [" + instanceName + "]: Could not start Task [" + id + 
							               "], Task was refused by the ExecutorService; rescheduling.");
							TaskScheduler.this.inputQueue.put(input);
						}
					}
					Thread.yield();
					if(!taskMap.isEmpty()) {
						// ConcurrentSkipListMap iteration tolerates the removals made inside this
						// loop.
						for(Map.Entry<Long, Future<T>> entry : taskMap.entrySet()) {
							if(entry.getValue().isDone()) {
							    logger.finest("TaskScheduler [" + instanceName + "]: Task [" + 
							            String.valueOf(entry.getKey()) + "] was completed; returning result.");
							    TaskResult<T> resultToReturn;
							    try {
							        // The Future is already done, so get returns without waiting.
							        // A task that threw gives an ExecutionException and a
							        // cancelled one gives a CancellationException; both are
							        // stored, so getResult rethrows them to the callback.
							        resultToReturn = new TaskResult<T>(entry.getKey(), entry.getValue().get(3, TimeUnit.MILLISECONDS));
							    }
							    catch(Exception exception) {
							        resultToReturn = new TaskResult<T>(entry.getKey(), exception);
							    }
								// The callback runs on the processing thread before the entry is
								// removed, so a slow callback delays every later submission and
								// report.
								TaskScheduler.this.callbackManager.call(Callbacks.TASK_RESULT, resultToReturn);
								taskMap.remove(entry.getKey());
							}
						}
						// For example, after the first task is submitted, the scan finds the map
						// non-empty and moves INITIALIZED to RUNNING. When that task's result is
						// reported and removed, RUNNING becomes IDLE. SHUTDOWN and ERROR are never
						// overwritten here.
						if(taskMap.isEmpty()) {
						    // Holding the scheduler's monitor keeps this read-then-set from
						    // interleaving with requestShutdown or forceShutdown, which take the
						    // same monitor.
						    synchronized (TaskScheduler.this) {
						        State currentState = TaskScheduler.this.getState();
    						    if(currentState == State.INITIALIZED || currentState == State.RUNNING) {
    						        TaskScheduler.this.setState(State.IDLE);
    						        TaskScheduler.this.callbackManager.call(Callbacks.IDLE, null);
    						    }
						    }
						}
						else {
						    synchronized (TaskScheduler.this) {
    						    State currentState = TaskScheduler.this.getState();
    						    if(currentState == State.INITIALIZED || currentState == State.IDLE) {
    						        TaskScheduler.this.setState(State.RUNNING);
    						        TaskScheduler.this.callbackManager.call(Callbacks.RUNNING, null);
    						    }
						    }
						}
					}
					Thread.yield();
				} catch(InterruptedException ie) {
				    logger.log(Level.SEVERE, "TaskScheduler [" + instanceName + "]: ProcessingWorker was " +
				    		   "interrupted unexpectedly; scheduler will now stop.", ie);
					TaskScheduler.this.setState(State.ERROR);
					try {
						TaskScheduler.this.callbackManager.call(Callbacks.ERROR, new TaskResult<T>(ie));
					} catch (InterruptedException e) {
						;
					}
					break;
				} catch(InvalidParameterException ipe) {
				    logger.log(Level.WARNING, "TaskScheduler [" + instanceName + 
				               "]: Received IllegalParameterException; continuing.", ipe);
				    continue;
				} catch(Exception exception) {
	                logger.log(Level.SEVERE, "TaskScheduler [" + instanceName + 
	                               "]: ProcessingWorker encountered an unexpected" +
	                               "exception; scheduler will now stop.", exception);
                    TaskScheduler.this.setState(State.ERROR);
                    try {
                        TaskScheduler.this.callbackManager.call(Callbacks.ERROR, new TaskResult<T>(exception));
                    } catch (InterruptedException e) {
                        ;
                    }
                    break;
				}
			}
			// Quitting the looper lets the HandlerThread end once this runnable returns.
			processingThread.quit();
		}
	}
	
}
