/*
 * Compiles the three inserts once against the given database and reuses them for every song. A
 * caller binds one song's values, executes, and may clear the bindings before binding the next.
 * When done, the caller closes the loader, which releases the statements but leaves the database
 * open. Because bind fills all three statements from one set of values, one bind and one execute
 * cover the song, its artist and its album.
 */
package com.quadetia.android.v1.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Writes a song with its artist and album: one songs, artists and albums row each, so the queries
 * that join the three find it. Every insert is INSERT OR IGNORE, so an existing row is kept.
 */
public class DBSongLoader {

    private static final String INSERT_SONGS_SQL =
            "INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";

    private static final String INSERT_ARTISTS_SQL =
            "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";

    private static final String INSERT_ALBUMS_SQL =
            "INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";

    private final SQLiteStatement songsStatement;
    private final SQLiteStatement artistsStatement;
    private final SQLiteStatement albumsStatement;

    public DBSongLoader(final SQLiteDatabase db) {
        songsStatement = db.compileStatement(INSERT_SONGS_SQL);
        artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
        albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
    }

    public void bind(final long songId, final String songName, final boolean isLowBitrateAvailable,
            final int flags, final long artistId, final String artistName, final long albumId,
            final String albumName, final String coverArtFilename) {
        // The same artistId goes into the song row here and the album row below, which is what
        // lets the song, album and artist rows join up; Android's bindString rejects null, so
        // every name and the cover filename must be set.
        songsStatement.bindLong(1, songId);
        songsStatement.bindString(2, songName);
        songsStatement.bindLong(3, artistId);
        songsStatement.bindLong(4, albumId);
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        songsStatement.bindLong(5, isLowBitrateAvailable ? 1 : 0);
        songsStatement.bindLong(6, flags);
        artistsStatement.bindLong(1, artistId);
        artistsStatement.bindString(2, artistName);
        albumsStatement.bindLong(1, albumId);
        albumsStatement.bindLong(2, artistId);
        albumsStatement.bindString(3, albumName);
        albumsStatement.bindString(4, coverArtFilename);
    }

    public void execute() {
        songsStatement.execute();
        artistsStatement.execute();
        albumsStatement.execute();
    }

    public void clearBindings() {
        songsStatement.clearBindings();
        artistsStatement.clearBindings();
        albumsStatement.clearBindings();
    }

    public void close() {
        songsStatement.close();
        artistsStatement.close();
        albumsStatement.close();
    }
}
