/*
 * Searches the locally stored offline songs for albums whose name or artist name contains the
 * loader's search constraint, and builds Album objects from the cursor. When the device is
 * connected or connecting, no search runs and null is returned. NetListLoader.deliverResult drops
 * null, so listeners keep the previous list. Failures are logged and also yield null.
 */
package com.quadetia.android.v1.network.loader;

import android.content.Context;
import android.database.Cursor;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.model.Album;
import com.quadetia.android.v1.model.AlbumFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchAlbumsLoader extends NetListLoader<Album> {
	private static final Logger logger = Logger.getLogger(SearchAlbumsLoader.class.getName());
	
	public SearchAlbumsLoader(Context ctx, String searchQuery) {
		super(ctx);
		setSearchConstraint(searchQuery);
	}

	@Override public List<Album> loadInBackground() {
		List<Album> result = null;
		
		try {
			if(NetworkState.isConnectedOrConnecting()) {
				/*
				 * We don't support search using the API, so return null for now.
				 */
				result = null;
			} else {
				// Bound as a query argument so quotes in the search term stay literal.
				String searchQuery = "%" + getSearchConstraint() + "%";
			
				// Grouping by albumId collapses the many offline songs of one album into a single
				// row. A blank constraint becomes %%, which matches every non-null name.
				String orderString = "ORDER BY al.albumName COLLATE NOCASE ASC";
				String offlineSQL = "SELECT al._id, al.albumId, al.albumName, ar.artistId, ar.artistName,\n" +
						"al.coverArtFilename\n" +
					"FROM offline_songs cs\n" +
					"JOIN songs s ON s.songId = cs.songId\n" +
					"JOIN artists ar ON ar.artistId = s.artistID\n" +
					"JOIN albums al ON al.albumId = s.albumID\n" +
					"WHERE ((ar.artistName LIKE ?)\n" +
						"OR (al.albumName LIKE ?))\n" +
					"GROUP BY al.albumId\n" + 
					orderString;
				
				DBOpenHelper dbOpenHelper = new DBOpenHelper();
				// The same pattern is bound twice, once for each LIKE placeholder.
				Cursor cursor = dbOpenHelper.getDBConnection(getContext()).rawQuery(offlineSQL,
						new String[] { searchQuery, searchQuery });
				
				AlbumFactory albumFactory = new AlbumFactory();
				result = albumFactory.buildAll(cursor);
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
