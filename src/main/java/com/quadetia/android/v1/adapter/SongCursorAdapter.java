package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.view.SongView;

/**
 * Shows a song cursor as SongView rows. With the indexer on, fast scrolling jumps by the first
 * letter of the song name (column 1), so it is only turned on for a list sorted by name. While
 * editable, each row shows its remove button.
 */
public class SongCursorAdapter extends CursorAdapter implements SectionIndexer {

    private static final Object[] NO_SECTIONS = new Object[0];

    private final AlphabetIndexer indexer;
    private boolean isIndexerEnabled;
    private boolean isEditable;

    public SongCursorAdapter(Context context, Cursor c, boolean isOffline, boolean indexerEnabled) {
        super(context, c);
        indexer = new AlphabetIndexer(c, 1, " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        isIndexerEnabled = indexerEnabled;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((SongView) view).convert(new Song(cursor), isEditable);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new SongView(context).convert(new Song(cursor), isEditable);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        indexer.setCursor(cursor);
    }

    public void setIndexerEnabled(boolean indexerEnabled) {
        isIndexerEnabled = indexerEnabled;
    }

    public void toggleEditable() {
        isEditable = !isEditable;
    }

    public int getPositionForSection(int section) {
        return isIndexerEnabled ? indexer.getPositionForSection(section) : 0;
    }

    public int getSectionForPosition(int position) {
        return isIndexerEnabled ? indexer.getSectionForPosition(position) : 0;
    }

    public Object[] getSections() {
        return isIndexerEnabled ? indexer.getSections() : NO_SECTIONS;
    }
}
