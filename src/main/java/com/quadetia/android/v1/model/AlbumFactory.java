package com.quadetia.android.v1.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory class which builds Albums from rows holding albumId, albumName, artistId, artistName
 * and coverArtFilename.
 */
public class AlbumFactory {

    private static final String ALBUM_ID = "albumId";
    private static final String ALBUM_NAME = "albumName";
    private static final String ARTIST_ID = "artistId";
    private static final String ARTIST_NAME = "artistName";
    private static final String COVER_ART_FILENAME = "coverArtFilename";

    /**
     * Builds the album of the cursor's current row.
     */
    public Album build(Cursor from) {
        return new Album(from.getLong(from.getColumnIndex(ALBUM_ID)),
                from.getString(from.getColumnIndex(ALBUM_NAME)),
                from.getLong(from.getColumnIndex(ARTIST_ID)),
                from.getString(from.getColumnIndex(ARTIST_NAME)),
                from.getString(from.getColumnIndex(COVER_ART_FILENAME)));
    }

    /**
     * Reads every row from the first and leaves the cursor open.
     */
    public List<Album> buildAll(Cursor from) {
        final List<Album> albums = new ArrayList<Album>();
        if (from.moveToFirst()) {
            do {
                albums.add(build(from));
            } while (from.moveToNext());
        }
        return albums;
    }
}
