package com.quadetia.android.lib.player.callbacks;

import com.quadetia.android.lib.player.Bitrate;

/**
 * Callback fired when the preferred bitrate is changed
 */
public interface OnPreferredBitrateChangedCallback {

    /**
     * Bitrate changed
     *
     * @param newBitrate new bitrate
     */
    void onPreferredBitrateChanged(final Bitrate newBitrate);

}
