package com.quadetia.android.lib.queue.behaviors;

import com.quadetia.android.lib.player.PlayableSong;

/**
 * Methods used internally by behaviors.
 *
 */
public interface QueueBehaviorCallbacks {

    /**
     * Start prefetch for next song of the {@link SongQueue}.
     *
     * @param song The next {@link PlayableSong} to be prefetched.
     */
    public void onStartPrefetch(PlayableSong song);

    /**
     * Starts playback immediately for the given {@link PlayableSong}.
     *
     * @param song The next {@link PlayableSong} to be played.
     */
    public void onStartPlayback(PlayableSong song);

    /**
     * Stops the current playback.
     */
    public void onStopPlayback();
}
