/*
 * Builds and runs the raw SQL query behind a cursor of the user's playlists. The rows are filtered
 * by the loader's search text and ordered by the chosen sort order. Without a network connection,
 * only playlists holding at least one offline song are kept. A failed query is logged and yields a
 * null cursor.
 */
package com.quadetia.android.v1.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.database.writer.DBWriteResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class queries and maintains a cursor to the
 * user playlists database.
 * 
 */
public class UserPlaylistsLoader extends DBCursorLoader {

	/**
	 * Declares that this class and all subclasses log to the
	 * logger tied to this class's qualified name.
	 */
	private static final Logger logger = Logger.getLogger(UserPlaylistsLoader.class.getName());
	
	/* Members */
	private final SortOrder sortOrder;
	
	/**
	 * Enumeration to choose from several
	 * playlist sort orders.
	 */
	public static enum SortOrder {
		DATE_ADDED,
		PLAYLIST_NAME
	}
	
	/**
	 * Hands the base loader the PLAYLISTS and OFFLINE table identifiers; the sort order is fixed
	 * for the loader's lifetime.
	 */
	public UserPlaylistsLoader(final Context context, final SortOrder sortOrder) {
		super(context, DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.OFFLINE);
		
		this.sortOrder = sortOrder;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quadetia.android.v1.database.loader.DBCursorLoader#loadInBackground()
	 */
	@Override
	public Cursor loadInBackground() {
		
        final String AND_NUM_OFFLINE_SONGS;
		
		// Offline, playlists with no offline songs are dropped; the trailing newline keeps this
		// clause apart from the ORDER BY appended after it.
		if (!NetworkState.isConnectedOrConnecting()) {
			AND_NUM_OFFLINE_SONGS = "AND numOfflineSongs > 0\n";
		} else {
			AND_NUM_OFFLINE_SONGS = "";
		}

		String ORDER_BY = "";
		// Switching on a null sortOrder throws NullPointerException before any query is built.
		switch (sortOrder) {
		case PLAYLIST_NAME:
			// NOCASE collation sorts names without regard to letter case, so abba and ABBA sit
			// together.
			ORDER_BY = "ORDER BY playlistName COLLATE NOCASE ASC";
			break;
		case DATE_ADDED:
			ORDER_BY = "ORDER BY playlistAddedTimeMillis DESC";
			break;
		}

        // Doubling single quotes keeps the search text inside the SQL string literal, e.g. Rock
        // 'n' Roll becomes Rock ''n'' Roll; an empty constraint gives LIKE '%%', which matches
        // every non-null name, and a null one throws here.
        final String selection = "SELECT _id, playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, isOutOfDate, numSongs, numOfflineSongs\n" +
                                 "FROM playlists\n" +
                                 "WHERE (playlistName LIKE '%"+ getSearchConstraint().replaceAll("'", "''") +"%')\n" + 
                                 AND_NUM_OFFLINE_SONGS +
                                 ORDER_BY;
        
        Cursor cursor = null;
        
        // Only SQLiteException is caught, so a failed query returns null while any other exception
        // reaches the caller.
        try {
			
	        final DBOpenHelper dbOpener = new DBOpenHelper();
	        final SQLiteDatabase db = dbOpener.getDBConnection(getContext());
	        cursor = db.rawQuery(selection, null);
	        
        } catch(final SQLiteException e) {
        	logger.log(Level.SEVERE, "UserPlaylistsLoader: Encountered an SQLiteException " +
        			"with message [" + e.getMessage() + "] for query:\n " + selection, e);
        }
        
        return cursor;
	}

}
