package com.quadetia.android.lib.player.reporter;

import android.content.Context;

/**
 * An interface for reporting plays to Quadetia servers.
 *
 */
public interface Reporter {

    /**
     * A method called by the Player object when a song has been playing for 30 seconds.
     *
     * {@param context} - A Context used by the Reporter for sending data to the server. The Reporter keeps no reference to the {@link Context}
     *                    and does not cache anything.
     */
    void report30Seconds(final Context context);

    /**
     * A method called by the Player object when a song has completed playing.
     *
     * {@param context} - A Context used by the Reporter for sending data to the server. The Reporter keeps no reference to the {@link Context}
     *                    and does not cache anything.
     *
     * {@param didComplete} - A boolean flag passed denoting whether or not the full song was played. Important for skipped less than 30 second rule.
     */
    void reportComplete(final Context context, final boolean didComplete);

}
