/*
 * Base class for the channel-backed sources: it requires a buffer-progress callback and obliges
 * subclasses to provide a Reporter.
 */
package com.quadetia.android.lib.player.datasource;

import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.reporter.Reporter;

public abstract class ChannelDataSource implements DataSource {
    public static final byte XOR_VALUE = 0x25;

    protected final OnBufferUpdateCallback bufferCallback;

    public ChannelDataSource(OnBufferUpdateCallback bufferCallback) {
        // Fails fast, so subclasses can call bufferCallback without checking for null.
        if (bufferCallback == null) {
            throw new NullPointerException("bufferCallback callback cannot be null");
        }
        this.bufferCallback = bufferCallback;
    }

    public abstract Reporter getReporter();
}
