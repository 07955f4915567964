/*
 * Keeps the player's playback state between runs. saveOptions stores duration, buffer percentage,
 * position and a successive flag in the default SharedPreferences, under keys taken from string
 * resources. The constructor reads those four values back into final fields, and the
 * RestoreOptions getters return them.
 */
package com.quadetia.android.v1.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quadetia.android.lib.player.RestoreOptions;
import com.quadetia.android.v1.R;

import org.json.JSONException;

class SavedRestoreOptions implements RestoreOptions {
    private final int duration;
    private final int bufferPercent;
    private final int currentPosition;
    private final boolean isSuccessive;

    /**
     * Reads from whichever prefs are passed, so to see what saveOptions wrote the caller must pass
     * the default SharedPreferences. Absent keys read as 0 or false.
     */
    SavedRestoreOptions(Context context, SharedPreferences prefs) throws JSONException {
        Log.d(SavedRestoreOptions.class.getSimpleName(), "restoring song info!");
        duration = prefs.getInt(context.getString(R.string.prefs_restore_player_duration), 0);
        bufferPercent = prefs.getInt(context.getString(R.string.prefs_restore_player_buffer), 0);
        currentPosition = prefs.getInt(context.getString(R.string.prefs_restore_player_position), 0);
        isSuccessive = prefs.getBoolean(
                context.getString(R.string.prefs_restore_player_is_successive), false);
    }

    static void saveOptions(Context context, int duration, int bufferPercent, int currentPosition,
            boolean isSuccessive) {
        Log.d(SavedRestoreOptions.class.getSimpleName(), "saving song info!");
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(R.string.prefs_restore_player_duration), duration);
        editor.putInt(context.getString(R.string.prefs_restore_player_buffer), bufferPercent);
        editor.putInt(context.getString(R.string.prefs_restore_player_position), currentPosition);
        editor.putBoolean(context.getString(R.string.prefs_restore_player_is_successive),
                isSuccessive);
        // commit writes synchronously, so the four values are stored before saveOptions returns.
        editor.commit();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getBufferPercent() {
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public boolean isSuccessive() {
        return isSuccessive;
    }
}
