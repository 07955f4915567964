package com.quadetia.android.lib.player.callbacks;

/**
 * Callback fired when a player's buffering status is updated on the provided percent.
 */
public interface OnBufferUpdateCallback {

    /**
     * The percent buffered
     *
     * @param percent int percent buffered
     */
    void onBufferUpdate(int percent);

}
