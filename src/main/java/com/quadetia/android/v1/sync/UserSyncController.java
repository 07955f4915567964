/*
 * Singleton sync controller for the current user's data, built during class initialization:
 * instantiate registers resultCallback on the inherited parseScheduler and loads the stored
 * last-update time through setPrefsKey. sync queues a writer that clears the users table, marks
 * the update complete, schedules a UserSyncTask factory keyed by the current user's id, and stores
 * the current time as the last update. When the scheduler reports the task result, resultCallback
 * queues the resulting writer factory on DBController; on any failure other than interruption it
 * marks the update incomplete, clears the sync latch and stores 0 as the last-update time.
 * isSyncRequired reads that flag, the time and the users row count.
 */
package com.quadetia.android.v1.sync;

import android.database.Cursor;

import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.DBWriteResult;
import com.quadetia.android.v1.database.writer.UsersClearWriter;
import com.quadetia.android.v1.sync.task.UserSyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link SyncController} for a {@code User}.
 */
public class UserSyncController extends SyncController {

    /**
     * Zero-millisecond refresh window: with a stored time of 1000, isSyncRequired checks the users
     * table only when the current time is exactly 1000 or earlier; at 1001 it already reports a
     * sync as required.
     */
    private static final int TIME_BETWEEN_REFRESHES = 0;

    private static final Logger logger = Logger.getLogger(UserSyncController.class.getName());
    /**
     * Built during class initialization, so the first touch of this class reads ApplicationState
     * and its shared preferences.
     */
    private static final UserSyncController instance = instantiate();
    /**
     * Static and starting true; it is read and written only through the static synchronized
     * methods below, which lock on the class object.
     */
    private static boolean wasLastUpdateComplete = true;

    private final CallbackManager.Callback<TaskResult<TaskFactory<DBWriteResult>>> resultCallback =
        new CallbackManager.Callback<TaskResult<TaskFactory<DBWriteResult>>>() {
            @Override
            public void call(TaskResult<TaskFactory<DBWriteResult>> taskResult) throws InterruptedException {
                logger.warning(this.getClass().getSimpleName()
                        + ": Now attempting to handle sync task result...");

                TaskFactory<DBWriteResult> factory;

                try {
                    factory = taskResult.getResult();
                } catch (TimeoutException e) {
                    logger.log(Level.SEVERE, this.getClass().getSimpleName()
                            + ": Recieved an unready Task Result; aborting.", e);

                    // Storing 0 makes isSyncRequired's time test fail on the next call. Because
                    // the latch reference becomes null, later awaitSyncLatch calls throw
                    // IllegalStateException, while threads already waiting on the old latch keep
                    // waiting until their own timeout.
                    markUpdateIncomplete();

                    clearSyncLatch();

                    setLastUpdatedTime(0L);
                    return;
                } catch (CancellationException e) {
                    logger.log(Level.SEVERE, this.getClass().getSimpleName()
                            + ": A sync task was erranously; aborting.", e);

                    markUpdateIncomplete();

                    clearSyncLatch();

                    setLastUpdatedTime(0L);
                    return;
                } catch (ExecutionException e) {
                    logger.log(Level.SEVERE, this.getClass().getSimpleName()
                            + ": A Task failed with exception of type: [" + e.getClass().getSimpleName()
                            + "] with message [" + e.getMessage() + "]; aborting.", e);

                    markUpdateIncomplete();

                    clearSyncLatch();

                    setLastUpdatedTime(0L);
                    return;
                } catch (InterruptedException e) {
                    // Note: rethrowing exception is OK here
                    throw e;
                } catch (Exception e) {
                    // Catches any other exception thrown by getResult and handles it the same way
                    // as the three cases above.
                    logger.log(Level.SEVERE, this.getClass().getSimpleName()
                            + ": A Task failed with exception of type: [" + e.getClass().getSimpleName()
                            + "] with message [" + e.getMessage() + "]; aborting.", e);

                    markUpdateIncomplete();

                    clearSyncLatch();

                    setLastUpdatedTime(0L);
                    return;
                }

                // Only reached when getResult returned a factory; the factory produced by the sync
                // task is queued for writing like any other DB writer.
                DBController.getInstance().queueWriter(factory);

                logger.info(this.getClass().getSimpleName()
                        + ": Successfully enqueued a UserSyncWriter.");
            }
        };

    private UserSyncController() {}

    private static UserSyncController instantiate() {
        final UserSyncController syncController = new UserSyncController();

        syncController.initScheduler();
        // setPrefsKey also reads any stored last-update time into memory, and removes the key if
        // its stored value is not a long.
        syncController.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_userLastUpdated, 0L));

        return syncController;
    }

    /**
     * @return The {@link UserSyncController} singleton instance for {@link User} Sync.
     */
    public static UserSyncController getInstance() {
        return instance;
    }

    private void initScheduler() {
        parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, resultCallback);
    }

    /**
     * Marks the sync operation as being unsuccessful. This is invoked when there is an error during the sync operation.
     */
    private static synchronized void markUpdateIncomplete() {
        wasLastUpdateComplete = false;
    }

    /**
     * Marks the sync operation as being successful.
     */
    private static synchronized void resetUpdateCompletedStatus() {
        wasLastUpdateComplete = true;
    }

    /**
     * @return {@code true} if the sync operation was successful.
     */
    public synchronized static boolean wasLastUpdateComplete() {
        return wasLastUpdateComplete;
    }

    public void sync() {
        // Clear the previous user's data.
        DBController.getInstance().queueWriter(new UsersClearWriter.Factory());
        // The flag is set to true before the task is scheduled, so a failure reported by
        // resultCallback after this point is what turns it back to false.
        resetUpdateCompletedStatus();

        final User user = ApplicationState.getInstance().getAuthManager().getCurrentUser();

        // The user id serves both as the scheduler's job id and as the argument of the task
        // factory.
        startSync(user.getUserID(), new UserSyncTask.Factory(user.getUserID()));

        // The time is stored right after scheduling, not when the write finishes, so a later
        // isSyncRequired compares against when this sync started.
        setLastUpdatedTime(System.currentTimeMillis());
    }

    public synchronized boolean isSyncRequired() {
        boolean syncRequired = true;

        // An incomplete previous update forces a sync regardless of the stored time or the table
        // contents.
        if (!wasLastUpdateComplete()) {
            logger.finest(this.getClass().getSimpleName() + ": Previous update was incomplete, an update is required.");
        } else if (System.currentTimeMillis() <= this.getLastUpdatedTime() + TIME_BETWEEN_REFRESHES) {
            final Cursor dbCursor = new DBOpenHelper().getDBConnection(ApplicationState.getInstance())
                    .rawQuery("SELECT COUNT (*) FROM users", null);

            // A null cursor skips the row count and falls through to reporting that no sync is
            // needed.
            if (dbCursor != null) {
                try {
                    dbCursor.moveToFirst();

                    if (dbCursor.getInt(0) == 0) {
                        logger.finest(this.getClass().getSimpleName() + ": users table is empty, an update should be performed.");
                        // Returns true early when the users table has no rows; the finally block
                        // still closes the cursor first.
                        return syncRequired;
                    }
                } finally {
                    dbCursor.close();
                }
            }

            syncRequired = false;
        }

        return syncRequired;
    }

}
