package com.quadetia.android.lib.player.callbacks;

/**
 * Callback fired when the size of the song cache has been determined.
 */
public interface OnSongCacheSizeDeterminedCallback {

    /**
     * Fired when the size of the cache has been determined.
     *
     * @param totalCacheSize long bytes in the cache.
     */
    void onSongCacheSizeDetermined(final long totalCacheSize);

}
