/*
 * Lists artists that have at least one offline song and whose name contains the search constraint,
 * reading from the local database into Artist objects. When online, no query runs and null is
 * returned. The base loader ignores null results, so the last delivered list stays on screen.
 * Exceptions are logged and also give null.
 */
package com.quadetia.android.v1.network.loader;

import android.content.Context;
import android.database.Cursor;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.model.Artist;
import com.quadetia.android.v1.model.ArtistFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchArtistsLoader extends NetListLoader<Artist> {
	private static final Logger logger = Logger.getLogger(SearchArtistsLoader.class.getName());
	
	public SearchArtistsLoader(Context ctx, String searchQuery) {
		super(ctx);
		setSearchConstraint(searchQuery);
	}

	@Override public List<Artist> loadInBackground() {
		List<Artist> result = null;
		
		try {
			if(NetworkState.isConnectedOrConnecting()) {
				/*
				 * We don't support search using the API, so return null for now.
				 */
				result = null;
			} else {
				// Bound as a query argument so quotes in the search term stay literal.
				String searchQuery = "%" + getSearchConstraint() + "%";
			
				// The inner join from offline_songs limits results to artists with downloaded
				// songs, and GROUP BY artistId keeps one row per artist even when many of their
				// songs match.
				String offlineSQL = "SELECT ar._id, ar.artistId, ar.artistName\n" +
					"FROM offline_songs cs\n" +
					"JOIN songs s ON s.songId = cs.songId\n" +
					"JOIN artists ar ON ar.artistId = s.artistID\n" +
					"WHERE ((ar.artistName LIKE ?))\n" +
					"GROUP BY ar.artistId\n" +
					"ORDER BY ar.artistName COLLATE NOCASE ASC";
				
				DBOpenHelper dbOpenHelper = new DBOpenHelper();
				Cursor cursor = dbOpenHelper.getDBConnection(getContext()).rawQuery(offlineSQL,
						new String[] { searchQuery });
				
				ArtistFactory factory = new ArtistFactory();
				result = factory.buildAll(cursor);
				// Closed only after buildAll has read the rows.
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
