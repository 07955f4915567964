package com.quadetia.android.lib.scrobbler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.model.LibSong;

import java.util.logging.Logger;

/**
 * The lastfm scrobbler. May need the last fm app to work
 * but that shouldn't stop users from enabling it.
 *
 */
public class LastFmScrobbler implements Scrobbler {
    private static final Logger logger = Logger.getLogger(LastFmScrobbler.class
            .getName());

    // The last started song; used to decide whether an exit needs to be sent
    private LibSong currentSong;

    /**
     * Off until readPrefs runs. Favorites are sent only when both this flag and isFavoritesEnabled
     * are set.
     */
    private boolean isEnabled = false;
    private boolean isFavoritesEnabled;

    /**
     * The constructor also reads the prefs
     *
     * @param context The context of the lastfm scrobbler
     */
    public LastFmScrobbler(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        readPrefs(context, prefs);
    }

    /**
     * Read the user preferences.
     *
     * @param context
     *            The context of the receiver.
     * @param prefs
     *            The SharedPreferences for the app, in order to read user prefs.
     */
    public void readPrefs(Context context, SharedPreferences prefs) {
        isEnabled = prefs.getBoolean(
                context.getString(R.string.prefs_isLastFmScrobbleEnabled),
                false);
        logger.config("Lastfm scrobbler reading prefs. Enabled = " + isEnabled);

        // Turning scrobbling off after a song was started sends a playback-complete broadcast.
        // currentSong is never cleared, so this repeats on every later read that finds the pref
        // off.
        if (!isEnabled && currentSong != null) {
            exitScrobble(context);
        }

        // Favorites default to off when the pref is absent.
        isFavoritesEnabled =  prefs.getBoolean(context.getString(R.string.prefs_isLastFmScrobbleFavoriteEnabled), false);
    }

    /**
     * Call this to set last fm scrobbling to enabled or disabled
     *
     * @param context The context used to store the preference
     * @param isEnabled Whether or not the scrobbler is enabled
     */
    public void setEnabled(Context context, boolean isEnabled) {
        this.isEnabled = isEnabled;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit() writes synchronously, so the stored pref already matches the field before any
        // exit broadcast goes out.
        editor.putBoolean(context.getString(R.string.prefs_isLastFmScrobbleEnabled), isEnabled).commit();

        // Unlike readPrefs, disabling here sends the exit broadcast even if no song was ever
        // started.
        if (!isEnabled) {
            exitScrobble(context);
        }
    }

    /**
     * Call this to set last fm scrobble favourites enabled or disabled
     *
     * @param context The context used to store the preference
     * @param isEnabled Whether or not favorites are enabled
     */
    public void setFavoritesEnabled(Context context, boolean isEnabled) {
        this.isFavoritesEnabled = isEnabled;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.prefs_isLastFmScrobbleFavoriteEnabled), isEnabled).commit();
    }

    /**
     * Send an intent to lastfm that a song is starting so it can scrobble
     * Only if Lastfm scrobbling is enabled
     *
     * @param context
     *            The activity context required to send intent to other apps
     * @param song
     *            This song that has just started
     * @param duration
     *            The duration of the new song in ms
     */
    public void startScrobble(Context context, LibSong song, int duration) {

        if (isEnabled) {
            logger.info("Lastfm scrobbler starting");
            // Recorded only while enabled; readPrefs uses it to decide whether an exit must be
            // sent.
            currentSong = song;

            //An intent specifically for lastfm
            Intent i = new Intent("fm.last.android.metachanged");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            //Must be in seconds
            i.putExtra("duration", Long.valueOf(duration / 1000));
            context.sendBroadcast(i);
        }
    }

    /**
     * Send an intent to lastfm that a song is paused so it can stop scrobbling
     * if isEnabled
     *
     * @param song the song that is being paused
     */
    public void pauseScrobble(Context context, LibSong song) {
        if (isEnabled) {
            logger.info("Lastfm scrobbler pausing");
            // Pause and complete carry no song extras, and the song argument is not used.
            Intent i = new Intent("fm.last.android.playbackpaused");
            context.sendBroadcast(i);
        }
    }

    /**
     * Send an intent to lastfm that a song is resuming from paused so it
     * can resume scrobbling
     *
     * @param song The song starting
     * @param position The position of the song in ms
     */
    public void resumeScrobble(Context context, LibSong song, int position) {
        if (isEnabled) {
            logger.info("Lastfm scrobbler resuming");
            Intent i = new Intent("fm.last.android.metachanged");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            //Must be in seconds
            i.putExtra("position", Long.valueOf(position / 1000));
            context.sendBroadcast(i);
        }
    }

    /**
     * Send an intent that a song has completed
     *
     * @param song
     *            This song that has just stopped
     */
    public void completeScrobble(Context context, LibSong song) {
        if (isEnabled) {
            logger.info("Lastfm scrobbler completing");
            Intent i = new Intent("fm.last.android.playbackcomplete");
            context.sendBroadcast(i);
        }
    }

    /**
     * Favorite the currently active scrobble song
     */
    public void favoriteScrobble(Context context) {
        if (isEnabled && isFavoritesEnabled) {
            logger.info("Lastfm scrobbler favoriting");
            // This carries no extras, so it applies to whatever song the receiver last saw.
            Intent i = new Intent("fm.last.android.LOVE");

            context.sendBroadcast(i);
        }
    }

    /**
     *
     * @param context Context used to get the package manager.
     * @return True if lastfm is installed, false if not.
     */
    public static boolean isInstalled(Context context) {
        try {
            // Only a missing package maps to false; any other exception propagates.
            context.getPackageManager().getPackageInfo("fm.last.android",
                    PackageManager.GET_RECEIVERS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stops the current lastfm scrobblable song.
     */
    @Override
    public void exitScrobble(Context context) {
        // Sent regardless of isEnabled and of whether a song is playing. It uses the same action
        // as completeScrobble.
        logger.info("Lastfm scrobbler exiting");
        Intent i = new Intent("fm.last.android.playbackcomplete");
        context.sendBroadcast(i);
    }
}
