/*
 * Wraps a StreamingMediaPlayer so that preparing and starting a song run on one shared background
 * HandlerThread, while the public methods return at once. Public calls such as play, prepare, stop
 * and release update the state under the object lock and post messages to AsyncHandler.
 * AsyncHandler's prepare picks a data source (local file, caching source or stream server URL),
 * prepares the player, and then either starts it or marks it PREPARED. While playing, a
 * STREAM_POLL message reposts itself to track position, detect stalls as buffering, add up played
 * time and fire the 30-second callbacks. Reports go to the reporter chosen during prepare, through
 * UiHandler on the main looper, which runs them in AsyncTasks.
 */
package com.quadetia.android.lib.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetStreamKey;
import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.database.DBConnectionFactory;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.player.datasource.ChannelDataSource;
import com.quadetia.android.lib.player.datasource.FileDataSourceFactory;
import com.quadetia.android.lib.player.datasource.HttpException;
import com.quadetia.android.lib.player.datasource.RangeRequestException;
import com.quadetia.android.lib.player.datasource.StorageException;
import com.quadetia.android.lib.player.proxyserver.NoContentException;
import com.quadetia.android.lib.player.reporter.Reporter;
import com.quadetia.android.lib.player.reporter.StreamServerReporter;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class AsyncPlayer implements StreamingMediaPlayer.OnCompleteCallback,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, OnBufferUpdateCallback {

	/**
	 * Delay in milliseconds between STREAM_POLL runs. Played time grows by the gap between poll
	 * times, so this sets how finely the 30-second checks are measured.
	 */
	private static final int STREAM_POLL_INTERVAL = 500;
	/**
	 * When the stall count reaches this value, the interrupted callback fires once. streamPoll
	 * then bumps the count past it so the equality test never matches again.
	 */
	private static final int MAX_BUFFERS_BEFORE_INTERRUPT = 4;

	private Context context;
	/**
	 * handler runs on the shared handlerThread and does all prepare, start, reset and release
	 * work. uiHandler runs on the main looper and only launches the report tasks.
	 */
	private final Handler handler, uiHandler = new UiHandler(Looper.getMainLooper());
	private final StreamingMediaPlayer mp = new StreamingMediaPlayer();
	private final FileDataSourceFactory fileDataSourceFactory; 
	private final DBConnectionFactory database;
	private final Logger logger;

	// State
	private volatile boolean isPaused, isSeeking;
	/**
	 * play sets this from its argument, prepare and prepareInPlace force it true, and
	 * RestoreOptions can restore it.
	 */
	private boolean isSuccessive;
	/**
	 * Position of the last early completion. onComplete compares against it to tell a stream that
	 * made progress from one that stopped at the same place again. resetPollStates zeroes it.
	 */
	private long completedPosition;
	/**
	 * Milliseconds, set in onPrepared and zeroed by resetPollStates. getCurrentProgress raises it
	 * to 1 so the division never divides by zero.
	 */
	private int duration;
	/**
	 * Volatile because the poll thread and data-source callbacks write these while callers read
	 * them without the lock.
	 */
	private volatile int currentPosition, bufferPercent;
	private Bitrate preferredBitrate;
	private PlayableSong playableSong;
	/**
	 * Changed through setState under the object lock, except release, which writes it directly
	 * inside its own synchronized block.
	 */
	private State state;
	/**
	 * Set by prepare from whichever data source it chose. It stays null until a prepare has set a
	 * source, and the report tasks read it when they run.
	 */
	private Reporter reporter;

	// Callbacks
	private OnErrorCallback onErrorCallback;
	private On30SecondsPlayedCallback on30SecondsPlayedCallback;
	private On30SecondsRemainingCallback on30SecondsRemainingCallback;
	private OnStoppedCallback onStoppedCallback;
	private OnPlayerInterruptedCallback onPlayerInterruptedCallback;
	private OnStateChangedCallback onStateChangedCallback;

	/**
	 * One thread shared by every AsyncPlayer and started once when the class loads. Each instance
	 * posts to it through its own AsyncHandler, so work for all players runs one message at a
	 * time.
	 */
	private static final HandlerThread handlerThread = new HandlerThread("AsyncPlayer[handlerThread']");
	static { handlerThread.start(); }

	/**
	 * Keeps the application context rather than the one passed in. Options, when present, restore
	 * duration, position, buffer percent and the successive flag; otherwise these start at zero.
	 */
	public AsyncPlayer(Context context, FileDataSourceFactory fileDataSourceFactory,
			RestoreOptions options, DBConnectionFactory database, String logtag) {

		this.context = context.getApplicationContext();
		this.fileDataSourceFactory = fileDataSourceFactory;
		this.database = database;
		this.logger = Logger.getLogger(AsyncPlayer.class.getName() + logtag);
		
		handler = new AsyncHandler(handlerThread.getLooper());
		// Registering this instance routes media player events to onPrepared, onError, onComplete
		// and onInfo below.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);
		mp.setOnCompleteCallback(this);
		mp.setOnInfoListener(this);
		state = State.IDLE;
		preferredBitrate = Bitrate.LOW;

		if (options != null) {
			duration = options.getDuration();
			currentPosition = options.getCurrentPosition();
			bufferPercent = options.getBufferPercent();
			isSuccessive = options.isSuccessive();
		}
	}

	public void setPreferredBitrate(Bitrate bitrate) {
		preferredBitrate = bitrate;
	}

	public void setVolume(float volume) {
		mp.setVolume(volume, volume);
	}

	synchronized public void setPlayableSong(PlayableSong playableSong) {
		this.playableSong = playableSong;

	}

	synchronized public PlayableSong getPlayableSong() {
		return playableSong;
	}

	synchronized public State getState() {
		return state;
	}

	/**
	 * Matches by song id only. If a song is set, p and its song must not be null.
	 */
	synchronized public boolean songEquals(PlayableSong p) {
		return playableSong != null
				&& playableSong.getSong().getSongId() == p.getSong().getSongId();
	}

	/**
	 * The state-changed callback runs while the lock is held, on whichever thread changed the
	 * state: the handler thread, a media player callback, or the caller.
	 */
	synchronized private void setState(State state) {
		State previousState = this.state;
		this.state = state;
		logger.fine("state is now: " + state.name());
		if (onStateChangedCallback != null) {
			onStateChangedCallback.onStateChanged(this, state, previousState);
		}
	}

	/**
	 * Unlike onError, which passes the media player's what and extra, this passes {0, 0}. The
	 * callback is read under the lock but called outside it.
	 */
	private void setError(ErrorCondition error) {
		setState(State.ERROR);
		OnErrorCallback callback;
		synchronized (this) {
			callback = onErrorCallback;
		}
		if (callback != null) {
			callback.onError(this, error, new int[] { 0, 0 });
		}
	}

	private void on30SecondsRemaining() {
		On30SecondsRemainingCallback callback;
		synchronized (this) {
			callback = on30SecondsRemainingCallback;
		}
		if (callback != null) {
			callback.on30SecondsRemaining(this);
		}
	}

	private void onPlayerInterrupted() {
		OnPlayerInterruptedCallback callback;
		synchronized (this) {
			callback = onPlayerInterruptedCallback;
		}
		if (callback != null) {
			callback.onPlayerInterrupted();
		}
	}

	synchronized public boolean isSuccessive() {
		return isSuccessive;
	}

	/**
	 * PAUSED or PREPARED starts right away on the calling thread and begins polling. PREPARING
	 * queues START behind the prepare already running. Any other state sets PREPARING and posts
	 * PLAY, which prepares and then starts. If start throws IllegalStateException, the player is
	 * reset and the state returns to IDLE.
	 */
	synchronized public void play(boolean isSuccessive) {
		if (context == null) {
			logger.severe("No context set! Has the player been released?");
		} else if (playableSong == null) {
			logger.severe("playableSong not set!");
		} else {
			logger.info("playing " + getPlayableSong() + " current state: "
					+ state.name() + ", successive? " + isSuccessive);

			this.isSuccessive = isSuccessive;
			isPaused = false;
			if (state == State.PAUSED || state == State.PREPARED) {
				try {
					mp.start();
					setState(State.PLAYING);
					startPolling();
				} catch (IllegalStateException ise) {
					mp.reset();
					setState(State.IDLE);
				}
			} else if (state == State.PREPARING) {
				// If the running prepare fails, it removes pending START messages, so this one
				// never calls start on a reset player.
				handler.sendEmptyMessage(AsyncHandler.START);
			} else {
				setState(State.PREPARING);
				Message msg = handler.obtainMessage(AsyncHandler.PLAY, context);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Posts PREPARE, which runs prepare without starting, so the state ends at PREPARED and a
	 * later play or resume starts playback.
	 */
	synchronized public void prepare() {
		if (context == null) {
			logger.severe("No context set! Has the player been released?");
		} else if (playableSong == null) {
			logger.warning("playableSong not set!");
		} else {
			isSuccessive = true;
			setState(State.PREPARING);
			Message msg = handler
					.obtainMessage(AsyncHandler.PREPARE, context);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Re-prepares the current song with start requested. The handler seeks back to the position
	 * the media player held just before its reset.
	 */
	synchronized public void prepareInPlace() {
		if (context == null) {
			logger.severe("No context set! Has the player been released?");
		} else if (playableSong == null) {
			logger.warning("playableSong not set!");
		} else {
			isSuccessive = true;
			setState(State.PREPARING);
			Message msg = handler
					.obtainMessage(AsyncHandler.PREPARE_IN_PLACE, context);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Pending messages are dropped, so no queued prepare runs on the released player, and RELEASE
	 * goes to the front of the queue. Clearing the context makes later play and prepare calls
	 * refuse.
	 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		Message msg = handler.obtainMessage(AsyncHandler.RELEASE);
		handler.sendMessageAtFrontOfQueue(msg);
		synchronized (this) {
			state = State.IDLE;
			context = null;
		}
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * isPaused is set even when nothing is playing. A prepare still running then ends as PREPARED
	 * instead of starting, and the next poll ends the poll chain. Returns true only if a playing
	 * player was paused.
	 */
	public boolean pause() {
		boolean didPause = false;
		isPaused = true;
		try {
			if (mp.isPlaying()) {
				mp.start();
				mp.pause();
				didPause = true;
				setState(State.PAUSED);
			}
		} catch (IllegalStateException ise) {
			mp.reset();
			setState(State.IDLE);
		}
		return didPause;
	}

	/**
	 * Returns false outside PAUSED and PREPARED, for example while still preparing. Clearing
	 * isPaused still lets a PLAY that is preparing start when it finishes.
	 */
	synchronized public boolean resume() {
		boolean didResume = false;
		isPaused = false;
		if (state == State.PAUSED || state == State.PREPARED) {
			try {
				mp.start();
				setState(State.PLAYING);
				startPolling();
				didResume = true;
			} catch (IllegalStateException ise) {
				mp.reset();
				setState(State.IDLE);
			}
		}
		return didResume;
	}

	/**
	 * Pending PREPARE, PLAY, PREPARE_IN_PLACE and START messages are dropped, so none of them runs
	 * against the reset player or without a song.
	 */
	synchronized public void stop() {
		handler.removeMessages(AsyncHandler.PREPARE);
		handler.removeMessages(AsyncHandler.PLAY);
		handler.removeMessages(AsyncHandler.PREPARE_IN_PLACE);
		handler.removeMessages(AsyncHandler.START);

		// The song is cleared even when already IDLE, so play and prepare refuse until a new song
		// is set.
		playableSong = null;
		if (state != State.IDLE) {
			boolean stopped = false;
			try {
				// A paused player is stopped too, since isPlaying is false while paused.
				if (mp.isPlaying() || isPaused) {
					logger.info("stopping");
					mp.stop();
					stopped = true;
				}
			} catch (IllegalStateException e) {
				logger.warning("IllegalStateException caught stopping: "
						+ e.getMessage());
			}
			logger.fine("stop result: " + stopped);
			// RESET jumps the queue so the media player is reset before any queued STREAM_POLL
			// runs. The RESET handler also removes pending polls.
			Message msg = handler.obtainMessage(AsyncHandler.RESET);
			handler.sendMessageAtFrontOfQueue(msg);
			// The stop callback and the incomplete report happen only if the player was actually
			// stopped and a prepare had set a reporter.
			if (stopped && onStoppedCallback != null && reporter != null) {
				onStoppedCallback.onStopped(false);
				uiHandler.sendMessage(uiHandler.obtainMessage(UiHandler.REPORT_COMPLETE, false));
			}
			setState(State.IDLE);
		}
	}

	public int getBufferPercent() {
		return bufferPercent;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	synchronized public int getDuration() {
		return duration;
	}

	/**
	 * Integer percentage of the duration played. For example, position 45000 of duration 180000
	 * gives 4500000 / 180000 = 25.
	 */
	public int getCurrentProgress() {
		if (duration < 1) {
			duration = 1;
		}
		return currentPosition * 100 / duration;
	}

	public void seekToBeginning() {
		mp.seekTo(0);
		currentPosition = 0;
	}

	/**
	 * Refuses unless playing or paused. Removing the pending poll keeps streamPoll from
	 * overwriting currentPosition or counting the drag as a stall.
	 */
	public boolean startSeeking() {
		boolean didStartSeeking = true;
		if (!mp.isPlaying() && !isPaused) {
			didStartSeeking = false;
		} else {
			handler.removeMessages(AsyncHandler.STREAM_POLL);
			isSeeking = true;
		}
		return didStartSeeking;
	}

	/**
	 * percent is a share of the duration, and the target must be inside the buffered part. For
	 * example, with duration 200000, percent 30 and bufferPercent 50, it seeks to 60000. With
	 * bufferPercent 30 the seek is refused, because the buffer must exceed the target.
	 */
	public boolean seekTo(int percent) {
		boolean didSeek;
		if (isSeeking && bufferPercent > percent) {
			currentPosition = duration * percent / 100;
			mp.seekTo(currentPosition);
			didSeek = true;
		} else {
			didSeek = false;
		}
		return didSeek;
	}

	/**
	 * Restarts polling whether or not startSeeking succeeded.
	 */
	public void stopSeeking() {
		isSeeking = false;
		startPolling();
	}

	public void setLooping(boolean isLooping) {
		mp.setLooping(isLooping);
	}

	/**
	 * Runs on the handler thread. The listener is called directly, while the server report goes
	 * through uiHandler so its AsyncTask is started from the main thread.
	 */
	private void report30SecondsPlayed() {
		logger.info("30 seconds played!");
		On30SecondsPlayedCallback callback;
		synchronized (this) {
			callback = on30SecondsPlayedCallback;
		}
		if (callback != null) {
			callback.on30SecondsPlayed();
		}
		uiHandler.sendEmptyMessage(UiHandler.REPORT_30_SECS);
	}

	@Override
	public void onBufferUpdate(int bufferPercent) {
		this.bufferPercent = bufferPercent;
		if (logger.isLoggable(Level.INFO) && bufferPercent % 10 == 0) {
			logger.fine("bufferPercent update to: " + bufferPercent);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		logger.warning("error callback, what: " + what + ", extra: " + extra);
		ErrorCondition error = ErrorCondition.ERROR;
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			logger.warning("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			logger.warning("MEDIA_ERROR_SERVER_DIED");
			error = ErrorCondition.MEDIA_ERROR_SERVER_DIED;
		} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			logger.warning("MEDIA_ERROR_UNKNOWN");
		}
		setState(State.ERROR);
		if (onErrorCallback != null) {
			onErrorCallback.onError(this, error, new int[] { what, extra });
		}
		return true;
	}

	@Override
	public void onComplete(MediaPlayer mp, boolean isComplete) {

		long position = (long) mp.getCurrentPosition();
		logger.info("onComplete position: " + position + " completedPosition: "
				+ completedPosition + " isComplete? " + isComplete);

		// Only report a complete if we're complete; otherwise try to resume
		// from the current position
		if (isComplete || position <= completedPosition) {
			logger.info("player complete!");
			setState(State.COMPLETE);
			// RESET goes to the front so the player is reset before any queued poll runs. The UI
			// report passes true to mark a play that reached the end.
			Message msg = handler.obtainMessage(AsyncHandler.RESET);
			handler.sendMessageAtFrontOfQueue(msg);
			uiHandler.sendMessage(uiHandler.obtainMessage(UiHandler.REPORT_COMPLETE, true));
			if (onStoppedCallback != null) {
				onStoppedCallback.onStopped(true);
			}
		} else {
			setState(State.BUFFERING);
			completedPosition = position;
			logger.warning("player complete didn't play to the end; will try to resume...");
			synchronized (this) {
				// context is read under the lock because release clears it.
				Message msg = handler.obtainMessage(AsyncHandler.PREPARE_IN_PLACE, context);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Removing first keeps at most one poll pending, so repeated calls from play, resume,
	 * stopSeeking and streamPoll do not stack extra poll chains.
	 */
	private void startPolling() {
		handler.removeMessages(AsyncHandler.STREAM_POLL);
		handler.sendEmptyMessageDelayed(AsyncHandler.STREAM_POLL,
				STREAM_POLL_INTERVAL);
	}

	/**
	 * Blocking network request for the logged-in user's key. It runs only from prepare on the
	 * handler thread.
	 */
	private StreamKey getStreamKey(Context context, long songId, Bitrate bitrate) throws FaultCode, JSONException, IOException {
		long userId = UserManager.getInstance().getLoggedInUser(context).getUserId();
		StreamKey streamKey = new APIRequestHandler<StreamKey>().execute(context, new GetStreamKey(songId, userId, bitrate, false));
		return streamKey;
	}

	/**
	 * Sources are tried in order: a local file source, then the caching source, then the stream
	 * server URL. A stream key is fetched only when there is no local file and the song carries no
	 * key. A SocketException while setting the source, or a StorageException from prepare, falls
	 * back to streaming direct. Returns false if it failed, which it has then reported.
	 */
	private boolean prepare(Context context, boolean shouldStart) {
		PlayableSong ps = getPlayableSong();
		long songId = ps.getSong().getSongId();
		boolean shouldStreamDirect = false;
		Bitrate bitrate;

		synchronized (this) {
			bitrate = preferredBitrate;
		}

		try {
			StreamKey streamKey = ps.getStreamKey();
			try {
				// A null result means there is no local file for this song and bitrate, so a
				// remote source is used.
				ChannelDataSource ds = fileDataSourceFactory.getFileDataSource(context, songId, bitrate, this);

				if (ds != null) {
					mp.setDataSource(ds);
					setReporter(ds.getReporter());
				} else {
					if (streamKey == null) {
						streamKey = getStreamKey(context, songId, bitrate);
						if (streamKey.streamKey.contentEquals("null")) {
							logger.severe("Server gave us null stream key!");
						}
						// The bitrate the server returns replaces the requested one and is what
						// the log line below shows.
						bitrate = streamKey.bitrate;
					}
					if (CachingDataSource.isCacheEnabled(context,
							database)) {
						ChannelDataSource cachingDataSource = new CachingDataSource(context,
								ps.getSong(), streamKey, this, database);
						mp.setDataSource(cachingDataSource);
						setReporter(cachingDataSource.getReporter());
					} else {
						mp.setDataSource(streamKey.getStreamServerUrl(), this);
						setReporter(new StreamServerReporter(streamKey));
					}
				}
			} catch (SocketException skt) {
				shouldStreamDirect = true;
				logger.warning("SocketException caught setting data source: "
						+ skt.getMessage() + ", will stream direct instead");
			}

			if (!shouldStreamDirect) {
				try {
					logger.info("preparing " + getPlayableSong() + " ("
							+ bitrate.name() + ") ...");
					mp.prepare();
				} catch (StorageException ste) {
					shouldStreamDirect = true;
					logger.warning("there's a problem writing to disk! Going to stream directly from the stream server instead: " + ste.getMessage());
				}
			}

			if (shouldStreamDirect) {
				mp.reset();
				mp.setDataSource(streamKey.getStreamServerUrl(), this);
				setReporter(new StreamServerReporter(streamKey));
				mp.prepare();
				logger.fine("(streaming direct) prepare returned...");
			}
			
			// isPaused is checked only now, so a pause during preparation leaves the state
			// PREPARED instead of starting playback.
			if (shouldStart && !isPaused()) {
				mp.start();
				setState(State.PLAYING);
				startPolling();
			} else {
				setState(State.PREPARED);
			}
			return true;
		} catch (Exception e) {
			logger.warning("caught " + e.getClass().getSimpleName()
					+ " preparing async: " + e.getMessage());
			// Drops a START queued by play so it cannot call start on the player being reset.
			handler.removeMessages(AsyncHandler.START);
			mp.reset();
			if (e instanceof RangeRequestException) {
				setError(ErrorCondition.RANGE_REQUEST_FAILED);
			} else if (e instanceof NoContentException) {
				setError(ErrorCondition.NO_CONTENT);
			} else if (e instanceof FaultCode) {
				setError(convertFaultCode((FaultCode)e));
			} else if (e instanceof JSONException) {
				setError(ErrorCondition.STREAM_KEY_FAILED);
			} else if (e instanceof UnknownHostException) {
				setError(ErrorCondition.UNKNOWN_HOST);
			} else if (e instanceof HttpException) {
				HttpException httpException = (HttpException)e;
				int httpErrorCode = httpException.getCode();
				if (httpErrorCode == 404) {
					setError(ErrorCondition.NO_FILE_FOUND);
				} else if (httpErrorCode == 400) {
					setError(ErrorCondition.STREAM_KEY_EXPIRED);
				} else {
					setError(ErrorCondition.CONNECTION_FAILED);
				}
			} else if (shouldStreamDirect) {
				setError(ErrorCondition.CONNECTION_FAILED);
			} else { // fall-through case
				setError(ErrorCondition.CANT_READ_FILE);
				logger.log(Level.SEVERE, "Caught unexpected exception of type [" + e.getClass().getName() + "] while preparing song.", e);
				StringBuilder trace = new StringBuilder();
				for (StackTraceElement t : e.getStackTrace()) {
					trace.append("[").append(t.getFileName()).append("::").append(t.getLineNumber()).append("]  ").append(t.getMethodName()).append("()\n");
				}
				logger.log(Level.SEVERE, "Stack Trace:\n"+trace.toString());
			}
		}
		return false;
	}

	@Override
	synchronized public void onPrepared(MediaPlayer mp) {
		logger.info("prepared!");
		duration = mp.getDuration();
	}

	private synchronized void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * Any code not listed here maps to STREAM_KEY_FAILED.
	 */
	private ErrorCondition convertFaultCode(FaultCode fc) {
		ErrorCondition condition;
		switch (fc.getCode()) {
			case 34:
				condition = ErrorCondition.VIP_EXPIRED;
				break;
			case 0x10000:
				condition = ErrorCondition.FREE_MODE_DISABLED;
				break;
			case 0x20000:
				condition = ErrorCondition.TRIAL_PLAYS_EXCEEDED;
				break;
			case 0x20001:
				condition = ErrorCondition.TRIAL_EXPIRED;
				break;
			case 0x1FFFF:
				condition = ErrorCondition.TRIAL_REQUIRED_NOT_STARTED;
				break;
			default:
				condition = ErrorCondition.STREAM_KEY_FAILED;
		}
		return condition;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		logger.info("info callback what: " + what + " extra: " + extra);
		if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
			logger.info("MEDIA_INFO_BAD_INTERLEAVING");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			logger.info("MEDIA_INFO_BUFFERING_END");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			logger.info("MEDIA_INFO_BUFFERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
			logger.info("MEDIA_INFO_METADATA_UPDATE");
		} else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			logger.info("MEDIA_INFO_NOT_SEEKABLE");
		}
		return false;
	}

	/**
	 * A single object receives all six kinds of callback.
	 */
	public void setCallbacks(PlayerCallbacks callbacks) {
		onStoppedCallback = callbacks;
		onErrorCallback = callbacks;
		on30SecondsPlayedCallback = callbacks;
		onPlayerInterruptedCallback = callbacks;
		onStateChangedCallback = callbacks;
		on30SecondsRemainingCallback = callbacks;
	}

	public void setOnStoppedCallback(OnStoppedCallback callback) {
		onStoppedCallback = callback;

	}

	public void setOnErrorCallback(OnErrorCallback callback) {
		onErrorCallback = callback;
	}

	public void setOn30SecondsRemainingCallback(On30SecondsRemainingCallback callback) {
		on30SecondsRemainingCallback = callback;
	}

	synchronized public void setOn30SecondsPlayedCallback(On30SecondsPlayedCallback callback) {
		on30SecondsPlayedCallback = callback;
	}

	synchronized public void setOnPlayerInterruptedCallback(OnPlayerInterruptedCallback callback) {
		onPlayerInterruptedCallback = callback;
	}

	public void setOnStateChangedCallback(OnStateChangedCallback callback) {
		onStateChangedCallback = callback;
	}
	
	/**
	 * AsyncTask must be created and executed on the main thread, so the report tasks are launched
	 * from this main-looper handler.
	 */
	private class UiHandler extends Handler {
		public static final int REPORT_30_SECS = 0;
		public static final int REPORT_COMPLETE = 1;
		
		public UiHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REPORT_30_SECS) {
				new Report30SecondsTask().execute();
			} else if (msg.what == REPORT_COMPLETE) {
				// msg.obj is true when onComplete found the song finished and false when stop cut
				// it short.
				new ReportCompleteTask().execute((Boolean)msg.obj);
			}
		}		
	}
	
	/**
	 * Reads reporter when it runs, so it uses the source chosen by the latest prepare. It
	 * increments the trial play count before sending the 30-second report.
	 */
	private class Report30SecondsTask extends AsyncTask<Void,Void,Void> {

		@Override
		public Void doInBackground(Void... v) {
			if (reporter == null) {
				logger.warning("reporter for 30 secs is null");
			} else {
				TrialModel.getInstance(context)
						  .optIncrementTrialNumPlays(context);
				reporter.report30Seconds(context);
			}
			return null;
		}
		
	}
	
	private class ReportCompleteTask extends AsyncTask<Boolean,Void,Void> {

		@Override
		public Void doInBackground(Boolean... params) {
			if (reporter == null) {
				logger.warning("reporter for complete is null");
			} else {
				reporter.reportComplete(context, params[0]);
			}
			return null;
		}
		
	}

	public interface On30SecondsPlayedCallback {
		void on30SecondsPlayed();
	}

	public interface On30SecondsRemainingCallback {
		void on30SecondsRemaining(AsyncPlayer player);
	}

	public interface OnErrorCallback {
		void onError(AsyncPlayer player, ErrorCondition error, int[] errorCode);
	}

	public interface OnStoppedCallback {
		void onStopped(boolean isComplete);
	}

	public interface OnPlayerInterruptedCallback {
		void onPlayerInterrupted();
	}

	public interface OnStateChangedCallback {
		void onStateChanged(AsyncPlayer player, State newState, State oldState);
	}

	/**
	 * Handles every message on the shared handler thread. Its counters are touched only there,
	 * while the outer player fields are also written by other threads.
	 */
	private class AsyncHandler extends Handler {

		public final static int PLAY = 0;
		public final static int PREPARE = 1;
		public final static int START = 2;
		public final static int STREAM_POLL = 3;
		public final static int RESET = 4;
		public final static int RELEASE = 5;
		public final static int PREPARE_IN_PLACE = 6;

		private boolean isBuffering, hasReported30Secs;
		private int lastPosition, timesBuffered;
		/**
		 * at30SecsRemaining is -1 until the 30-seconds-remaining callback fires; then it holds the
		 * position where it fired.
		 */
		private long at30SecsRemaining = -1, millisPlayed, lastPollTime;

		public AsyncHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == START) {
				try {
					mp.start();
					setState(State.PLAYING);
					// Polls at once with the current uptime, which starts the poll chain.
					streamPoll(SystemClock.uptimeMillis());
				} catch (IllegalStateException ise) {
					logger.severe("IllegalStateException starting player, current state \""
							+ getState().name() + "\", message: " + ise.getMessage());
				}
			} else if (msg.what == STREAM_POLL) {
				// getWhen is the time the message was scheduled for, so played time adds up
				// scheduled intervals rather than real delays.
				streamPoll(msg.getWhen());
			} else if (msg.what == RESET) {
				removeMessages(STREAM_POLL);
				logger.fine("got call to reset");
				mp.reset();
				logger.fine("reset!");
			} else if (msg.what == RELEASE) {
				removeMessages(STREAM_POLL);
				// A paused player is stopped before release, matching the check in stop.
				if (mp.isPlaying() || isPaused) {
					mp.stop();
				}
				mp.release();
			} else if (msg.what == PLAY || msg.what == PREPARE) {
				// PLAY and PREPARE start a new song, so all counters and positions begin from
				// zero.
				resetPollStates();
				prepare((Context) msg.obj, msg.what == PLAY);
			} else if (msg.what == PREPARE_IN_PLACE) {
				// Capture the position before reset() clears it. Then re-prepare, always with
				// start requested, and seek back if that succeeded. The poll counters are not
				// reset here, so played time and buffering counts carry over across the resume.
				int oldPosition = mp.getCurrentPosition();
				mp.reset();
				if (prepare((Context)msg.obj, true)) {
					mp.seekTo(oldPosition);
				}
			}
		}

		/**
		 * Clears both the handler counters and the shared outer fields. at30SecsRemaining is not
		 * cleared here; streamPoll clears it once the position falls below the stored value.
		 */
		private void resetPollStates() {
			lastPosition = 0;
			timesBuffered = 0;
			lastPollTime = 0;
			millisPlayed = 0;
			hasReported30Secs = false;
			isBuffering = false;
			bufferPercent = 0;
			currentPosition = 0;
			duration = 0;
			completedPosition = 0;
		}

		/**
		 * While paused or seeking it only zeroes lastPollTime and does not reschedule, so the
		 * chain ends until resume, play or stopSeeking restarts it. The zero keeps the first poll
		 * afterwards from adding the idle gap to played time.
		 */
		private void streamPoll(long pollTime) {
			if (isPaused || isSeeking) {
				lastPollTime = 0;
			} else {
				currentPosition = mp.getCurrentPosition();

				// An unchanged, nonzero position while the player reports playing counts as a
				// stall. isBuffering makes each stall count only once.
				if (currentPosition == lastPosition && currentPosition > 0) {
					if (!isBuffering && mp.isPlaying()) {
						isBuffering = true;
						timesBuffered++;
						setState(State.BUFFERING);
					}
				} else {
					if (isBuffering) {
						isBuffering = false;
						setState(State.PLAYING);
					}

					// Example: lastPollTime 1000 and pollTime 1500 add 500. About 61 polls with
					// moving positions pass the 30000 threshold.
					if (lastPollTime > 0) {
						millisPlayed += (pollTime - lastPollTime);
					}

					if (!hasReported30Secs && millisPlayed > 30000) {
						report30SecondsPlayed();
						hasReported30Secs = true;
					}

					currentPosition = mp.getCurrentPosition();
					// A position below the stored mark, after a seek back or a loop, re-arms the
					// 30-seconds-remaining callback.
					if (at30SecsRemaining > currentPosition) {
						at30SecsRemaining = -1;
					}

					// Example: with duration 200000 this fires on the first poll at or past
					// 170000. Looping players never fire it.
					if (currentPosition >= duration - 30000
							&& at30SecsRemaining == -1 && !mp.isLooping()) {
						at30SecsRemaining = currentPosition;
						on30SecondsRemaining();
					}

				}
				// With the limit of 4, this fires on the fourth stall. The increment to 5 means
				// later stalls keep counting but never match again.
				if (timesBuffered == MAX_BUFFERS_BEFORE_INTERRUPT) {
					onPlayerInterrupted();
					timesBuffered++;
				}
				lastPosition = currentPosition;
				lastPollTime = pollTime;
				startPolling();
			}
		}
	}
}
