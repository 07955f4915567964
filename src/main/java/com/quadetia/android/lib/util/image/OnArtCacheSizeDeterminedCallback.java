package com.quadetia.android.lib.util.image;

/**
 * Used to run a callback when the size of an art cache has been determined.
 *
 */
public interface OnArtCacheSizeDeterminedCallback {
    /**
     * Runs when an art cache size has been determined on a worker thread.
     * @param bytesInCache The number of bytes in the cache
     */
    public void onArtCacheSizeDetermined(long bytesInCache);
}
