package com.quadetia.android.v1.offline;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.GetPlaylistSongs;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.util.CallbackManager;
import com.quadetia.android.v1.util.scheduler.Task;
import com.quadetia.android.v1.util.scheduler.TaskScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {

	public enum Callbacks {
		STARTED,
		FINISHED, 
		DYING,
		UPDATED,
		ASYNC_TASK_COMPLETE,
		CANCELED;
	}

	/**
	 * At most three downloads run at once on the scheduler's fixed thread pool.
	 */
	public static final int NUM_THREADS = 3;

	public static final String FILES_PATH = "/Android/data/com.quadetia.android.v1/files/offline";
	public static final DirectoryManager fileManager = new DirectoryManager(FILES_PATH);

	public static final String ACTION_FILES_READY = "com.quadetia.android.action.FILES_READY";
	public static final String ACTION_DOWNLOADS_CHANGED = "com.quadetia.android.action.DOWNLOADS_CHANGED";
	public static final String ACTION_DOWNLOAD_FAILED = "com.quadetia.android.action.DOWNLOAD_FAILED";
	public static final String FAILED_SONG_EXTRA = "com.quadetia.android.action.FAILED_SONG_EXTRA";
	public static final String PLAYLISTS_CHANGED_EXTRA = "com.quadetia.android.action.PLAYLISTS_CHANGED";

	private static final long SHUTDOWN_WAIT_TIME = 30000L;

	private static final String TAG = "DownloadManager";

	private final Logger logger = Logger.getLogger(DownloadManager.class.getName());

	private final TaskScheduler downloadScheduler = TaskScheduler.newFixedThreadScheduler(
			"DownloadService.downloadScheduler", NUM_THREADS);

	// used for queueing any Songs whose tasks couldn't find space in
	// taskQueue; this list is exhausted after each TaskScheduler completes.
	private final LinkedBlockingQueue<Song> taskOverflowQueue = new LinkedBlockingQueue<Song>();

	private final Context context;
	private final Handler uiHandler;

	public int numFailedThisSession = 0;
	private final CallbackManager<Callbacks> callbackManager = 
		new CallbackManager<Callbacks>(Callbacks.class);

	private boolean hasShownNoSpaceToast;
	
	public void registerCallback(Callbacks eventName, CallbackManager.Callback callback){
		this.callbackManager.registerCallback(eventName, callback);
	}

	public DownloadManager(Context context, Handler uiHandler) {
		// The application context is kept so the manager never holds on to an Activity.
		this.context = context.getApplicationContext();
		this.uiHandler = uiHandler;
		Song.initializePool(this.context);
	}

	public void initialize() {

		this.downloadScheduler.registerCallback(TaskScheduler.Callbacks.STARTED,
				new CallbackManager.Callback(){
			@Override
			public void call(Object... args) {
			}
		});

		this.downloadScheduler.registerCallback(TaskScheduler.Callbacks.FINISHED, 
				new CallbackManager.Callback(){
			@Override
			public void call(Object... args){
				/*
				 * this callback is fired when a TaskScheduler's task queues are emptied.
				 * because we limit the number of tasks we will add at any one time,
				 * we may have Songs remaining in taskOverflowQueue.
				 * so, as soon as the TaskScheduler indicates it is empty,
				 * we will immediately add any waiting tasks to the Scheduler.
				 */
				synchronized (DownloadManager.this) {
					if (!taskOverflowQueue.isEmpty()){

						int addedSongsCount = 0;
						Song song;

						// Peek first and poll only after createAndStartTask reports that the scheduler
						// accepted the song. A rejected song stays at the head, and the loop stops
						// at the first rejection, so the remaining songs keep their order for the
						// next FINISHED.
						while ( (song = taskOverflowQueue.peek() ) != null){
							if (createAndStartTask(song)){
								taskOverflowQueue.poll();
								addedSongsCount++;
							} else {
								break;
							}
						}

						logger.finer(downloadScheduler.getName() + " was finished,"
							+ " but taskOverflowQueue was not empty; added [" + addedSongsCount + "] songs"
							+ " to the Scheduler.");

						// Returning here delays the reset of numFailedThisSession and the
						// manager's own FINISHED. Both happen only when the scheduler finishes
						// with taskOverflowQueue already empty.
						return;
					}
				}

				logger.finer(downloadScheduler.getName() + " is finished,"
						+ " and there are no remaining tasks in taskOverflowQueue; firing Finished callback.");

				// Locks the DownloadManager, the same lock the FAILED callback uses to increment
				// this count.
				synchronized (DownloadManager.this) {
					numFailedThisSession = 0;
				}

				callbackManager.call(Callbacks.FINISHED);

			}
		});

		this.downloadScheduler.registerCallback(TaskScheduler.Callbacks.DYING, 
				new CallbackManager.Callback(){
			@Override
			public void call(Object... args){
				logger.info(" :: DownloadManager Dying.");
				callbackManager.call(Callbacks.DYING);
			}
		});


	}
	
	/**
	 * Only the first call after a download request shows anything. downloadSong and downloadSongs
	 * clear the flag, so several tasks failing for NO_SPACE produce a single toast. The toast is
	 * posted through uiHandler so it is built on that handler's thread.
	 */
	private void showToast(final CharSequence text, final int duration){
	    if (!this.hasShownNoSpaceToast){
	        this.hasShownNoSpaceToast = true;

	        this.uiHandler.post(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(DownloadManager.this.context, text, duration).show();
                }
	        });
	    }
	}

	public void setMediaMounted(boolean isMediaMounted) {
		
		this.context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
	}

	/**
	 * Request that this object and all its components shut down immediately
	 * as soon as possible. 
	 * Requires a timeout period during which time we wait to hear back that
	 * the TaskScheduler has shut down completely.
	 */
	public void requestShutdown(){
		// Here we set off the TaskScheduler's shutdown procedure.
		// If the scheduler's tasks ignore the shutdown request,
		// the scheduler may never actually shut down,
		// so we block in 'awaitShutdown' for a timeout period.

		this.downloadScheduler.requestShutdown();

		try {
			// Blocks the calling thread for up to SHUTDOWN_WAIT_TIME (30000 ms) in case scheduler
			// tasks ignore the shutdown request.
			this.downloadScheduler.awaitShutdown(SHUTDOWN_WAIT_TIME);
		} catch (InterruptedException e) {
			this.logger.log(Level.WARNING, 
					"DownloadManager: Shutdown was interrupted before Scheduler completed shutdown procedure; scheduler may not be shut down properly.");
		}

	}

	/**
	 * 
	 * @param song 
	 * 			song to download
	 * @return true if the download task was added to the scheduler
	 */
	public boolean downloadSong(Song song){
		
		// Returns true only if the scheduler accepted the task. It is false when the song was
		// skipped, when no media is mounted, or when the task went to taskOverflowQueue.
		boolean didStartDownload = false;
		
	    this.hasShownNoSpaceToast = false;
	    
		// skip songs that are already offlining or offlined
		if (!song.isOfflining() && !song.isOfflined()){
			if (!FileManager.isMediaMounted()){
				Toast.makeText(this.context, R.string.no_sd_card_available, Toast.LENGTH_SHORT).show();
				
			} else {
				
				// mark the song immediately, both in memory and in the database
				song.markEnqueued();
				new MarkSongDownloadingTask().execute(song);
				
				didStartDownload = this.createAndStartTask(song);
				
				this.context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
				
			}
		}
		
		return didStartDownload;
	}
	
	public boolean downloadSongs(List<Song> songs, boolean notifyToast) {

	    this.hasShownNoSpaceToast = false;
	    
		// With no media mounted, nothing is marked and false is returned whatever notifyToast
		// says.
		if (!FileManager.isMediaMounted()){
		    if (notifyToast){
		        Toast.makeText(this.context, R.string.no_sd_card_available, Toast.LENGTH_SHORT).show();
		    }
			
			return false;
		}
		
		// An empty list, or one holding only songs already offlining or offlined, returns true.
		// Skipped songs never affect the result.
		boolean didStartAllSongs = true;
		List<Song> startedSongs = new ArrayList<Song>();
		
		for (Song song : songs){
			
			if (!song.isOfflining() && !song.isOfflined()) { // check for double-marking
				// mark the song immediately in memory; the database is
				// updated for all marked songs afterwards
				
				song.markEnqueued();
				
				if (!this.createAndStartTask(song) || !didStartAllSongs){
					didStartAllSongs = false;
				}
				
				startedSongs.add(song);
			}
		
		}

		// One background task writes every newly marked song to the database. The toast below
		// counts only those songs.
		new MarkSongsDownloadingTask().execute(startedSongs);
		
		if (notifyToast){
	        Toast.makeText(
	                this.context,
	                this.context.getString(
	                        R.string.songs_enqueued_offline, startedSongs.size()),
	                Toast.LENGTH_SHORT).show();
		}
		return didStartAllSongs;
	}
	
	private class MarkSongsDownloadingTask extends AsyncTask<List<Song>, Void, Void> {
	    
	    @Override
	    public Void doInBackground(List<Song>... songs){
	        
	        for (Song song : songs[0]){
                OfflineDatabaseHelper.markSongDownloading(song);
	        }
	        
	        return null;
	    }
	    
	    @Override
	    public void onPostExecute(Void param){
	        DownloadManager.this.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOADS_CHANGED));
	    }
	    
	}
	
	private class MarkSongDownloadingTask extends AsyncTask<Song, Void, Void> {
	    
	    @Override
	    public Void doInBackground(Song... songs){
	        
            OfflineDatabaseHelper.markSongDownloading(songs[0]);
	        
	        return null;
	    }
	    
	}
	
	/**
	 * Create a new DownloadTask, add it to the TaskQueue scheduler, and inform the service that it has been added.
	 * @param song
	 * @return
	 * false if the scheduler queue was full and the task needs to go in the overflow queue.
	 * true if the task was successfully added to the scheduler queue.
	 */
	private boolean createAndStartTask(final Song song){
		
		DownloadTask task = new DownloadTask(context, song);
		
		// ensure that the UI reflects that this song is downloading
		// even for songs in the queue that are not the first task
		task.registerCallback(Task.Callbacks.STARTED, 
				new CallbackManager.Callback(){
					@Override
					public void call(Object... args) {
					    song.markDownloading();
					    callbackManager.call(Callbacks.STARTED); // no args
					    context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
					}	
				});
		
		task.registerCallback(Task.Callbacks.UPDATED, 
				new CallbackManager.Callback(){
					@Override
					public void call(Object... args) {
					}
		});
		
		task.registerCallback(Task.Callbacks.COMPLETED,
				new CallbackManager.Callback(){
					@Override
					public void call(Object... args) {
						
						song.markOfflined();
						
						OfflineDatabaseHelper.markSongComplete(song);
						
						boolean needToUpdatePlaylists =
								OfflineDatabaseHelper.updatePlaylistNumSongsOffline(song.songId);
						
						Intent downloadsChangedIntent = new Intent(ACTION_DOWNLOADS_CHANGED);
						
						// The extra is set only when the database reports that playlist offline
						// counts changed.
						if (needToUpdatePlaylists){
							downloadsChangedIntent.putExtra(PLAYLISTS_CHANGED_EXTRA, true);
						}
						
						context.sendBroadcast(downloadsChangedIntent);
						
						
						callbackManager.call(Callbacks.UPDATED);
						
						context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
					}
				});
		
		task.registerCallback(Task.Callbacks.FAILED,
				new CallbackManager.Callback(){
					@Override
					public void call(Object... args) {
						
						// check for no SD space available, which may have caused this error
						boolean shouldTriggerUpdate = true;
						if (args != null && args.length > 0){
							Object reason = args[0];
							// The reason is matched by identity against the enum constant, so only
							// a first argument of exactly NO_SPACE takes this path.
							if (reason == Task.FailureReason.NO_SPACE){
							    // Running out of space stops every download and reports FINISHED.
							    // This song is not marked resumable and is not counted in
							    // numFailedThisSession.
							    showToast(context.getString(R.string.no_space_to_offline), Toast.LENGTH_LONG);
								
								downloadScheduler.cancelAllTasks(true);
								
								callbackManager.call(Callbacks.FINISHED);
								
								// set flag so that we don't trigger another update
								shouldTriggerUpdate = false;
							}
						}
						
					    if (shouldTriggerUpdate){
    						// mark the song so this track can be tried again if the user wishes
    						song.markResumable();
    						
    						// event updates
        					synchronized (DownloadManager.this) {
        						++numFailedThisSession;
        					}
    						
    						callbackManager.call(Callbacks.UPDATED);
					    }
					    
					    context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
    					    
					    // failure intent is built but not broadcast
                        Intent i = new Intent(ACTION_DOWNLOAD_FAILED);
                        i.putExtra(FAILED_SONG_EXTRA, song);
					}
		});
		
		task.registerCallback(Task.Callbacks.CANCELLED, 
				new CallbackManager.Callback() {
					
					@Override
					public void call(Object... arg0) {
						song.markResumable();
						callbackManager.call(Callbacks.UPDATED);
						
						context.sendBroadcast(new Intent(ACTION_DOWNLOADS_CHANGED));
					}
				});

		// A rejected task is not an error. The song goes to taskOverflowQueue, and the FINISHED
		// callback in initialize() retries it. The contains check stops a song that is retried
		// from the head of that queue from being queued a second time.
		boolean addedTask = true;
		
		if (!downloadScheduler.addTask(task, song.songId)){
			// the scheduler rejected the task; put it into the overflow queue
			synchronized (this) {
				if (!taskOverflowQueue.contains(song)){
					taskOverflowQueue.add(song);
				}
			}
			
			addedTask = false;
		}
		
		return addedTask;
		
	}

	public void downloadPlaylist(Playlist playlist) {
		if (!FileManager.isMediaMounted()){
			Toast.makeText(this.context, R.string.no_sd_card_available, Toast.LENGTH_SHORT).show();
		
		} else {
			new DownloadPlaylistSongsTask().execute(playlist);
		
			Toast.makeText(
					this.context, R.string.playlist_enqueued_offline, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks in memory every song the database lists as resumable. Nothing is returned.
	 */
	public static void getResumableSongs() {
		List<Song> songs = OfflineDatabaseHelper.getResumableSongs();
		for (Song song : songs){
			song.markResumable();
		}

	}

	public boolean removeSongAsync(Song song) {
		
		// With no media mounted nothing is started, and false tells the caller so.
		if (!FileManager.isMediaMounted()){
			return false;
		}
		
		new RemoveSongTask().execute(song);
		
		return true;
		
	}
	
	private class RemoveSongTask extends AsyncTask<Song, Void, Boolean> {

		@Override
		public Boolean doInBackground(Song... params) {

			Song song = params[0];
			
			boolean needToUpdatePlaylists = false;

			boolean isDeleteSuccessful = deleteSong(song.getSongId());

			if (isDeleteSuccessful){
				
				needToUpdatePlaylists = 
						OfflineDatabaseHelper.updatePlaylistNumSongsOffline(song.songId);
				
				callbackManager.call(Callbacks.UPDATED);
			}
			
			Intent downloadsChangedIntent = new Intent(ACTION_DOWNLOADS_CHANGED);
			
			if (needToUpdatePlaylists){
				downloadsChangedIntent.putExtra(PLAYLISTS_CHANGED_EXTRA, true);
			}
			
			context.sendBroadcast(downloadsChangedIntent);
			
			return isDeleteSuccessful;

		}

		@Override
		protected void onPostExecute(Boolean isSuccessful) {
			if (!isSuccessful){
			    // A duration of 0 is Toast.LENGTH_SHORT.
			    Toast.makeText(context,"Error: Unable to remove offline song",Toast.LENGTH_SHORT).show();
			}
			callbackManager.call(Callbacks.ASYNC_TASK_COMPLETE);
		}

	}
	
	public void removeAllSongs(List<Long> allSongIds){

		// only worry about removing songs if there is an SD card to remove them from
		if (FileManager.isMediaMounted()){
			Log.d(TAG, "removing all songs...");
			
			int numUpdatedPlaylists = 0;
			int numDeletedSongs = 0;
			
			// Each element is unboxed to long for deleteSong, so a null entry throws
			// NullPointerException. Playlist counts are updated only for songs whose files were
			// actually deleted.
			for (Long songId : allSongIds){
				if (deleteSong(songId)){
					++numDeletedSongs;
					if (OfflineDatabaseHelper.updatePlaylistNumSongsOffline(songId)){
						++numUpdatedPlaylists;
					}
				}
			}
			
			// UPDATED and the playlist broadcast fire at most once for the whole batch, and only
			// if something changed.
			if (numDeletedSongs > 0){
				this.callbackManager.call(Callbacks.UPDATED);
			}
			
			if (numUpdatedPlaylists > 0){
				Intent downloadsChangedIntent = new Intent(ACTION_DOWNLOADS_CHANGED);
				downloadsChangedIntent.putExtra(PLAYLISTS_CHANGED_EXTRA, true);
				this.context.sendBroadcast(downloadsChangedIntent);
			}
		}

	}

	private class DownloadPlaylistSongsTask extends AsyncTask<Playlist, Void, Boolean> {

		@Override
		public Boolean doInBackground(Playlist... playlists) {

			Playlist playlist = playlists[0];
			List<Song> songs = null;

			PlaylistsController playlistController = PlaylistsController.getInstance();

			// full load if needed
			if (playlistController.isUserPlaylist(DownloadManager.this.context,
					playlist.getPlaylistId()) ||
					playlistController.isSubscribedPlaylist(DownloadManager.this.context, 
							playlist.getPlaylistId()))
			{
				if (playlist.isOutOfDate()) {
					try {
						// refresh 
						playlistController.loadPlaylistSongsToDB(DownloadManager.this.context, 
								playlist.getPlaylistId());
						
					} catch (Exception e) {
						e.printStackTrace();
					
						return false;
					}
				}
				songs = playlistController.getPlaylistSongsList(DownloadManager.this.context, 
						playlist.getPlaylistId());
			} else {
				try {
					GetPlaylistSongs.Result<Song> response = 
							new APIRequestHandler<GetPlaylistSongs.Result<Song>>().execute(context, 
							new GetPlaylistSongs<Song>(playlist.getPlaylistId(), new SongFactory()));
					songs = response.songs;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			if (songs != null) {
				// notifyToast is false because this runs in doInBackground; downloadPlaylist has
				// already shown its own toast. A null song list still counts as success.
				downloadSongs(songs, false);
			}
			
			return true;

		}

		@Override
		public void onPostExecute(Boolean isSuccessful) {
			if(!isSuccessful.booleanValue()) {
				Toast.makeText(context, R.string.error_loading_playlist_songs,
					Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	private boolean deleteSong(long songId){
		
		boolean deletedSuccessfully = false;
		
		// Cancel the task for this songId first, the same key addTask used, so an active download
		// stops before its file is removed.
		this.downloadScheduler.cancelTask(songId, true);

		// doesn't matter if it hasn't been completely downloaded yet
		File partFile = fileManager.getPartFile(songId, false);
		if (partFile != null && partFile.exists()) {
			deletedSuccessfully = partFile.delete();
		}

		// if deleting partFile failed from above,
		//    try to get datFile to delete to clean up space anyway
		// if the .part file didn't exist for some reason, then
		//    perform this part anyway in case the .dat file still does
		if (!deletedSuccessfully){
			File datFile = fileManager.getDatFile(songId, true);
			
			if (datFile != null && datFile.exists()) {
				deletedSuccessfully = datFile.delete();
			} else {
				deletedSuccessfully = true;
			}
		}

		// report that the file has been deleted in the database
		if (deletedSuccessfully) {
			Song.markDeleted(songId);
			OfflineDatabaseHelper.removeSong(songId);
		}

		logger.finer("tried to delete file for songId " + songId + " success? " + deletedSuccessfully);

		return deletedSuccessfully;
	}

	public void pauseAllDownloads() {
		new PauseAllDownloadsTask().execute();
	}

	private class PauseAllDownloadsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... nothin) {
			DownloadManager.this.downloadScheduler.cancelAllTasks(true);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothin){
			DownloadManager.this.callbackManager.call(Callbacks.ASYNC_TASK_COMPLETE);
		}

	}

	public void resumeAllDownloads() {
		
		if (!FileManager.isMediaMounted()){
			Toast.makeText(this.context, R.string.no_sd_card_available, Toast.LENGTH_SHORT).show();
			
		} else {
			new ResumeDownloadsTask().execute();
		}
		
	}

	private class ResumeDownloadsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... nothin) {
		
			List<Song> resumableSongs = OfflineDatabaseHelper.getResumableSongs();

			// Passing false keeps downloadSongs from making a Toast on this worker thread.
			downloadSongs(resumableSongs, false);
		
			return null;
		}

		@Override
		protected void onPostExecute(Void nothin){
			DownloadManager.this.callbackManager.call(Callbacks.ASYNC_TASK_COMPLETE);
		}
		
	}

}
