package com.quadetia.android.lib.model;

import android.os.Parcelable;

import java.util.List;

/**
 * <p>
 * A generic interface for playlists. getDateAdded and getDateModified return longs
 * so that it's the app's choice whether or not it's appropriate to work with the
 * raw epoch timestamp or a formatted string which has taken the longs and created
 * a timestamp from them. Keeping them as longs helps simplify passing around
 * playlist data between parcelables and sqlite data.
 * </p><p>
 * Clients of this interface should not be expected to know -every- attribute
 * of a playlist.
 * </p>
 *
 * @param <T> the return type when getSongs() is invoked.
 */
public interface LibPlaylist<T extends LibSong> extends Parcelable {
    public String getName();
    public long getPlaylistId();
    public String getUsername();
    public long getUserId();
    public long getDateAdded();
    public long getDateModified();
    public List<T> getSongs();
    /**
     * Nothing here ties this count to getSongs().size(), so a count may be reported without a song
     * list.
     */
    public int getNumSongs();
}
