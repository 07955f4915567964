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
 * The simple lastfm scrobbler. This scrobbler sends regular metadata broadcasts to whatever app is chosen.
 *
 */
public class SimpleLastFmScrobbler implements Scrobbler {
    private static final Logger logger = Logger.getLogger(SimpleLastFmScrobbler.class
            .getName());
    //Intent extras
    private static final int START = 0;
    private static final int RESUME = 1;
    private static final int PAUSE = 2;
    private static final int COMPLETE = 3;

    /**
     * The last started song and its duration. Neither is cleared on completion, so exitScrobble
     * can send them again later.
     */
    private LibSong currentSong;

    private boolean isEnabled = false;

    /**
     * Stays 0 until a song starts, so pause, resume and complete sent before any start carry
     * duration 0.
     */
    private int currentDuration = 0;

    /**
     * The constructor also reads the prefs
     *
     * @param context The context of the lastfm scrobbler
     */
    public SimpleLastFmScrobbler(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        readPrefs(context, prefs);
    }

    /**
     * Read the user preferences.
     *
     * @param context The context of the receiver.
     * @param prefs   The SharedPreferences for the app, in order to read user
     *                prefs.
     */
    public void readPrefs(Context context, SharedPreferences prefs) {
        isEnabled = prefs.getBoolean(
                context.getString(R.string.prefs_isSimpleLastFmScrobbleEnabled),
                false);
        logger.config("Simple Lastfm reading prefs. Enabled = " + isEnabled);

        // Turning the pref off after a song was started sends the COMPLETE broadcast for that
        // song.
        if (!isEnabled && currentSong != null) {
            exitScrobble(context);
        }
    }

    /**
     * Call this to set simple last fm scrobbling to enabled or disabled
     *
     * @param context   The context used to store the preference
     * @param isEnabled Whether or not the scrobbler is enabled
     */
    public void setEnabled(Context context, boolean isEnabled) {
        // Unlike readPrefs, disabling here sends no exit broadcast.
        this.isEnabled = isEnabled;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.prefs_isSimpleLastFmScrobbleEnabled), isEnabled).commit();
    }

    /**
     * Send an intent to lastfm that a song is starting so it can scrobble
     * Only if Lastfm scrobbling is enabled
     *
     * @param context  The activity context required to send intent to other apps
     * @param song     This song that has just started
     * @param duration The duration of the new song in ms
     */
    public void startScrobble(Context context, LibSong song, int duration) {
        if (isEnabled) {
            logger.info("Simple Lastfm scrobbler starting");
            Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
            i.putExtra("state", START);
            i.putExtra("app-name", "Quadetia");
            i.putExtra("app-package", "com.quadetia.android.v1");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            //Must be in seconds
            i.putExtra("duration", duration / 1000);
            context.sendBroadcast(i);

            //Keep track of song and duration so we can properly stop the scrobbling
            currentSong = song;
            currentDuration = duration;
        }
    }

    @Override
    public void exitScrobble(Context context) {
        // Runs even when disabled, as long as some song was ever started. It sends the stored song
        // and duration, not anything the caller passes.
        if (currentSong != null) {
            logger.info("Simple Lastfm scrobbler completing");
            Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
            i.putExtra("state", COMPLETE);
            i.putExtra("app-name", "Quadetia");
            i.putExtra("app-package", "com.quadetia.android.v1");
            i.putExtra("artist", currentSong.getArtistName());
            i.putExtra("album", currentSong.getAlbumName());
            i.putExtra("track", currentSong.getSongName());
            i.putExtra("duration", currentDuration / 1000);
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
            logger.info("Simple Lastfm scrobbler pausing");
            Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
            i.putExtra("state", PAUSE);
            i.putExtra("app-name", "Quadetia");
            i.putExtra("app-package", "com.quadetia.android.v1");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            //Must be in seconds
            i.putExtra("duration", currentDuration / 1000);
            context.sendBroadcast(i);
        }
    }

    /**
     * Send an intent to lastfm that a song is resuming from paused so it
     * can resume scrobbling
     *
     * @param song The song starting
     */
    public void resumeScrobble(Context context, LibSong song, int position) {
        if (isEnabled) {
            logger.info("Simple Lastfm scrobbler resuming");
            Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
            i.putExtra("state", RESUME);
            i.putExtra("app-name", "Quadetia");
            i.putExtra("app-package", "com.quadetia.android.v1");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            // Position is passed through unconverted, while duration is divided by 1000.
            i.putExtra("position", position);
            //Must be in seconds
            i.putExtra("duration", currentDuration / 1000);
            context.sendBroadcast(i);
        }
    }

    /**
     * Send an intent that a song has completed
     *
     * @param song This song that has just stopped
     */
    public void completeScrobble(Context context, LibSong song) {
        if (isEnabled) {
            logger.info("Simple Lastfm scrobbler completing");
            Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
            // Same payload as exitScrobble, but gated on isEnabled and built from the given song.
            i.putExtra("state", COMPLETE);
            i.putExtra("app-name", "Quadetia");
            i.putExtra("app-package", "com.quadetia.android.v1");
            i.putExtra("artist", song.getArtistName());
            i.putExtra("album", song.getAlbumName());
            i.putExtra("track", song.getSongName());
            i.putExtra("duration", currentDuration / 1000);
            context.sendBroadcast(i);
        }
    }

    @Override
    public void favoriteScrobble(Context context) {
        //Not something we do generically in simplelastfmscrobbler
    }

    /**
     * @param context Context used to get the package manager.
     * @return True if simple lastfm is installed, false if not.
     */
    public static boolean isInstalled(Context context) {
        try {
            // Only a missing package maps to false; any other exception propagates.
            context.getPackageManager().getPackageInfo("com.adam.aslfms",
                    PackageManager.GET_RECEIVERS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
