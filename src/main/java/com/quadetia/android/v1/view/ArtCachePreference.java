/*
 * Feeds CacheSizePreference the art cache's bounds and its current limit. The bounds come from
 * ImageCache constants, and the limit comes from DrawableManager. The slider therefore moves in
 * steps of CACHE_SD_MINIMUM_BYTES.
 */
package com.quadetia.android.v1.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.lib.util.image.ImageCache;
import com.quadetia.android.v1.ApplicationState;

/**
 * The album-art cache's size limit on the SD card, within the limits of its ImageCache.
 */
public class ArtCachePreference extends CacheSizePreference {

    public ArtCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected long minimumBytes() {
        return ImageCache.CACHE_SD_MINIMUM_BYTES;
    }

    @Override
    protected long maximumBytes() {
        return ImageCache.CACHE_SD_MAX_BYTES;
    }

    /**
     * Sets the slider's starting position as current divided by minimum, minus one.
     */
    @Override
    protected long currentBytes() {
        return DrawableManager.getInstance(ApplicationState.getInstance()).getCacheMaxBytes();
    }
}
