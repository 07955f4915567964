package com.quadetia.android.v1.model;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.model.ModelFactory;
import com.quadetia.android.lib.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A factory class which builds Songs from database rows and from the song objects of the APIs.
 */
public class SongFactory implements ModelFactory<Song> {

    /**
     * The columns Song(Cursor) requires. The library and offline columns are optional there and
     * absent here.
     */
    private static final String[] SONG_COLUMNS = { "songId", "songName", "artistId", "artistName",
            "albumId", "albumName", "coverArtFilename", "isLowBitrateAvailable", "flags" };

    /**
     * Builds the song of the cursor's current row.
     */
    @Override
    public Song build(Cursor from) {
        return new Song(from);
    }

    /**
     * Builds a song from a Quadetia API song object (songID, songName, artistID, artistName,
     * albumID, albumName, coverArtFilename, isLowBitrateAvailable, flags).
     */
    @Override
    public Song build(JSONObject from) throws JSONException {
        return build(from.getLong("songID"), from.getString("songName"), from.getLong("artistID"),
                from.getString("artistName"), from.getLong("albumID"), from.getString("albumName"),
                from.getString("coverArtFilename"), from.getBoolean("isLowBitrateAvailable"),
                from.getInt("flags"));
    }

    /**
     * Reads every row from the first, whatever the cursor's position, and leaves the cursor open.
     * @return an ArrayList of the rows' songs, or null for a null cursor
     */
    @Override
    public List<Song> buildAll(Cursor from) {
        if (from == null) {
            return null;
        }
        final List<Song> songs = new ArrayList<Song>();
        if (from.moveToFirst()) {
            do {
                songs.add(build(from));
            } while (from.moveToNext());
        }
        return songs;
    }

    @Override
    public List<Song> buildAll(JSONArray from) throws JSONException {
        final List<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < from.length(); i++) {
            songs.add(build(from.getJSONObject(i)));
        }
        return songs;
    }

    /**
     * Builds songs from Cowbell API song objects (SongID, Name, ArtistID, ArtistName, AlbumID,
     * AlbumName, CoverArtFilename, IsLowBitrateAvailable "1" or "0", Flags), the keys the Cowbell
     * sync tasks read. The objects carry every field, so the client is not called.
     */
    public List<Song> buildAll(JSONArray from, CowbellClient client) throws JSONException {
        final List<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < from.length(); i++) {
            final JSONObject song = from.getJSONObject(i);
            songs.add(build(song.getLong("SongID"), song.getString("Name").trim(),
                    song.getLong("ArtistID"), song.getString("ArtistName").trim(),
                    song.getLong("AlbumID"), song.getString("AlbumName").trim(),
                    song.getString("CoverArtFilename").trim(),
                    song.getString("IsLowBitrateAvailable").equals("1"), song.getInt("Flags")));
        }
        return songs;
    }

    /**
     * The API objects carry no library flags. Song(Cursor) leaves the shared my music and
     * favorite state of the id as it is when those columns are absent, where Song's full
     * constructor would overwrite it, so the song is built from a one-row cursor.
     */
    private Song build(long songId, String songName, long artistId, String artistName, long albumId,
            String albumName, String coverArtFilename, boolean isLowBitrateAvailable, int flags) {
        final MatrixCursor row = new MatrixCursor(SONG_COLUMNS, 1);
        row.addRow(new Object[] { songId, songName, artistId, artistName, albumId, albumName,
                coverArtFilename, isLowBitrateAvailable ? 1 : 0, flags });
        row.moveToFirst();
        final Song song = build(row);
        row.close();
        return song;
    }
}
