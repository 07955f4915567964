package com.quadetia.android.lib.util.image;

import android.graphics.Bitmap;

/**
 * An interface that allows classes to receive and swap album art in a UI.
 *
 */
public interface ArtHolder {
    
    /**
     * Tells the ArtHolder to change its album art. When the art is loaded on the
     * worker thread, this method is posted to the main thread.
     * 
     * @param bm The bitmap to use for the album art. May be null if it could not be loaded.
     * @param filename The filename of the album art.
     * @param postSwap True when bm was just downloaded and cached, false when it
     *        came from the memory or disk cache.
     */
    public void changeAlbumArt(Bitmap bm, String filename, boolean postSwap);
}
