/*
 * Records which tables a database write changed, so the task's result can tell listeners what to
 * refresh.
 */
package com.quadetia.android.v1.database.writer;

import java.util.ArrayList;

/**
 * A container for the result of a DB Write
 */
public class DBWriteResult {

	public static enum Tables {
		MY_MUSIC, FAVORITES, SONGS, ALBUMS, ARTISTS, PLAYLISTS, SUBSCRIBED_PLAYLISTS, PLAYLIST_SONGS, OFFLINE, POPULAR, RECENT_LISTENS, TOP_ARTISTS, LISTEN_AGAIN, BROADCASTS, USERS
	}

	private final ArrayList<Tables> changedTables;

	public DBWriteResult() {
		changedTables = new ArrayList<Tables>();
	}

	/**
	 * Adds each named table once; repeats, within one call or across calls, are skipped.
	 */
	public synchronized void markTableChanged(final Tables... changedTables) {
		for (Tables table : changedTables) {
			if (!this.changedTables.contains(table)) {
				this.changedTables.add(table);
			}
		}
	}

	public synchronized ArrayList<Tables> getChangedTables() {
		return changedTables;
	}
}
