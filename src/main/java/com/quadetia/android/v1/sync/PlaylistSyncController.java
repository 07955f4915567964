package com.quadetia.android.v1.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.GetPlaylistModifiedDate;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.DBWriteResult;
import com.quadetia.android.v1.database.writer.PlaylistsClearWriter;
import com.quadetia.android.v1.sync.task.AddSongToNewPlaylistSyncTask;
import com.quadetia.android.v1.sync.task.AddSongToPlaylistSyncTask;
import com.quadetia.android.v1.sync.task.AddSongsToNewPlaylistSyncTask;
import com.quadetia.android.v1.sync.task.PlaylistSongsSyncTask;
import com.quadetia.android.v1.sync.task.PlaylistSyncTask;
import com.quadetia.android.v1.sync.task.SubscribedPlaylistSyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Singleton controller for playlist data. sync() clears the playlist tables and starts the owned
 * and subscribed playlist tasks on indexes 0 and 1. All later per-playlist and add-song tasks take
 * indexes from previousTaskIndex.
 */
public class PlaylistSyncController extends SyncController {
   private static final Logger logger =
         Logger.getLogger(PlaylistSyncController.class.getName());
   
   // See comment for wasLastUpdateComplete()
   private static boolean wasLastUpdateComplete = true;
   
   /**
    * Pairs as sorted by prefetchPlaylists(), ascending by the second element. The first
    * PREFETCH_COUNT entries are the playlists whose songs were prefetched.
    */
   @GuardedBy("this") private List<Pair<Long, Long>> playlistTimestamps = null;
   
   public static final int PREFETCH_COUNT = 3;
   
   /**
    * Starts at 2 because sync() uses task indexes 0 and 1. Later tasks draw 2, 3, 4, ... so they
    * never reuse those two.
    */
   private final AtomicLong previousTaskIndex = new AtomicLong(2);
   
   /**
    * Separate CountDownLatch that callers can wait on until the
    * requested Playlist songs have been fetched; it is reset in
    * fetchPlaylistSongs() and counted down externally.
    */
   @GuardedBy("this") private CountDownLatch playlistSongsLatch = null;
   
   /*
    * Singleton pattern below
    */
   
   private final static PlaylistSyncController instance = instantiate();
   
   private PlaylistSyncController() {
      // Hidden default constructor
   }
   
   // Constructor method
   private static PlaylistSyncController instantiate() {
      final PlaylistSyncController instance = new PlaylistSyncController();
      // Registered once, from the single instance created during class initialization.
      instance.initScheduler();
      instance.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_playlistsLastUpdated));
      return instance;
   }
   
   
   public static PlaylistSyncController getInstance() {
      return instance;
   }
   
   
   /*
    * Internal methods & callbacks
    */   
   
   private void initScheduler() {
      // resultCallback is set by a field initializer, so it is already non-null when instantiate()
      // calls this after construction.
      parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, resultCallback);
   }
   
   /**
    * Any failure to obtain a task's result runs the same three steps. It marks the update
    * incomplete, releases the sync latch and sets the last update time to 0, so isSyncRequired()
    * reports a sync is needed.
    */
   private final CallbackManager.Callback<TaskResult<TaskFactory<DBWriteResult>>>
         resultCallback =
      new CallbackManager.Callback<TaskResult<TaskFactory<DBWriteResult>>>() {
         @SuppressWarnings("unchecked")
         @Override
         public void call(TaskResult<TaskFactory<DBWriteResult>> taskResult)
               throws InterruptedException {
            
            TaskFactory<DBWriteResult> task = null;
            
            try {
               task = taskResult.getResult();
               // A null result is dropped quietly; it does not mark the update incomplete.
               if (task == null) {
                  return; 
               }
            } catch (TimeoutException e) {
               logger.log(Level.SEVERE, "PlaylistSyncController: Received an unready Task Result; " +
                     "aborting.", e);
               PlaylistSyncController.markUpdateIncomplete();
               PlaylistSyncController.this.clearSyncLatch();
               PlaylistSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (CancellationException e) {
               PlaylistSyncController.markUpdateIncomplete();
               PlaylistSyncController.this.clearSyncLatch();
               PlaylistSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (ExecutionException e) {
               logger.log(Level.SEVERE, "PlaylistSyncController: A Task failed with exception of " +
                     "type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]", e);
               PlaylistSyncController.markUpdateIncomplete();
               PlaylistSyncController.this.clearSyncLatch();
               PlaylistSyncController.this.setLastUpdatedTime(0);
               return;
            } catch (InterruptedException e) {
               // Interruption is passed up rather than treated as a task failure, so the update is
               // not marked incomplete.
               throw e;
            } catch (Exception e) {
               logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with " +
                     "exception of type: [" + e.getClass().getSimpleName() + "] with message [" + 
                     e.getMessage() + "]; aborting.", e);
               PlaylistSyncController.markUpdateIncomplete();
               PlaylistSyncController.this.clearSyncLatch();
               PlaylistSyncController.this.setLastUpdatedTime(0);
               return;
            }
            
            // A successful result is itself a writer factory and goes on the database writer
            // queue.
            DBController.getInstance().queueWriter(task);
            logger.fine("PlaylistSyncController: Successfully enqueued a PlaylistSyncWriter.");
         }
      };
    
      
   /**
    * Marks the last update as not completed. This status is reset to "completed" when a sync
    * operation is started.
    */     
   private synchronized static void markUpdateIncomplete() {
      PlaylistSyncController.wasLastUpdateComplete = false;
   }
   
   private synchronized static void resetUpdateCompletedStatus() {
      PlaylistSyncController.wasLastUpdateComplete = true;
   }
   
   /**
    * Determine if the last update was completed - NOT whether or not the corresponding tasks were
    * successful. This is used to determine if a sync operation was interrupted between updates
    * or failed midway; we have no way of knowing if or where the sync controller was cancelled,
    * so we aggressively update upon *any* failure.
    * 
    * @return true if no task of the last update failed, false otherwise
    */
   public synchronized static boolean wasLastUpdateComplete() {
      return PlaylistSyncController.wasLastUpdateComplete;
   }
   
   /**
    * Replaces any existing latch. Threads already waiting hold the old latch and are not released
    * by count-downs on the new one.
    */
   protected final synchronized void resetPlaylistSongsLatch(final int count) {
      PlaylistSyncController.this.playlistSongsLatch = new CountDownLatch(count);
      
      logger.log(Level.FINE, getClass().getSimpleName() + ": " +
            "resetPlaylistSongsLatch() called for count [" + count + "], " +
                  "playlistSongsLatch count is now: [" + 
                  playlistSongsLatch.getCount() + "]");
   }
   
   /**
    * Externally wait for the Playlist Songs sync count to be cleared to 0. 
    * 
    * @param timeout timeout in the event that no callback is received
    * @param unit the time units of the timeout parameter
    * @return true if the count reached zero, false if the waiting time elapsed before the count 
    * reached zero
    * @throws InterruptedException
    */
   public final boolean awaitPlaylistSongsLatch(final long timeout, 
                                                final TimeUnit unit)
         throws InterruptedException {
      // The latch reference is read under the lock but awaited outside it.
      // countDownPlaylistSongsLatch(), which needs the lock, can therefore run while this thread
      // waits.
      CountDownLatch latch = null;
      synchronized (this) {
         latch = playlistSongsLatch;
      }
      // Throws rather than returning false if resetPlaylistSongsLatch() has never run.
      if (latch == null) {
         throw new IllegalStateException(getClass().getSimpleName() + ": " +
               "awaitPlaylistSongsLatch() was called, but playlistSongsLatch is null; a sync " +
               "operation has not occurred yet.");
      }
      logger.log(Level.FINE, getClass().getSimpleName() + ": awaitPlaylistSongsLatch() " +
            "called with a valid latch, current playlistSongsLatch count is: [" + 
            playlistSongsLatch.getCount() + "]");
      return latch.await(timeout, unit);
   }
   
   /**
    * Externally signal a countDown event.
    */
   public final synchronized boolean countDownPlaylistSongsLatch() {
      final boolean isCallbackValid;
      
      // Returns false only when no latch exists yet. Counting down a latch already at zero has no
      // effect but still returns true.
      if (PlaylistSyncController.this.playlistSongsLatch != null) {
         final long countBefore = playlistSongsLatch.getCount();
         PlaylistSyncController.this.playlistSongsLatch.countDown();
         final long countAfter = playlistSongsLatch.getCount();
         
         logger.log(Level.FINE, getClass().getSimpleName() + ": countDownPlaylistSongsLatch() " +
               "was called with a valid latch, playlistSongsLatch count was [" + countBefore +
               "] and is now: [" + countAfter + "]");
         isCallbackValid = true;
      } else {
         isCallbackValid = false;
      }
      return isCallbackValid;
   }
   
   /**
    * Determine if there is an activePlaylistSongsLatch. Normally we would expect this value to
    * equal 0 when entering this block, but if we are still "pre-fetching" Playlist songs in the
    * background, we might have a latch that's waiting to be cleared to 0.
    * @return true if there is an active latch, false otherwise
    */
   public final synchronized boolean isPlaylistSongsLatchActive() {
      // An exhausted latch is kept, so a zero count reads as inactive.
      return (PlaylistSyncController.this.playlistSongsLatch != null && 
              PlaylistSyncController.this.playlistSongsLatch.getCount() > 0);
   }
   
   @Override
   public void sync() {
      // The clear writer is queued before any task starts. Writers for fetched data are queued
      // only later, from resultCallback.
      DBController.getInstance().queueWriter(new PlaylistsClearWriter.Factory());
      
      // Reset before the tasks start, so any failure from this round sets the flag again.
      PlaylistSyncController.resetUpdateCompletedStatus();
      
      // Five count-downs release the sync latch. prefetchPlaylists() always accounts for
      // PREFETCH_COUNT of them, counting down directly for each slot it cannot fill.
      resetSyncLatch(5);
      
      final AuthManager authManager = ApplicationState.getInstance().getAuthManager();
      if (authManager.getCurrentUser() == null) {
         logger.severe("getCurrentUser() returns null");
         PlaylistSyncController.markUpdateIncomplete();
         clearSyncLatch();
         return;
      }
         
      final long userId = authManager.getCurrentUser().getUserID();
      startSync(0, new PlaylistSyncTask.Factory(userId));
      startSync(1, new SubscribedPlaylistSyncTask.Factory(userId));
      
      // Stamped when the tasks are scheduled, not when they finish; a failing task later resets it
      // to 0.
      setLastUpdatedTime(System.currentTimeMillis());
   }
   
   public void prefetchPlaylists(final List<Pair<Long, Long>> timeStamps) {
      // Sorts the caller's list in place and keeps it. For example, [(7,300), (8,100), (9,200),
      // (10,50)] becomes [(10,50), (8,100), (9,200), (7,300)], and playlists 10, 8 and 9 are
      // prefetched.
      Collections.sort(timeStamps, new Comparator<Pair<Long, Long>>() {
         @Override
         public int compare(Pair<Long, Long> o1, Pair<Long, Long> o2) {
            return o1.second.compareTo(o2.second);
         }
      });
      
      for (int i = 0; i < PREFETCH_COUNT && i < timeStamps.size(); i++) {
         startSync(previousTaskIndex.getAndIncrement(),
            new PlaylistSongsSyncTask.Factory(timeStamps.get(i).first, true));
      }
      
      // In case there aren't 3 playlists
      if (PREFETCH_COUNT > timeStamps.size()) {
         // Makes up the missing prefetch count-downs. One playlist gives 2 here; an empty list
         // gives 3.
         for (int i = 0; i < PREFETCH_COUNT - timeStamps.size(); i++) {
            countDownSyncLatch();
         }
      }
      
      // The sorted list is stored by reference; getPrefetchedPlaylistIds() reads its first
      // entries.
      setPlaylistTimestamps(timeStamps);
   }
   
   public void fetchPlaylistSongs(final long id) {
      // Reset to 1 before the task starts, so waiters track only this fetch; a latch from an
      // earlier fetch is discarded.
      resetPlaylistSongsLatch(1);
      startSync(previousTaskIndex.getAndIncrement(), new PlaylistSongsSyncTask.Factory(id,
            false));
   }
   
   public void addSongToPlaylist(final long songId, final long playlistId) {
      startSync(previousTaskIndex.getAndIncrement(), new AddSongToPlaylistSyncTask.Factory(songId,
            playlistId));
   }
   
   public void addSongToNewPlaylist(final long songId, final String playlistName) {
      startSync(previousTaskIndex.getAndIncrement(), new AddSongToNewPlaylistSyncTask.Factory(
            songId, playlistName));
   }
   
   public void addSongsToNewPlaylist(final List<Long> songIds, final String playlistName) {
      startSync(previousTaskIndex.getAndIncrement(), 
            new AddSongsToNewPlaylistSyncTask.Factory(songIds, playlistName));
   }
    
   /**
    * A sync is needed after an incomplete update, when the playlists or subscribed_playlists
    * table is empty, or when the server's playlists changed after the last sync.
    */
   public synchronized boolean isSyncRequired() {
      boolean sync = false;
      if (!PlaylistSyncController.wasLastUpdateComplete()) { 
         sync = true;
         logger.finest("PlaylistSyncController: " +
               "Previous update was incomplete, an update is required.");
      } else {
         // Check to see if any of the relevant tables are empty; if it is,
         // we are safe to say that an update is required
         final DBOpenHelper dbHelper = new DBOpenHelper();

         final SQLiteDatabase db = dbHelper.getDBConnection(ApplicationState.getInstance());
         
         Cursor cursor = db.rawQuery("SELECT COUNT (*) FROM playlists p", null);
         if (cursor != null) {
            cursor.moveToFirst();
            // COUNT(*) always yields exactly one row, so column 0 is readable after moveToFirst()
            // even for an empty table.
            if (cursor.getInt(0) == 0) {
               sync = true;
               logger.finest("PlaylistSyncController: playlists table is empty, an update should be performed.");
            }
            cursor.close();
         }
         if (!sync) {
            // Queried only when the playlists table is non-empty.
            cursor = db.rawQuery("SELECT COUNT (*) FROM subscribed_playlists sp", null);
            if (cursor != null) {
               cursor.moveToFirst();
               if (cursor.getInt(0) == 0) {
                  sync = true;
                  logger.finest("PlaylistSyncController: subscribed_playlists table is empty, an update should be performed.");
               }
               cursor.close();
            }
         }
         
         if (!sync) {
            final AuthManager authManager = ApplicationState.getInstance().getAuthManager();
            try {
               // The server gives seconds; the last update time is in milliseconds.
               final int modified = new APIRequestHandler<Integer>().execute(ApplicationState.getInstance(),
                     new GetPlaylistModifiedDate(authManager.getCurrentUser().getUserID()));
               sync = modified * 1000L > getLastUpdatedTime();
            } catch (Exception e) {
               logger.log(Level.WARNING, "PlaylistSyncController: Couldn't read the playlists' " +
                     "modified time; an update is required.", e);
               sync = true;
            }
         }
      }
      return sync;
   }
   
   // Set the Playlist timestamps
   public synchronized void setPlaylistTimestamps(List<Pair<Long, Long>> timestamps) {
      this.playlistTimestamps = timestamps;
   }
   
   // Retrieve a list of ids (Longs) for prefetched playlists (up to PREFETCH_COUNT)
   public synchronized List<Long> getPrefetchedPlaylistIds() {
      final List<Long> list;
      // Always returns a new list, empty before the first prefetchPlaylists(). With the sorted
      // example above it returns [10, 8, 9].
      if (this.playlistTimestamps == null) {
         list = new ArrayList<Long>();
      } else {
         list = new ArrayList<Long>();
         for (int i = 0; i < PREFETCH_COUNT && i < playlistTimestamps.size(); i++) {
            list.add(this.playlistTimestamps.get(i).first);
         }
      }
      return list;
   }
    
}
