/*
 * Gets the song cache's minimum and current limit from CachingDataSource, each through a new
 * DBOpenHelper. The maximum is set at ten minimums, which gives the slider ten positions.
 */
package com.quadetia.android.v1.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.player.datasource.CachingDataSource;

/**
 * The song cache's size limit, from the cache's minimum up to ten times it.
 */
public class SongCachePreference extends CacheSizePreference {

    public SongCachePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected long minimumBytes() {
        // Called again by maximumBytes and by the dialog's setup, so each call makes its own
        // DBOpenHelper.
        return CachingDataSource.minimumCacheSize(getContext(), new DBOpenHelper());
    }

    @Override
    protected long maximumBytes() {
        // Ten minimums make the slider's max 10 - 1 = 9, which spans one to ten minimums.
        return 10 * minimumBytes();
    }

    @Override
    protected long currentBytes() {
        return CachingDataSource.getCacheMaxBytes(getContext(), new DBOpenHelper());
    }
}
