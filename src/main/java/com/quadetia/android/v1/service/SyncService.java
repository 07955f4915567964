/*
 * Runs sync and library-edit commands as background tasks for an Android service that can be
 * started or bound. Each start intent carries a command string under CMDNAME. handleStartCommand
 * drops the intent when the app is offline; otherwise it picks an AsyncTask that calls the
 * playlist or library controllers or an API request off the main thread. Results reach the rest of
 * the app through broadcasts, most of them sticky, and through flags and timestamps in the private
 * SharedPreferences opened in onCreate. Every task raises numTasksRunning before it starts and
 * lowers it when it finishes, then calls optStopSelf, so the service stops only once that count is
 * back to zero.
 */
package com.quadetia.android.v1.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetUserFavoriteSongs;
import com.quadetia.android.lib.api.GetUserLibraryModifiedTime;
import com.quadetia.android.lib.api.GetUserLibrarySongs;
import com.quadetia.android.lib.api.SyncMobileStatus;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.scrobbler.ScrobblerManager;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.player.reporter.FileReporter;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.util.CallbackManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each command becomes its own AsyncTask, and the tasks share numTasksRunning and prefs. The
 * library sync and the tracked library check are also held in static fields.
 */
public class SyncService extends Service {
	private static final Logger logger = Logger.getLogger(SyncService.class.getName());
	
	/**
	 * Action string for intents aimed at this service. handleStartCommand ignores the action and
	 * reads only the CMDNAME extra.
	 */
	public static final String SERVICECMD = "com.quadetia.android.action.SYNC_SERVICE_COMMAND";
	/**
	 * Key of the string extra whose value selects the command in handleStartCommand.
	 */
	public static final String CMDNAME = "syncServiceCommand";
	
	/**
	 * Values for the CMDNAME extra, compared with equals in handleStartCommand.
	 */
	public static final String CMDMOBILE_STATUS_SYNC = "mobileStatusSync";
	public static final String CMDSTARTUP_SYNC = "startupSync";
	public static final String CMDPLAYLISTS_SYNC = "playlistsSync";
	public static final String CMDUSER_PLAYLISTS_SYNC = "userPlaylistsSync";
	public static final String CMDSUBSCRIBED_PLAYLISTS_SYNC = "subscribedPlaylistsSync";
	public static final String CMDLIB_SYNC_CHECK = "libSyncCheck";
	public static final String CMDLIB_SYNC = "libSync";
	public static final String CMDLIB_SYNC_CANCEl = "libSyncCancel";
	public static final String CMDLOGOUT_SYNC = "logoutSync";

	/**
	 * Song-edit command values. The branches that handle them read the Song parcelable from the
	 * "songExtra" extra.
	 */
	public static final String CMDREMOVE_FAVORITE = "removeFavorite";
	public static final String CMDADD_FAVORITE = "addFavorite";
	public static final String CMDTOGGLE_FAVORITE = "toggleFavorite";
	public static final String CMDTOGGLE_LIBRARY = "toggleLibrary";
	public static final String CMDADD_LIBRARY_SONG = "addMyMusicSong";
	public static final String CMDREMOVE_MY_MUSIC_SONG = "removeMyMusicSong";
	public static final String CMDSAVE_PLAYLIST = "savePlaylist";
	
	/**
	 * ACTION_LIBRARY_CHANGED goes out as an ordinary broadcast before the server call. The result
	 * actions are sent sticky, so a receiver that registers later still gets the latest one.
	 */
	public static final String ACTION_LIBRARY_CHANGED = "com.quadetia.android.action.LibChanged";
	public static final String ACTION_LIBRARY_SYNC_RESULT = "com.quadetia.android.action.SyncResult";
	public static final String ACTION_LIBRARY_CHECK_RESULT = "com.quadetia.android.action.LibCheck";
	public static final String ACTION_SUBSCRIBED_PLAYLISTS_SYNC_RESULT = "com.quadetia.android.action.SUBSCRIBED_PLAYLISTS_SYNC_RESULT";
	public static final String ACTION_USER_PLAYLISTS_SYNC_RESULT = "com.quadetia.android.action.USER_PLAYLISTS_SYNC_RESULT";
	
	/**
	 * Extra keys placed on the broadcasts this service sends.
	 */
	public static final String EXTRA_LIBRARY_FORCESYNC = "libForceSync";
	public static final String EXTRA_LIBRARY_CHECK_STATUS = "libCheckStatus";
	public static final String EXTRA_LIBRARY_SYNC_STATUS = "libSyncStatus";
	public static final String EXTRA_LIBRARY_SONG = "libSong";
	public static final String EXTRA_RESULT_IS_SUCCESS = "success";
	public static final String EXTRA_STARTUP_SYNC_RESULT = "startupSyncResult";
	public static final String EXTRA_CHANGED_LIBRARY = "changedMyMusic";
	public static final String EXTRA_CHANGED_FAVORITE= "changedFav";
	
	/**
	 * Values of EXTRA_LIBRARY_CHECK_STATUS, chosen by CheckMyMusicTask from its isOutOfDate
	 * result.
	 */
	public static final String LIBRARY_CHECK_STATUS_SYNCED = "libStatus.Synced";
	public static final String LIBRARY_CHECK_STATUS_OUT_OF_DATE = "libStatus.OutOfDate";
	
	/**
	 * Values of EXTRA_LIBRARY_SYNC_STATUS. There is one for each MyMusicController callback
	 * registered in SyncMyMusicTask.
	 */
	public static final String LIBRARY_SYNC_STATUS_COMPLETE = "libStatus.Complete";
	public static final String LIBRARY_SYNC_STATUS_INCOMPLETE = "libStatus.Incomplete";
	public static final String LIBRARY_SYNC_STATUS_PARTIAL_UPDATE = "libStatus.PartialUpdate";
	public static final String LIBRARY_SYNC_STATUS_CANCELLED = "libStatus.Cancelled";
	public static final String LIBRARY_SYNC_STATUS_ABORTED = "libStatus.Aborted";
	
	/**
	 * Opened in onCreate. Holds the playlists-loaded and library-synced flags, the stored library
	 * timestamp and the id of the user who last synced.
	 */
	private SharedPreferences prefs;
	/**
	 * Count of tasks in flight. onPreExecute raises it and the task's finishing step lowers it.
	 * For example, two quick toggle commands take it to 1 and then 2; when the first finishes it
	 * drops to 1 and nothing stops, and when the second finishes it reaches 0 and the service
	 * stops.
	 */
	private int numTasksRunning;

	/**
	 * Returned by onBind, so clients in the same process get the service object itself.
	 */
	private IBinder binder = new LocalBinder();
	
	/**
	 * Static, so at most one library sync runs at a time; CMDLIB_SYNC is ignored while this is
	 * non-null. The terminal callbacks registered in SyncMyMusicTask set it back to null.
	 */
	private static SyncMyMusicTask syncLibraryTask = null;
	/**
	 * Set only by StartupSyncTask, which cancels any earlier tracked check first. Checks started
	 * by CMDLIB_SYNC_CHECK are not stored here.
	 */
	private static CheckMyMusicTask checkMyMusicTask = null;
	
	/**
	 * Lets a bound client in the same process call the service's public members directly.
	 */
	public class LocalBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}	
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The preferences file name comes from resources, and MODE_PRIVATE keeps it readable only
		// by this app.
		prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
	}
	
	/**
	 * Entry point on older platforms; it shares the same dispatch as onStartCommand.
	 */
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		handleStartCommand(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartCommand(intent, startId);
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent. handleStartCommand treats a null intent as no command and stops if nothing
		// is running.
		return START_STICKY;
	}
	
	/**
	 * Chooses and starts one task per intent. Branches that start no task, and the early returns,
	 * leave the count unchanged.
	 */
	private void handleStartCommand(Intent intent, int startId) {
		// The offline check runs before the intent is read, so the command is discarded, not
		// queued for later.
		if (((ApplicationState) this.getApplicationContext()).isOfflineOrDisconnected()) {
			logger.info("offline or disconnected—ignoring command");
			// Stops only if no earlier task is still running.
			optStopSelf();
			return;
		}
		
		// A missing command extra is handled the same way as a null intent.
		if(null == intent || !intent.hasExtra(CMDNAME)){
			logger.warning("got a null intent or no command!");
			optStopSelf();
			return;
		}
			
		String cmd = intent.getStringExtra(CMDNAME);
		
		logger.info("got cmd "+cmd);

		if(CMDMOBILE_STATUS_SYNC.equals(cmd)) {
			new SyncMobileStatusTask().execute();
		} else if(CMDSTARTUP_SYNC.equals(cmd)) {
			new StartupSyncTask().execute();
		} else if(CMDUSER_PLAYLISTS_SYNC.equals(cmd)) {
			new SyncUserPlaylistsTask().execute();
		} else if(CMDSUBSCRIBED_PLAYLISTS_SYNC.equals(cmd)) {
			new SyncSubscribedPlaylistsTask().execute();
		} else if(CMDLOGOUT_SYNC.equals(cmd)){
			new LogoutSyncTask().execute();
		} else if(CMDTOGGLE_LIBRARY.equals(cmd)) {
			// The song is read before the hasExtra check; the check then decides whether a task
			// runs at all.
			Song song = intent.getParcelableExtra("songExtra");
			if (!intent.hasExtra("songExtra")) {
				logger.warning("SyncService onHandleIntent received a null RadioSong");
			} else  {
				// The song's current library flag picks the direction: a song already in the
				// library is removed, otherwise it is added.
				if(song.isMyMusic())
					new RemoveLibrarySongTask().execute(song);
				else
					new AddLibrarySongTask().execute(song);
			}
		} else if(CMDADD_FAVORITE.equals(cmd)) {
			// Unlike the toggle branches, this passes the extra straight through without a
			// hasExtra check.
			new AddFavoriteSongTask().execute((Song)intent.getParcelableExtra("songExtra"));
		} else if(CMDTOGGLE_FAVORITE.equals(cmd)) {
			if (!intent.hasExtra("songExtra")) {
				logger.warning("SyncService onHandleIntent received a null RadioSong");
			} else {
				Song song = intent.getParcelableExtra("songExtra");
				// As with the library toggle, the current favorite flag picks removal or addition.
				if(song.isFavorite())
					new RemoveFavoriteSongTask().execute(song);
				else
					new AddFavoriteSongTask().execute(song);
			}
		} else if(CMDREMOVE_FAVORITE.equals(cmd)) {
			new RemoveFavoriteSongTask().execute((Song)intent.getParcelableExtra("songExtra"));
		} else if(CMDSAVE_PLAYLIST.equals(cmd)) {
		} else if(CMDLIB_SYNC_CHECK.equals(cmd)){
			// This check is not stored in checkMyMusicTask, so StartupSyncTask cannot cancel it.
			new CheckMyMusicTask().execute();
		} else if(CMDLIB_SYNC.equals(cmd)){
			// A second CMDLIB_SYNC that arrives while a sync is in progress is dropped silently.
			if(syncLibraryTask == null) {
				syncLibraryTask = new SyncMyMusicTask();
				syncLibraryTask.execute();
			}
		} else if(CMDREMOVE_MY_MUSIC_SONG.equals(cmd)){
			new RemoveLibrarySongTask().execute((Song)intent.getParcelableExtra("songExtra"));
		} else if(CMDADD_LIBRARY_SONG.equals(cmd)){
			new AddLibrarySongTask().execute((Song)intent.getParcelableExtra("songExtra"));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	/**
	 * Unmarks a favorite. The local change and its broadcast come first, then the server call, and
	 * the main thread reports the result.
	 */
	private class RemoveFavoriteSongTask extends AsyncTask<Song, Void, Boolean> {
		private Song song;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread when execute is called, so the count rises before any
			// background work.
			numTasksRunning++;
		}
		
		@Override
		protected Boolean doInBackground(Song... params) {
			this.song = params[0];
			// The flag is flipped before the server call, so listeners see the change even if the
			// call later fails.
			song.setFavorite(false);
			Boolean isSuccessful = true;

			Intent intent = new Intent(ACTION_LIBRARY_CHANGED);
			intent.putExtra("songExtra", song);
			intent.putExtra(EXTRA_CHANGED_FAVORITE, true);

			// EXTRA_CHANGED_FAVORITE lets receivers tell a favorite change from a library change
			// on the same action.
			sendBroadcast(intent);

			try {
				// Any exception from the controller becomes a false result.
				MyMusicController.getInstance().removeFavoriteSong(SyncService.this, song);
			} catch(Exception e){
				logger.severe(e.getClass().getName() + " caught removing a favorite song: "+e.getMessage());
				isSuccessful = false;
			}
			return isSuccessful;
		}
		
		@Override
		protected void onPostExecute(java.lang.Boolean success) {
			// On success, starts QueueService with a "widgetUpdate" command so the widget reflects
			// the new favorite state.
			if (success) {
				Intent i = new Intent(SyncService.this, QueueService.class);
				i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
				i.putExtra("command", "widgetUpdate");
				startService(i);
			} else {
				// On failure, a toast is shown; the song keeps the flag that was already
				// broadcast.
				Toast.makeText(SyncService.this, R.string.error_removing_favorite, Toast.LENGTH_LONG).show();
			}
			// The decrement must come before optStopSelf, or the last finishing task would never
			// bring the count to zero.
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Mirror of RemoveFavoriteSongTask that marks the song as a favorite. On success it also sends
	 * a favorite scrobble.
	 */
	private class AddFavoriteSongTask extends AsyncTask<Song, Void, Boolean> {
		
		private Song song;
		
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}

		@Override
		protected synchronized Boolean doInBackground(Song... params) {
			this.song = params[0];
			song.setFavorite(true);
			Boolean isSuccessful = true;
			
			Intent intent = new Intent(ACTION_LIBRARY_CHANGED);
			intent.putExtra("songExtra", song);
			intent.putExtra(EXTRA_CHANGED_FAVORITE, true);
			
			sendBroadcast(intent);
			
			try {
				MyMusicController.getInstance().addFavoriteSong(SyncService.this, song);
			} catch(Exception e) {
				logger.severe(e.getClass().getName() + " caught adding a favorite song: "+e.getMessage());
				isSuccessful = false;
			}
			return isSuccessful;
		}
		
		@Override
		protected synchronized void onPostExecute(java.lang.Boolean success) {
			if (success) {
				Intent i = new Intent(SyncService.this, QueueService.class);
				i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
				i.putExtra("command", "widgetUpdate");
				startService(i);
				
				// The scrobble runs only after the server accepted the favorite.
				ScrobblerManager.getInstance(SyncService.this.getApplicationContext()).favoriteScrobble(SyncService.this.getApplicationContext());
                
			} else {
				Toast.makeText(SyncService.this, R.string.error_adding_favorite, Toast.LENGTH_LONG).show();
			}
			
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Reloads the logged-in user's subscribed playlists. The loaded flag stays false until the
	 * load succeeds.
	 */
	private class SyncSubscribedPlaylistsTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
			// Clearing the flag first means readers see "not loaded" for the whole time the sync
			// runs.
			prefs.edit().putBoolean(getString(R.string.prefs_subscribed_playlists_are_loaded), false).commit();
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			logger.fine("subscribed playlists task running");
			long userId = UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId();
			
			PlaylistsController playlists = PlaylistsController.getInstance();
			Exception e   = null;
			try {
				// A failure is returned as the exception instead of being thrown, so onPostExecute
				// can choose the message.
				playlists.loadSubscribedPlaylists(SyncService.this, userId);
				logger.info("load Subscribed Playlists");
			} catch(Exception ex) {
				logger.severe(ex.getClass().getName()+" caught syncing subscribed playlists from web: "+ex.getMessage());
				e = ex;
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(java.lang.Exception exception) {
			//send the status broadcast
			Intent i = new Intent(ACTION_SUBSCRIBED_PLAYLISTS_SYNC_RESULT);

			// On failure, the loaded flag stays false from onPreExecute.
			if(null != exception) {
				/*
				 * Looks like we couldn't sync
				 */
				i.putExtra(EXTRA_RESULT_IS_SUCCESS, false);

				// The toast depends on the message text. "Read timed out" contains "timed out" and
				// gets the timeout toast; a null or other message gets the generic error toast.
				if(null != exception.getMessage()
						&& exception.getMessage().indexOf("timed out") > -1) {
					Toast.makeText(SyncService.this, R.string.timeout_loading_subscribed_playlists, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SyncService.this, R.string.error_loading_subscribed_playlists, Toast.LENGTH_LONG).show();
				}
			} else {
				// On success, records the loaded flag and the sync time in milliseconds in a
				// single commit.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.prefs_subscribed_playlists_are_loaded), true);
				editor.putLong(getString(R.string.prefs_subscribed_playlists_sync_time), System.currentTimeMillis());
				editor.commit();

				i.putExtra(EXTRA_RESULT_IS_SUCCESS, true);

				// Sent sticky so screens opened later still learn that the playlists are loaded.
				sendStickyBroadcast(i);
			}
			
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Same flow as SyncSubscribedPlaylistsTask, but for the user's own playlists, and without
	 * storing a sync time.
	 */
	private class SyncUserPlaylistsTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
			// Marks the playlists as not loaded while the reload is in progress.
			prefs.edit().putBoolean(getString(R.string.prefs_playlists_are_loaded), false).commit();
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			long userId = UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId();
			
			PlaylistsController playlists = PlaylistsController.getInstance();
			Exception e   = null;
			try {
				playlists.loadUserPlaylists(SyncService.this, userId);
			} catch(Exception ex) {
				logger.severe(ex.getClass().getSimpleName() + " caught loading user playlists: " + ex.getMessage());
				e = ex;
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(java.lang.Exception exception) {
			Intent i = new Intent(ACTION_USER_PLAYLISTS_SYNC_RESULT);
			
			if(null != exception) {
				/*
				 * Looks like we couldn't sync
				 */
				i.putExtra(EXTRA_RESULT_IS_SUCCESS, false);
				if(null != exception.getMessage()
						&& exception.getMessage().indexOf("timed out") > -1) {
					Toast.makeText(SyncService.this, R.string.timeout_loading_playlists, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SyncService.this, R.string.error_loading_playlists, Toast.LENGTH_LONG).show();
				}
			} else {
				// On success, only the loaded flag is stored.
				prefs.edit().putBoolean(getString(R.string.prefs_playlists_are_loaded), true).commit();
				
				i.putExtra(EXTRA_RESULT_IS_SUCCESS, true);
					
				sendStickyBroadcast(i);
			}
			
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Clears local playlist and library data in the background, then resets the preference flags
	 * on the main thread.
	 */
	private class LogoutSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The playlists are cleared before the library database.
			PlaylistsController.getInstance().clearPlaylists(SyncService.this);
			MyMusicController.getInstance().clearDatabase();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// clear our shared preferences
			SharedPreferences.Editor editor = prefs.edit();
			// With every flag false, the next login reloads the playlists, and CheckMyMusicTask
			// reports the library as out of date.
			editor.putBoolean(getString(R.string.prefs_playlists_are_loaded), false);
			editor.putBoolean(getString(R.string.prefs_subscribed_playlists_are_loaded), false);
			editor.putBoolean(getString(R.string.prefs_my_music_is_synced), false);
			// Also resets the stored queue size to 0.
			editor.putInt(getString(R.string.prefs_queue_size), 0);
			editor.commit();			
			
			numTasksRunning--;
			optStopSelf();
			
		}
	}
	
	/**
	 * Runs the startup sequence: user playlists, subscribed playlists, the library timestamp and
	 * saved local plays. It then starts a library check.
	 */
	private class StartupSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
			
			SharedPreferences.Editor editor = prefs.edit();
			// Marks the user playlists as unloaded until the load in doInBackground succeeds.
			editor.putBoolean(getString(R.string.prefs_playlists_are_loaded), false);
			editor.commit();			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (logger.isLoggable(Level.INFO)) {
				logger.fine("  :: Executing Startup Task ::  ");
			}
            long userId = UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId();
            
            //Sync User Playlists
    		Intent i = new Intent(ACTION_USER_PLAYLISTS_SYNC_RESULT);
    		// EXTRA_STARTUP_SYNC_RESULT marks the broadcast as coming from the startup sequence,
    		// not from a standalone playlist sync.
    		i.putExtra(EXTRA_STARTUP_SYNC_RESULT, true);
            
            PlaylistsController playlistController = PlaylistsController.getInstance();
			try {
				logger.info("load User Playlists");
				// The success extra is added only after a load that did not throw. On failure the
				// intent carries no EXTRA_RESULT_IS_SUCCESS, so a receiver gets whatever default
				// it passes.
				playlistController.loadUserPlaylists(SyncService.this, userId);
				i.putExtra(EXTRA_RESULT_IS_SUCCESS, true);
				
				// The preferences are committed from the background thread here, unlike the
				// standalone tasks.
				prefs.edit().putBoolean(getString(R.string.prefs_playlists_are_loaded), true).commit();
			} catch (Exception e) {
				logger.severe(e.getClass().getSimpleName()+" caught syncing playlists from the web: "+e.getMessage());
			}

			
			// Sent whether or not the load succeeded, so listeners always get a result for
			// startup.
			sendStickyBroadcast(i);

			//Sync Subscribed Playlists
			i = new Intent(ACTION_SUBSCRIBED_PLAYLISTS_SYNC_RESULT);
			i.putExtra(EXTRA_STARTUP_SYNC_RESULT, true);
			try {
				logger.info("load Subscribed Playlists");
				// A failure here does not depend on the user playlist load above; each load has
				// its own try block.
				playlistController.loadSubscribedPlaylists(SyncService.this, userId);
				i.putExtra(EXTRA_RESULT_IS_SUCCESS, true);
				
				prefs.edit().putBoolean(getString(R.string.prefs_subscribed_playlists_are_loaded), true).commit();
			} catch(Exception e) {
				logger.severe(e.getClass().getSimpleName()+" caught syncing playlists from the web: "+e.getMessage());
			}
			sendStickyBroadcast(i);
			
			//Set my music timestamp from preferences
			MyMusicController.setLastUpdatedTime(prefs.getInt(getString(R.string.prefs_myMusicTimeStamp), 0));
			
			//Save pending local plays
			try {
				// A failure to report the saved plays is only logged and does not affect the
				// playlist results.
				FileReporter.reportSavedLocalPlays(SyncService.this);
			} catch(Exception e) {
				logger.warning(e.getClass().getSimpleName()+" caught reporting saved local plays: "+e.getMessage());
			}
			
			return null;
		}
		
		/**
		 * Starts the library check from the main thread, as AsyncTask.execute requires.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//Check MyMusic
			if(null != checkMyMusicTask){
				// cancel(true) routes that task to onCancelled instead of onPostExecute, and
				// onCancelled does the decrement, so the count stays balanced.
				checkMyMusicTask.cancel(true);
			}
			// The new check raises the count before this task lowers it. For example, the count
			// goes from 1 to 2, then back to 1, so the service keeps running between the two
			// tasks.
			checkMyMusicTask = new CheckMyMusicTask();
			checkMyMusicTask.execute();
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Compares the server's library modified time with local state and stores the result as
	 * prefs_my_music_is_synced. It then sends it as a sticky check result.
	 */
	private class CheckMyMusicTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject timeStamp = null;
			boolean isOutOfDate = false;
			try {
				logger.info(" :: CHECKING Library TIMESTAMP :: ");
				// Fetches the library modified time for the logged-in user as a JSON object.
				timeStamp = new APIRequestHandler<JSONObject>().execute(SyncService.this.getApplicationContext(), new GetUserLibraryModifiedTime(UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId()));

				int lastServerActionTimeStamp = timeStamp.getInt("libraryModifiedTime");

				// A stored "not synced" flag forces an out-of-date result on its own, whatever the
				// timestamps say.
				isOutOfDate = !prefs.getBoolean(getString(R.string.prefs_my_music_is_synced), false);
				logger.info("MyMusic is " + (isOutOfDate? "not synched; MyMusic update will be forced." : "synched; checking other paremeters."));

				// Reloads the stored timestamp first, so the comparison below uses the value saved
				// by the last complete sync.
				MyMusicController.setLastUpdatedTime(prefs.getInt(getString(R.string.prefs_myMusicTimeStamp), 0));
				// The |= keeps any earlier reason; the controller check can only add one.
				isOutOfDate |= MyMusicController.isUpdateRequired(lastServerActionTimeStamp, UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId());

				// A change of user forces a full sync. If user 42 logs in after user 7 synced, 42
				// != 7 gives out of date. With no stored user the default is 0, so the check also
				// fires the first time.
				if(UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId() != prefs.getLong(getString(R.string.prefs_myMusicLastUser), 0)){
					logger.info("User has changed; MyMusic update will be forced. Resetting LastUpdatedTime.");
					isOutOfDate = true;
					// Resetting the controller time to 0 keeps the new user's sync from relying on
					// the previous user's timestamp.
					MyMusicController.setLastUpdatedTime(0);
					
				}
					
				// The stored flag is the inverse of the check result.
				prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), !isOutOfDate).commit();
				logger.info("Set prefs_my_music_is_synced = ["+!isOutOfDate+"].");
				logger.info("Sanity check: ["+prefs.getBoolean(getString(R.string.prefs_my_music_is_synced), false)+"]");
				
				//send the status broadcast
				Intent i = new Intent(ACTION_LIBRARY_CHECK_RESULT);
				i.putExtra(EXTRA_LIBRARY_CHECK_STATUS, isOutOfDate ? LIBRARY_CHECK_STATUS_OUT_OF_DATE : LIBRARY_CHECK_STATUS_SYNCED);
				sendStickyBroadcast(i);
			} catch (JSONException e) {
				logger.log(Level.WARNING, "Error parsing MyMusic lastUpdated time stamp, JSONException; aborting. JSON == " + (timeStamp != null? timeStamp.toString() : "null"), e);
				
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error receiving MyMusic lastUpdated time stamp, IOException; aborting.", e);
			} catch (FaultCode e) {
				logger.log(Level.SEVERE, "Error receiving MyMusic lastUpdated time stamp, server returned Fault Code ["+e.getCode()+"]; aborting.", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg0) {
			// Clears the static reference so that StartupSyncTask finds nothing to cancel.
			checkMyMusicTask = null;
			numTasksRunning--;
			optStopSelf();
		}
		
		@Override
		protected void onCancelled() {
			numTasksRunning--;
			optStopSelf();
		}
		
	}
	
	/**
	 * Rebuilds the local library from the server: favorites first, then library pages inside one
	 * controller transaction. There is no onPostExecute; the callbacks registered here send the
	 * outcome, clear syncLibraryTask, lower the count and stop the service.
	 */
	private class SyncMyMusicTask extends AsyncTask<Void,Void,Void> {
		
		@Override
		protected void onPreExecute() {
			// The library is marked unsynced before the database is wiped, so readers never see a
			// "synced" flag over a partly filled database.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(getString(R.string.prefs_my_music_is_synced), false);
			editor.commit();
			
			numTasksRunning++;
			// A partial update broadcasts progress but leaves the count alone, because the sync is
			// still running.
			MyMusicController.getInstance().registerCallback(MyMusicController.Callbacks.UPDATE_PARTIAL, 
				new CallbackManager.Callback() {
					@Override
					public void call(Object... args) {
						prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), false).commit();
						Intent intent = new Intent();
						intent.setAction(ACTION_LIBRARY_SYNC_RESULT);
						intent.putExtra(EXTRA_LIBRARY_SYNC_STATUS, LIBRARY_SYNC_STATUS_PARTIAL_UPDATE);
						SyncService.this.sendStickyBroadcast(intent);
						logger.info("  -- MyMusic Parital Sync --");
					}
				}
			);
			// The complete callback saves the new timestamp and user id, so the next check can
			// report the library as synced.
			MyMusicController.getInstance().registerCallback(MyMusicController.Callbacks.DONE_COMPLETE, 
				new CallbackManager.Callback() {
					@Override
					public void call(Object... args) {
						prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), true).commit();
						
						Intent intent = new Intent();
						intent.setAction(ACTION_LIBRARY_SYNC_RESULT);
						intent.putExtra(EXTRA_LIBRARY_SYNC_STATUS, LIBRARY_SYNC_STATUS_COMPLETE);
						SyncService.this.sendStickyBroadcast(intent);
						
						logger.info("  :: MYMUSIC IS SYNCED (COMPLETE) :: ");
						
						// Locking on the controller keeps its static timestamp and the stored
						// preferences updating together.
						synchronized(MyMusicController.getInstance()) {
							// The time is in seconds. For example, 1,700,000,000,000 ms becomes
							// 1,700,000,000, which fits the int stored in prefs.
							long currentTime = System.currentTimeMillis()/1000;
							MyMusicController.setLastUpdatedTime((int)currentTime);
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(getString(R.string.prefs_myMusicTimeStamp), (int) currentTime);
							// The stored user id is what CheckMyMusicTask compares against to
							// detect a change of user.
							editor.putLong(getString(R.string.prefs_myMusicLastUser), UserManager.getInstance().getLoggedInUser(ApplicationState.getInstance()).getUserId());
							editor.putBoolean(getString(R.string.prefs_my_music_is_synced), true);
							editor.commit();
						}
						// Clearing this lets a later CMDLIB_SYNC start a new sync.
						syncLibraryTask = null;
						numTasksRunning--;
						optStopSelf();
					}
				}
			);
			// On an incomplete sync, the library stays marked unsynced, so the next check reports
			// it as out of date.
			MyMusicController.getInstance().registerCallback(MyMusicController.Callbacks.DONE_INCOMPLETE, 
				new CallbackManager.Callback() {
					@Override
					public void call(Object... args) {
						Intent intent = new Intent();
						intent.setAction(ACTION_LIBRARY_SYNC_RESULT);
						intent.putExtra(EXTRA_LIBRARY_SYNC_STATUS, LIBRARY_SYNC_STATUS_INCOMPLETE);
						SyncService.this.sendStickyBroadcast(intent);
						
						logger.info("  :: MYMUSIC IS SYNCED (INCOMPLETE) :: ");
						prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), false).commit();
	
						syncLibraryTask = null;
						numTasksRunning--;
						optStopSelf();
					}
				}
			);
			// Cancellation follows the same cleanup as the incomplete case but sends
			// LIBRARY_SYNC_STATUS_CANCELLED.
			MyMusicController.getInstance().registerCallback(MyMusicController.Callbacks.CANCELLED, 
				new CallbackManager.Callback() {
					@Override
					public void call(Object... args) {
						Intent intent = new Intent();
						intent.setAction(ACTION_LIBRARY_SYNC_RESULT);
						intent.putExtra(EXTRA_LIBRARY_SYNC_STATUS, LIBRARY_SYNC_STATUS_CANCELLED);
						SyncService.this.sendStickyBroadcast(intent);
						
						logger.info("  :: MYMUSIC SYNC HAS BEEN CANCELLED :: ");
						prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), false).commit();
						
						syncLibraryTask = null;
						numTasksRunning--;
						optStopSelf();
					}
				}
			);
			// Abort follows the same cleanup again but sends LIBRARY_SYNC_STATUS_ABORTED.
			MyMusicController.getInstance().registerCallback(MyMusicController.Callbacks.ABORTED, 
				new CallbackManager.Callback() {
					@Override
					public void call(Object... args) {
						Intent intent = new Intent();
						intent.setAction(ACTION_LIBRARY_SYNC_RESULT);
						intent.putExtra(EXTRA_LIBRARY_SYNC_STATUS, LIBRARY_SYNC_STATUS_ABORTED);
						SyncService.this.sendStickyBroadcast(intent);
						
						logger.info("  :: MYMUSIC SYNC HAS BEEN ABORTED :: ");
						
						prefs.edit().putBoolean(getString(R.string.prefs_my_music_is_synced), false).commit();
						syncLibraryTask = null;
						numTasksRunning--;
						optStopSelf();
					}
				}
			);
		}

		@Override
		protected Void doInBackground(Void... args0) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("MyMusic Databases are being synched...");
			}
			
			// Opens the controller transaction, which is closed by endTransaction after the page
			// loop.
			MyMusicController.getInstance().beginTransaction();
			
			// Resets the incomplete status so that only errors from this run can set it.
			MyMusicController.clearIncompleteStatus();
			// The database is emptied and then refilled from the server responses below.
			MyMusicController.getInstance().clearDatabase();
			
			//favorites
			JSONObject chunk = null;
			try {
				logger.info("  :: FETCHING MYMUSIC FAVORITES :: ");
				
				// Favorites are fetched in one request. Any failure marks the sync incomplete but
				// still goes on to the library pages.
				chunk = new APIRequestHandler<JSONObject>().execute(SyncService.this.getApplicationContext(), new GetUserFavoriteSongs(UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId()));
				
				logger.info(" :: Favorites Fetch Successful [" + chunk.getJSONArray("songs").length() + "] :: " );	
				MyMusicController.getInstance().processFavoritesJSON(chunk);
			} catch (JSONException e) {
				logger.log(Level.WARNING, "Error parsing Favorites data, JSONException; attempting to continue. JSON == " + (chunk != null ? chunk.toString() : "null"), e);
				MyMusicController.setIncompleteStatus();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error receiving Favorites data, IOException; aborting.", e);
				MyMusicController.setIncompleteStatus();
			} catch (FaultCode e) {
				logger.log(Level.SEVERE, "Error receiving Favorites data, server returned Fault Code ["+e.getCode()+"]; aborting.", e);
				MyMusicController.setIncompleteStatus();
			}
			
			//library, fetched page by page until the server reports no more
			boolean endOfLibrary = false;
			// Pages are requested from 0 upward, 500 songs each, until the server says there are
			// no more. For example, 1,200 songs take pages 0, 1 and 2, with hasMore true, true,
			// false.
			for(int page = 0; !endOfLibrary; page++) {
				try {
					logger.info(" :: FETCHING MYMUSIC LIBRARY ["+page+"] :: ");
					
					chunk = new APIRequestHandler<JSONObject>().execute(SyncService.this.getApplicationContext(), new GetUserLibrarySongs(UserManager.getInstance().getLoggedInUser(SyncService.this.getApplicationContext()).getUserId(), page, 500L));

					// The flag is read before the songs are processed, so the loop ends after this
					// page even if processing it fails.
					if((Boolean) chunk.get("hasMore")) {
						endOfLibrary = false;
					} else {
						endOfLibrary = true;
					}
					
					logger.info(" :: Library Fetch Successful [" + chunk.getJSONArray("songs").length() + "] :: ");
					MyMusicController.getInstance().processMyMusicJSON(chunk);
				} catch (JSONException e) {
					if (chunk != null) {
						logger.log(Level.WARNING, "Error parsing Library data (Page #"+page+"), JSONException; attempting to continue. JSON == " + chunk.toString(), e);
					} else {
						logger.log(Level.WARNING, "Error parsing Library data (Page #"+page+"), JSONException; attempting to continue.");	
					}
					MyMusicController.setIncompleteStatus();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Error receiving Library data (Page #"+page+"), IOException; aborting.", e);
					MyMusicController.setIncompleteStatus();
					break;	
				} catch (FaultCode e) {
					logger.log(Level.SEVERE, "Error receiving Library data (Page #"+page+"), server returned Fault Code ["+e.getCode()+"]; aborting.", e);
					MyMusicController.setIncompleteStatus();
					break;
				}
			}
			
			// Closes the transaction opened at the top of this method.
			MyMusicController.getInstance().endTransaction();
			
			return null;
		}
	}
	
	/**
	 * Adds a song to the library. It follows the favorite-task pattern but uses
	 * EXTRA_CHANGED_LIBRARY and does no widget update on success.
	 */
	public class AddLibrarySongTask extends AsyncTask<Song, Void, Boolean> {
		
		private Song song;
		
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}

		@Override
		protected Boolean doInBackground(Song... params) {
			this.song = params[0];
			// Sets the library flag before the server call, so the broadcast shows the new state
			// right away.
			song.setMyMusic(true);
			Boolean isSuccessful = true;

			Intent intent = new Intent(ACTION_LIBRARY_CHANGED);
			intent.putExtra("songExtra", song);
			intent.putExtra(EXTRA_CHANGED_LIBRARY, true);

			sendBroadcast(intent);
			
			try {
				// Any exception becomes a false result, which leads to a toast.
				MyMusicController.getInstance().addLibrarySong(SyncService.this, song);
			} catch(Exception e) {
				logger.warning("add to my music failed: "+e.getMessage());
				isSuccessful = false;
			}
			
			return isSuccessful;
		}
		@Override
		protected void onPostExecute(java.lang.Boolean isSuccessful) {
			if(!isSuccessful) {
				// The song stored in doInBackground supplies the name for the toast.
				Toast.makeText(SyncService.this, "Unable to add "+song.songName+" to My Music", Toast.LENGTH_SHORT).show();
			}
			
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Removes a song from the library. Only the controller's JSON, IO and fault exceptions are
	 * turned into a false result.
	 */
	public class RemoveLibrarySongTask extends AsyncTask<Song, Void, Boolean> {
		
		private Song song;
		
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}

		@Override
		protected Boolean doInBackground(Song... params) {			
			this.song = params[0];
			// Clears the library flag before the server call, as the add task does.
			song.setMyMusic(false);
			Boolean wasFavorite = false;
			Boolean isSuccessful = true;

			Intent intent = new Intent(ACTION_LIBRARY_CHANGED);
			intent.putExtra("songExtra", song);
			intent.putExtra(EXTRA_CHANGED_LIBRARY, true);

			sendBroadcast(intent);

			try {
				MyMusicController.getInstance().removeLibrarySong(SyncService.this, song);
			} catch (JSONException e) {
				e.printStackTrace();
				isSuccessful = false;
			} catch (IOException e) {
				e.printStackTrace();
				isSuccessful = false;
			} catch (FaultCode e) {
				e.printStackTrace();
				isSuccessful = false;
			}
			return isSuccessful;
		}

		@Override
		protected void onPostExecute(java.lang.Boolean wasFavorite) {
			// The parameter receives doInBackground's isSuccessful value, so the toast appears
			// only when the removal failed.
			if(!wasFavorite) {
				Toast.makeText(SyncService.this, "Unable to remove "+song.songName+" from My Music", Toast.LENGTH_SHORT).show();
			}
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Sends the trial model's state to the server. Failures are only logged.
	 */
	private class SyncMobileStatusTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			numTasksRunning++;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The request returns nothing, so only an exception changes the outcome.
				new APIRequestHandler<Void>().execute(SyncService.this.getApplicationContext(), new SyncMobileStatus(TrialModel.getInstance(SyncService.this.getApplicationContext())));
			} catch(Exception e) {
				logger.warning(e.getClass().getSimpleName()+" caught syncing mobile status: "+e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			numTasksRunning--;
			optStopSelf();
		}
	}
	
	/**
	 * Called at the end of every task and after every dropped command. For example, a dropped
	 * command while one sync is running sees count 1 and does nothing. A started service that is
	 * still bound stays alive after stopSelf until its clients unbind.
	 */
	private void optStopSelf() {
		if(numTasksRunning == 0) {
			logger.info("no tasks running, stopping self");
			stopSelf();
		}
	}
}
