/*
 * Runs a sticky foreground service that takes a command string from each start intent and passes
 * it either to a shared DownloadManager or to a background AsyncTask, then stops itself through a
 * delayed "poison pill" once nothing is running. Every command first calls optInitialize, which
 * builds the manager if needed and hooks its callbacks. Those callbacks hold wake and wifi locks,
 * keep the ongoing notification current, and cancel or re-post the pill. Startup sync moves files
 * out of a legacy folder and reconciles files on external storage with offline database rows. The
 * takedown check asks the server which downloaded files were withdrawn and deletes those songs,
 * and the account check deletes every offline song and clears the player cache when the user has
 * neither an Anywhere subscription nor an active trial. The pill is posted on every command and
 * after each task finishes, and ShutdownTask nulls the manager before calling stopSelf.
 */
package com.quadetia.android.v1.offline;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.quadetia.android.lib.analytics.EasyTracker;
import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetDeletedFileIds;
import com.quadetia.android.lib.api.GetFileIdsFromHash;
import com.quadetia.android.lib.api.GetSongsInfo;
import com.quadetia.android.lib.api.GetSubscriptionInfo;
import com.quadetia.android.lib.api.SubscriptionInfo;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.OfflineActivity;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.lib.util.ForegroundService;
import com.quadetia.android.v1.util.CallbackManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Service that handles all downloading of Songs and the other
 * offline functions.
 */
public class DownloadService extends ForegroundService {
    /**
     * Minimum gap between takedown checks: 1000 * 60 * 60 * 44 = 158,400,000 ms, which still fits
     * in an int. It is compared against the last check time stored in shared preferences.
     */
    private final static int INTERVAL_44_HOURS = 1000 * 60 * 60 * 44;
    /**
     * The service shuts down 30,000 ms after the most recent posting of the poison pill, unless
     * something cancels the pill first.
     */
    public static final long POISONPILL_DELAY = 1000 * 30;
    /**
     * Intent extra that holds one of the CMD_ strings below; handleStartCommand ignores a missing
     * or unrecognised value.
     */
    public final static String EXTRA_CMD = "com.gs.test.DownloadService.ExtraCMD";
    public final static String CMD_DOWNLOAD_SONG = "CmdDownloadSong";
    public final static String CMD_DOWNLOAD_ALL_SONGS = "CmdDownloadAllSongs";
    public final static String CMD_DOWNLOAD_PLAYLIST = "CmdStartPlaylist";
    public final static String CMD_STARTUP_CHECK = "CmdStartupCheck";
    public final static String CMD_REMOVE_ALL_SONGS = "CmdDeleteAllSongs";
    public final static String CMD_NOTIFY_MEDIA_EJECT = "CmdNotifyMediaEject";
    public final static String CMD_REMOVE_SONG = "CmdDeleteSong";
    public final static String CMD_CHECK_TAKEDOWNS = "CmdCheckTakedowns";
    public final static String CMD_CHECK_ACCOUNT_STATUS = "CmdCheckAccountStatus";
    public final static String CMD_RESTORE_METADATA = "CmdRestoreMetadata";
    public final static String CMD_RESUME_ALL_DOWNLOADS = "CmdResumeAllDownloads";
    public final static String CMD_PAUSE_ALL_DOWNLOADS = "CmdPauseAllDownloads";
    public final static String EXTRA_TASKID = "com.gs.test.DownloadService.ExtraTaskID";
    
	/**
	 * Action of the ordered broadcast that StartupSyncTask sends after a migration attempt; it
	 * carries EXTRA_MIGRATION_SUCCESS or EXTRA_MIGRATION_FAILURE set to true.
	 */
	public static final String ACTION_MIGRATION_COMPLETE = "DownloadService.actionMigrationComplete";
	public static final String EXTRA_MIGRATION_SUCCESS = "migrationSuccess";
	public static final String EXTRA_MIGRATION_FAILURE = "migrationFailure";
    
    /**
     * Legacy folder under the external storage root. If it exists when StartupSyncTask runs, its
     * contents are migrated and then deleted.
     */
    private final static String OLD_FILE_DIRECTORY = "/Quadetia/";
    private final static String OLD_IMAGE_DIRECTORY = OLD_FILE_DIRECTORY + ".images";
    private final static String WAKE_TAG = "downloadServiceWakeTag";
    private final static String WIFI_LOCK_TAG = "downloadServiceWifiLockTag";
    
    /**
     * A string resource id is used as the notification id, so the ongoing notification is posted,
     * updated and cancelled under one stable id.
     */
    private final static int FOREGROUND_ID = R.string.notif_downloading_song_title;
    
    /**
     * Static, so it outlives a single service instance. It is null until optInitialize runs and is
     * reset to null by ShutdownTask. Reads and writes go through the service monitor.
     */
    private static DownloadManager downloadManager;
    
    /**
     * Holds the latest expired-account deletion task so a new account check can cancel it before
     * starting another.
     */
    private DeleteExpiredAccountSongsTask deleteExpiredAccountSongsTask;
    private CheckAccountStatusTask checkAccountStatusTask;
    /**
     * Non-null only while a sync is running, which stops a second startup command from starting a
     * parallel sync; StartupSyncTask.onPostExecute clears it.
     */
    private StartupSyncTask startupSyncTask;

    private WifiManager.WifiLock wifiLock;
    private Notification notification;
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Bound to the thread that creates the service, so every animation frame updates the
     * notification from that thread.
     */
    private final Handler animateHandler = new Handler() {
    	// increments the icon level in the status bar by 1 unless already at 5
    	public void handleMessage(Message msg) {
    		// Cycles iconLevel through 0..5 (six frames), wrapping back to 0 after 5.
    		if (notification.iconLevel == 5) {
    			notification.iconLevel = 0;
    		} else {
    			notification.iconLevel++;
    		}
            getNotificationManager().notify(FOREGROUND_ID, notification);
    		// The loop reschedules itself every 300 ms and stops by itself once no download is
    		// active; updateNotification clears pending messages before restarting, so only one
    		// chain runs at a time.
    		if (Song.getNumActiveDownloads() > 0) animateHandler.sendEmptyMessageDelayed(0, 300);
    	}
    };
    
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Received a change in connectivity; refresh the network state.
			DownloadTask.refreshNetworkState(context);
		}
	};
	
	/**
	 * On logout, makes sure a manager exists and pauses every download. It locks the service
	 * monitor like the other code that touches the static manager.
	 */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.quadetia.android.action.LOGGED_OUT")) {
				synchronized (DownloadService.this) {
					optInitialize();
					downloadManager.pauseAllDownloads();
				}
			}
		}
	};

    
    private final Logger logger = Logger.getLogger(DownloadService.class.getName());
    private final PoisonPill poisonPill = new PoisonPill();

    private final Handler handler = new Handler();
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Listen to connectivity changes and refresh the application state network state
    	IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	// Also listens for an app-level connectivity broadcast, so in-app changes refresh the
    	// network state as well.
    	connectivityFilter.addAction("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE");
    	registerReceiver(connectivityReceiver, connectivityFilter);
    	registerReceiver(logoutReceiver, new IntentFilter("com.quadetia.android.action.LOGGED_OUT"));
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	handleStartCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStartCommand(intent, startId);
        // START_STICKY lets the system restart the service with a null intent, and
        // handleStartCommand drops that intent.
        return START_STICKY;
    }
    
    /**
     * Synchronized on the service, the same monitor used by optInitialize, logoutReceiver and
     * ShutdownTask, so a command cannot interleave with manager creation or shutdown.
     */
    private synchronized void handleStartCommand(final Intent intent, final int startId) {
		if (intent == null) {
			logger.warning("received a null intent; ignoring");
			return;
		}

		// Each command re-posts the pill, pushing shutdown 30 s ahead. Work that starts later
		// cancels it through the manager's STARTED callback or a task's onPreExecute, and a
		// command that starts nothing lets the service stop after 30 s.
		postPoisonPill();
		
		final String cmd = intent.getStringExtra(EXTRA_CMD);
		logger.finer("DownloadService started for command [" + cmd + "] with startId [" + startId + "]");
		if (cmd != null) {
			// Startup check, or the restore of the offline songs' details, has been requested
			if (CMD_STARTUP_CHECK.equals(cmd) || CMD_RESTORE_METADATA.equals(cmd)) {
				// Both commands share one sync. A request that arrives while startupSyncTask is
				// set does not start a second one, but the takedown timing check below still runs.
				if (startupSyncTask == null) {
					optInitialize();
					// Prepare and start a new asyncTask:
				    final DownloadManager dmRef = downloadManager;
					logger.info("Starting new DownloadService.StartupSyncTask()");
					startupSyncTask = new StartupSyncTask(dmRef);
					startupSyncTask.execute();
				}
				// The takedown check runs at most every 44 hours
				if (System.currentTimeMillis() - getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)
						.getLong(getString(R.string.prefs_last_takedown_check_time), 0) > INTERVAL_44_HOURS) {
					// Sends a new start intent to this same service; the takedown check runs when
					// that intent is handled in a later call.
					startService(new Intent(this, DownloadService.class).putExtra(EXTRA_CMD, CMD_CHECK_TAKEDOWNS));
				}
			}
			// Song download has been requested
			else if (CMD_DOWNLOAD_SONG.equals(cmd)) {
				optInitialize();
				
				// get Song obj from parcel
				final Song songObj = intent.getParcelableExtra("songExtra");
				downloadManager.downloadSong(songObj);
			}
			// All songs download has been requested
			else if (CMD_DOWNLOAD_ALL_SONGS.equals(cmd)) {
				optInitialize();
				
				// get Song list from parcel
				final List<Song> songList = intent.getParcelableArrayListExtra("songListExtra");
				// Passes true here, while StartupSyncTask passes false for the same call.
				downloadManager.downloadSongs(songList, true);
			}
			// Playlist download has been requested
			else if (CMD_DOWNLOAD_PLAYLIST.equals(cmd)) {
				optInitialize();

			    final Playlist playlistObj = intent.getParcelableExtra("playlist_parcel");
			    downloadManager.downloadPlaylist(playlistObj);
			}
			// Request to remove a song
			else if (CMD_REMOVE_SONG.equals(cmd)) {
				optInitialize();
				
				final Song songObj = intent.getParcelableExtra("songExtra");
				// removeSongAsync returns false when the song cannot be removed; the user then
				// sees the no-SD-card toast.
				if (!downloadManager.removeSongAsync(songObj)) {
                    // if saving isn't available (no SD card?) display a warning to the user
                    Toast.makeText(this, R.string.no_sd_card_available, Toast.LENGTH_SHORT)
                            .show();
                }
			}
			// SD card has been unmounted
			else if (CMD_NOTIFY_MEDIA_EJECT.equals(cmd)) {
				optInitialize();
				downloadManager.setMediaMounted(false);
				// Re-posting resets the 30 s delay that was already posted at the top of this
				// method.
				postPoisonPill();
			}
			// Request to send an account status request to the server
			else if (CMD_CHECK_ACCOUNT_STATUS.equals(cmd)) {
				optInitialize();
				// Stop checking if we're already checking
				if (checkAccountStatusTask != null) checkAccountStatusTask.cancel(true);
				checkAccountStatusTask = new CheckAccountStatusTask(downloadManager);
				checkAccountStatusTask.execute();
			}
			// Request to check takedowns with the server
			else if (CMD_CHECK_TAKEDOWNS.equals(cmd)) {
				optInitialize();
				// Each request starts a fresh task; it is not kept in a field.
				new CheckTakedownsTask(this).execute();	
			}
			// Resume paused downloads
			else if (CMD_RESUME_ALL_DOWNLOADS.equals(cmd)) {
				optInitialize();
				downloadManager.resumeAllDownloads();
			}
			// Pause all running downloads
			else if (CMD_PAUSE_ALL_DOWNLOADS.equals(cmd)) {
				optInitialize();
				downloadManager.pauseAllDownloads();
			}
		}
	}

    /**
     * Creates the shared DownloadManager and registers its callbacks only on the first call after
     * start or shutdown. Every command calls this first, because the manager is null after
     * ShutdownTask. The wifi and wake lock objects are created again on every call unless held.
     */
    private synchronized void optInitialize() {
    	if (downloadManager == null) {
			// Built with the service's Handler and initialized before any callback is registered.
			downloadManager = new DownloadManager(this, handler);
			downloadManager.initialize();

			// Callback registration for DownloadManager events:
			downloadManager.registerCallback(DownloadManager.Callbacks.STARTED, new CallbackManager.Callback() {
				public void call(final Object... args) {

					// STARTED keeps the CPU and wifi awake while downloads run and cancels the
					// pending shutdown. The locks are released again in DYING, in onDestroy, or by
					// CheckTakedownsTask when no download is active.
					wakeLock = acquireWakeLock(WAKE_TAG, wakeLock);
					acquireWifiLock();

					updateNotification();

					logger.info(" :: DownloadManager Started, cancelling poison pill.");
					cancelPoisonPill();
				}
			});

			downloadManager.registerCallback(DownloadManager.Callbacks.UPDATED, new CallbackManager.Callback() {
				public void call(final Object... args) {
					updateNotification();
				}
			});
				
			// FINISHED and CANCELED both refresh the notification and post the pill, so the
			// service stops 30 s after downloads end unless new work arrives.
			downloadManager.registerCallback(DownloadManager.Callbacks.FINISHED, new CallbackManager.Callback() {
				public void call(final Object... args) {
					updateNotification();
					
					logger.info(" :: DownloadManager Finished, posting poison pill.");
					postPoisonPill();
				}
			});
			
			downloadManager.registerCallback(DownloadManager.Callbacks.CANCELED, new CallbackManager.Callback() {
			    public void call(final Object... args) {
			        updateNotification();
			        
			        logger.info(" :: DownloadManager Finished, posting poison pill.");
			        postPoisonPill();
			    }
			});

			// DYING drops foreground state and releases both locks, so nothing stays held once the
			// manager winds down.
			downloadManager.registerCallback(DownloadManager.Callbacks.DYING, new CallbackManager.Callback() {
				public void call(final Object... args) {
					stopForegroundCompat(FOREGROUND_ID);
					releaseWakeLock(wakeLock);
					releaseWifiLock();

					logger.info(" :: DownloadManager Dying.");
				}
			});
			
			// Each background job the manager finishes re-arms the pill, which shuts the service
			// down if nothing else is pending.
			downloadManager.registerCallback(DownloadManager.Callbacks.ASYNC_TASK_COMPLETE, new CallbackManager.Callback() {
			    public void call(final Object... args) {
			        logger.info(" :: DownloadManager Finished an AsyncTask");
			        postPoisonPill();
			    }
			});
		}
    	
		// Get reference to active wifi and wake lock systems
		if (wifiLock == null || !wifiLock.isHeld()) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.quadetia.android.v1.offline.DownloadManager.wifiLock");
			wifiLock.setReferenceCounted(true);
		}
		
		// Same rule for the partial wake lock: a held lock is kept, and an unheld one is replaced
		// by a fresh object.
		if (wakeLock == null || !wakeLock.isHeld()) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quadetia.android.v1.offline.DownloadManager.wakeLock");
		}
    }

    /**
     * Finds song files on external storage that the database does not account for. A file is
     * orphaned when no row has its id, when it has a complete DAT file but the row says not
     * downloaded, or when it has no DAT file but the row says downloaded. Returns null when there
     * are no files, no orphans, or the metadata request fails; otherwise returns Song objects
     * built from the server's reply.
     */
    private List<Song> getOrphanedSongsOnSD(final Context context) {
        final DirectoryManager dm = new DirectoryManager("/Android/data/com.quadetia.android.v1/files/offline");
        final Long[] songsOnSDCard = dm.getSongsInDirectory(DirectoryManager.SongType.ALL);
        
        List<Song> orphanedSongObjList = null;

        // Check that the songs saved on the SD card are in the database and can be resumed
        if (songsOnSDCard != null && songsOnSDCard.length != 0) {
        	List<Long> orphanedOnSD = null;
        	Cursor c = null;

        	try {
        		c = OfflineDatabaseHelper.getOfflineSongs(OfflineDatabaseHelper.SORT_DATE_ADDED);
        		// Columns are looked up by name. If either is missing, the whole comparison is
        		// skipped, orphanedOnSD stays null and the method returns null.
        		final int idIndex = c.getColumnIndex("songId");
        		final int completedIndex = c.getColumnIndex("isDownloaded");
        		
        		if (idIndex != -1 && completedIndex != -1) {
        			final int cursorMax = c.getCount();
        			
        			// Loop over all the songIds that were found on the SDCard
        			for (final Long songId : songsOnSDCard) {
        				boolean shouldIgnore = false;
        				
        				// Loop over all the song IDs in the cursor
        				c.moveToFirst();
        				for (int cursorCount = 0; cursorCount < cursorMax; cursorCount++) {
        					final long cursorSongId = c.getLong(idIndex);
        					
        					// Found a database entry for a song file
        					if (cursorSongId == songId) {
        						// If it's a resumable file, but it's in the database, then ignore it too
        						if (dm.getDatFile(songId, true) == null) {
        							if (c.getInt(completedIndex) == 0) {
        								// resumable download, ignore it
        								shouldIgnore = true;
        							}
        						} else {
        							if (c.getInt(completedIndex) > 0) {
        								// this is legit a downloaded song, ignore it
        								shouldIgnore = true;
        							}
        						}
            					// Only the first row with a matching id is checked; later
            					// duplicate rows for the same id are never looked at.
            					break;
        					}
        					c.moveToNext();
        				}
        				
        				if (!shouldIgnore) {
        					if (orphanedOnSD == null) orphanedOnSD = new ArrayList<Long>();
        					orphanedOnSD.add(songId);
        				}
        			}
        		}
        	} finally {
        	    if (c != null) {
        	        c.close();
        	    }
        	}
        	
        	// If we found any Songs on the SDCard with no corresponding DB entry, get their Song objects
            if (orphanedOnSD != null) {
            	// Metadata for every orphan is fetched in a single request. Any exception is
            	// logged and leaves the result null, which the caller treats as zero orphans.
            	try { 
            		orphanedSongObjList = new SongFactory().buildAll(
            				(JSONArray) (new APIRequestHandler().execute(this, new GetSongsInfo(orphanedOnSD))));
            	} catch (Exception e) {
            		logger.log(Level.WARNING, "DownloadService could not fetch metadata for ["
            				+ orphanedOnSD.size() + "] songs; aborting.", e);
            	}
            }
        }
        return orphanedSongObjList;
    }
    
    /**
     * Returns offline rows whose song id has no file in the offline directory. When that directory
     * holds no song files at all, the database is not read and an empty list is returned.
     */
    private List<Song> getOrphanedSongsOnDB () {

    	List<Song> orphanedSongObjList = new ArrayList<Song>();

        final DirectoryManager dm = new DirectoryManager("/Android/data/com.quadetia.android.v1/files/offline");
        final Long[] songsOnSDCard = dm.getSongsInDirectory(DirectoryManager.SongType.ALL);

        // Check that the songs listed in the database are saved on the SD card
        if (songsOnSDCard != null && songsOnSDCard.length != 0) {
        	Cursor c = null;
        	try {
        		c = OfflineDatabaseHelper.getOfflineSongs(OfflineDatabaseHelper.SORT_DATE_ADDED);
        		if (c.moveToFirst()) {
        			do {
        				// Reads column 0 as the song id, so it depends on the column order
        				// returned by getOfflineSongs.
        				final long songId = c.getLong(0);
        				boolean onSDCard = false;
        				// Scans every file id for each row without stopping early; the Long is
        				// unboxed for the == comparison.
        				for (final Long songIdSD : songsOnSDCard) {
        					if (songId == songIdSD) {
        						onSDCard = true;
        					}
        				}
        				if (!onSDCard) {
        					// Found song in DB, but not on SD Card
        					orphanedSongObjList.add(new Song(c));
        				}
        			} while (c.moveToNext());
        		}
        	} finally {
        	    if (c != null) {
        	        c.close();
        	    }
        	}
        }
    	return orphanedSongObjList;
    }

    /**
     * Schedules a repeating weekly CMD_CHECK_ACCOUNT_STATUS start. It uses request code 0 with
     * FLAG_UPDATE_CURRENT and cancels the old alarm first, so repeated calls leave just one alarm.
     */
    public static void registerAccountStatusAlarm(final Context context) {
    	// Check account status every week:
    	Intent i = new Intent(context, DownloadService.class);
    	i.putExtra(DownloadService.EXTRA_CMD, DownloadService.CMD_CHECK_ACCOUNT_STATUS);
    	PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pi);
    	
    	Calendar calendar = Calendar.getInstance();
    	// Sets today at 10:00 local time; seconds and milliseconds keep their current values. If
    	// 10:00 has already passed, AlarmManager fires the first run right away.
    	calendar.set(calendar.get(Calendar.YEAR),
    			     calendar.get(Calendar.MONTH),
    			     calendar.get(Calendar.DATE),
    			     10,
    			     0);
    	
    	// RTC does not wake the device, so a run that comes due while the device sleeps is
    	// delivered at the next wake-up.
    	am.setRepeating(AlarmManager.RTC,
    			        calendar.getTimeInMillis(),
    			        DateUtils.WEEK_IN_MILLIS,
    			        pi);
    }
    
    /**
     * With active downloads, rebuilds the notification text from a plural resource (3 active
     * downloads picks the plural form with 3), restarts the icon animation and enters the
     * foreground. With none, stops the animation, leaves the foreground and removes the
     * notification.
     */
    private void updateNotification() {
    	final int numDownloads = Song.getNumActiveDownloads();
    	if (numDownloads > 0) {
	        notification = createNotification(
	        		getResources().getString(R.string.offlining_notification_title),
	        		getResources().getQuantityString(
	        				R.plurals.offlining_notification_message,
	        				numDownloads,
	        				Integer.valueOf(numDownloads)),
	        		Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
	        
	        // (Re)start animation of status bar icon
	        animateHandler.removeCallbacksAndMessages(null);
	        animateHandler.sendEmptyMessage(0);
	        
	        // Posting the notification again on each call keeps the foreground notification in
	        // step with the current count.
	        startForegroundCompat(FOREGROUND_ID, notification);
    	} else {
    		animateHandler.removeCallbacksAndMessages(null);
    		stopForegroundCompat(FOREGROUND_ID);
    		getNotificationManager().cancel(FOREGROUND_ID);
    	}
    }
    
    private Notification createNotification(final String title, final String text, final int flags) {
    	// Uses the older Notification constructor and setLatestEventInfo; a timestamp of 0 is
    	// passed.
    	Notification notification = new Notification(R.drawable.notification_icon_dl, title, 0);
    	notification.setLatestEventInfo(this, title, text,
                PendingIntent.getActivity(this, 0, new Intent(this, OfflineActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0));
    	// The caller's flags are OR-ed in; updateNotification passes ONGOING_EVENT and NO_CLEAR so
    	// the user cannot swipe it away.
    	notification.flags |= flags;
    	return notification;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service is driven only by start intents.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        getNotificationManager().cancel(FOREGROUND_ID);
        // Removes a pending poison pill and any other queued runnables, so a stale pill cannot
        // start a ShutdownTask after the service is gone.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(logoutReceiver);
        
        // release wake and wifi locks
        releaseWifiLock();
        releaseWakeLock(wakeLock);
     
        logger.info("DownloadService stopped");
    }
    
    /**
     * Creates a lock under WIFI_LOCK_TAG only when optInitialize has not already made one. It
     * acquires only when the lock is not held, so the counted lock is held at most once.
     */
    private synchronized void acquireWifiLock() {
    	if (wifiLock == null) {
    		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WIFI_LOCK_TAG);
    	}
    	
    	if (!wifiLock.isHeld()) {
    		wifiLock.acquire();
    	}
    }
    
    /**
     * Releases only a held lock, so calling it twice, or before any acquire, does nothing.
     */
    private synchronized void releaseWifiLock() {
    	if (wifiLock != null && wifiLock.isHeld()) {
        	wifiLock.release();
        	logger.finer("released held wifi lock");
        }
    }

    /** posts (or re-posts) the PoisonPill that stops the DownloadService */
    private synchronized void postPoisonPill() {
    	cancelPoisonPill();
    	
    	poisonPill.clear();
        handler.postDelayed(poisonPill, POISONPILL_DELAY);
        logger.finest("PoisonPill posted.");
    }

    /** cancels the pending PoisonPill */
    private synchronized void cancelPoisonPill() {
        poisonPill.cancel();
        handler.removeCallbacks(poisonPill);
    }

    /**
     * Runnable whose run checks the cancel flag under its own lock, so a cancel from another
     * thread and a run cannot interleave.
     */
    private class PoisonPill implements Runnable {
        private boolean isCanceled = false;

        public synchronized void cancel() {
        	isCanceled = true;
        	logger.finest("PoisonPill cancelled.");
        }

        public synchronized void clear() {
        	isCanceled = false;
        	logger.finest("PoisonPill status cleared.");
        }

        public void run() {
        	synchronized (this) {
        		logger.finer("PoisonPill is ready to be swallowed, isCanceled status: [" + isCanceled + "]");
        		// Only an uncancelled pill shuts the service down. A cancelled one does nothing
        		// until postPoisonPill clears the flag and posts it again.
        		if (!isCanceled) {
        			logger.info("PoisonPill swallowed; service shutting down!");
        			// call shutdown method
        			new ShutdownTask().execute();
        		}
        	}
        }
    }
    
    /**
     * Stops the service in two phases. The background step asks the manager to shut down and
     * releases the wifi lock; the main-thread step nulls the static manager, leaves the foreground
     * and calls stopSelf. A command handled after this sees a null manager and optInitialize
     * builds a new one.
     */
    private class ShutdownTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		synchronized (DownloadService.this) {
    			if (downloadManager != null) {
	                downloadManager.requestShutdown();
    			}
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                return null;
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Void arg0) {
    		synchronized(DownloadService.this) {
    			downloadManager = null;
    		}
			stopForegroundCompat(FOREGROUND_ID);
    		
    		stopSelf();
    	}
    } 

    public class LocalBinder extends Binder {
        /**
         * Gives a local caller direct access to this service instance.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Asks the server for the logged-in user's subscription. An Anywhere subscription or an active
     * trial keeps local files; a clear answer of neither starts DeleteExpiredAccountSongsTask.
     */
    private class CheckAccountStatusTask extends AsyncTask<Void, Void, Void> {
    	private final DownloadManager downloadManager;
    	
    	public CheckAccountStatusTask(final DownloadManager downloadManager) {
    		this.downloadManager = downloadManager;
    	}
    	
    	@Override
        protected void onPreExecute() {
            // Holds off shutdown while the request is in flight; onPostExecute re-arms the pill
            // when the request ends.
            cancelPoisonPill();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            postPoisonPill();
        }        

    	@Override
		protected Void doInBackground(Void... arg0) {
			logger.info("  :: Checking Account Status ::  ");
			SubscriptionInfo info = null;
			try {
			    // Make sure the current logged in user is synced first
			    UserManager.getInstance().syncLoggedInUser(DownloadService.this);

			    // Grab the current logged in user and make the call for the subscription status
				info = (SubscriptionInfo) new APIRequestHandler().execute(DownloadService.this,
						new GetSubscriptionInfo(UserManager.getLastLoggedInUserId(DownloadService.this)));
				// A null reply aborts without deleting anything, so a bad response cannot wipe
				// offline songs.
				if (info == null) {
					logger.warning("Couldn't get account status from server, SubscriptionInfo object was null; aborting.");
					return null;
				}
				logger.info("SubscriptionInfo: [" + info.toString() + "]");
				// Trial state is checked only when there is no Anywhere subscription.
				if (info.isAnywhere) {
					logger.info("User has current Anywhere Sub.");
					return null;
				} else {
					if (TrialModel.TrialState.IN_TRIAL.equals(TrialModel.getInstance(getApplicationContext()).getTrialState())) {
						logger.info("User has an active Trial Account.");
						return null;
					}
				}
			} catch (FaultCode f) {
				// Every failure path returns before the deletion step, so a network or parse error
				// never removes files.
				logger.warning("Couldn't get account status from server; aborting. " + f.getMessage());
				return null;
			} catch (IOException e) {
				logger.warning("Couldn't get account status from server; aborting. IOException");
				return null;
			} catch (JSONException e) {
				logger.warning("Error parsing JSON, could not retrieve account status; aborting.");
				return null;
			}
			
			logger.info("User's account has expired, clearing local files.");
			
			// Any earlier deletion task is cancelled and replaced, so only the newest one is
			// tracked in the field.
			if (deleteExpiredAccountSongsTask != null) {
			    deleteExpiredAccountSongsTask.cancel(true);
			}
			// downloadManager here is this task's own field, captured when the task was built, not
			// the service's static one.
			deleteExpiredAccountSongsTask = new DeleteExpiredAccountSongsTask(downloadManager);
			deleteExpiredAccountSongsTask.execute();
			return null;
		}
    }
    
    /**
     * Runs both takedown checks in the background. It records the check time, holds the wake and
     * wifi locks while working, and sets a preference flag when songs were removed.
     */
    private class CheckTakedownsTask extends AsyncTask<Void, Void, Void> {
    	private Context context;
    	public CheckTakedownsTask( Context context) {
    		this.context = context;
		}

    	@Override
        protected void onPreExecute() {
            cancelPoisonPill();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            postPoisonPill();
        }
    	
    	@Override
		protected Void doInBackground(Void... arg0) {
    		logger.info("CheckTakedownsTask started...");
    		// Running takedowns check:
    		if (ApplicationState.getInstance().getNetworkState() != 2) {
    			// The time is stored before the checks run, so even a failed check waits another
    			// 44 hours before the next one.
    			getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE).edit()
    			  .putLong(getString(R.string.prefs_last_takedown_check_time),
    					   System.currentTimeMillis())
    			  .commit();
    			
    			wakeLock = acquireWakeLock(WAKE_TAG, wakeLock);
    			acquireWifiLock();
    	        
    			// Both checks always run, the fileId check first. The hash check then fills in
    			// fileIds for rows that have none.
    			boolean legacyPassed = removeTakedownsByFileId();
    	        boolean offlinePassed = getMissingFileIdsAndRemove();
    	        
    	        if (offlinePassed && legacyPassed) {
    			}
    	        // Locks are released here only when no download is active; otherwise the manager's
    	        // DYING callback releases them later.
    	        if (Song.getNumActiveDownloads() == 0) {
    	            releaseWakeLock(wakeLock);
                    releaseWifiLock();
    	        }
    		} 
    		return null;
    	}
    	
    	/**
    	 * For downloaded offline rows without a fileId, hashes each local file, sends the hashes
    	 * to the server in chunks of 1000, stores each returned fileId, and removes every song
    	 * whose hash got no fileId back. Returns false, with nothing removed, if any request or
    	 * update fails.
    	 */
    	private boolean getMissingFileIdsAndRemove() {
    		ArrayList<Long> songIds = new ArrayList<Long>();
    		ArrayList<Long> songsToDelete = new ArrayList<Long>();
    		ArrayList<String> fileHashes = new ArrayList<String>();
    		HashMap<String, Long> fileHashToSongId = new HashMap<String, Long>();
    		
    		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
    		
    		Cursor c = null;
            // Query for offline songs
    		c = db.rawQuery("SELECT songId FROM offline_songs WHERE isDownloaded = 1 AND fileId IS NULL", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                    	long songId = c.getLong(0);
                    	
                    	// Get file hash
                    	String fileHash = null;
                        try {
            				fileHash = FileManager.getFileHash(songId).toLowerCase();
        				} catch (Exception e) {
        					logger.warning("Exception while hashing: " + e.getClass().getSimpleName() + e.getMessage());
        					// In a do-while, continue jumps to the moveToNext condition, so a file
        					// that cannot be hashed is skipped and is never deleted.
        					continue;
        				}
                        fileHashes.add(fileHash);
                        songIds.add(songId);
                        // If two songs share a hash, the map keeps the later song id while both
                        // ids stay in songIds.
                        fileHashToSongId.put(fileHash, songId);
                    } while (c.moveToNext());
                }
                c.close();
            }

            int hashToFileIdLookupSize = 1000;
            // No hashes means nothing to look up, which counts as a pass.
            if (fileHashes.size() == 0) return true;
            try {
				Map<String, Long> response = null;
				Map<String, Long> hashToFileId = new HashMap<String, Long>();
				
				int chunkSize = hashToFileIdLookupSize;
				int size = fileHashes.size();
				// Example: 2500 hashes give 2500/1000+1 = 3 runs covering 0-1000, 1000-2000 and
				// 2000-2500. With exactly 2000, the third run has start = end = 2000 and an empty
				// sub-list.
				int numRuns = (size / chunkSize) + 1;
				
				for (int i = 0; i < numRuns; i++) {
					int start = i * chunkSize;
					int end = Math.min((i + 1) * chunkSize, size);
					
					List<String> subHashList = fileHashes.subList(start, end);
					
					response = new APIRequestHandler<HashMap<String, Long>>().execute(context, new GetFileIdsFromHash(subHashList));
					// Replies from all chunks are merged, so every hash is compared in one pass
					// below.
					hashToFileId.putAll(response);
				}
				
				// Every song is to be deleted unless its hash resolves to a file id
				songsToDelete.addAll(songIds);
				
				// Update FileIds
				for (String fileHash : hashToFileId.keySet()) {
					// Get the songId associated with the fileHash.
					fileHash = fileHash.toLowerCase();
					// Keys were stored in lower case at hashing time, so the lower-cased server
					// key finds its song id here.
					long songId = fileHashToSongId.get(fileHash);
					
					// The song's file is still known, so keep it
					songsToDelete.remove(songId);
					
					db.execSQL("UPDATE offline_songs SET fileId = ? WHERE songId = ?", new Object[] { hashToFileId.get(fileHash), songId });
				}
			} catch (Exception e) {
				logger.warning("Couldn't get check takedowns from fileHashes status from server; aborting. "
						+ e.getClass().getSimpleName() + e.getMessage());
				EasyTracker.getTracker().trackEvent("Takedowns", "Takedowns FileHash Check", "Failed", 0);
				return false;
			}
			// Start delete tracks
            EasyTracker.getTracker().trackEvent("Takedowns", "Takedowns FileHash Check", "Successful", songsToDelete.size());
            // The static manager may have been cleared by ShutdownTask, so it is rebuilt under the
            // service lock before removal.
            synchronized (DownloadService.this) {
            	optInitialize();
				downloadManager.removeAllSongs(songsToDelete);
			}
            noteTakedowns(songsToDelete);
    		return true;
    	}
    	
    	/**
    	 * Collects fileIds from both offline_songs and player_cached_songs, asks the server in
    	 * chunks of 1000 which ones were deleted, then removes those songs from the offline store
    	 * and deletes their player-cache files. Returns false, with nothing removed, on any
    	 * failure.
    	 */
    	private boolean removeTakedownsByFileId() {
    		ArrayList<Long> fileIds = new ArrayList<Long>();
    		ArrayList<Long> songsToDelete = new ArrayList<Long>();
    		HashMap<Long, Long> fileIdToSongId = new HashMap<Long, Long>();
    		
    		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
    		
    		Cursor c = null;
            // Query for offline songs
    		c = db.rawQuery("SELECT songId, fileId FROM offline_songs WHERE isDownloaded = 1 AND fileId IS NOT NULL", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                    	long fileId = c.getLong(1);
                    	long songId = c.getLong(0);
                        fileIdToSongId.put(fileId, songId);
                        fileIds.add(fileId);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Query for cached player songs:
            c = db.rawQuery("SELECT songId, fileId FROM player_cached_songs WHERE isDownloaded = 1 AND fileId IS NOT NULL", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                    	long fileId = c.getLong(1);
                    	long songId = c.getLong(0);
                        // A fileId found in both tables is added to fileIds twice, while the map
                        // keeps the cached table's song id because that row is put last.
                        fileIdToSongId.put(fileId, songId);
                        fileIds.add(fileId);
                    } while (c.moveToNext());
                }
                c.close();
            }

            int songPurgeStatusLookupSize = 1000;
            if (fileIds.size() == 0) return true;
            try {
				List<Long> response = null;
				
				int chunkSize = songPurgeStatusLookupSize;
				int size = fileIds.size();
				// Same chunking as the hash check: 1500 ids give runs 0-1000 and 1000-1500.
				int numRuns = (size / chunkSize) + 1;
				
				for (int i = 0; i < numRuns; i++) {
					int start = i * chunkSize;
					int end = Math.min((i + 1) * chunkSize, size);
					
					List<Long> subList = fileIds.subList(start, end);
					
					response = new APIRequestHandler<List<Long>>().execute(context, new GetDeletedFileIds(subList));
					for (Long l : response) {
						// Each deleted fileId is mapped back to a song id; the map holds every id
						// that was sent.
						songsToDelete.add(fileIdToSongId.get(l).longValue());
					}
				}
			} catch (Exception e) {
				logger.warning("Couldn't get check takedowns from fileIds status from server; aborting. "
						+ e.getClass().getSimpleName() + e.getMessage());
				EasyTracker.getTracker().trackEvent("Takedowns", "Takedowns FileID Check", "Failed", 0);
				return false;
			}
            // Start delete tracks:
        	EasyTracker.getTracker().trackEvent("Takedowns", "Takedowns FileID Check", "Successful", songsToDelete.size());
        	synchronized (DownloadService.this) {
        		optInitialize();
				downloadManager.removeAllSongs(songsToDelete);
			}
			// The same song ids are also cleared from the player cache, since the query above drew
			// from both tables.
			CachingDataSource.deleteFiles(context, songsToDelete, new DBOpenHelper());
			noteTakedowns(songsToDelete);
			
    		return true;
    	}

    	/** Has OfflineActivity tell the user that songs were taken down. */
    	private void noteTakedowns(final List<Long> songIds) {
    		// The flag is set only when something was removed and is never cleared here.
    		if (!songIds.isEmpty()) {
    			getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE).edit()
    			  .putBoolean(getString(R.string.prefs_offline_songs_takedown), true)
    			  .commit();
    		}
    	}
    }

    /**
     * Builds Song objects for every offline row, removes all of them through the manager captured
     * at construction, then clears the player cache.
     */
    private class DeleteExpiredAccountSongsTask extends AsyncTask<Void, Void, Void> {
    	
    	private final DownloadManager downloadManager;
    	
    	public DeleteExpiredAccountSongsTask(final DownloadManager downloadManager) {
    		this.downloadManager = downloadManager;
    	}
    	@Override
        protected void onPreExecute() {
            cancelPoisonPill();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            postPoisonPill();
        }

		@Override
		protected Void doInBackground(final Void... arg0) {
	    	Cursor c = OfflineDatabaseHelper.getOfflineSongs(OfflineDatabaseHelper.SORT_DATE_ADDED);
	    	List<Song> songList = new SongFactory().buildAll(c);
	    	List<Long> songIdList = new ArrayList<Long>();
	    	
	    	for (Song s : songList) {
	    		songIdList.add(s.getSongId());
	    	}
			downloadManager.removeAllSongs(songIdList);
			// The cache is cleared after the offline songs have been removed.
			CachingDataSource.clearCache(DownloadService.this, new DBOpenHelper());
			return null;
		}
    }
    
    // Asynctask for migrating old files from the /Quadetia/ directory and queue resumable downloads on startup
    private class StartupSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured at construction; inside this class the name shadows the service's static
         * manager.
         */
        private final DownloadManager downloadManager;
    
        StartupSyncTask(final DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
        }
        
        @Override
        protected void onPreExecute() {
            cancelPoisonPill();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Clearing the reference lets the next startup or restore command start a new sync.
            startupSyncTask = null;
            logger.finer("StartupSyncTask : Finished; reference released.");
            postPoisonPill();
        }

        /**
         * Runs in order: migrate files from the old /Quadetia/ folder, repair files without
         * matching rows, repair rows without files, then log totals. The pill is cancelled after
         * each step. This keeps a pill posted meanwhile by another command or callback from
         * stopping the service mid-sync. onPostExecute posts it again.
         */
        @Override
        protected Void doInBackground(final Void... args) {
            // Sets the level on the service's logger instance, so later log output from the
            // service is affected as well.
            logger.setLevel(Level.ALL);
            
            DirectoryManager dm;
            final long startTime = System.currentTimeMillis();

            logger.finer("StartupSyncTask : Started.");
            
            // File migration for legacy /Quadetia/ files, if they exist
            final String rootFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            
            final File oldFolder = new File(rootFilePath + OLD_FILE_DIRECTORY);
            try {
                if (oldFolder.exists()) {
                    logger.info("StartupSyncTask : Old file directory exists, attempting migration.");
                    // Delete the old image directory first
                    dm = new DirectoryManager(OLD_IMAGE_DIRECTORY);
                    // The old image folder is deleted rather than migrated.
                    dm.deleteDirectory();
                    
                    cancelPoisonPill();
                    logger.finer("StartupSyncTask : Image Directory Migrated to New Subfolder...");
                    
                    // Try to migrate the rest of the user's files
                    dm = new DirectoryManager(OLD_FILE_DIRECTORY);
                    // Moves the remaining legacy files into the app's offline directory before the
                    // old folder is deleted.
                    dm.migrateTo("/Android/data/com.quadetia.android.v1/files/offline");

                    cancelPoisonPill();
                    logger.finer("StartupSyncTask : Migrated the Rest of the User's Files...");

                    // The old folder is deleted only after migrateTo returns without an
                    // IOException.
                    dm.deleteDirectory();
                    
                    Intent i = new Intent(ACTION_MIGRATION_COMPLETE);
                    i.putExtra(EXTRA_MIGRATION_SUCCESS, true);
                    // Ordered broadcast with no receiver permission, sent only after the migration
                    // succeeds.
                    sendOrderedBroadcast(i, null);
                    
                    logger.info("StartupSyncTask : Done Migrating.");
                } else {
                    logger.info("StartupSyncTask : No Migration Needed.");
                }
            } catch (IOException e) {
                // On failure the old folder remains, so the next startup sync tries the migration
                // again.
                logger.log(Level.WARNING, "StartupSyncTask : File migration failed; ignoring until next run.", e);
                Intent i = new Intent(ACTION_MIGRATION_COMPLETE);
                i.putExtra(EXTRA_MIGRATION_FAILURE, true);
                sendOrderedBroadcast(i, null);
            }
            
            cancelPoisonPill();
            
            // Resume Orphaned IDs on SD Card; get song information from server.

            logger.info("StartupSyncTask : Looking for Orphaned Songs on SDCard...");
            
            // Makes a network request when orphans are found; that request runs on this background
            // thread.
            List<Song> orphanedSDSongList = getOrphanedSongsOnSD(DownloadService.this);
            
            logger.finer("StartupSyncTask : Found ["
                        + (orphanedSDSongList != null ? orphanedSDSongList.size() : 0)
                        + "] Orphaned Songs on SDCard.");
            
            cancelPoisonPill();
            
            List<Song> downloadSongList = new ArrayList<Song>();
            
            // "Upgrade" any Orphaned Files we may have still left on the SD card to the new system
            if (orphanedSDSongList != null && orphanedSDSongList.size() > 0) {
                dm = new DirectoryManager("/Android/data/com.quadetia.android.v1/files/offline");
                logger.info("StartupSyncTask : Repairing ["
                            + orphanedSDSongList.size() + "] Orphaned Songs from SDCard...");
                for (Song s : orphanedSDSongList) {
                    // Complete songs are submitted for download; the rest are marked resumable
                    if (dm.getDatFile(s.songId, true) != null) {
                        downloadSongList.add(s);
                        logger.finer(s.songId + " --> DAT File Found, created DownloadTask for Song ["
                                    + s.songName + "]; song should complete immediately.");
                    } else {
                        OfflineDatabaseHelper.markSongIncomplete(s);
                        s.markResumable();
                        logger.finer(s.songId + " --> PART File Found, marked as incomplete; song ["
                                    + s.songName + "] should appear resumable.");
                    }
                }
                
                // Locks the service monitor so the hand-off cannot interleave with a command or
                // shutdown.
                synchronized (DownloadService.this) {
                	if (downloadSongList.size() > 0) {
                        logger.finer("StartupSyncTask : Submitting ["
                                    + downloadSongList.size() + "] DownloadTasks for Orphaned DAT files...");
                        // optInitialize makes sure the static manager exists, but the call below
                        // uses this task's own captured manager.
                        optInitialize();
						downloadManager.downloadSongs(downloadSongList, false);
                	}
				}
                
                logger.info("StartupSyncTask : Finished repairing Orphaned Songs from SDCard; ["
                            + orphanedSDSongList.size() + "] songs should have been fixed.");
            } else {
                logger.info("StartupSyncTask : No Orphaned Songs were found on the SDCard; all local files should have entries in the database.");
            }

            cancelPoisonPill();
                
            // Mark Orphaned Songs in DB as Resumable

            logger.info("StartupSyncTask : Looking for Orphaned Songs on DB...");
            
            // Rows without a local file are marked incomplete and resumable rather than deleted.
            List<Song> orphanedDBSongList = getOrphanedSongsOnDB();
            
            logger.finer("StartupSyncTask : Found ["
                        + (orphanedDBSongList != null ? orphanedDBSongList.size() : 0)
                        + "] Orphaned Songs on DB.");
            
            if (orphanedDBSongList != null && orphanedDBSongList.size() > 0) {
                logger.info("StartupSyncTask : Repairing ["
                        + orphanedDBSongList.size() + "] Orphaned Songs from DB...");
                for (Song s : orphanedDBSongList) {
                    OfflineDatabaseHelper.markSongIncomplete(s);
                    s.markResumable();
                    logger.finer(s.songId + " --> No local file for Song ["
                                + s.songName + "]; marked as incomplete, song should appear resumable.");
                }
                logger.info("StartupSyncTask : Finished repairing Orphaned Songs from DB; ["
                            + orphanedDBSongList.size() + "] songs should have been fixed.");
            } else {
                logger.info("StartupSyncTask : No Orphaned Songs were found on the DB; all DB entries should be correctly marked.");
            }

            cancelPoisonPill();
                
            // Queue resumable downloads

            DownloadManager.getResumableSongs();

            // Count up Song and DB Entries for logging
            final Long[] songsOnSDCard = new DirectoryManager("/Android/data/com.quadetia.android.v1/files/offline").getSongsInDirectory(DirectoryManager.SongType.ALL);
            
            String foundCount = "null";
            if(songsOnSDCard != null) foundCount = String.valueOf(songsOnSDCard.length);
            logger.finer("StartupSyncTask : [" + foundCount + "] total files found in ["
                        + "/Android/data/com.quadetia.android.v1/files/offline" + "]");
            
            Cursor c = OfflineDatabaseHelper.getOfflineSongs(OfflineDatabaseHelper.SORT_SONG_TITLE);
            // getOfflineSongs may return null here, in which case the summary and dump are
            // skipped.
            if (c != null) {
            	logger.info("StartupSyncTask : Done repairing offline songs. ["+foundCount
            				+"] song files found vs. ["+ c.getCount() + "] files recorded on DB.");
                if(songsOnSDCard != null) {
                    logger.finest("Dumping File/DB Entry Lists...");
                    logger.finest(songsOnSDCard.toString());
                    StringBuilder sb = new StringBuilder(1024);
                    c.moveToFirst();
                    while (c.isAfterLast() == false) {
                    	sb.append(c.getString(1));
                        c.moveToNext();
                    }
                    logger.finest(sb.toString());
                }
                c.close();
            }
            
            // Total time covers migration, both repair passes and the logging.
            logger.fine("OfflineActivity (not really):StartupSyncTask Done; elapsed ["
            			+ (System.currentTimeMillis() - startTime) + "ms]");

            return null;
        }
    }
}
