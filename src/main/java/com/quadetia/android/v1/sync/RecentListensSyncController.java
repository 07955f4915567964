package com.quadetia.android.v1.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.RecentListensClearWriter;
import com.quadetia.android.v1.database.writer.RecentListensSyncWriter;
import com.quadetia.android.v1.sync.task.ListenAgainSyncTask;
import com.quadetia.android.v1.sync.task.RecentListensSyncTask;
import com.quadetia.android.v1.sync.task.TopArtistsSyncTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Singleton controller for recent listens. Besides the base sync latch it keeps a listen-again
 * latch that callers can wait on.
 */
public class RecentListensSyncController 
      extends SyncController<RecentListensSyncWriter.Factory> {
   
   private final static Logger logger = Logger.getLogger(
         RecentListensSyncController.class.getName()
   );
   
   // See comment for wasLastUpdateComplete()
   private static boolean wasLastUpdateComplete = true;
   
   /**
    * Number of MS between sync operations (4 hours).
    */
   private final static int TIME_BETWEEN_REFRESHES = 14400000;
   
   /**
    * Separate CountDownLatch that callers can wait on until the
    * "Listen Again" data has been handled; it is reset in sync()
    * and counted down externally.
    */
   @GuardedBy("this") private CountDownLatch listenAgainLatch = null;
   
   /*
    * Singleton pattern below
    */
   
   private final static RecentListensSyncController instance = instantiate();
   
   private RecentListensSyncController() {
	 // Hidden default constructor
   }
   
   // Constructor method
   private static RecentListensSyncController instantiate() {
      final RecentListensSyncController instance = new RecentListensSyncController();
      instance.initScheduler();
      instance.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_recentListensLastUpdated));
      return instance;
   }
   
   public static RecentListensSyncController getInstance() {
      return instance;
   }
   
   
   /*
    * Internal methods & callbacks
    */

   private void initScheduler() {
      parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, resultCallback);
   }
   
   /**
    * Any failure to obtain the result marks the update incomplete, releases the sync latch and
    * sets the last update time to 0. A time of 0 also makes the 4-hour check in isSyncRequired()
    * pass.
    */
   private final CallbackManager.Callback<TaskResult<RecentListensSyncWriter.Factory>> resultCallback =
      new CallbackManager.Callback<TaskResult<RecentListensSyncWriter.Factory>>() {
         @SuppressWarnings("unchecked")
         @Override
         public void call(final TaskResult<RecentListensSyncWriter.Factory> taskResult) 
               throws InterruptedException {
            
            logger.warning("RecentListensSyncController: Now attempting to handle " +
                  "sync task result...");
            
            final TaskFactory task;
            try {
               task = taskResult.getResult();
            } catch (TimeoutException e) {
               logger.log(Level.SEVERE, "RecentListensSyncController: Received an unready " +
                     "Task Result; aborting.", e);
               RecentListensSyncController.markUpdateIncomplete();
               RecentListensSyncController.this.clearSyncLatch();
               RecentListensSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (CancellationException e) {
               logger.log(Level.SEVERE, "RecentListensSyncController: A sync task was erroneously " +
                     "cancelled; aborting.", e);
               RecentListensSyncController.markUpdateIncomplete();
               RecentListensSyncController.this.clearSyncLatch();
               RecentListensSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (ExecutionException e) {
               logger.log(Level.SEVERE, "RecentListensSyncController: A Task failed with exception of " +
                     "type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]; aborting.", e);
               RecentListensSyncController.markUpdateIncomplete();
               RecentListensSyncController.this.clearSyncLatch();
               RecentListensSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (InterruptedException e) {
               // Interruption is passed up without marking the update incomplete.
               throw e;
            } catch (Exception e) {
               logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with " +
                     "exception of type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]; aborting.", e);
               RecentListensSyncController.markUpdateIncomplete();
               RecentListensSyncController.this.clearSyncLatch();
               RecentListensSyncController.this.setLastUpdatedTime(0);
               return;
            }
            
            // A successful result is a writer factory and goes on the database writer queue.
            DBController.getInstance().queueWriter(task);
            logger.info("RecentListensSyncController: Successfully enqueued a CallbackTaskFactory.");
         }
      };
   
   
   
   /**
    * Replaces any existing latch. Threads already waiting hold the old latch and are not released
    * by count-downs on the new one.
    */
   protected final synchronized void resetListenAgainLatch(final int count) {
      RecentListensSyncController.this.listenAgainLatch = new CountDownLatch(count);
      
      logger.log(Level.FINE, getClass().getSimpleName() + ": " +
            "resetListenAgainLatch() called for count [" + count + "], " +
                  "listenAgainLatch count is now: [" + 
                  listenAgainLatch.getCount() + "]");
   }
   
   /**
    * Externally wait for the Listen Again count to be cleared to 0. 
    * 
    * @param timeout timeout in the event that no callback is received
    * @param unit the time units of the timeout parameter
    * @return true if the count reached zero, false if the waiting time elapsed before the count 
    * reached zero
    * @throws InterruptedException
    */
   public final boolean awaitListenAgainLatch(final long timeout, 
                                                final TimeUnit unit)
         throws InterruptedException {
      // The latch reference is read under the lock but awaited outside it.
      // countDownListenAgainLatch(), which needs the lock, can therefore run while this thread
      // waits.
      CountDownLatch latch = null;
      synchronized (this) {
         latch = listenAgainLatch;
      }
      // Throws rather than returning false if no latch exists yet, which is the case before the
      // first sync().
      if (latch == null) {
         throw new IllegalStateException(getClass().getSimpleName() + ": " +
               "awaitListenAgainLatch() was called, but listenAgainLatch is null; a sync " +
               "operation has not occurred yet.");
      }
      logger.log(Level.FINE, getClass().getSimpleName() + ": awaitListenAgainLatch() " +
            "called with a valid latch, current listenAgainLatch count is: [" + 
            listenAgainLatch.getCount() + "]");
      return latch.await(timeout, unit);
   }
   
   /**
    * Externally signal a countDown event.
    */
   public final synchronized boolean countDownListenAgainLatch() {
      final boolean isCallbackValid;
      
      // Returns false only when no latch exists yet. Counting down a latch already at zero has no
      // effect but still returns true.
      if (RecentListensSyncController.this.listenAgainLatch != null) {
         final long countBefore = listenAgainLatch.getCount();
         RecentListensSyncController.this.listenAgainLatch.countDown();
         final long countAfter = listenAgainLatch.getCount();
         
         logger.log(Level.FINE, getClass().getSimpleName() + ": countDownListenAgainLatch() " +
               "was called with a valid latch, listenAgainLatch count was [" + countBefore +
               "] and is now: [" + countAfter + "]");
         isCallbackValid = true;
      } else {
         isCallbackValid = false;
      }
      return isCallbackValid;
   }
   
   /**
    * Determine if there is an activeListenAgainLatch. Normally we would expect this value to
    * equal 0 when entering this block, but if we are still "pre-fetching" Listen Again songs in the
    * background, we might have a latch that's waiting to be cleared to 0.
    * @return true if there is an active latch, false otherwise
    */
   public final synchronized boolean isListenAgainLatchActive() {
      // An exhausted latch is kept, so a zero count reads as inactive.
      return (RecentListensSyncController.this.listenAgainLatch != null && 
              RecentListensSyncController.this.listenAgainLatch.getCount() > 0);
   }
    
      
   /**
    * Mark the last update as not completed. This status is reset to "completed" when a sync
    * operation is started.
    */    
   private synchronized static void markUpdateIncomplete() {
      RecentListensSyncController.wasLastUpdateComplete = false;
   }
   
   private synchronized static void resetUpdateCompletedStatus() {
      RecentListensSyncController.wasLastUpdateComplete = true;
   }
   
   
   /**
    * Determine if the last update was completed- not whether the corresponding tasks were
    * successful. This is used to determine if a sync operation was interrupted between updates
    * or failed midway; we have no way of knowing if or where the sync controller was cancelled,
    * so we aggressively update upon *any* failure.
    */
   public synchronized static boolean wasLastUpdateComplete() {
      return RecentListensSyncController.wasLastUpdateComplete;
   }
   
   
   /*
    * Public Interfaces
    */
   
   public void sync() {
      // The clear writer is queued before anything else in this sync.
      DBController.getInstance().queueWriter(new RecentListensClearWriter.Factory());
      // Reset at the start of each sync, so a failure from this round sets the flag again.
      RecentListensSyncController.resetUpdateCompletedStatus();
      
      // Two count-downs release the sync latch; until then isSyncRequired() returns false.
      resetSyncLatch(2);
      
      // Callers waiting on Listen Again block on this latch
      resetListenAgainLatch(1);
      
      final long userId = AuthManager.getCowbellAuthManager().getCurrentUser().getUserID();
      // The recent listens and top artists writers count down the sync latch; Listen Again waits
      // for it, then counts down its own latch.
      startSync(0, new RecentListensSyncTask.Factory(userId));
      startSync(1, (TaskFactory) new TopArtistsSyncTask.Factory(userId));
      startSync(2, (TaskFactory) new ListenAgainSyncTask.Factory());
      
      // Stamped at scheduling time; a failed task resets it to 0.
      setLastUpdatedTime(System.currentTimeMillis());
   }
   
   
   /**
    * Always returns false while the sync latch is active, so a sync in progress is not requested
    * again. Otherwise it checks the incomplete flag, then elapsed time, then the table. With a
    * last update at T, a sync is required once now > T + 14,400,000 (4 hours).
    */
   public synchronized boolean isSyncRequired() {
      boolean sync = false;
      
      if (!isSyncLatchActive()) {
         if (!RecentListensSyncController.wasLastUpdateComplete()) {
            sync = true;
            logger.finest("RecentListensSyncController: " +
                  "Previous update was incomplete, an update is required.");
         } else if (System.currentTimeMillis() > getLastUpdatedTime() + 
               TIME_BETWEEN_REFRESHES) {
            sync = true;
         } else {
           final DBOpenHelper dbHelper = new DBOpenHelper();
   
            final SQLiteDatabase db = dbHelper.getDBConnection(ApplicationState.getInstance());
            // COUNT(*) always yields exactly one row, even for an empty table.
            final Cursor cursor = db.rawQuery("SELECT COUNT (*) FROM recent_listens", null);
            
            if (cursor != null) {
               cursor.moveToFirst();
               if (cursor.getInt(0) == 0) {
                  sync = true;
                  logger.finest("RecentListensSyncController: recent_listens " +
                        "table is empty, an update should be performed.");
               }
               cursor.close();
            }
         } 
      }
      
      return sync;
   }
   
}
