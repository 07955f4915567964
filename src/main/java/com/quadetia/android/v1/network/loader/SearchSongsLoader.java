/*
 * Searches songs through the remote API when a connection is up or forming, and otherwise through
 * the local database of offline songs, matching title, artist or album. Both paths end in a
 * SongFactory build. Any exception is logged and null is returned, which NetListLoader drops
 * instead of delivering.
 */
package com.quadetia.android.v1.network.loader;

import android.content.Context;
import android.database.Cursor;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetResultsFromSearch;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.model.SongFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSongsLoader extends NetListLoader<Song> {
	private static final Logger logger = Logger.getLogger(SearchSongsLoader.class.getName());
	
	public SearchSongsLoader(Context ctx, String searchQuery) {
		super(ctx);
		setSearchConstraint(searchQuery);
	}

	@Override public List<Song> loadInBackground() {
		List<Song> result = null;
		
		try {
			if(NetworkState.isConnectedOrConnecting()) {
				// The API gets the trimmed search constraint as is; the percent wrapping below
				// applies only to the SQL LIKE path.
				JSONObject responseJSONObj = new APIRequestHandler<>().execute(
						getContext(), new CowbellClient.Factory().build(getContext()),
						new GetResultsFromSearch(getSearchConstraint(), GetResultsFromSearch.TYPE.SONGS));
				
				// The songs sit in a result array nested inside a result object of the response.
				JSONArray resultsJSONArray = responseJSONObj.getJSONObject("result").getJSONArray("result");
				
				SongFactory songFactory = new SongFactory();
				result = songFactory.buildAll(resultsJSONArray, new CowbellClient.Factory().build(getContext()));
			} else {
				// Bound as a query argument so quotes in the search term stay literal.
				String searchQuery = "%" + getSearchConstraint() + "%";
			
				String orderString = "ORDER BY s.songName COLLATE NOCASE ASC";
				// isOffline is the constant 1 for every row. The LEFT JOIN on my_music keeps songs
				// missing from that table: their mm._id is null, so the CASE yields isMyMusic 0
				// and isFavorite comes back null. There is no GROUP BY, so each offline_songs row
				// gives one result row.
				String offlineSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName, al.albumId, al.albumName,\n" +
						"al.coverArtFilename, s.isLowBitrateAvailable, s.flags, 1 isOffline,\n" +
						"CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
						"mm.isFavorite, cs._id\n" +
					"FROM offline_songs cs\n" +
					"JOIN songs s ON s.songId = cs.songId\n" +
					"JOIN artists ar ON ar.artistId = s.artistID\n" +
					"JOIN albums al ON al.albumId = s.albumID\n" +
					"LEFT JOIN my_music mm ON mm.songId = s.songId\n" +
					"WHERE ((s.songName LIKE ?) \n" +
						"OR (ar.artistName LIKE ?)\n" +
						"OR (al.albumName LIKE ?))\n" + 
					orderString;
				
				DBOpenHelper dbOpenHelper = new DBOpenHelper();
				Cursor cursor = dbOpenHelper.getDBConnection(getContext()).rawQuery(offlineSQL,
						new String[] { searchQuery, searchQuery, searchQuery });
				
				SongFactory factory = new SongFactory();
				result = factory.buildAll(cursor);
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
