package com.quadetia.android.lib.util.image;

/**
 * Used to run a callback when an art cache has been cleared.
 *
 */
public interface OnArtCacheClearedCallback {
    /**
     * Runs when an art cache has been cleared on a worker thread.
     * @param success True if the cache size is less than or equal to the desired
     *        size at the end of the operation.
     * @param bytesInCache The number of bytes remaining in cache.
     */
    public void onArtCacheCleared(boolean success, long bytesInCache);
}
