/*
 * Adapts MediaPlayer buffering updates to an OnBufferUpdateCallback, forwarding a percent only
 * when it differs from the last one forwarded.
 */
package com.quadetia.android.lib.player.callbacks;

import android.media.MediaPlayer;

public class BufferListenerAdapter implements
    MediaPlayer.OnBufferingUpdateListener {

    private int bufferPercent;
    private final OnBufferUpdateCallback bufferCallback;

    public BufferListenerAdapter(final OnBufferUpdateCallback bufferCallback) {
        this.bufferCallback = bufferCallback;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        // bufferPercent starts at 0, so an opening 0 is never forwarded; updates 0, 35, 35, 60
        // give two calls, 35 then 60.
        if (percent != bufferPercent) {
            bufferCallback.onBufferUpdate(percent);
            bufferPercent = percent;
        }
    }
}
