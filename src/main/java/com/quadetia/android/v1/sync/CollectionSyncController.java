package com.quadetia.android.v1.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.TaskResult;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.AlbumSongsClearWriter;
import com.quadetia.android.v1.database.writer.ArtistSongsClearWriter;
import com.quadetia.android.v1.database.writer.CollectionClearWriter;
import com.quadetia.android.v1.database.writer.CollectionSyncWriter;
import com.quadetia.android.v1.sync.task.AnonAlbumSongsSyncTask;
import com.quadetia.android.v1.sync.task.AnonArtistSongsSyncTask;
import com.quadetia.android.v1.sync.task.FavoritesSyncTask;
import com.quadetia.android.v1.sync.task.MyMusicSyncTask;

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
 * Contains state related to music library synchronization.
 * 
 */
public class CollectionSyncController extends SyncController<CollectionSyncWriter.Factory> {
	private final static Logger logger = Logger.getLogger(CollectionSyncController.class.getName());
	
	private final static CollectionSyncController instance = CollectionSyncController.instantiate();
	
	/** whether the previous library update was completed successfully */
    private static boolean wasLastUpdateComplete = true;
    
    /**
     * Indicates that the last library update was incomplete.
     */
    private static synchronized void markUpdateIncomplete() {
        CollectionSyncController.wasLastUpdateComplete = false;
    }
    
    /**
     * Reset the 'update completed' status.
     */
    private static synchronized void resetUpdateCompletedStatus() {
        CollectionSyncController.wasLastUpdateComplete = true;
    }
	
	/**
     * Determines whether the previous library update was completed without error.
     * 
     * @return
     *          true if it was completed without error, false otherwise
     */
    public static synchronized boolean wasLastUpdateComplete() {
        return CollectionSyncController.wasLastUpdateComplete;
    }
    
	/*
     * Instantiates the singular instance of this class.
     */
    private static CollectionSyncController instantiate() {
        // Runs during class initialization, before the wasLastUpdateComplete initializer. Any
        // write to that flag here would be overwritten with true.
        final CollectionSyncController instance = new CollectionSyncController();
        
        // resultCallback is assigned by its field initializer during construction, so it is
        // non-null when registered.
        instance.initScheduler();
        // The first use of this class triggers this lookup, so ApplicationState must already be
        // able to supply string resources.
        instance.setPrefsKey(ApplicationState.getInstance().getString(R.string.prefs_collectionLastUpdated));
        
        return instance;
    }
    
    /**
     * Retrieve the singular instance.
     * 
     * @return
     *          the singular instance
     */
    public static CollectionSyncController getInstance() {
        return CollectionSyncController.instance;
    }
    
    private CollectionSyncController() { }
	
    private void initScheduler() {
		super.parseScheduler.registerCallback(TaskScheduler.Callbacks.TASK_RESULT, this.resultCallback);
	}
	
	/**
	 * Manages the result of a library download task.
	 */
	private final CallbackManager.Callback<TaskResult<CollectionSyncWriter.Factory>> resultCallback = new CallbackManager.Callback<TaskResult<CollectionSyncWriter.Factory>>() {
		/**
	     * @param result 
	     *          the result of the task execution
	     * @throws InterruptedException
	     *          if the handler thread is interrupted
	     */
	    @Override
	    public void call(final TaskResult<CollectionSyncWriter.Factory> result) throws InterruptedException {
			// Declared final with no value. Every catch below returns or throws, so it is assigned
			// exactly once before it is used.
			final CollectionSyncWriter.Factory libraryWriterFactory;
			
			CollectionSyncController.logger.finer("LibrarySyncController: Now attempting to handle sync task result...");
			
			try {
			    libraryWriterFactory = result.getResult();
			}
			catch (final TimeoutException e) {
			    CollectionSyncController.logger.log(Level.SEVERE, "LibrarySyncController: Received an unready result; aborting.", e);
	
			    // Every failure path repeats these three steps. The false flag alone makes
			    // isSyncRequired return true, since that method does not read the last-updated
			    // time.
			    CollectionSyncController.markUpdateIncomplete();
			    CollectionSyncController.this.clearSyncLatch();
			    CollectionSyncController.this.setLastUpdatedTime(0x0);
			    return;
			}
			catch (final CancellationException e) {
			    CollectionSyncController.logger.log(Level.SEVERE, "LibrarySyncController: A sync task was erroneously canceled; aborting.", e);
			    
			    CollectionSyncController.markUpdateIncomplete();
			    CollectionSyncController.this.clearSyncLatch();
                CollectionSyncController.this.setLastUpdatedTime(0x0);
			    return;
			}
			catch (final ExecutionException e) {
			    CollectionSyncController.logger.log(Level.SEVERE, "LibrarySyncController: A Task failed with exception of type: [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
			    
			    CollectionSyncController.markUpdateIncomplete();
			    CollectionSyncController.this.clearSyncLatch();
                CollectionSyncController.this.setLastUpdatedTime(0x0);
			    return;
			} catch (final InterruptedException e) {
				// Rethrown ahead of the catch-all below, so an interrupt propagates instead of
				// being logged as a task failure.
				throw e;
			} catch (final Exception e) {
			    CollectionSyncController.logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": A Task failed with exception of type: [" + e.getClass().getSimpleName() + "] with message [" + e.getMessage() + "]; aborting.", e);
			    
			    CollectionSyncController.markUpdateIncomplete();
			    CollectionSyncController.this.clearSyncLatch();
                CollectionSyncController.this.setLastUpdatedTime(0x0);
			    return;
			}
			
			// Reached only when getResult returned normally.
			DBController.getInstance().queueWriter(libraryWriterFactory);
			CollectionSyncController.logger.info("LibrarySyncController: Successfully enqueued a CollectionSyncWriter.");
		}
	};
	
	/** The next task ID to be used. */
	private final AtomicLong previousTaskIndex = new AtomicLong(0x02);
	
	/*
     * Latches
     */
	
	@GuardedBy("this")
	private CountDownLatch albumSongsLatch = null;
	@GuardedBy("this")
	private CountDownLatch artistSongsLatch = null;
	
	protected final synchronized void resetAlbumSongsLatch(final int count) {
	    // This replaces the latch rather than resetting it. Threads already in
	    // awaitAlbumSongsLatch keep waiting on the old instance, and later count-downs reach only
	    // the new one.
	    this.albumSongsLatch = new CountDownLatch(count);
	    CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": resetAlbumSongsLatch() called for count [" + count + "], albumSongsLatch count is now: [" + this.albumSongsLatch.getCount() + "]");
	}
	
	/**
     * Causes the current thread to wait for the albumSongsLatch to count down.
     * 
     * @return
     *          true if the count down was successfully completed, false if
     *          the waiting operation timed out
     * @throws InterruptedException
     *          if the current thread is interrupted while waiting
     * @throws IllegalStateException
     *          if the latch was never initiated
     */
    public final boolean awaitAlbumSongsLatch(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        final CountDownLatch localAlbumSongsLatch;
        
        // The reference is read under the lock, but the wait happens outside it. Waiting while
        // holding the monitor would block countDownAlbumSongsLatch, which needs the same lock,
        // until the timeout.
        synchronized(this) {
            localAlbumSongsLatch = this.albumSongsLatch;
        }
        
        // The latch is null until the first fetchAlbumSongs, so calling this earlier throws
        // instead of waiting.
        if (localAlbumSongsLatch == null) {
            throw new IllegalStateException(this.getClass().getSimpleName() + ": awaitAlbumSongsLatch() was called, but albumSongsLatch is null; a sync operation has not occurred yet.");
        }
        
        CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": awaitAlbumSongsLatch() called with a valid latch, current albumSongsLatch count is: [" + this.albumSongsLatch.getCount() + "]");
        return localAlbumSongsLatch.await(timeout, timeUnit);
    }
    
    /**
     * Causes the current thread to count down by one on the latch if
     * it was previously initiated and not null.
     * 
     * @return
     *          true if the count down was successfully performed, false if the
     *          count down latch was not counted down
     */
    public final synchronized boolean countDownAlbumSongsLatch() {
        // Returns true whenever a latch exists, even if its count was already 0 and countDown had
        // no effect.
        if (this.albumSongsLatch != null) {
            final long previousCount = this.albumSongsLatch.getCount();
            this.albumSongsLatch.countDown();
            CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": countDownAlbumSongsLatch() was called with a valid latch, albumSongsLatch count was [" + previousCount + "] and is now: [" + this.albumSongsLatch.getCount() + "]");
            return true;
        }
        
        return false;
    }
    
    public final synchronized boolean isAlbumSongsLatchActive() {
    	// False before the first album fetch and once its single count has gone down.
    	return this.albumSongsLatch != null && this.albumSongsLatch.getCount() > 0x0;
    }
	
	protected final synchronized void resetArtistSongsLatch(final int count) {
	    // Same replacement rule as the album latch. Waiters on the previous instance are not
	    // released by count-downs on this one.
	    this.artistSongsLatch = new CountDownLatch(count);
	    CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": resetArtistSongsLatch() called for count [" + count + "], artistSongsLatch count is now: [" + this.artistSongsLatch.getCount() + "]");
	}
	
	/**
     * Causes the current thread to wait for the artistSongsLatch to count down.
     * 
     * @return
     *          true if the count down was successfully completed, false if
     *          the waiting operation timed out
     * @throws InterruptedException
     *          if the current thread is interrupted while waiting
     * @throws IllegalStateException
     *          if the latch was never initiated
     */
    public final boolean awaitArtistSongsLatch(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        final CountDownLatch localArtistSongsLatch;
        
        // Same lock rule as awaitAlbumSongsLatch: copy under the lock, wait outside it so
        // countDownArtistSongsLatch can proceed.
        synchronized(this) {
            localArtistSongsLatch = this.artistSongsLatch;
        }
        
        // The latch is null until the first fetchArtistSongs.
        if (localArtistSongsLatch == null) {
            throw new IllegalStateException(this.getClass().getSimpleName() + ": awaitArtistSongsLatch() was called, but artistSongsLatch is null; a sync operation has not occurred yet.");
        }
        
        CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": awaitArtistSongsLatch() called with a valid latch, current artistSongsLatch count is: [" + this.artistSongsLatch.getCount() + "]");
        return localArtistSongsLatch.await(timeout, timeUnit);
    }
    
    /**
     * Causes the current thread to count down by one on the latch if
     * it was previously initiated and not null.
     * 
     * @return
     *          true if the count down was successfully performed, false if the
     *          count down latch was not counted down
     */
    public final synchronized boolean countDownArtistSongsLatch() {
        // Returns true whenever a latch exists, even if its count was already 0.
        if (this.artistSongsLatch != null) {
            final long previousCount = this.artistSongsLatch.getCount();
            this.artistSongsLatch.countDown();
            CollectionSyncController.logger.log(Level.FINE, this.getClass().getSimpleName() + ": countDownArtistSongsLatch() was called with a valid latch, artistSongsLatch count was [" + previousCount + "] and is now: [" + this.artistSongsLatch.getCount() + "]");
            return true;
        }
        
        return false;
    }
    
    public final synchronized boolean isArtistSongsLatchActive() {
    	return this.artistSongsLatch != null && this.artistSongsLatch.getCount() > 0x0;
    }
	
	/**
	 * Updates the my music and favorites information stored in the DB.
	 */
	public void sync() {
		DBController.getInstance().queueWriter(new CollectionClearWriter.Factory());
		
		CollectionSyncController.resetUpdateCompletedStatus();
		// The count of 2 matches the two startSync calls below; change them together.
		this.resetSyncLatch(0x02);
		
		final AuthManager authManager = ApplicationState.getInstance().getAuthManager();
		// Requires a current user, because the result of getCurrentUser() is used directly.
		final long userId = authManager.getCurrentUser().getUserID();
		
		// Indices 0 and 1 are reserved for these two tasks. Per-artist and per-album fetches draw
		// from previousTaskIndex, which starts at 2.
		this.startSync(0x00, new MyMusicSyncTask.Factory(userId));
		this.startSync(0x01, new FavoritesSyncTask.Factory(userId));
		
		this.setLastUpdatedTime(System.currentTimeMillis());
	}
	
	/**
	 * Fetches the songs by a particular artist.
	 * 
	 * @param artistId
	 *          the ID # of the artist whose songs should be fetched
	 */
	public void fetchArtistSongs(final long artistId) {
	    // The clear writer for this artist is queued before the latch is reset and the task is
	    // started.
	    DBController.getInstance().queueWriter(new ArtistSongsClearWriter.Factory(artistId));
	    
	    this.resetArtistSongsLatch(0x01);
	    // getAndIncrement hands out 2, 3, 4 and so on. Fetches never reuse the indices that sync()
	    // uses, and concurrent fetches each get a distinct index.
	    this.startSync(this.previousTaskIndex.getAndIncrement(), new AnonArtistSongsSyncTask.Factory(artistId));
	}
	
	/**
     * Fetches the songs from a particular album.
     * 
     * @param albumId
     *          the ID # of the album whose songs should be fetched
     */
	public void fetchAlbumSongs(final long albumId) {
	    // The clear writer for this album is queued before the latch is reset and the task is
	    // started.
	    DBController.getInstance().queueWriter(new AlbumSongsClearWriter.Factory(albumId));
	    
	    this.resetAlbumSongsLatch(0x01);
        this.startSync(this.previousTaskIndex.getAndIncrement(), new AnonAlbumSongsSyncTask.Factory(albumId));
	}
	
	/**
     * Determines whether an update is necessary.
     * 
     * @return
     *          if an update is required
     */
    public synchronized boolean isSyncRequired() {
        // Unlike the broadcasts check, there is no time window here. Only a failed previous update
        // or an empty my_music table makes a sync required.
        boolean syncIsRequired = false;
        
        if (!CollectionSyncController.wasLastUpdateComplete()) {
            CollectionSyncController.logger.warning("LibrarySyncController: Previous update was incomplete, an update is required.");
            syncIsRequired = true;
        }
        else {
            final DBOpenHelper openHelper = new DBOpenHelper();
            final SQLiteDatabase db = openHelper.getDBConnection(ApplicationState.getInstance());
            final Cursor dbCursor = db.rawQuery("SELECT songId FROM my_music", null);
            
            // A null cursor leaves the result false.
            if (dbCursor != null) {
                dbCursor.moveToFirst();
                
                CollectionSyncController.logger.fine(this.getClass().getSimpleName() + ": my_music table returned [" + dbCursor.getCount() + "] entries.");
                
                // The decision rests on the row count, so moveToFirst returning false on an empty
                // table does not matter.
                if (dbCursor.getCount() <= 0) {
                	CollectionSyncController.logger.warning("LibrarySyncController: Database is empty, an update is required.");
                    syncIsRequired = true;
                }
                
                dbCursor.close();
            }
        }
        
        return syncIsRequired;
    }
	
}
