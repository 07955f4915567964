/*
 * Runs music playback as a service: it takes commands as start intents or through a local binder,
 * keeps a Queue of QueueSongs, and plays the item at the queue's current index on one of two
 * AsyncPlayer objects while the other prefetches the upcoming song once 30 seconds remain. Start
 * intents that arrive while the saved queue is still being restored in the background are held in
 * intentQueue and replayed in order when RestoreSongsTask finishes. Player callbacks drive
 * advancing, error skipping, scrobbling, remote-control state and broadcasts, and every queue
 * change schedules a batched save to disk. Radio mode fetches recommendations on cancellable
 * background tasks and appends them to the queue, and a Handler timer stops the service after
 * three idle minutes when nothing is playing.
 */
package com.quadetia.android.v1.queue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quadetia.android.lib.AudioService;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetFreeStreamKey;
import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.ErrorCondition;
import com.quadetia.android.lib.player.PlayableSong;
import com.quadetia.android.lib.player.RestoreOptions;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.lib.player.datasource.FileDataSourceFactory;
import com.quadetia.android.lib.scrobbler.ScrobblerManager;
import com.quadetia.android.lib.util.HeadphoneState;
import com.quadetia.android.lib.util.HeadsetReceiver;
import android.util.Pair;
import com.quadetia.android.lib.util.RingListener;
import com.quadetia.android.lib.util.image.ArtHolder;
import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.NowPlaying;
import com.quadetia.android.v1.controller.AudioFocusController;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.offline.OfflineDatabaseHelper;
import com.quadetia.android.v1.player.datasource.FileDataSourceFactoryImpl;
import com.quadetia.android.v1.radio.LocalStation;
import com.quadetia.android.v1.radio.RadioManager;
import com.quadetia.android.v1.radio.RadioTag;
import com.quadetia.android.v1.radio.RadioVote;
import com.quadetia.android.v1.radio.SavedStation;
import com.quadetia.android.v1.radio.StationFactory;
import com.quadetia.android.v1.radio.TagStation;
import com.quadetia.android.v1.receiver.CustomMediaButtonReceiver;
import com.quadetia.android.v1.receiver.PlayerInterruptedNotificationReceiver;
import com.quadetia.android.lib.util.ForegroundService;
import com.quadetia.android.v1.util.CancellableTask;
import com.quadetia.android.v1.util.CurrentSong;
import com.quadetia.android.v1.widget.GSLargeWidgetProvider;
import com.quadetia.android.v1.widget.GSSquareWidgetProvider;
import com.quadetia.android.v1.widget.GSWidgetProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Implements the player callback interfaces so that whichever AsyncPlayer is current reports back
 * here, and implements Observer so that Queue notifications reach update().
 */
public final class QueueService extends ForegroundService 
	implements Observer, 
			   AsyncPlayer.On30SecondsPlayedCallback, 
			   AsyncPlayer.On30SecondsRemainingCallback, 
			   AudioService, 
			   AsyncPlayer.OnStoppedCallback,
			   AsyncPlayer.OnStateChangedCallback,
			   AsyncPlayer.OnErrorCallback,
			   AsyncPlayer.OnPlayerInterruptedCallback,
			   SharedPreferences.OnSharedPreferenceChangeListener,
			   ArtHolder {	
	
	public static final String ACTION_PLAY = "com.quadetia.android.action.PLAY";
	public static final String ACTION_SKIP_NEXT = "com.quadetia.android.action.SKIP_NEXT";
	public static final String ACTION_SKIP_PREV = "com.quadetia.android.action.SKIP_PREV";
	public static final String ACTION_SUBSCRIPTION_EXPIRED = "com.quadetia.android.action.SUBSCRIPTION_EXPIRED";
	public static final String ACTION_TOGGLE_PAUSE = "com.quadetia.android.action.TOGGLE_PAUSE";
	public static final String ACTION_TRIAL_EXPIRED = "com.quadetia.android.action.TRIAL_EXPIRED";
	public static final String ACTION_TRIAL_REQUIRED = "com.quadetia.android.action.TRIAL_REQUIRED";
	/**
	 * Values of the CMDNAME extra that handleStartCommand compares with equals; an intent carrying
	 * none of them and no song, list or playlist extra does nothing.
	 */
	public static final String CMDCLEAR_QUEUE = "clearQueue";
	public static final String CMDLIVIO_METADATA_UPDATE = "wellefenUpdate";
	public static final String CMDLOWER_BITRATE_IN_PLACE = "switchToLowBitrateInPlace";
	public static final String CMDNAME = "command";
	public static final String CMDNEXT = "next";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPLAY = "play";
	public static final String CMDPLAY_LAST = "playLast";
	public static final String CMDPLAY_NEXT = "playNext";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDSTART_DUCKING = "startDucking";
	public static final String CMDSTART_NEW_STATION = "startNewStation";
	public static final String CMDSTART_STATION = "startStation";
	public static final String CMDSTART_TAG_STATION = "startTagStation";
	public static final String CMDSTOP = "stop";
	public static final String CMDSTOP_DUCKING = "stopDucking";
	public static final String CMDSTOP_RADIO = "stopRadio";
	public static final String CMDTOGGLE_DEFAULT_RADIO = "toggleDefaultRadio";
	public static final String CMDTOGGLE_FAVORITE = "toggleFavorite";
	public static final String CMDTOGGLE_MY_MUSIC = "toggleMyMusic";
	public static final String CMDTOGGLE_PAUSE = "togglePause";
	public static final String CMDTOGGLE_SHUFFLE = "toggleShuffle";
	public static final String CMDWIDGET_UPDATE = "widgetUpdate";
	public static final String EXTRA_HAS_OFFLINE_SONGS = "hasOfflineSongs";
	public static final String EXTRA_SONG_PLAY_STATE = "songPlayStateExtra";
	public static final String QUEUE_CLEARED = "com.quadetia.android.action.QUEUE_CLEARED";
	public static final String QUEUE_UPDATE = "com.quadetia.action.QUEUE_REFRESH";
	public static final String SERVICECMD = "com.quadetia.android.action.QUEUE_SERVICE_COMMAND";
	public static final String SHOWS_OVER = "com.quadetia.android.action.SHOWS_OVER";
	
	private static final String WAKE_TAG = "queueWakeTag";
	private static final String WIFI_LOCK_TAG = "streamingWifiLock";
	
	/**
	 * ONE makes the current player loop and ALL makes the queue loop; the constant name is stored
	 * in preferences by setRepeatMode and read back with valueOf in onCreate.
	 */
	public enum RepeatMode {
		OFF, ALL, ONE
	}
	
	/*
	 * The repeat mode of the queue.
	 */
	private RepeatMode repeatMode;
	
	// member variables
	private static final Logger logger = Logger.getLogger(QueueService.class.getName());
	/**
	 * Handed to clients in onBind; getService gives them this instance so they can call the public
	 * methods directly.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Starts as an empty placeholder in onCreate and is replaced by the restored queue in
	 * RestoreSongsTask.onPostExecute, so callers should not keep a reference across the restore.
	 */
	private Queue queue;	
	private final HeadsetReceiver headsetReceiver = new HeadsetReceiver(this);
	/**
	 * Always created in onCreate; onDestroy releases it unconditionally.
	 */
	private AsyncPlayer player1;
	/**
	 * Null until startPrefetch first needs a second player while player1 is current.
	 */
	private AsyncPlayer player2;
	/**
	 * Always one of player1 or player2; every playback, seek and volume call goes to it.
	 */
	private AsyncPlayer currentPlayer;
	/**
	 * The player holding the prefetched upcoming song, or null; startPlayer either promotes it to
	 * currentPlayer or stops it, and clears it in both cases.
	 */
	private AsyncPlayer nextPlayer;
	private String highQualityOption;
	private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
	private PowerManager.WakeLock wakeLock;
	private ScrobblerManager scrobbler;
	private SaveSongsToDiskTask saveSongsTask;
	/**
	 * Start intents with their start ids, buffered by onStart until hasQueueRestored is true and
	 * drained by RestoreSongsTask.onPostExecute.
	 */
	private final BlockingQueue<Pair<Intent, Integer>> intentQueue = 
		new LinkedBlockingQueue<Pair<Intent,Integer>>();
	private RestoreSongsTask restoreSongsTask = null;
	/**
	 * Becomes true only in RestoreSongsTask.onPostExecute; before that onStart buffers intents
	 * instead of handling them.
	 */
	private boolean hasQueueRestored = false;
	private final RadioManager radioManager = new RadioManager();
	/**
	 * Updated by ConnectivityReceiver and passed to the queue; when set, running out of songs
	 * triggers the shows-over check.
	 */
	private boolean isOfflineOrDisconnected = ApplicationState.getInstance().isOfflineOrDisconnected();
	/**
	 * Consecutive error skips made by onError; reset to 0 when a song completes or when onError
	 * gives up, so at most three errors in a row are skipped.
	 */
	private int numAutoSkips;
	/*
	 * Whether or not prefetching is allowed.
	 * This is set once 30 seconds remain in the current song
	 * and reset whenever a new song is started.
	 */
	private boolean canPrefetch;
	
	/**
	 * The station or radio-song task in flight; each new one cancels the previous, so at most one
	 * result is applied from the latest request.
	 */
	private CancellableTask radioTask;
	
	/*
	 * Only prompt for the lower bitrate pref dialog if we 
	 * choose to play the high bitrate option and it exists
	 */
	private static Bitrate preferredBitrate; 
	
	/**
	 * Created lazily by acquireWifiLock and not reference counted, so the many acquire calls are
	 * undone by a single release.
	 */
	private WifiManager.WifiLock wifiLock;
	
	private BroadcastReceiver playerInterruptedReceiver = new PlayerInterruptedNotificationReceiver();
	
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
	
	private RingListener ringListener;
	
	private RemoteControlClientCompat remoteControlClientCompat;
	
	/**
	 * Message codes for handler; each handled in handleMessage below.
	 */
	private static final int GO_IDLE = 100;
	private static final int START_PLAYER = 101; 
	private static final int REMOVE_RADIO_SONG = 102;
	private static final int SHOW_LONG_TOAST = 103;
	private static final int SAVE_SONGS_TO_DISK = 104;
	
	// idle time in milliseconds, currently 3 mins
	private static final int IDLE_DELAY = 180000;
	
	private static final int NOW_PLAYING_ID = R.string.now_playing;
	private boolean hasStarted;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so every
	 * message here, including delayed player starts, removals, toasts and saves, runs on that
	 * thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The isPlaying check happens at delivery time, so a timer that fires while music
			// plays is simply dropped.
			if (msg.what == GO_IDLE && !isPlaying()) {
				logger.info("idle timeout expired; stopping service");
				Intent i = new Intent("com.quadetia.action.SERVICE_IDLE_TIMEOUT");
				sendBroadcast(i);
				stopService();
			} else if (msg.what == START_PLAYER) {
				// msg.obj is the Boolean boxed by playCurrentSongDelayed and unboxed here as
				// isSuccessive.
				startPlayer((Boolean) msg.obj);
			} else if (msg.what == REMOVE_RADIO_SONG) {
				remove((QueueSong) msg.obj);
			} else if (msg.what == SHOW_LONG_TOAST) {
				Toast.makeText(QueueService.this, (String) msg.obj, Toast.LENGTH_LONG).show();
			} else if (msg.what == SAVE_SONGS_TO_DISK) {
				// Drops other queued save messages and cancels a running save so only one task
				// writes the latest queue snapshot.
				handler.removeMessages(SAVE_SONGS_TO_DISK);
				if (saveSongsTask != null) {
					saveSongsTask.cancel(true);
				}
				saveSongsTask = new SaveSongsToDiskTask(queue, radioManager);
				saveSongsTask.execute();
			}
		}
	};
	
	public class LocalBinder extends android.os.Binder {
		public QueueService getService() {
			return QueueService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Clears any foreground state under NOW_PLAYING_ID; startSelf puts the service in the
		// foreground again when playback begins.
		stopForegroundCompat(NOW_PLAYING_ID);
		
		queue = new Queue(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default matches neither "always" nor "wifi", so preferredBitrate(...) yields
		// LOW.
		highQualityOption = prefs.getString(getString(R.string.prefs_high_quality_option), "");
		
		logger.info("high quality option is " + highQualityOption);

		RestoreOptions options = null;
		// valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name;
		// OFF is used when nothing is stored.
		repeatMode = RepeatMode.valueOf(prefs.getString(getString(R.string.prefs_repeat_mode), RepeatMode.OFF.name()));
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Reads the position and buffer state that goIdle saved; on JSONException options stay
		// null and player1 starts without restore data.
		try {
			options = new SavedRestoreOptions(this, prefs);
		} catch (JSONException e) {
			logger.warning(e.getClass().getSimpleName() + " caught restoring radio song: " + e.getMessage());
		}
		
		FileDataSourceFactory factory = new FileDataSourceFactoryImpl();
		
		player1 = new AsyncPlayer(getApplicationContext(), factory, options, new DBOpenHelper(), "A");
		// updatePreferredBitrate must run after this assignment because it calls
		// player1.setPreferredBitrate.
		currentPlayer = player1;
		updatePreferredBitrate();
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		RemoteControlResponder.getRemoteControlResponder(this).registerRemoteControl(audioManager);
			
		ComponentName remoteEventReceiver = new ComponentName(getPackageName(), CustomMediaButtonReceiver.class.getName());
		
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(remoteEventReceiver);
		
		// Media button events are routed to CustomMediaButtonReceiver through this broadcast
		// PendingIntent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

		remoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
		RemoteControlClientHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);
		
		ringListener = new RingListener(this, audioManager);
		ringListener.registerListener(this);
		
		headsetReceiver.register(this);
		
		// restore the saved queue in the background; start commands
		// received before it finishes are queued until then
		restoreSongsTask = new RestoreSongsTask(radioManager);
		// Results arrive in onPostExecute on the main thread, which swaps in the restored queue
		// and replays buffered intents.
		restoreSongsTask.execute();
		
		scrobbler = ScrobblerManager.getInstance(this);
		
		IntentFilter lbfilter = new IntentFilter("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
		lbfilter.setPriority(1);
		// Priority 1 lets this receiver get ordered PROMPT_PLAYER_INTERRUPTED broadcasts before
		// receivers at the default priority of 0.
		registerReceiver(playerInterruptedReceiver, new IntentFilter(lbfilter));
		registerReceiver(connectivityReceiver, new IntentFilter("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE"));
		
		guts.attach(this);
	
		// Starts the idle timer so the service stops itself if nothing begins playback within
		// IDLE_DELAY, 180000 ms or three minutes.
		handler.sendEmptyMessageDelayed(GO_IDLE, IDLE_DELAY);
	}
	
	/**
	 * Handles the intent at once after the restore, otherwise buffers it; a null intent is only
	 * dropped while still restoring.
	 */
	public void onStart(Intent intent, int startId) {
		hasStarted = true;
		if (hasQueueRestored) {
			handleStartCommand(intent, startId);
		} else if (intent != null) {
			intentQueue.add(new Pair<Intent, Integer>(intent, startId));
		}
		
		// Each start command pushes the idle stop three minutes into the future.
		handler.removeMessages(GO_IDLE);
		handler.sendEmptyMessageDelayed(GO_IDLE, IDLE_DELAY);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// onStartCommand can arrive with a null intent.
		return START_STICKY;
	}
	
	/**
	 * Song, list and playlist extras are checked before the bare commands, so an intent carrying
	 * songExtra with CMDNEXT enqueues nothing and skips nothing; a missing command leaves cmd as
	 * "", which matches no branch.
	 */
	private void handleStartCommand(Intent intent, int startId) {		
		String cmd = "";
		
		if (intent.hasExtra(CMDNAME)) {
			cmd = intent.getStringExtra(CMDNAME);
		}
		
		if (intent.hasExtra("songExtra")) {
			// A positive tag id means a tag station is tuned, so choosing explicit songs turns
			// radio off first.
			if (radioManager.getTagId() > 0) {
				// they tried to play a song, so we should turn off radio
				turnOffRadio();
			}
			
			Song song = (Song) intent.getParcelableExtra("songExtra");
			
			if (song != null) {
    			// A song with an unknown command is ignored after radio was already turned off.
    			if (CMDPLAY.equals(cmd)) {
    				play(song);
                } else if (CMDPLAY_NEXT.equals(cmd)) {
                	playNext(song);
                	Toast.makeText(this, getString(R.string.song_enqueued_confirmed, song.songName), Toast.LENGTH_SHORT).show();
                } else if (CMDPLAY_LAST.equals(cmd)) {
                	playLast(song);
                	Toast.makeText(this, getString(R.string.song_enqueued_confirmed, song.songName), Toast.LENGTH_SHORT).show();
                }
			}
		} else if (intent.hasExtra("songListExtra")) {
			if (radioManager.getTagId() > 0) {
				// they tried to play a song, so we should turn off radio
				turnOffRadio();
			}
			
			List<Song> songs = intent.getParcelableArrayListExtra("songListExtra");
			
			if (songs != null) {    			
        		if (CMDPLAY.equals(cmd)) {
    				playAll(songs);
                } else if (CMDPLAY_NEXT.equals(cmd)) {
                	playAllNext(songs);
                	Toast.makeText(this, getResources().getString(R.string.songs_enqueued_confirmed), Toast.LENGTH_SHORT).show();
                } else if (CMDPLAY_LAST.equals(cmd)) {
                	playAllLast(songs);
                	Toast.makeText(this, getResources().getString(R.string.songs_enqueued_confirmed), Toast.LENGTH_SHORT).show();
                }
			}	
		} else if (intent.hasExtra("playlist_parcel")) {
			if (radioManager.getTagId() > 0) {
				// they tried to play a song, so we should turn off radio
				turnOffRadio();
			}
			
			Playlist playlist = (Playlist) intent.getParcelableExtra("playlist_parcel");
			// Unlike the song branches, the playlist and its song list are used without a null
			// check.
			List<Song> songs = playlist.getSongs();
    		
    		if (CMDPLAY.equals(cmd)) {
    			playAll(songs);
            } else if (CMDPLAY_NEXT.equals(cmd)) {
            	playAllNext(songs);
            	Toast.makeText(this, getString(R.string.playlist_enqueued_confirmed, playlist.getPlaylistName()), Toast.LENGTH_SHORT).show();
            } else if (CMDPLAY_LAST.equals(cmd)) {
            	playAllLast(songs);
            	Toast.makeText(this, getString(R.string.playlist_enqueued_confirmed, playlist.getPlaylistName()), Toast.LENGTH_SHORT).show();
            }
		} else if (CMDSTART_TAG_STATION.equals(cmd)) {
			// The running station task is cancelled first so only the newest station start can
			// change the queue.
			if (radioTask != null) {
				radioTask.cancel(true);
			}
			
			RadioTag tag = (RadioTag) intent.getParcelableExtra("radioTag");
			StartStationTask radioTask = new StartStationTask(tag);
			radioTask.execute();
			this.radioTask = radioTask;
		} else if (CMDSTART_STATION.equals(cmd)) {
			if (radioTask != null) {
				radioTask.cancel(true);
			}
			// With no stationId extra the id is 0; StartStationTask then matches none of its cases
			// and reports radioAlreadyTuned.
			long stationId = intent.getLongExtra("stationId", 0);
			StartStationTask radioTask = new StartStationTask(stationId);
			this.radioTask = radioTask;
			radioTask.execute();
		} else if (CMDSTART_NEW_STATION.equals(cmd)) {
			if (radioTask != null) {
				radioTask.cancel(true);
			}
			
			// artistId 0 likewise leaves the new task with nothing to tune.
			long artistId = intent.getLongExtra("artistId", 0);
			StartStationTask radioTask = new StartStationTask(artistId, false);
			this.radioTask = radioTask;
			radioTask.execute();
		} else if (CMDSTOP_RADIO.equals(cmd)) {
			if (radioTask != null) {
				radioTask.cancel(true);
			}
		} else if (CMDCLEAR_QUEUE.equals(cmd)) {
			// Radio is turned off before clearing so no recommendation is appended to the emptied
			// queue by radio logic.
			radioManager.turnOffRadio(this);
			clearQueue();
		} else if (CMDPAUSE.equals(cmd)) {
			pause();
		} else if (CMDSTOP.equals(cmd)) {
			stop();
		} else if (CMDPLAY.equals(cmd)) {
    		play();
    	} else if (CMDTOGGLE_PAUSE.equals(cmd)) {
    		togglePause();
    	} else if (CMDNEXT.equals(cmd)) {
    		skipNext();
    	} else if (CMDPREVIOUS.equals(cmd)) {
    		skipPrev();
    	} else if (CMDTOGGLE_FAVORITE.equals(cmd)) {
    		toggleFavorite();
    	} else if (CMDTOGGLE_MY_MUSIC.equals(cmd)) {
    		toggleMyMusic();
    	} else if (CMDWIDGET_UPDATE.equals(cmd)) {
    		updateWidgets();
    	} else if (CMDTOGGLE_SHUFFLE.equals(cmd)) {
    		toggleShuffle();
    	} else if (CMDSTART_DUCKING.equals(cmd)) {
    		startDucking();
    	} else if (CMDSTOP_DUCKING.equals(cmd)) {
    		stopDucking();
    	} else if (CMDLOWER_BITRATE_IN_PLACE.equals(cmd)) {
    		switchToLowBitrate();
    	} else if (CMDTOGGLE_DEFAULT_RADIO.equals(cmd)) {
    		// toggleWellefenRadio prefers stationId and only looks at tagId when stationId is 0.
    		long tagId = intent.getLongExtra("tagIdExtra", 0);
    		long stationId = intent.getLongExtra("stationExtra", 0);
    		toggleWellefenRadio(stationId, tagId);
    	}
	}
	
	/**
	 * Called from every startPlayer; because the lock is not reference counted, releaseWifiLock's
	 * single release frees it however many times it was acquired.
	 */
	private void acquireWifiLock() {
		if (wifiLock == null) {
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = manager.createWifiLock(WIFI_LOCK_TAG);
			wifiLock.setReferenceCounted(false);
		}
		
		wifiLock.acquire();
	}
	
	private void releaseWifiLock() {
		// isHeld guards against releasing a lock that was never acquired or was already released.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			logger.fine("released held wifi lock");
		}
	}
	
	/**
	 * Sets the shared static bitrate and re-prepares the current song at LOW; a later
	 * updatePreferredBitrate, on connectivity or preference change, recomputes the bitrate from
	 * the settings and overwrites this choice.
	 */
	private void switchToLowBitrate() {
		preferredBitrate = Bitrate.LOW;
		currentPlayer.setPreferredBitrate(preferredBitrate);
		currentPlayer.prepareInPlace();
	}
	
	private void updateWidgets() {
		// Nothing is sent when the current player has no song loaded.
		PlayableSong qs = currentPlayer.getPlayableSong();
		if (qs != null) {
			LibSong song = qs.getSong();
			Intent i = new Intent("com.quadetia.action.NOW_PLAYING");
			i.putExtra("songExtra", song);
	        // State is passed as a Parcelable extra so receivers can read it with
	        // getParcelableExtra.
	        i.putExtra("state", (Parcelable) currentPlayer.getState());
			i.putExtra("songName", song.getSongName());
			i.putExtra("artistName", song.getArtistName());
			i.putExtra("albumName", song.getAlbumName());
			GSWidgetProvider.getInstance().notifyChange(this, i);
			GSLargeWidgetProvider.getInstance().notifyChange(this, i);
			GSSquareWidgetProvider.getInstance().notifyChange(this, i);
		}
	}
	
	/**
	 * @see AsyncPlayer.On30SecondsPlayedCallback
	 */
	@Override
	public void on30SecondsPlayed() {
		logger.info("30 seconds played");
	}
	
	/**
	 * @see AsyncPlayer.On30SecondsRemainingCallback
	 */
	public void on30SecondsRemaining(AsyncPlayer ap) {
		logger.fine("30 seconds remaining");
		// Once true, startPrefetch not only assigns the next song but prepares it; playCurrentSong
		// sets it false again for each new song.
		canPrefetch = true;
		startPrefetch();
	}

	/**
	 * Also called after every enqueue, when canPrefetch is usually false; then it only attaches
	 * the upcoming song to nextPlayer, and preparing waits for on30SecondsRemaining.
	 */
	private synchronized void startPrefetch() {
		QueueSong nextSong = queue.peekNextItem();
		
		// this must have changed between when it was called and now.
		// no biggie, we'll just drop it.
		if (nextSong == null) {
			return;
		}
		
		if (nextPlayer != null) {
			// if we reach this, we probably changed the 
			// order of the two songs, so we need to 
			// stop the prefetching
			if (nextPlayer.getPlayableSong() != nextSong) {
				logger.fine("next song is not the song being prefetched! stopping...");
				nextPlayer.stop();
			}
			
			// Reassigned even when unchanged, keeping nextPlayer pointed at the current
			// peekNextItem.
			nextPlayer.setPlayableSong(nextSong);
			
			if (canPrefetch) {
				nextPlayer.prepare();
			}
		} else {
			// Picks the player that is not current, e.g. currentPlayer player1 gives player2 and
			// currentPlayer player2 gives player1.
			if (currentPlayer == player1) {				
				// create player2 lazily the first time it is needed
				if (player2 == null) {
					FileDataSourceFactory factory = new FileDataSourceFactoryImpl();
					player2 = new AsyncPlayer(getApplicationContext(), factory, null, new DBOpenHelper(), "B");
					// A freshly made player2 gets the current static bitrate because
					// updatePreferredBitrate only reached it if it already existed.
					player2.setPreferredBitrate(preferredBitrate);
				}
				nextPlayer = player2;
				logger.fine("set nextPlayer to player2");
			} else {
				nextPlayer = player1;
			}
			
			nextPlayer.setPlayableSong(nextSong);
			
			if (canPrefetch) {
				nextPlayer.prepare();
			}
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Called by the Queue on every change; listeners refresh and a batched save is scheduled.
		sendBroadcast(new Intent(QUEUE_UPDATE));
		saveSongsToDisk();
	}

	/**
	 * Returns whether or not a song is playing, i.e. the state is
	 * none of IDLE, COMPLETE, PAUSED or ERROR.
	 * 
	 * @return true if a song is currently playing, otherwise false
	 */
	public boolean isPlaying() {
		// PREPARING, BUFFERING and any other state not listed count as playing, which keeps the
		// idle timer from stopping the service while a song loads.
		return currentPlayer.getState() != State.IDLE && 
			   currentPlayer.getState() != State.COMPLETE && 
			   currentPlayer.getState() != State.PAUSED &&
			   currentPlayer.getState() != State.ERROR;
	}
	
	private synchronized void toggleFavorite() {
		// TODO
		logger.warning("toggleFavorite() is just a stub!");
	}

	private synchronized void toggleMyMusic() {
		// TODO
		logger.warning("toggleMyMusic() is just a stub!");
	}

	/**
	 * startService is issued only when no start command has marked hasStarted, so a bound-only
	 * service is also started and can outlive its clients.
	 */
	private void startSelf(Notification notification) {
		if (!hasStarted) {
			startService(new Intent(this, getClass()));
		}
		
		logger.fine("starting self, removing GO_IDLE messages, obtaining wake lock");
		handler.removeMessages(GO_IDLE);
		// The lock returned is kept in wakeLock so releaseWakeLock later frees the same one.
		wakeLock = acquireWakeLock(WAKE_TAG, wakeLock);
		
		startForegroundCompat(NOW_PLAYING_ID, notification);
	}

	/**
	 * hasStarted goes false so the next startSelf issues startService again.
	 */
	private void stopService() {
		abandonAudioFocus();
		hasStarted = false;
		stopSelf();

	}

	private void releaseWakeLock() {
		releaseWakeLock(wakeLock);
	}

	public boolean isQueueReady() { 
		return hasQueueRestored; 
	}
	
	public void turnOnShuffle() {
		queue.turnOnShuffle();
		guts.optTrackEvent(getString(R.string.guts_shuffle_on));
	}
	
	public void turnOffShuffle() {
		queue.turnOffShuffle();
		guts.optTrackEvent(getString(R.string.guts_shuffle_off));
	}
	
	public boolean isShuffleOn() {
		return queue.isShuffleOn();
	}
	
	private void toggleShuffle() {
		if (queue.isShuffleOn()) {
			turnOffShuffle();
		} else {
			turnOnShuffle();
		}
	}
	
	public Queue getQueue() {
		return queue;
	}
	
	public QueueSong getCurrentQueueSong() {
		// Null-safe because queue may be read before onCreate has built it.
		return queue != null ? queue.getItemAtCurrentIndex() : null;
	}
	
	public State getPlayerState() {
		return currentPlayer.getState();
	}

	public long getCurrentPosition() {
		return currentPlayer.getCurrentPosition();
	}
	
	public int getCurrentProgress() {
		return currentPlayer.getCurrentProgress();
	}
	
	/**
	 * Unlike isPlaying, PAUSED counts here because a paused song still has a length, while
	 * PREPARING does not yet.
	 */
	public boolean hasDuration() {
		return currentPlayer.getState() != State.IDLE &&
			currentPlayer.getState() != State.COMPLETE && 
			currentPlayer.getState() != State.PREPARING &&
			currentPlayer.getState() != State.ERROR;
	}
	
	public long getDuration() {
		return currentPlayer.getDuration();
	}
	
	public int getBufferPercent() {
		return currentPlayer.getBufferPercent();
	}
	
	/*
	 * Playback and queue management
	 */

	private void play() {
		// Resumes a song already loaded on the current player; otherwise starts the queue's
		// current item in NORMAL mode, or in other modes fetches a radio song that is played as
		// soon as it arrives.
		if (currentPlayer.getPlayableSong() != null) {
			currentPlayer.play(false);
			Notification n = createNotification(currentPlayer.getPlayableSong());
			startSelf(n);
		} else if (queue.size() > 0) {
			if (ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
				updateCurrentSong();
				playCurrentSong(true);
			} else {
				NextRadioSongTask radioTask = new NextRadioSongTask();
				radioTask.execute(true);
				this.radioTask = radioTask;
			}
		}
	}

	/**
	 * Plays the QueueSong at the given index, if the queue can move to it.
	 * 
	 * @param index
	 */
	public void playIndex(int index) {
		// When moveToIndex refuses the index nothing changes in playback, but the play event is
		// still tracked.
		if (queue.moveToIndex(index)) {
  			updateCurrentSong();
  			playCurrentSong(false);
		}
		guts.optTrackEvent(getString(R.string.guts_play_song), new ValuePair("playWhen", "now"));
	}
	
	/**
	 * Plays the Song immediately. It will be added to the queue
	 * at the first future index.
	 * 
	 * @param song The song to play.
	 */
	private void play(Song song) {
		QueueSong qs = new QueueSong(song, radioManager);
		// The new song goes right after the current one and becomes current, so the previous
		// current song stays just behind it in the queue.
		int index = queue.addAtNextIndex(qs);
		queue.moveToIndex(index);
		updateCurrentSong();
		playCurrentSong(false);
		// The song also seeds radio so a later station can draw on it.
		radioManager.addQueueSeed(qs);
		// startPlayer has just cleared nextPlayer, so this attaches the song now following the new
		// current one to the other player.
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_song), new ValuePair("playWhen", "now"));
	}

	/**
	 * Adds the song to the queue after the current song with priority.
	 * This means that it will be added to the front of the upcoming queue
	 * rather than the end of the upcoming queue. It will not interrupt the
	 * currently playing song.
	 * 
	 * @param song The song to add first.
	 */
	private void playNext(Song song) {
		QueueSong qs = new QueueSong(song, radioManager);
		queue.addAtNextIndex(qs);
		radioManager.addQueueSeed(qs);
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_song), new ValuePair("playWhen", "next"));
	}
	
	/**
	 * Adds a song to the end of the queue.
	 * 
	 * @param song The song to be played last.
	 */
	public void playLast(Song song) {
		QueueSong qs = new QueueSong(song, radioManager);
		queue.addLast(qs);
		radioManager.addQueueSeed(qs);
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_song), new ValuePair("playWhen", "last"));
	}

	/**
	 * Plays all of the songs in the List immediately.
	 * 
	 * @param songs The list of songs.
	 */
	private void playAll(final List<Song> songs) {
		// An empty list returns early so the current index is not moved to a position with nothing
		// in it.
		if (songs.size() == 0) return;
		
		final List<QueueSong> queueSongs = createQueueSongs(songs);
		// The index returned by addAllAtNextIndex is where the block was inserted; moving there
		// plays the first added song.
		int index = queue.addAllAtNextIndex(queueSongs);
		queue.moveToIndex(index);
		updateCurrentSong();
		playCurrentSong(true);
		radioManager.addQueueSeeds(queueSongs);
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_all), new ValuePair("playWhen", "now"));
	}
	
	/**
	 * Adds all of the songs in the List after the current song without playing them.
	 * 
	 * @param songs The list of songs.
	 */
	private void playAllNext(final List<Song> songs) {
		final List<QueueSong> queueSongs = createQueueSongs(songs);
		queue.addAllAtNextIndex(queueSongs);
		radioManager.addQueueSeeds(queueSongs);
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_all), new ValuePair("playWhen", "next"));
	}
	
	/**
	 * Adds all of the songs in the List to the end of the queue without playing them.
	 * 
	 * @param songs The list of songs.
	 */
	private void playAllLast(final List<Song> songs) {
		final List<QueueSong> queueSongs = createQueueSongs(songs);
		queue.addAllLast(queueSongs);
		radioManager.addQueueSeeds(queueSongs);
		startPrefetch();
		
		guts.optTrackEvent(getString(R.string.guts_play_all), new ValuePair("playWhen", "last"));
	}
	
	public void moveInQueue(int fromIndex, int toIndex) {
		queue.moveItemAtIndex(fromIndex, toIndex);
	}
	
	/**
	 * Checks to see if we can skip. Skipping may be restricted
	 * by the radio manager.
	 * 
	 * @return True if the user can skip, otherwise false.
	 */
	public boolean canSkip() {
		return radioManager.canSkip();
	}
	
	/**
	 * Skips the next song in the queue if we can skip
	 * and if there is a song next in the queue.
	 */
	public void skipNext() {
		// NORMAL mode always allows the skip; in other modes radioManager.skip both decides and
		// records it, and an interrupt leaves canSkip true while restoring the thread's interrupt
		// flag.
		boolean canSkip = true;
		try {
			if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
				// do this call first so that it updates the skip count
				// and keeps its status up to date
				canSkip = radioManager.skip();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		if (canSkip) {
    		if (queue.skipNext()) {
    			updateCurrentSong();
    			// The 1.5 s delay means a run of quick skips only starts the last song, because
    			// each call removes the pending START_PLAYER first.
    			playCurrentSongDelayed(true);
    		} else {
    			// No further song, so playback stops being foreground and the idle timer starts.
    			goIdle();    			
    		}
		} else {
			Intent i = new Intent("com.quadetia.android.action.TOO_MANY_SKIPS");
			i.putExtra("isNextSkip", true);
			// Ordered broadcast with isNextSkip so a receiver can tell this apart from the frown
			// case in voteSong.
			getApplicationContext().sendOrderedBroadcast(i, null); 
		}
	}

	public void skipPrev() {
		// Integer seconds: 4999 ms gives 4 and 5999 ms gives 5, both go back a song, while 6200 ms
		// gives 6 and restarts the song; a one-song queue always restarts.
		if (currentPlayer.getCurrentPosition() / 1000 <= 5 
				&& queue.size() != 1) {
			if (queue.skipPrev()) {
    			updateCurrentSong();
    			playCurrentSongDelayed(true);
			} else {
				goIdle();
			}
		} else {
			currentPlayer.seekToBeginning();
		}
	}
	
	public String getStationName() {
		return radioManager.getStationName();
	}
	
	/**
	 * Marks the current item, broadcasts NOW_PLAYING and, on SDK versions above 13, pushes
	 * metadata to the remote control client; cover art arrives later through changeAlbumArt.
	 */
	private synchronized void updateCurrentSong() {
		QueueSong qs = queue.getItemAtCurrentIndex();

		if (qs != null) {
			qs.setCurrentSong();
			CurrentSong.setSong(qs.getSong());

			Intent np = new Intent("com.quadetia.action.NOW_PLAYING");
			np.putExtra("songExtra", qs.getSong());
			// The station name is only added while radio is on.
			if (radioManager.isRadioOn()) {
				np.putExtra("stationName", radioManager.getStationName());
			}
			sendBroadcast(np);
			
			if (ApplicationState.SDK_VERSION > 13) {
				logger.info("Updating remote control metadata...");
				remoteControlClientCompat.setTransportControlFlags(
						RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | 
						RemoteControlClient.FLAG_KEY_MEDIA_NEXT | 
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
				
				Song song = qs.getSong();
				// editMetadata(true) starts a fresh set of metadata, so values from the previous
				// song are not kept.
				remoteControlClientCompat.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.artistName)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.albumName)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.songName) 
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration())
					.apply();
				
				DrawableManager drawableMgr = DrawableManager.getInstance(ApplicationState.getInstance());
				// The key is the filename with "l" in front; changeAlbumArt strips that first
				// character with substring(1), so "l" + "x.jpg" matches a song whose cover art
				// file is "x.jpg".
				drawableMgr.fetchDrawableOnThread("l" + song.coverArtFilename, "http://images.media-host.example/static/albums/500_"
						+ song.coverArtFilename, this, false);
			
			}
		}
	}
	
	/**
	 * Cancels any pending delayed start and stops the current player before starting at once;
	 * canPrefetch goes false until 30 seconds remain in the new song.
	 */
	private synchronized void playCurrentSong(boolean isSuccessive) {
		handler.removeMessages(START_PLAYER);
		handler.removeMessages(REMOVE_RADIO_SONG, Integer.valueOf(queue.getCurrentIndex()));
		currentPlayer.stop();
		canPrefetch = false;
		startPlayer(isSuccessive);
	}	

	/**
	 * Same preparation as playCurrentSong, but the start runs on the handler after 1500 ms so a
	 * newer request can replace it.
	 */
	private synchronized void playCurrentSongDelayed(boolean isSuccessive) {
		handler.removeMessages(START_PLAYER);
		handler.removeMessages(REMOVE_RADIO_SONG, Integer.valueOf(queue.getCurrentIndex()));
		currentPlayer.stop();
		canPrefetch = false;
		// The Boolean is boxed into msg.obj and read back in handleMessage.
		Message msg = handler.obtainMessage(START_PLAYER, isSuccessive);
		handler.sendMessageDelayed(msg, 1500);
	}	

	private synchronized void startPlayer(boolean isSuccessive) {
		// A null item means the index is past the queue, so the service goes idle instead of
		// playing.
		QueueSong qs = queue.getItemAtCurrentIndex();
		if (qs == null) {
			logger.warning("startPlayer() called with null song. Going idle...");
			goIdle();
			return;
		}
		
		// If the prefetched player already holds this song it becomes currentPlayer after its old
		// callbacks are detached, so the replaced player no longer reports state, errors or
		// completion here.
		if (nextPlayer != null) {
			// if we reach this, we probably changed the 
			// order of the two songs, so we need to 
			// stop the prefetching
			if (nextPlayer.getPlayableSong() == qs) {
				// remove callbacks for the current player
				currentPlayer.setOn30SecondsPlayedCallback(null);
				currentPlayer.setOn30SecondsRemainingCallback(null);
				currentPlayer.setOnStoppedCallback(null);
				currentPlayer.setOnStateChangedCallback(null);
				currentPlayer.setOnErrorCallback(null);
				currentPlayer.setOnPlayerInterruptedCallback(null);
				
				logger.fine("currentPlayer and nextPlayer swapped");
				
				// swap so that we get the prefetch on our next play call.
				currentPlayer = nextPlayer;
			} else {
				logger.fine("next song is not the song being prefetched! stopping...");
				nextPlayer.stop();
			}
			
			// Cleared in both cases so the next startPrefetch picks whichever player is not
			// current.
			nextPlayer = null;
		}

		// Callbacks are attached again on every start, which also wires them to a player just
		// promoted from prefetching.
		currentPlayer.setPlayableSong(qs);
		currentPlayer.setOn30SecondsPlayedCallback(this);
		currentPlayer.setOn30SecondsRemainingCallback(this);
		currentPlayer.setOnStoppedCallback(this);
		currentPlayer.setOnStateChangedCallback(this);
		currentPlayer.setOnErrorCallback(this);
		currentPlayer.setOnPlayerInterruptedCallback(this);
		
		acquireWifiLock();
		
		// Looping is set after play, and only when repeatMode is ONE; setRepeatMode is where
		// looping is switched off.
		currentPlayer.play(isSuccessive);

		if (repeatMode == RepeatMode.ONE) {
			currentPlayer.setLooping(true);
		}
		
		Notification n = createNotification(qs);
		startSelf(n);
		
		// With radio on and nothing after the current song, another recommendation is fetched and
		// appended without playing, keeping the radio queue one song ahead.
		if (radioManager.isRadioOn() && !queue.hasNextSong()) {
			NextRadioSongTask radioTask = new NextRadioSongTask();
			radioTask.execute(false);
			this.radioTask = radioTask;
		}
	}
	
	private Notification createNotification(PlayableSong qs) {
		LibSong s = qs.getSong();
		String title = getString(R.string.notif_song_by_artist, s.getSongName(), s.getArtistName());
		
		Intent intent = new Intent(this, NowPlaying.class);
					
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Tapping the notification opens NowPlaying, with CLEAR_TOP reusing an existing instance
        // and NEW_TASK needed because a service has no task of its own.
        PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
		Notification status = new Notification.Builder(this).setSmallIcon(R.drawable.notification_icon)
				.setTicker(title).setContentTitle(title)
				.setContentText(getString(R.string.notif_now_playing_song_by_artist, s.getSongName(), s.getArtistName()))
				.setContentIntent(p).build();

		// FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
		status.flags |= Notification.FLAG_ONGOING_EVENT;

		return status;
	}

	private void abandonAudioFocus() {
		logger.info("Abandoning audio focus...");

		AudioFocusController.getInstance(this, this).abandonAudioFocus();
	}
	
	private void requestAudioFocus() {
		logger.info("Requesting audio focus...");

		AudioFocusController.getInstance(this, this).requestAudioFocus();
	}
	
	private void startDucking() {
		// Lowers the current player to 20% volume; stopDucking restores full volume on the same
		// player.
		currentPlayer.setVolume(.20f);
	}

	private void stopDucking() {
		currentPlayer.setVolume(1);
	}
	
	/**
	 * Does not stop playback: it reschedules the idle stop, saves duration, buffer, position and
	 * the successive flag for onCreate to restore, leaves the foreground and releases the wake and
	 * wifi locks.
	 */
	private void goIdle() {
		handler.removeMessages(GO_IDLE);
		handler.sendEmptyMessageDelayed(GO_IDLE, IDLE_DELAY);
		logger.info("stop scheduled");

		SavedRestoreOptions.saveOptions(this, currentPlayer.getDuration(), currentPlayer.getBufferPercent(), currentPlayer.getCurrentPosition(), currentPlayer.isSuccessive());
		stopForegroundCompat(R.string.now_playing);
		releaseWakeLock();
		releaseWifiLock();
	}
	
	/**
	 * Stops the player and gives up audio focus before going idle.
	 */
	private void stop() {
		currentPlayer.stop();
		abandonAudioFocus();
		goIdle();
	}

	/**
	 * goIdle runs before pause, so the idle timer and lock release happen even when pause reports
	 * false.
	 */
	public boolean pause() {
		goIdle();
		return currentPlayer.pause();
	}

	public boolean resume() {
		// Only a successful resume cancels the idle stop and puts the service back in the
		// foreground with a notification.
		if (currentPlayer.resume()) {
			handler.removeMessages(GO_IDLE);
			QueueSong qs = queue.getItemAtCurrentIndex();
			if (qs != null) {
            	Notification n = createNotification(qs);
    			startSelf(n);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tries resume, then pause; when neither applies, as after a song completes, the queue is
	 * moved back for repeat and the current item is played again.
	 */
	private void togglePause() {
		if (currentPlayer.getPlayableSong() != null) {
			if (!currentPlayer.resume()) {
				if (!currentPlayer.pause()) {
					queue.navigateToBeginningForRepeat();
					
					updateCurrentSong();
					
					if (queue.getItemAtCurrentIndex() != null) {
						playCurrentSong(false);
					}
				} else {
					goIdle();
				}
			} else {
				handler.removeMessages(GO_IDLE);
			}
		} else {
			// No song loaded on the player: start the queue's current item, or go idle when there
			// is none.
			updateCurrentSong();
			
			if (queue.getItemAtCurrentIndex() != null) {
				playCurrentSong(true);
			} else {
				goIdle();
			}
		}
	}
	
	public void startSeeking() {
		currentPlayer.startSeeking();
	}
	
	public boolean seekTo(int percent) {
		return currentPlayer.seekTo(percent);
	}

	public void stopSeeking() {
		currentPlayer.stopSeeking();
	}
	
	/**
	 * Looping is cleared only when leaving ONE, e.g. ONE to ALL turns player looping off and queue
	 * looping on, while OFF to ALL leaves player looping untouched.
	 */
	public void setRepeatMode(RepeatMode repeatMode) {
		if (repeatMode == RepeatMode.ONE) {
			currentPlayer.setLooping(true);
		} else if (this.repeatMode == RepeatMode.ONE) {
			currentPlayer.setLooping(false);
		}

		queue.setLooping(repeatMode == RepeatMode.ALL);

		this.repeatMode = repeatMode;
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously; it also fires onSharedPreferenceChanged, which ignores
		// every key but the quality one.
		prefs.edit().putString(getString(R.string.prefs_repeat_mode), repeatMode.name()).commit();

		if (repeatMode == RepeatMode.OFF) {
			guts.optTrackEvent(getString(R.string.guts_repeat_off));
		} else {
			guts.optTrackEvent(getString(R.string.guts_repeat_off), 
								new ValuePair("type", repeatMode == RepeatMode.ALL ? "all" : "one"));
		}
	}
	
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}
	
	public boolean hasNextSong() {
		return queue.hasNextSong();
	}
	
	public boolean hasPreviousSong() {
		return queue.hasPreviousSong();
	}
	
	/**
	 * Removing every handler message also cancels GO_IDLE and pending saves; saveSongsToDisk then
	 * saves the empty queue immediately and goIdle schedules a fresh idle stop, so this order
	 * matters.
	 */
	public void clearQueue() {
		handler.removeCallbacksAndMessages(null);
		currentPlayer.stop();
		if (nextPlayer != null) {
			nextPlayer.stop();
		}
		setRepeatMode(RepeatMode.OFF);
		if (queue.size() > 0) {
			// The current song's scrobble is completed before the queue loses it.
			ScrobblerManager.getInstance(this).completeScrobble(this, getCurrentQueueSong().getSong());
		}

		queue.clear();
		guts.optTrackEvent(getString(R.string.guts_queue_cleared));
		saveSongsToDisk();
		goIdle();
	}
	
	/**
	 * Posts the removal to handler so remove runs on the handler thread rather than the caller's.
	 */
	public void removeAsync(QueueSong removeSong) {
		Message msg = handler.obtainMessage(REMOVE_RADIO_SONG, removeSong);
		handler.sendMessage(msg);
	}
	
	private void remove(QueueSong removeSong) {
		// Both indexes are compared, so the current position must be the shuffle-adjusted one that
		// matches indexOf.
		int currentIndex = queue.getShuffleAdjustedCurrentIndex();
		int rmvIndex = queue.indexOf(removeSong);

		if (rmvIndex == -1) {
			logger.warning("Tried to remove non-existant song from queue.");
			return;
		}
		
		queue.remove(rmvIndex);

		// Example: in a queue of 3 with the playing song at index 2, removing it leaves size 2,
		// and 2 >= 2 stops playback and goes idle; removing the playing song at index 0 instead
		// plays the song that moved into index 0 after the usual delay.
		if (currentIndex == rmvIndex && isPlaying() && currentIndex >= queue.size()) {
			currentPlayer.stop();
			goIdle();
		} else if (currentIndex == rmvIndex && isPlaying()) {
			currentPlayer.stop();
			updateCurrentSong();
			playCurrentSongDelayed(true);
		}
	}
	
	private List<QueueSong> createQueueSongs(List<Song> songs) {
		// Each Song is wrapped in a new QueueSong bound to radioManager, keeping input order.
		List<QueueSong> queueSongs = new ArrayList<QueueSong>(songs.size());
		for (Song song : songs) {
			QueueSong qs = new QueueSong(song, radioManager);
			queueSongs.add(qs);
		}
		return queueSongs;
	}
	
    /**
     * @see AsyncPlayer.OnStoppedCallback
     */
	public void onStopped(boolean didComplete) {
		// Only a stop that completed the song advances; other stops leave the queue alone.
		logger.info("song stopped! report complete? " + didComplete);

		if (didComplete) {			
			// A completed song ends any run of error skips.
			numAutoSkips = 0;

			if (queue.skipNext()) {
				updateCurrentSong();
				playCurrentSong(true);
			} else {					
				goIdle();
				
				// Offline or disconnected with songs still after the current one: check for
				// offline songs in the background and send SHOWS_OVER.
				if (isOfflineOrDisconnected && queue.getCurrentIndex() < queue.size() - 1) {
					new SendShowsOverBroadcastTask().execute();
				}
			}
		}
	}
	
	/**
	 * This is called when the state changes for the AsyncPlayer.
	 * 
	 * @param ap The AsyncPlayer that called this.
	 * @param state The new state.
	 * @param previousState The previous state.
	 */
	public void onStateChanged(AsyncPlayer ap, State state, State previousState) {
		// broadcast new state
		Intent i = new Intent("com.quadetia.action.PLAYER_STATE_CHANGED");
		i.putExtra("state", (Parcelable) state);
		sendBroadcast(i);
		
		if (state == State.PLAYING) {
			requestAudioFocus();
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else if (state == State.PAUSED) {
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		} else if (state == State.COMPLETE) {
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		} else if (state == State.ERROR) {
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
		} else if (state == State.BUFFERING) {
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
		}
		
		// scrobble
		QueueSong qs = getCurrentQueueSong();
		if (qs != null) {
			// The scrobble uses the queue's current song, not a song read from the reporting
			// player.
			scrobbler.scrobble(this, state, previousState, ap, qs.getSong());
		}
	}
	
	/**
	 * Starts from the player's successive flag: errors while auto-advancing may skip on, otherwise
	 * playback stops.
	 */
	public void onError(AsyncPlayer ap, ErrorCondition error, int[] extra) {
		logger.warning("onError callback for player error: " + error.name());

		boolean shouldSkip = ap.isSuccessive();

		// In NORMAL or FREE mode, trial and subscription errors never skip and each sends its
		// ordered broadcast so the app can prompt the user.
		if (ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())
				|| ApplicationState.Mode.FREE.equals(ApplicationState.getMode())) {
			switch (error) {
			case TRIAL_REQUIRED_NOT_STARTED:
				shouldSkip = false;
				sendOrderedBroadcast(new Intent(ACTION_TRIAL_REQUIRED), null);
				break;
			case TRIAL_PLAYS_EXCEEDED:
				shouldSkip = false;
				sendOrderedBroadcast(new Intent(ACTION_TRIAL_EXPIRED), null);
				
				guts.addContextValue(new ValuePair(
						getString(R.string.guts_trial_status),
						"playsExceeded"));
				
				break;
			case TRIAL_EXPIRED:
				shouldSkip = false;
				sendOrderedBroadcast(new Intent(ACTION_TRIAL_EXPIRED), null);
				
				guts.addContextValue(new ValuePair(
						getString(R.string.guts_trial_status),
						"expired"));
				
				break;
			case VIP_EXPIRED:
				shouldSkip = false;
				sendOrderedBroadcast(new Intent(ACTION_SUBSCRIPTION_EXPIRED), null);
				break;
			}
		}

		// FREE_MODE_DISABLED blocks skipping in every mode and shows a long toast.
		if (error == ErrorCondition.FREE_MODE_DISABLED) {
			shouldSkip = false;
			makeLongToast(R.string.free_mode_disabled);
		}

		boolean skipping = false;
		// The counter rises only when shouldSkip is true; with post-increment the values 0, 1 and
		// 2 pass, so three errors in a row are skipped and the fourth sees 3 < 3 fail, goes idle
		// and resets the counter.
		if (shouldSkip && numAutoSkips++ < 3 && queue.skipNext()) {
			skipping = true;
			updateCurrentSong();
			playCurrentSong(true);
		} else {
			numAutoSkips = 0;
			goIdle();

			if (isOfflineOrDisconnected && queue.getCurrentIndex() < queue.size() - 1) {
				new SendShowsOverBroadcastTask().execute();
			}
		}

		// The toast is chosen after the skip decision so its text says whether playback moved on;
		// other error kinds show no toast here.
		switch (error) {
		case TIMEOUT:
		case CONNECTION_FAILED:
		case UNKNOWN_HOST:
			makeLongToast(skipping ? R.string.player_connection_error_skipping : R.string.player_connection_error);
			break;
		case STREAM_KEY_FAILED:
		case STREAM_KEY_EXPIRED:
		case CANT_READ_FILE:
		case RANGE_REQUEST_FAILED:
		case NO_CONTENT:
		case NO_FILE_FOUND:
		case ERROR:
			makeLongToast(skipping ? R.string.player_error_skipping : R.string.player_error);
			break;
		}

		// numAutoSkips is logged after the update, so it is 0 whenever the service went idle.
		guts.optTrackEvent(getString(R.string.guts_player_reported_error), 
				new ValuePair[] {
					new ValuePair("errorName", error.name()),
					new ValuePair("shouldSkip", shouldSkip),
					new ValuePair("isSkipping", skipping),
					new ValuePair("numAutoSkips", numAutoSkips)
				});
	}
	
	/**
	 * Posts through handler so the Toast is shown on the handler's thread whatever thread raised
	 * the error.
	 */
	private void makeLongToast(int resId) {
		Message msg = handler.obtainMessage(SHOW_LONG_TOAST, getString(resId));
		handler.sendMessage(msg);
	}
	
	private void makeLongToast(String text) {
		Message msg = handler.obtainMessage(SHOW_LONG_TOAST, text);
		handler.sendMessage(msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bound client cancels the idle stop; onStart or goIdle schedules it again.
		handler.removeMessages(GO_IDLE);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	/**
	 * Each change queues its own delayed message; the first to fire removes the others in
	 * handleMessage, so changes within 3 s are written once.
	 */
	private void saveSongsToDisk() {
		Message msg = handler.obtainMessage(SAVE_SONGS_TO_DISK);
		
		if (queue.size() > 0) {
			// delay the save so that rapid queue changes are batched
			handler.sendMessageDelayed(msg, 3000);
		} else {
			// if there are no songs in the queue, this should
			// be written immediately.
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onDestroy() {
		// Pending handler work is removed before the players are released so no delayed start or
		// save runs afterwards.
		super.onDestroy();
		
		Log.d(getClass().getSimpleName(), "onDestroy!");
		
		handler.removeCallbacksAndMessages(null);
		
		abandonAudioFocus();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		// player2 exists only if a prefetch ever created it, hence the null check.
		player1.release();
		if (player2 != null) {
			player2.release();
		}

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			logger.warning("released a held wifi lock! This should not have been held!");
		}
		
		RemoteControlResponder.getRemoteControlResponder(this).unregisterRemoteControl();
		
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		RemoteControlClientHelper.unregisterRemoteControlClient(am, remoteControlClientCompat);

		ringListener.unregisterListener();
		headsetReceiver.unregister(this);
		unregisterReceiver(playerInterruptedReceiver);
		unregisterReceiver(connectivityReceiver);
		queue.unregisterReceivers(this);
		
		guts.detach(this);
	}
	
	/*
	 * Radio methods
	 */
	
	public boolean isRadioOn() {
		return radioManager.isRadioOn();
	}

	public void voteSong(RadioVote vote) {
		// Votes apply to the song on the current player, and only when one is loaded.
		if (currentPlayer.getPlayableSong() != null) {
			// put the smile or frown on the current track
			PlayableSong queueSong = currentPlayer.getPlayableSong();
			
			if (RadioVote.SMILE.equals(vote)) {
				radioManager.voteUpSong(this, queueSong.getSong());
			} else if (RadioVote.FROWN.equals(vote)) {
				boolean canSkip = true;
				
				// NORMAL mode always allows the frown skip; other modes only check here, and
				// skipNext then calls radioManager.skip, which records it.
				if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
					canSkip = radioManager.canSkip();
				}

				if (canSkip) {
					// hard skip.
					radioManager.voteDownSong(this, getCurrentQueueSong().getSong());
					currentPlayer.stop();
					skipNext();
				} else {
					// he frowned, so add hard (removal quality) vote to the song
					radioManager.voteDownSong(this, getCurrentQueueSong().getSong());

					// then notify the user that no more skips are allowed
					Intent i = new Intent("com.quadetia.android.action.TOO_MANY_SKIPS");
					i.putExtra("isFrownSkip", true);
					getApplicationContext().sendOrderedBroadcast(i, null); 
				}
			} else {
				// Any vote other than SMILE or FROWN clears the song's vote.
				radioManager.removeVote(this, queueSong.getSong());
			}
			
			// Votes change queue item state, so listeners are told and a save is scheduled.
			sendBroadcast(new Intent(QUEUE_UPDATE));
			saveSongsToDisk();
		}
	}
	
	/**
	 * Cancels any radio task first; an empty queue then leaves radio off, since there are no
	 * artists to seed from.
	 */
	public void turnOnRadio() {
		if (radioTask != null) {
			radioTask.cancel(true);
		}
		
		if (queue.size() == 0) {
			return;
		}

		StationFactory factory = new StationFactory();
		Set<Long> artistIds = new HashSet<Long>();
		
		// The Set keeps each artist once, e.g. three songs by two artists give two seeds.
		for (QueueSong qs : queue.getItems()) {
			// seed the station with the artists in the queue
			artistIds.add(qs.getSong().artistId);
		}
		
		LocalStation station = factory.makeStation(artistIds);
		
		radioManager.useStation(this, station, queue.getItems());
		// When nothing plays, the current index is started so the queue and controls are in step
		// with the new station.
		if (!isPlaying()) {
			// we do not have a song currently playing,
			// so let's get the prev/next buttons in a
			// cool state.
			playIndex(queue.getCurrentIndex());
		}
		
		NextRadioSongTask radioTask = new NextRadioSongTask();
		radioTask.execute(false);
		this.radioTask = radioTask;
		
		guts.optTrackEvent(getString(R.string.guts_autoplay_on), new ValuePair("stationType", "queue"));
	}
	
	/**
	 * Acts as a toggle: radio on is turned off, otherwise a station by id, or failing that by tag
	 * id, is started.
	 */
	public void toggleWellefenRadio(long stationId, long tagId) {
		// go get new recs
		Log.d("QueueService", "toggling wellefen radio for stationId " + stationId + " or tagId " + tagId);
		
		if (radioTask != null) {
			radioTask.cancel(true);
		}
		
		if (isRadioOn()) {
			turnOffRadio();
			Toast.makeText(this, getString(R.string.toast_radio_disabled), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.toast_radio_enabled), Toast.LENGTH_SHORT).show();
			
	 		if (stationId > 0) {
	 			StartStationTask radioTask = new StartStationTask(stationId);
				radioTask.execute();
	 			this.radioTask = radioTask;
	 		} else if (tagId > 0) {
	 			// Linear search of RADIO_TAGS for the id; when none matches, no task starts.
	 			for (RadioTag tag : RadioTag.RADIO_TAGS) {
					if (tag.tagId == tagId) {
						Log.d("QueueService", "matched tagId to tag! " + tag.getTagName(QueueService.this));
			 			StartStationTask radioTask = new StartStationTask(tag);
			 			radioTask.execute();
			 			this.radioTask = radioTask;
			 			break;
					}
				}
	 		}
		}
	}
	
	/**
	 * Radio off first, then any pending recommendation fetch is cancelled.
	 */
	public void turnOffRadio() {
		radioManager.turnOffRadio(this);
		
		if (radioTask != null) {
			radioTask.cancel(true);
		}
		
		// we were getting the radio song in the background,
		// so we should remove it from the queue entirely.
		if (queue.size() > 0) {
			int lastIndex = queue.size() - 1;
			QueueSong lastSong = queue.getItemAtIndex(lastIndex);
			// A trailing RADIO item that is not loaded on the current player was only prefetched
			// by radio, so it is removed; compared by reference.
			if (currentPlayer.getPlayableSong() != lastSong
					&& QueueSong.Source.RADIO.equals(lastSong.source)) {
				queue.remove(lastIndex);
			} 
		}

		guts.optTrackEvent(getString(R.string.guts_autoplay_off));
	}
	
	/***********************************************
	 * 
	 * Private classes
	 * 
	 ***********************************************/
	
	private class SaveSongsToDiskTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Keeps the queue and radio manager seen when the task was made, so a later queue swap
		 * does not change what this task writes.
		 */
		private final Queue queue;
		private final RadioManager radioManager;
		
		SaveSongsToDiskTask(Queue queue, RadioManager radioManager) {
			this.queue = queue;
			this.radioManager = radioManager;
		}

		@Override
		public Void doInBackground(Void... v) {
			logger.info("Saving songs to disk...");
			
			try {
				// Serialized on a background thread; any failure is logged and the previous save
				// stays.
				queue.save(QueueService.this, 
						new JSONSerializer(), 
						radioManager);
			} catch (Exception e) {
				logger.log(Level.WARNING, 
						e.getClass().getSimpleName() + " caught saving queue: " + e.getMessage(), 
						e);
			}

			return null;
		}
	}
	
	private class RestoreSongsTask extends AsyncTask<Void, Void, Queue> {
		/**
		 * The restore reads radio state into this manager as it rebuilds the queue.
		 */
		private RadioManager radioManager;
		
		RestoreSongsTask(RadioManager radioManager) {
			this.radioManager = radioManager;
		}

		@Override
		protected Queue doInBackground(Void... v) {
			Queue queue;
			
			try {
				queue = Queue.restore(QueueService.this, 
						  new JSONSerializer(), 
						  radioManager);
			} catch (Exception e) {
				logger.log(Level.WARNING, 
						   "caught " + e.getClass().getSimpleName() + " restoring queue: " + e.getMessage(), 
						   e);
				// A failed restore yields an empty queue rather than none, so the service keeps
				// working.
				queue = new Queue(QueueService.this);
			}
			
			return queue;
		}
		
		@Override
		protected void onPostExecute(Queue restoredQueue) {
			// start commands are handled directly from now on
			hasQueueRestored = true;
			
			// The placeholder's receivers are unregistered before it is dropped so they do not
			// outlive it.
			queue.unregisterReceivers(QueueService.this);
			
			// set old queue to restored one
			queue = restoredQueue;

			// apply the current repeat mode to the restored queue
			if (repeatMode == RepeatMode.ALL) {
				// repeatMode was read in onCreate before the restore, so ALL is applied to the new
				// queue here.
				queue.setLooping(true);
			}
			
			// make sure we add ourselves as an observer 
			// on the new Queue object
			queue.addObserver(QueueService.this);
			
			queue.setOfflineOrDisconnected(isOfflineOrDisconnected);
			
			// let listeners know the queue has been restored
			sendBroadcast(new Intent(QUEUE_UPDATE));
				
			// now the queue is restored, handle the intents received meanwhile
			Pair<Intent, Integer> request;
			// Replays buffered commands in arrival order; poll returns null once the queue is
			// empty.
			while ((request = intentQueue.poll()) != null) {
				handleStartCommand(request.first, request.second);
			}
		}
	}

	/**
	 * Checks for offline songs off the main thread, then sends an ordered SHOWS_OVER broadcast and
	 * goes idle again.
	 */
	private class SendShowsOverBroadcastTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		public Boolean doInBackground(Void... params) {
			return OfflineDatabaseHelper.hasOfflineSongs();
		}
		
		@Override
		public void onPostExecute(Boolean hasOfflineSongs) {
			Intent i = new Intent(SHOWS_OVER);
			i.putExtra(EXTRA_HAS_OFFLINE_SONGS, hasOfflineSongs);
			sendOrderedBroadcast(i, null);
			
			goIdle();
		}
	}

	/**
	 * Each constructor fills one of stationId, tag and tagId, or artistId, and leaves the others 0
	 * or null, which selects the branch in doInBackground.
	 */
	private class StartStationTask extends AsyncTask<Void, Void, QueueSong[]> implements CancellableTask {
		
		private int faultCode;
		private Exception exception;
		private final long tagId;
		private final long stationId;
		private final RadioTag tag;
		private final long artistId;
		private boolean isAlreadyTuned;
		
		public StartStationTask(long stationId) {
			this.stationId = stationId;
			this.tag = null;
			this.tagId = 0;
			this.artistId = 0;
		}
		
		public StartStationTask(RadioTag tag) {
			this.tag = tag;
			this.tagId = tag.tagId;
			this.stationId = 0;
			this.artistId = 0;
		}
		
		public StartStationTask(long artistId, boolean saveStation) {
			this.artistId = artistId;
			this.stationId = 0;
			this.tag = null;
			this.tagId = 0;
		}
		
		@Override
		public QueueSong[] doInBackground(Void... params) {
			boolean stationOk = false;
			StationFactory factory = new StationFactory();

			try {
				// A station or tag that is already tuned falls to isAlreadyTuned, while an artist
				// id always builds a new station.
				if (stationId > 0 && radioManager.getStationId() != stationId) {
					SavedStation station = factory.makeStation(stationId);
					radioManager.useStation(QueueService.this, station);
					stationOk = true;
				} else if (tagId > 0 && radioManager.getTagId() != tagId) {
					TagStation station = factory.makeStation(QueueService.this, tag);
					radioManager.useStation(QueueService.this, station);
					stationOk = true;
				} else if (artistId > 0) {
					Set<Long> artistIds = new HashSet<Long>();
					artistIds.add(artistId);
					LocalStation station = factory.makeStation(artistIds);
					radioManager.useStation(QueueService.this, station, new ArrayList<QueueSong>());
					stationOk = true;
				} else {
					isAlreadyTuned = true;
				}
				
				if (stationOk) {
					// Two recommendations are fetched so the second can follow without waiting;
					// outside NORMAL mode each comes with its own stream key.
					QueueSong[] recs = new QueueSong[2];
	    			if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
						GetFreeStreamKey.Response<Song> response1 = radioManager.requestFreeRadioSong(QueueService.this);
						GetFreeStreamKey.Response<Song> response2 = radioManager.requestFreeRadioSong(QueueService.this);
						recs[0] = new QueueSong(response1.song, radioManager, response1.streamKey);
						recs[1] = new QueueSong(response2.song, radioManager, response2.streamKey);
						logger.info("Using free radio");
	    			} else {
	    				recs[0] = new QueueSong(radioManager.requestNextSong(QueueService.this), radioManager);
	    				recs[1] = new QueueSong(radioManager.requestNextSong(QueueService.this), radioManager);
	    				logger.info("Not using free radio");
	    			}
	    			return recs;
				}
			} catch (FaultCode fc) {
				faultCode = fc.code;
				logger.warning("Fault caught starting station: " + fc.getMessage());
			} catch (Exception e) {
				exception = e;
				logger.warning("caught " + e.getClass().getSimpleName() + " starting station and getting recs: " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(QueueSong[] recs) {
			Intent intent = new Intent("com.quadetia.android.action.RADIO_ACTION");
					
			// No recommendations is checked first; any other fault code above 0 or an exception
			// becomes radioError.
			if (faultCode == QuadetiaStandardClient.FAULT_NO_RECS) {
				// show the user we have no recs for it
				intent.putExtra("noRadioRecs", true);
				intent.putExtra("stationId", stationId);
				logger.warning("no recs for station!");
			} else if (exception != null || faultCode > 0) {
				// send the user a global error message
				intent.putExtra("radioError", true);
			} else {
				if (isAlreadyTuned) {
					intent.putExtra("radioAlreadyTuned", true);
				} else {
					intent.putExtra("radioStarted", true);
					
					// clear the current queue
					logger.info("starting station, clearing queue");
					// clearQueue empties the queue, so the first rec goes at the next index of an
					// empty queue and the second after it before index 0 is played.
					clearQueue();
					logger.info("Clearing the queue");
					
					queue.addAtNextIndex(recs[0]);
					queue.addLast(recs[1]);
					playIndex(0);
				}
			}
			
			// send the broadcast back
			sendBroadcast(intent);

			// Tracked for every outcome, including errors and already-tuned stations.
			guts.optTrackEvent(getString(R.string.guts_autoplay_on), 
								new ValuePair[] {
									new ValuePair("stationType", "station"),
									new ValuePair("hasRecs", faultCode != QuadetiaStandardClient.FAULT_NO_RECS),
									new ValuePair("tagId", tagId),
									new ValuePair("stationId", stationId)
								});
		}
		
		@Override
		protected void onCancelled() {
			// Tells listeners that the station start was abandoned.
			if (isCancelled()) {
				Intent intent = new Intent("com.quadetia.android.action.RADIO_ACTION");
				intent.putExtra("radioStopped", true);
				sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Counts offline songs off the main thread, then sends PROMPT_PLAYER_INTERRUPTED, received
	 * first by the priority-1 receiver registered in onCreate.
	 */
	private class OnPlayerInterruptedTask 
		extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		public Boolean doInBackground(Void... params) {
			Cursor cursor = OfflineDatabaseHelper.getOfflineSongs(OfflineDatabaseHelper.SORT_DATE_ADDED);
			Boolean hasOfflineSongs = cursor.getCount() > 0;
			cursor.close();
			
			return hasOfflineSongs;
		}
		
		@Override
		public void onPostExecute(Boolean hasOfflineSongs) {
			Context context = getApplicationContext();
			Song song = queue.getItemAtCurrentIndex().getSong();
			
			// A lower bitrate is offered only when the song has one and the preferred bitrate is
			// HIGH; otherwise the switch-offline flag reports whether offline songs exist.
			if (!song.isLowBitrateAvailable || preferredBitrate != Bitrate.HIGH) {
				if (hasOfflineSongs) {
					logger.info("Lower bitrate is not available but user has offlined songs. Sending interrupt broadcast...");
					Intent i = new Intent("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
					i.putExtra(
							"extraLowerBitrateAvailable", false);
					i.putExtra("extraUserInitiatedAction", false);
					i.putExtra("extraSwitchOffline", true);
					context.getApplicationContext().sendOrderedBroadcast(i, null);
				} else {
					logger.info("Lower bitrate is not available. Sending interrupt broadcast...");
					Intent i = new Intent("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
					i.putExtra(
							"extraLowerBitrateAvailable", false);
					i.putExtra("extraUserInitiatedAction", false);
					i.putExtra("extraSwitchOffline", false);
					context.getApplicationContext().sendOrderedBroadcast(i, null);
				}
			} else {				
				logger.info("Lower bitrate is available. Sending interrupt broadcast...");
				Intent i = new Intent("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
				i.putExtra("extraLowerBitrateAvailable", true);
				i.putExtra("extraUserInitiatedAction", false);
				i.putExtra("extraSwitchOffline", false);
				context.getApplicationContext().sendOrderedBroadcast(i, null);
			}
		}
		
	}

	/**
	 * params[0] tells whether to play the fetched song at once; outside NORMAL mode the song comes
	 * with a stream key.
	 */
	private class NextRadioSongTask 
		extends AsyncTask<Boolean, Void, Song> 
		implements CancellableTask {

		private int faultCode;
		private Exception exception;
		private boolean playNow;
		private StreamKey streamKey;

		@Override
		protected Song doInBackground(final Boolean... params) {
			playNow = params[0];

			try {
				if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
					GetFreeStreamKey.Response<Song> response = radioManager.requestFreeRadioSong(QueueService.this);
					streamKey = response.streamKey;
					return response.song;
				} else {
					return radioManager.requestNextSong(QueueService.this);
				}
			} catch (FaultCode fc) {
				faultCode = fc.getCode();
				logger.warning("recevied fault code " + faultCode + " asking for next radio song");
			} catch (Exception e) {
				exception = e;
				logger.warning("caught " + e.getClass().getSimpleName() + " asking for next radio song");
			} 

			return null;
		}

		@Override
		protected void onPostExecute(final Song rec) {
			Intent intent = new Intent("com.quadetia.android.action.RADIO_ACTION");

			// Any failure turns radio off and reports either no recommendations, with the station
			// id when one is set, or a general radio error.
			if (faultCode > 0 || exception != null) {
				radioManager.turnOffRadio(QueueService.this);

				if (faultCode == QuadetiaStandardClient.FAULT_NO_RECS) {
					// show the user we have no recs for it
					intent.putExtra("noRadioRecs", true);
					if (radioManager.getStationId() > 0) {
						intent.putExtra("stationId", radioManager.getStationId());
					}
				} else {
					// send the user a global error message
					intent.putExtra("radioError", true);
				}
			} else {
				int addedAtIndex;
				if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
					QueueSong song = new QueueSong(rec, radioManager, streamKey);
					addedAtIndex = queue.addLast(song);
				} else {
					// The NORMAL branch marks the song as Source.RADIO, which turnOffRadio checks
					// when dropping a trailing recommendation.
					addedAtIndex = queue.addLast(new QueueSong(rec, radioManager, QueueSong.Source.RADIO));
				}
				
				// playNow was true only from play(), where the service had nothing else to start.
				if (playNow) {
					playIndex(addedAtIndex);
				}
			}

			sendBroadcast(intent);
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to false, so a broadcast without it counts as connected.
			isOfflineOrDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			// The check covers broadcasts that arrive while queue is not set.
			if (queue != null) {
				queue.setOfflineOrDisconnected(isOfflineOrDisconnected);
			}

			// A network change can switch the bitrate under the "wifi" quality option.
			updatePreferredBitrate();
		}
	}

	/***********************************************
	 * 
	 * static methods
	 * 
	 ***********************************************/
	
	public static Bitrate getBitrate() {
		// Static, so callers without a service reference read the last computed bitrate.
		return preferredBitrate;
	}

	
	/***********************************************
	 * 
	 * onPlayerInterrupted
	 * 
	 ***********************************************/

	@Override
	public void onPlayerInterrupted() {
		// The check for offline songs runs in the background before the interrupt prompt is
		// broadcast.
		OnPlayerInterruptedTask task = new OnPlayerInterruptedTask();
		task.execute();
	}

	/*
	 * OnSharedPreferenceChangeListener
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String qualityKey = getString(R.string.prefs_high_quality_option);
		// Only the quality key matters here; repeat mode writes are ignored.
		if (key.contentEquals(qualityKey)) {
			highQualityOption = prefs.getString(qualityKey, "");
			updatePreferredBitrate();
			logger.info("changed high quality option to " + highQualityOption + " and bitrate is " + preferredBitrate);
		}
	}

	/*
	 * ArtHolder interface methods 
	 */
	public void changeAlbumArt(android.graphics.Bitmap drawable, String filename, boolean shouldAnimate) {
		final Bitmap albumArtCopy;
		// The art is copied as an immutable bitmap; a null bitmap or one with no config falls back
		// to the bundled large album art.
		if (drawable != null && drawable.getConfig() != null) {
			final Bitmap albumArt = drawable;
			albumArtCopy = albumArt.copy(albumArt.getConfig(), false);
		} else {			
			albumArtCopy = BitmapFactory.decodeResource(getResources(), R.drawable.album_art_large);
		}

		QueueSong qs = queue.getItemAtCurrentIndex();
		if (qs != null) {
			Song song = qs.getSong();

			// Art is applied only if it matches the song now current, so a slow fetch for an
			// earlier song is discarded.
			if (song.coverArtFilename.equals(filename.substring(1))) {
				remoteControlClientCompat.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArtCopy).apply();
			}
		}
	}

	/**
	 * Recomputes the static bitrate from the active network and the quality option and pushes it
	 * to each player that exists.
	 */
	private void updatePreferredBitrate() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		preferredBitrate = preferredBitrate(networkInfo);
		logger.info("preferred bitrate is " + preferredBitrate);
		player1.setPreferredBitrate(preferredBitrate);
		if (player2 != null) {
			player2.setPreferredBitrate(preferredBitrate);
		}
	}

	/**
	 * "always" gives HIGH; "wifi" gives HIGH only with an available active wifi network; any other
	 * value, including "", gives LOW.
	 */
	private Bitrate preferredBitrate(NetworkInfo networkInfo) {
		return highQualityOption.contentEquals("always") ? Bitrate.HIGH 
				: highQualityOption.contentEquals("wifi") && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable() ? Bitrate.HIGH 
				: Bitrate.LOW;
	}

	@Override
	public void setHeadphoneState(HeadphoneState headphoneState) {
		ringListener.setHeadphoneState(headphoneState);
	}
}
