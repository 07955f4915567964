/*
 * Finds stored playlists whose name contains the search constraint and that hold at least one
 * offline song, ordered by name ignoring case, and builds Playlist objects from the rows. While a
 * connection exists or is forming, null is returned and NetListLoader discards it, so no new list
 * is delivered. Errors are logged and likewise produce null.
 */
package com.quadetia.android.v1.network.loader;

import android.content.Context;
import android.database.Cursor;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.model.PlaylistFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchPlaylistsLoader extends NetListLoader<Playlist> {
	private static final Logger logger = Logger.getLogger(SearchPlaylistsLoader.class.getName());
	
	public SearchPlaylistsLoader(Context ctx, String searchQuery) {
		super(ctx);
		setSearchConstraint(searchQuery);
	}

	@Override public List<Playlist> loadInBackground() {
		List<Playlist> result = null;
		
		try {
			if(NetworkState.isConnectedOrConnecting()) {
				/*
				 * We don't support search using the API, so return null for now.
				 */
				result = null;
			} else {
				// Bound as a query argument so quotes in the search term stay literal.
				String searchQuery = "%" + getSearchConstraint() + "%";
			
				String orderString = "playlistName COLLATE NOCASE ASC";
				// This search reads the playlists table alone and relies on its numOfflineSongs
				// count instead of joining offline_songs. A playlist whose numOfflineSongs is 0 is
				// left out even if its name matches.
				String offlineSQL = "SELECT _id, playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, isOutOfDate, numSongs, numOfflineSongs" +
					" FROM playlists" +
					" WHERE playlistName LIKE ?" +
					" AND numOfflineSongs > 0" + 
					" ORDER BY " + orderString + "\n";
				
				DBOpenHelper dbOpenHelper = new DBOpenHelper();
				Cursor cursor = dbOpenHelper.getDBConnection(getContext()).rawQuery(offlineSQL,
						new String[] { searchQuery });
				
				PlaylistFactory playlistFactory = new PlaylistFactory();
				result = playlistFactory.buildAll(cursor);
				cursor.close();
			}	
		} catch (Exception e) {
			logger.log(Level.WARNING, getClass().getSimpleName()+
					": Failed to execute search due to Exception; aborting.", e);
			result = null;
		}
		
		return result;
	}
}
