package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * Shows the rows of a subscribed_playlists cursor as PlaylistViews.
 */
public class SubscribedPlaylistCursorAdapter extends PlaylistCursorAdapter {

    public SubscribedPlaylistCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }
}
