package com.quadetia.android.lib.player;

import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.model.LibSong;

/**
 * Interface representing a playable song
 */
public interface PlayableSong {

    /**
     * Get the Song of the PlayableSong.
     *
     * @return LibSong
     */
    LibSong getSong();

    /**
     * Get the StreamKey of the PlayableSong.
     *
     * @return StreamKey
     */
    StreamKey getStreamKey();

    /**
     * Check the status of the PlayableSong.
     *
     * @return Boolean true if PlayableSong is the current song.
     */
    boolean isCurrentSong();

    /**
     * Mark the PlayableSong as the current song.
     */
    void setCurrentSong();

}
