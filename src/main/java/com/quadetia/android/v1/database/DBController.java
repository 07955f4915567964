package com.quadetia.android.v1.database;

import android.content.Intent;
import android.os.Looper;

import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.RateLimitHandler;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.DBWriteResult;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Client-facing interface for scheduling SQL database operations and for
 * tracking and notifying clients of those changes.
 *
 * Requests database operations by adding database writing tasks to a
 * single-threaded TaskScheduler. Receives the results
 * of those tasks over a callback. If the task was successful, broadcasts a
 * database update and lists the tables that were updated.
 * 
 * 
 */
public class DBController {

	/**
	 * The action that should be received by clients
	 * which need to know that database contents have changed.
	 */
	public static final String ACTION_DATABASE_UDPATED = "com.quadetia.android.v1.database.DatabaseChanged";
	
	// Intent extras naming the changed tables
	public static final String EXTRA_MY_MUSIC_TABLE = DBWriteResult.Tables.MY_MUSIC.name();
	public static final String EXTRA_FAVORITES_TABLE = DBWriteResult.Tables.FAVORITES.name();
	public static final String EXTRA_SONGS_TABLE = DBWriteResult.Tables.SONGS.name();
	public static final String EXTRA_ALBUMS_TABLE = DBWriteResult.Tables.ALBUMS.name();
	public static final String EXTRA_ARTISTS_TABLE = DBWriteResult.Tables.ARTISTS.name();
	public static final String EXTRA_PLAYLISTS_TABLE = DBWriteResult.Tables.PLAYLISTS.name();
	public static final String EXTRA_SUBSCRIBED_PLAYLISTS_TABLE = DBWriteResult.Tables.SUBSCRIBED_PLAYLISTS.name();
	public static final String EXTRA_OFFLINE_TABLE = DBWriteResult.Tables.OFFLINE.name();

	private static final Logger logger = Logger.getLogger(DBController.class.getName());
	
	/**
	 * Created during static initialization.
	 */
	private final static DBController instance = instantiate();

	/** The internally instantiated TaskScheduler. */
	private final TaskScheduler<DBWriteResult> sqliteScheduler;
	
	/** Handler for rate-limiting broadcasts. */
	private final RateLimitHandler handler;
	
	/**
	 * One shared instance collects changed tables across all finished tasks until the next
	 * broadcast.
	 */
	private final UpdatedRunnable updatedRunnable;
	
	/** Minimum interval between broadcasts */
	private final long POST_FREQUENCY = 30;

	/** The index of the previous task. */
	private final AtomicLong previousTaskIndex;

	private DBController() {
		this.sqliteScheduler = TaskScheduler.newSingleThreadedScheduler(
				this.getClass().getSimpleName() + ".sqliteScheduler");
		this.handler = new RateLimitHandler(Looper.getMainLooper());
		this.updatedRunnable = new UpdatedRunnable();
		this.previousTaskIndex = new AtomicLong(0L);
	}

	/**
	 * Instantiates and initializes the singleton object.
	 * 
	 * This method is thread-safe because it is called during static initialization.
	 * 
	 * @return a single instance of this object
	 */
	private static DBController instantiate() {
		// The callback is registered before the instance is published, so no finished task can
		// miss it.
		final DBController dbController = new DBController();
		dbController.initScheduler();
		return dbController;
	}

	/**
	 * Returns the DBController instance.
	 * 
	 * @return this object
	 */
	public static DBController getInstance() {
		return instance;
	}

	/**
	 * Initializes the internal scheduler that manages database operations.
	 */
	private void initScheduler() {
		sqliteScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, doneCallback);
	}
	
	/**
	 * Callback executed when the internal TaskScheduler finishes a task.
	 * Scheduled to wake up when a database operation ends.
	 * Logs the event and broadcasts an Intent with each table the operation affected.
	 * Broadcasts are rate-limited to once every POST_FREQUENCY.
	 */
	private final CallbackManager.Callback<TaskResult<DBWriteResult>> doneCallback = new CallbackManager.Callback<TaskResult<DBWriteResult>>() {
		
		@Override
		public void call(final TaskResult<DBWriteResult> taskResult) throws InterruptedException {
			final DBWriteResult result;
			try {
				// Any failure below logs and returns without marking tables or posting a
				// broadcast.
				result = taskResult.getResult();
			} catch (TimeoutException e) {
				logger.log(Level.SEVERE, "DBController: Received an unready result; aborting.", e);
				return;
			} catch (CancellationException e) {
				logger.log(Level.SEVERE, "DBController: A database operation was erroneously cancelled; aborting.", e);
				return;
			} catch (ExecutionException e) {
				logger.log(Level.SEVERE, "DBController: A Task failed with exception of type: [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
				return;
			} catch (InterruptedException e) {
				// Rethrown so the interruption reaches the scheduler instead of being logged and
				// swallowed by the generic catch below.
				throw e;
			} catch (Exception e) {
				logger.log(Level.SEVERE, getClass().getSimpleName() + ": A task failed with exception of type [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
				return;
			}
			
			logger.finer("DBController: Successfully completed a database operation.");

			for (final DBWriteResult.Tables table : result.getChangedTables()) {
				updatedRunnable.markTableChanged(table);
			}
			
			// Tables accumulate in the shared runnable, so one run broadcasts every table marked
			// since the previous run.
			handler.postRateLimited(updatedRunnable, POST_FREQUENCY);
		}
	};
	
	/**
	 * Takes a TaskFactory and schedules it as a task in the internal database TaskScheduler.
	 * @param newWriter the TaskFactory to be scheduled
	 * @return true if the Task was successfully scheduled, otherwise false
	 */
	public boolean queueWriter(final TaskFactory newWriter) {
		// getAndIncrement gives every writer a distinct, increasing index starting at 0, even with
		// concurrent callers.
		return sqliteScheduler.addTask(previousTaskIndex.getAndIncrement(), newWriter);
	}
	
	/**
	 * Utility class that ensures that the changed tables are 
	 * broadcast accurately in Intents to avoid ConcurrentModificationExceptions.
	 */
	private final class UpdatedRunnable implements Runnable {
		
		@GuardedBy("this")
		private final ArrayList<DBWriteResult.Tables> changedTables;
		
		private UpdatedRunnable() {
			changedTables = new ArrayList<DBWriteResult.Tables>();
		}
		
		private synchronized void markTableChanged(final DBWriteResult.Tables table) {
			// Keeps each table at most once per broadcast even when several tasks touch it.
			if (! changedTables.contains(table)) {
				changedTables.add(table);
			}
		}
		
		private synchronized void clearChangedTables() {
			changedTables.clear();
		}
		
		@Override
		public void run() {
			final Intent intent = new Intent(ACTION_DATABASE_UDPATED);
			
			// Copying the extras and clearing happen under the same lock that markTableChanged
			// uses. A table marked concurrently therefore lands in this intent or the next one and
			// is never dropped.
			synchronized (this) {
				for (final DBWriteResult.Tables table : changedTables) {
					// The extra key is the table's enum name, matching the EXTRA_*_TABLE
					// constants, with value true.
					intent.putExtra(table.name(), true);
				}
				
				clearChangedTables();
			}
			
			// Sent outside the lock. An intent with no extras is still sent when nothing was
			// marked.
			ApplicationState.getInstance().sendBroadcast(intent);
		}
	}
}
