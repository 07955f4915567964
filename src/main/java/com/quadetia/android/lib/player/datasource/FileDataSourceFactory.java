/*
 * Abstract factory that returns a local-file data source for a song at a desired bitrate;
 * implementations decide where to look and may return null.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;

public abstract class FileDataSourceFactory {
    public abstract ChannelDataSource getFileDataSource(Context context, long songId, Bitrate desiredBitrate, OnBufferUpdateCallback bufferCallback) throws FaultCode;
}
