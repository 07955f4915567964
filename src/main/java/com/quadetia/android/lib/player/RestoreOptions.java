package com.quadetia.android.lib.player;

/**
 * Defines how a player will operate on a restore
 */
public interface RestoreOptions {

    /**
     * @return 0-100 representing the current buffering position
     */
    int getBufferPercent();

    /**
     * @return Integer position in the song at which to restore player state
     */
    int getCurrentPosition();

    /**
     * @return Integer duration of the song
     */
    int getDuration();

    /**
     * Check if this song will be played successively or not.
     *
     * @return boolean true if the song will be played successively.
     */
    boolean isSuccessive();

}
