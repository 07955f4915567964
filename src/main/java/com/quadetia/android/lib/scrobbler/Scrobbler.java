package com.quadetia.android.lib.scrobbler;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadetia.android.lib.model.LibSong;

/**
 * Interface for any Scrobbler implementations
 *
 */
public interface Scrobbler {

    /**
     * Read the user preferences.
     *
     * @param context
     *            The context of the receiver.
     * @param prefs
     *            The SharedPreferences for the app, in order to read user
     *            prefs.
     */
    public void readPrefs(Context context, SharedPreferences prefs);

    /**
     * duration and lastPosition arrive in milliseconds. Implementations convert them to seconds
     * where their receiver needs it.
     */
    public void startScrobble(Context context, LibSong song, int duration);

    public void pauseScrobble(Context context, LibSong song);

    public void resumeScrobble(Context context, LibSong song, int lastPosition);

    public void completeScrobble(Context context, LibSong song);

    public void favoriteScrobble(Context context);

    /**
     * Called without a song; implementations end whatever they last started.
     */
    public void exitScrobble(Context context);

}
