package com.quadetia.android.lib.player.callbacks;

/**
 * Callback fired when the player attempts to clear its song cache.
 */
public interface OnSongCacheClearedCallback {

    /**
     * Fired when the song cache has been cleared (or not).
     *
     * @param wasCleared Boolean true if the cache was cleared.
     * @param bytesFreed long bytes freed.
     */
    void onSongCacheCleared(final boolean wasCleared, final long bytesFreed);

}
