package com.quadetia.android.v1.model;

import android.database.Cursor;

import com.quadetia.android.lib.model.ModelFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A factory class which builds Artists from rows holding artistId and artistName, or from the
 * server's artists (artistID, artistName).
 */
public class ArtistFactory implements ModelFactory<Artist> {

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

    public Artist build(JSONObject from) throws JSONException {
        return new Artist(from.getLong("artistID"), from.getString("artistName"));
    }

    public List<Artist> buildAll(JSONArray from) throws JSONException {
        final List<Artist> artists = new ArrayList<Artist>();
        for (int i = 0; i < from.length(); i++) {
            artists.add(build(from.getJSONObject(i)));
        }
        return artists;
    }
}
