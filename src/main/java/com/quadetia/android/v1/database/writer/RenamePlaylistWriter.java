/*
 * Runs a playlist rename as a scheduled task. After a network check it sends a RenamePlaylist
 * request to the server, then deletes the playlist's local rows from playlists and playlist_songs
 * in one transaction, and then starts a playlist sync. The Factory holds the id and the new name
 * for build. The steps run strictly in that order, so a failed request leaves the local rows in
 * place, and a failed delete keeps the sync from starting.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.RenamePlaylist;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.sync.PlaylistSyncController;

/**
 * Task keyed by playlist id that renames the playlist on the server after a network check, runs a
 * transactional delete on playlists and playlist_songs, then starts a playlist sync.
 */
public class RenamePlaylistWriter extends Task<Long, DBWriteResult> {
    
	/**
	 * The new name is sent to the server only; the local SQL below does not use it.
	 */
	private final String name;
	
	private RenamePlaylistWriter(final Long playlistId, final String name) {
		super(playlistId);
		this.name = name;
	}
	
	@Override
	public DBWriteResult doWork(final Long playlistId) throws Exception {
        if (!NetworkState.isConnectedOrConnecting()) {
            throw new Exception(
                    "RemovePlaylistWriter: Attempted to remove a playlist without network connectivity; aborting.");
        }
		
		// The Integer result of the request is not read; only an exception from it stops the task
		// before the local deletes.
		new APIRequestHandler<Integer>().execute(ApplicationState.getInstance(), new RenamePlaylist(playlistId, name));
		
		SQLiteDatabase database = null;
		final DBWriteResult dbWriteResult = new DBWriteResult();
		
		try {
			final DBOpenHelper dbHelper = new DBOpenHelper();
			database = dbHelper.getDBConnection(ApplicationState.getInstance());
			database.beginTransaction();
			
			/* Remove the playlist and its songs. */
			database.execSQL("DELETE FROM playlists WHERE playlistId = " + playlistId);
			database.execSQL("DELETE FROM playlist_songs WHERE playlistId = " + playlistId);
			
			// Both deletes commit together, or the finally block rolls them both back.
			database.setTransactionSuccessful();
			dbWriteResult.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.PLAYLIST_SONGS);
		} finally {
			if ((database != null) && database.inTransaction()) {
				database.endTransaction();
			}
		}
		
		/* Let's kick off a playlist sync because something changed. */
		PlaylistSyncController.getInstance().sync();
		
		return dbWriteResult;	
	}
	
    public static class Factory implements TaskFactory {
        private final Long playlistId;
        private final String name;

        public Factory(final Long playlistId, final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        @Override
        public RenamePlaylistWriter build() {
            return new RenamePlaylistWriter(playlistId, name);
        }
    }
}
