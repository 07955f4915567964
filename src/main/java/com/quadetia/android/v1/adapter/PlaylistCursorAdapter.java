package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.quadetia.android.v1.model.PlaylistFactory;
import com.quadetia.android.v1.view.PlaylistView;

/**
 * Shows the rows of a playlists cursor as PlaylistViews.
 */
public class PlaylistCursorAdapter extends CursorAdapter {

    private final PlaylistFactory playlistFactory = new PlaylistFactory();

    public PlaylistCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    /**
     * The screens manage each cursor they hand over, so the one replaced is left open for them:
     * closed here, it would fail the requery of the screen's restart.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new PlaylistView(context, playlistFactory.build(cursor));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((PlaylistView) view).convert(playlistFactory.build(cursor));
    }
}
