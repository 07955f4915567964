package com.quadetia.android.lib.queue;

import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Broadcast;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.lib.player.PlayableSong;
import com.quadetia.android.lib.player.datasource.FileDataSourceFactory;
import com.quadetia.android.lib.queue.behaviors.BroadcastBehavior;
import com.quadetia.android.lib.queue.behaviors.QueueBehavior;
import com.quadetia.android.lib.queue.behaviors.QueueBehaviorCallbacks;
import com.quadetia.android.v1.player.datasource.FileDataSourceFactoryImpl;
import com.quadetia.android.v1.util.CurrentSong;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Queue controller for dealing with various instances of playlists.
 *
 */
public class QueueController implements QueueBehaviorCallbacks {

    private static final Logger logger = Logger.getLogger(QueueController.class.getName());
    @GuardedBy("this") private QueueBehavior currentBehavior;
    @GuardedBy("this") private final SongQueue queue = new SongQueue();

    @GuardedBy("this") private AsyncPlayer currentPlayer;
    @GuardedBy("this") private AsyncPlayer prefetchPlayer;
    /**
     * Kept so that every player and behavior created later uses the same Context.
     */
    private Context context;

    /**
     * Queue constructor
     *
     */
    public QueueController(Context context) {
        this.context = context;
    }

    /**
     * Create a new Player.
     *
     * @return A new player tagged with a short random ID
     */
    private AsyncPlayer createPlayer() {
        final FileDataSourceFactory fileDataSourceFactory = new FileDataSourceFactoryImpl();
        // Keeps the first 7 characters of the UUID string, which are all hex digits because its
        // first hyphen sits at index 8.
        final String uniqueID = UUID.randomUUID().toString().substring(0, 7);

        return new AsyncPlayer(context, fileDataSourceFactory, null, new DBOpenHelper(), uniqueID);
    }

    /**
     * Get the current <code>AsyncPlayer</code> (if there is one) in the Queue.
     *
     * @return {@link AsyncPlayer} that is currently used for song playback.
     */
    private synchronized AsyncPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Gets or initializes the main <code>AsyncPlayer</code> player in the Queue.
     *
     * @return {@link AsyncPlayer} that is currently used for song playback.
     */
    private synchronized AsyncPlayer getOrCreateCurrentPlayer() {
        // Created lazily on first use, then kept and reused for every later song.
        if (currentPlayer == null) {
            currentPlayer = createPlayer();
        }

        return currentPlayer;
    }

    /**
     * Get the prefetch player (if there is one).
     *
     * @return {@link AsyncPlayer} used for song prefetch, or null.
     */
    private synchronized AsyncPlayer getPrefetchPlayer() {
        return prefetchPlayer;
    }

    /**
     * Gets or initializes the prefetch <code>AsyncPlayer</code> player in the Queue.
     *
     * @return {@link AsyncPlayer} that is currently used for song prefetch.
     */
    private synchronized AsyncPlayer getOrCreatePrefetchPlayer() {
        if (prefetchPlayer == null) {
            prefetchPlayer = createPlayer();
        }

        return prefetchPlayer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onStartPlayback(final PlayableSong song) {
        if (song == null) {
            logger.log(Level.WARNING, this.getClass().getSimpleName() + ": onStartPlayback() called with a null current song; ignoring.");
        } else {
            final AsyncPlayer player = getOrCreateCurrentPlayer();
            // Stops only when a different song ID is loaded. Starting the same song again reuses
            // the player without stopping it first.
            if (player.getPlayableSong() != null && player.getPlayableSong().getSong().getSongId() != song.getSong().getSongId()) {
                player.stop();
            }

            player.setPlayableSong(song);
            player.play(true);
            // Shown as v1 QueueService shows the song it plays.
            CurrentSong.setSong((Song) song.getSong());
            context.sendBroadcast(new Intent("com.quadetia.action.NOW_PLAYING").putExtra("songExtra", (Song) song.getSong()));
            logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": onStartPlayback() called for songID [" + song.getSong().getSongId() + "]");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onStartPrefetch(final PlayableSong song) {
        // Unlike onStartPlayback, there is no null check here, so song must be non-null.
        final AsyncPlayer player = getOrCreatePrefetchPlayer();
        // Stops and re-prepares only when the requested song differs from the one already
        // prefetched. A repeated call for the same ID leaves the prepared player alone.
        if (player.getPlayableSong() == null || player.getPlayableSong().getSong().getSongId() != song.getSong().getSongId()) {
           player.stop();
           player.setPlayableSong(song);
           player.prepare();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopPlayback() {
        // Stop the main audio stream if it is playing.
        final AsyncPlayer player = getCurrentPlayer();
        // No player is created just to stop it, so before the first playback this does nothing.
        if (player != null) {
            player.stop();
        }
    }

   /**
     * Changes the behavior of the Queue. For example from a Playlist to a
     * Broadcast.
     *
     * @param newBehavior - The requested Behavior.
     * @return Returns the old Behavior that was switched away from.
     */
    private QueueBehavior changeBehavior(QueueBehavior newBehavior) {
        // The old behavior is stopped before the new one is attached, so two behaviors never run
        // on the queue at once.
        if (currentBehavior != null) {
            currentBehavior.stop();
        }
        // The queue is attached before start(), so the new behavior already has it when it starts.
        newBehavior.setActiveQueue(queue);
        final QueueBehavior oldBehavior = currentBehavior;
        currentBehavior = newBehavior;
        currentBehavior.start();
        return oldBehavior;
    }

    /**
     * Join a Broadcast. This will change the Queue behavior to a Broadcast.
     *
     * {@param broadcast} - The broadcast model to switch to.
     * {@param user} - The user joining the Broadcast
     */
    public void joinBroadcast(final Broadcast broadcast, final User user) {
        // A null broadcast or user is logged and ignored, and the current behavior stays in place.
        if (broadcast == null || user == null) {
            logger.log(Level.WARNING, this.getClass().getSimpleName()
                    + ": Broadcast [" + broadcast + "] or User [" + user + "] was passed as null to joinBroadcast(); ignoring.");
        } else {
            final BroadcastBehavior bcastBehavior = new BroadcastBehavior(context, this);
            bcastBehavior.setBroadcast(broadcast, user.getUserID());
            changeBehavior(bcastBehavior);
        }
    }
}
