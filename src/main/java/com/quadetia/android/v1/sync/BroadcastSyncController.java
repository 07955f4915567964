/*
 * Keeps the broadcasts table refreshed from a background task. sync() queues a clear writer,
 * resets the completion flag, starts a BroadcastsSyncTask at index 0 and records the current time.
 * When the scheduler reports the task's result, resultCallback either queues the returned writer
 * factory with DBController or, on any failure other than interruption, marks the update
 * incomplete, clears the sync latch and zeroes the last-updated time. isSyncRequired combines that
 * flag, the stored time and the broadcast row count to decide whether sync() should run again.
 */
package com.quadetia.android.v1.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.BroadcastsClearWriter;
import com.quadetia.android.v1.sync.task.BroadcastsSyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * After downloading broadcast information we'll need to write it to the database.
 * 
 */
public class BroadcastSyncController extends SyncController {
    private static final Logger logger = Logger.getLogger(BroadcastSyncController.class.getName());
    
    /**
     * The minimum refresh time from last that the DB should remain up-to-date,
     * in milliseconds.
     */
    private static final int TIME_BETWEEN_REFRESHES = 0x0;
    
    /** the singular instance */
    private static final BroadcastSyncController instance = BroadcastSyncController.instantiate();
    
    /** whether the previous broadcast update was completed successfully */
    private static boolean wasLastUpdateComplete = true;
    
    /**
     * Indicates that the last broadcast update was incomplete.
     */
    private static synchronized void markUpdateIncomplete() {
        BroadcastSyncController.wasLastUpdateComplete = false;
    }
    
    /** Reset the 'update completed' status. */
    private static synchronized void resetUpdateCompletedStatus() {
        BroadcastSyncController.wasLastUpdateComplete = true;
    }
    
    /**
     * Determines whether the previous broadcast update was completed without error.
     * 
     * @return
     *          true if it was completed without error, false otherwise
     */
    public static synchronized boolean wasLastUpdateComplete() {
        return BroadcastSyncController.wasLastUpdateComplete;
    }
    
    /*
     * Instantiates the singular instance of this class.
     */
    private static BroadcastSyncController instantiate() {
        final BroadcastSyncController instance = new BroadcastSyncController();
        
        instance.initScheduler();
        instance.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_broadcastsLastUpdated));
        
        return instance;
    }
    
    /**
     * Retrieve the singular instance.
     * 
     * @return
     *          the singular instance
     */
    public static BroadcastSyncController getInstance() {
        return BroadcastSyncController.instance;
    }
    
    /**
     * Private so getInstance() is the only way to reach the controller.
     */
    private BroadcastSyncController() { }
    
    private void initScheduler() {
        // resultCallback is an instance field initializer, which runs during construction, so it
        // is already set when instantiate() calls this.
        parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, this.resultCallback);
    }
    
    /**
     * Manages the result of a broadcast download task.
     */
    private final CallbackManager.Callback<TaskResult<TaskFactory>> resultCallback = new CallbackManager.Callback<TaskResult<TaskFactory>>() {
        
        /**
         * @param result 
         *          the result of the task execution
         * @throws InterruptedException
         *          if the handler thread is interrupted
         */
        @Override
        public void call(final TaskResult<TaskFactory> result) throws InterruptedException {
            // Stays null only when getResult throws, and every such catch returns, so queueWriter
            // below never receives null.
            TaskFactory broadcastsSyncWriterFactory = null;
            
            BroadcastSyncController.logger.warning(this.getClass().getSimpleName() + ": Now attempting to handle sync task result...");
            
            try {
                broadcastsSyncWriterFactory = result.getResult();
            }
            catch (final TimeoutException e) {
                BroadcastSyncController.logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": Received an unready Task Result; aborting.", e);
                
                // Clearing the flag and zeroing the stored time together make the next
                // isSyncRequired call return true.
                BroadcastSyncController.markUpdateIncomplete();
                BroadcastSyncController.this.clearSyncLatch();
                BroadcastSyncController.this.setLastUpdatedTime(0x0);
                return;
            } catch(final CancellationException e) {
                BroadcastSyncController.logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A sync task was erranously; aborting.", e);
                
                BroadcastSyncController.markUpdateIncomplete();
                BroadcastSyncController.this.clearSyncLatch();
                BroadcastSyncController.this.setLastUpdatedTime(0x0);
                return;
            }
            catch (final ExecutionException e) {
                BroadcastSyncController.logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with exception of type: [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
                
                BroadcastSyncController.markUpdateIncomplete();
                BroadcastSyncController.this.clearSyncLatch();
                BroadcastSyncController.this.setLastUpdatedTime(0x0);
                return;
            } catch (final InterruptedException e) {
                // Rethrown without logging or marking the update incomplete, so the handler thread
                // sees the interruption.
                throw e;
            } catch (final Exception e) {
                BroadcastSyncController.logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with exception of type: [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
                
                BroadcastSyncController.markUpdateIncomplete();
                BroadcastSyncController.this.clearSyncLatch();
                BroadcastSyncController.this.setLastUpdatedTime(0x0);
                return;
            }
            
            // Reached only when getResult returned normally; the factory from the task is what
            // gets written to the database.
            DBController.getInstance().queueWriter(broadcastsSyncWriterFactory);
            BroadcastSyncController.logger.info(this.getClass().getSimpleName() + ": Successfully enqueued a BroadcastSyncWriter.");
        }
    };
    
    /**
     * Updates the broadcasts stored in the DB.
     */
    public void sync() {
        // Queued before the task starts, so the clear request reaches DBController ahead of the
        // writer that resultCallback queues.
        DBController.getInstance().queueWriter(new BroadcastsClearWriter.Factory());
        // Reset before startSync so a failure reported by resultCallback lands after the reset and
        // is not wiped by it.
        BroadcastSyncController.resetUpdateCompletedStatus();
        this.startSync(0L, new BroadcastsSyncTask.Factory());
        // Records when the sync started, not when it finished.
        this.setLastUpdatedTime(System.currentTimeMillis());
    }
    
    /**
     * Determines whether an update is garaunteed to be required.
     * 
     * @return
     *          true if an update is garaunteed to be required
     */
    public synchronized boolean isSyncRequired() {
        // An incomplete previous update forces a sync regardless of time or table contents.
        if (!BroadcastSyncController.wasLastUpdateComplete()) {
            BroadcastSyncController.logger.finest(this.getClass().getSimpleName() + ": Previous update was incomplete, an update is required.");
            return true;
        }
        else if (System.currentTimeMillis() <= BroadcastSyncController.TIME_BETWEEN_REFRESHES + this.getLastUpdatedTime()) {
            final DBOpenHelper openHelper = new DBOpenHelper();
            final SQLiteDatabase db = openHelper.getDBConnection(ApplicationState.getInstance());
            // Inside the fresh window, only an empty table forces a sync; a count of 0 returns
            // true, any other count or a null cursor falls through to false.
            final Cursor dbCursor = db.rawQuery("SELECT COUNT (*) FROM broadcasts", null);
            
            if (dbCursor != null) {
                dbCursor.moveToFirst();
                final int count = dbCursor.getInt(0x0);
                dbCursor.close();
                
                if (count == 0x0) {
                    BroadcastSyncController.logger.finest(this.getClass().getSimpleName() + ": broadcasts table is empty, an update should be performed.");
                    return true;
                }
            }
            
            return false;
        }
        
        // The stored time plus the interval has passed, so a refresh is required.
        return true;
    }
    
}
