/*
 * Keeps the popular songs table fresh through one shared instance. sync() queues a clear writer,
 * resets the completion flag and the sync latch, and starts one PopularSyncTask. Finished tasks
 * come back to resultCallback through the inherited scheduler. On success it queues the returned
 * writer factory on DBController. On any failure it marks the update incomplete, clears the sync
 * latch and sets the last-update time to 0. isSyncRequired() reads that flag, a 12-hour age limit
 * and an empty-table check to decide whether sync() should run again.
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
import com.quadetia.android.v1.database.writer.PopularClearWriter;
import com.quadetia.android.v1.sync.task.PopularSyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PopularSyncController extends SyncController {
   
   private final static Logger logger = Logger.getLogger(
         PopularSyncController.class.getName()
   );
   
   // See comment for wasLastUpdateComplete()
   private static boolean wasLastUpdateComplete = true;
   
   /**
    * Number of MS between sync operations (12 hours).
    */
   private final static int TIME_BETWEEN_REFRESHES = 43200000;
   
   /*
    * Singleton pattern below
    */
   
   private final static PopularSyncController instance = instantiate();
   
   private PopularSyncController() {
	 // Hidden default constructor
   }
   
   // Constructor method
   private static PopularSyncController instantiate() {
      final PopularSyncController instance = new PopularSyncController();
      // resultCallback is an instance field, so it is assigned while the constructor runs;
      // registering it only after new returns means the scheduler never receives a null callback.
      instance.initScheduler();
      instance.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_popularLastUpdated));
      return instance;
   }
   
   public static PopularSyncController getInstance() {
      return instance;
   }
   
   
   /*
    * Internal methods & callbacks
    */

   private void initScheduler() {
      // Every TASK_RESULT event from the scheduler reaches call() below, so results of tasks
      // started by sync() are handled here.
      parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, resultCallback);
   }
   
   private final CallbackManager.Callback<TaskResult<TaskFactory>> resultCallback =
      new CallbackManager.Callback<TaskResult<TaskFactory>>() {
         @SuppressWarnings("unchecked")
         @Override
         public void call(final TaskResult<TaskFactory> taskResult) 
               throws InterruptedException {
            
            logger.warning("PopularSyncController: Now attempting to handle sync task result...");
            
            final TaskFactory task;
            // Each failure branch below runs the same three steps. markUpdateIncomplete makes the
            // next isSyncRequired() return true. clearSyncLatch releases whoever waits on the
            // latch. A last-update time of 0 also satisfies the 12-hour check.
            try {
               task = taskResult.getResult();
            } catch (TimeoutException e) {
               logger.log(Level.SEVERE, "PopularSyncController: Recieved an unready Task Result; " +
                     "aborting.", e);
               PopularSyncController.markUpdateIncomplete();
               PopularSyncController.this.clearSyncLatch();
               PopularSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (CancellationException e) {
               logger.log(Level.SEVERE, "PopularSyncController: A sync task was erranously; " +
                     "aborting.", e);
               PopularSyncController.markUpdateIncomplete();
               PopularSyncController.this.clearSyncLatch();
               PopularSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (ExecutionException e) {
               logger.log(Level.SEVERE, "PopularSyncController: A Task failed with exception of " +
                     "type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]; aborting.", e);
               PopularSyncController.markUpdateIncomplete();
               PopularSyncController.this.clearSyncLatch();
               PopularSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (InterruptedException e) {
               throw e;
            } catch (Exception e) {
               logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with " +
                     "exception of type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]; aborting.", e);
               PopularSyncController.markUpdateIncomplete();
               PopularSyncController.this.clearSyncLatch();
               PopularSyncController.this.setLastUpdatedTime(0);
               return;
            }
            
            // The task's result is itself a writer factory; queueing it is what writes the fetched
            // songs into the database.
            DBController.getInstance().queueWriter(task);
            logger.info("PopularSyncController: Successfully enqueued a PopularSyncWriter.");
         }
      };
    
      
   /**
    * Mark the last update as not completed. This status is reset to "completed" when a sync
    * operation is started.
    */    
   private synchronized static void markUpdateIncomplete() {
      PopularSyncController.wasLastUpdateComplete = false;
   }
   
   private synchronized static void resetUpdateCompletedStatus() {
      PopularSyncController.wasLastUpdateComplete = true;
   }
   
   
   /**
    * Determine if the last update was completed- not whether the corresponding tasks were
    * successful. This is used to determine if a sync operation was interrupted between updates
    * or failed midway; we have no way of knowing if or where the sync controller was cancelled,
    * so we aggressively update upon *any* failure.
    */
   public synchronized static boolean wasLastUpdateComplete() {
      return PopularSyncController.wasLastUpdateComplete;
   }
   
   
   /*
    * Public Interfaces
    */
   
   public void sync() {
      // The clear writer enters the queue before the task starts. The task's writer is only queued
      // later, from resultCallback, so it lands after the clear.
      DBController.getInstance().queueWriter(new PopularClearWriter.Factory());
      
      // The flag is reset before the task starts, so a failure in this run can still set it back
      // to false afterwards.
      PopularSyncController.resetUpdateCompletedStatus();
      
      // The popular writer's ON_DONE counts this down; PopularSongsFragment waits on it.
      resetSyncLatch(1);
      
      // Slot 0 is used because this controller runs only this one task.
      startSync(0, new PopularSyncTask.Factory());
      // The time is recorded when the sync starts, not when it finishes. If the task fails,
      // resultCallback overwrites it with 0.
      setLastUpdatedTime(System.currentTimeMillis());
   }
   
   
   public synchronized boolean isSyncRequired() {
      final boolean sync;
      
      // The checks run in order: an incomplete last update, then the age of the last update, then
      // an empty table. The database is only queried when the first two checks pass.
      if (!PopularSyncController.wasLastUpdateComplete()) {
         sync = true;
         logger.finest("PopularSyncController: " +
               "Previous update was incomplete, an update is required.");
      } else if (System.currentTimeMillis() > getLastUpdatedTime() + TIME_BETWEEN_REFRESHES) {
         sync = true;
      } else {
        final DBOpenHelper dbHelper = new DBOpenHelper();

         final SQLiteDatabase db = dbHelper.getDBConnection(ApplicationState.getInstance());
         // The row count decides the result; only a count of exactly 0 requires a sync.
         final Cursor cursor = db.rawQuery("SELECT COUNT (*) FROM popular_songs p", null);
         
         if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0) {
               sync = true;
               logger.finest("PopularSyncController: popular_songs table is empty, an update " +
                     "should be performed.");
            } else {
               sync = false;
            }
            cursor.close();
         } else {
            // If no cursor is returned, no sync is required.
            sync = false;
         }
      }
      
      return sync;
   }
   
   
   
}
