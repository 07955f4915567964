package com.quadetia.android.v1.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory class which builds Artists from rows holding artistId and artistName.
 */
public class ArtistFactory {

    private static final String ARTIST_ID = "artistId";
    private static final String ARTIST_NAME = "artistName";

    /**
     * Builds the artist of the cursor's current row.
     */
    public Artist build(Cursor from) {
        return new Artist(from.getLong(from.getColumnIndex(ARTIST_ID)),
                from.getString(from.getColumnIndex(ARTIST_NAME)));
    }

    /**
     * Reads every row from the first and leaves the cursor open.
     */
    public List<Artist> buildAll(Cursor from) {
        final List<Artist> artists = new ArrayList<Artist>();
        if (from.moveToFirst()) {
            do {
                artists.add(build(from));
            } while (from.moveToNext());
        }
        return artists;
    }
}
