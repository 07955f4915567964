/*
 * Resolves a song to a local file, looking first in the offline songs from FileManager and then in
 * the playback cache at the desired bitrate. It wraps whatever it finds in a FileDataSource.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.util.FileManager;

import java.io.File;
import java.util.logging.Logger;

public class FileDataSourceFactoryImpl extends FileDataSourceFactory {
    private static final Logger LOGGER = Logger.getLogger(FileDataSourceFactoryImpl.class.getName());

    @Override
    public ChannelDataSource getFileDataSource(Context context, long songId, Bitrate desiredBitrate, OnBufferUpdateCallback bufferCallback) throws FaultCode {
        File fd = FileManager.getFile(songId);
        if (fd == null) {
            LOGGER.info("song is not offlined");
            // The bitrate only affects the cache lookup, because the offline lookup takes just the
            // song id. Each call creates a new DBOpenHelper for the cache worker, which matters
            // only if the shared worker does not exist yet.
            fd = CachingDataSource.getFileFromCache(context, songId, desiredBitrate, new DBOpenHelper());
        }
        if (fd != null) {
            LOGGER.info("playing songId from cache or offline songs");
        }
        // Null tells the caller that neither location has the song; FaultCode can come from the
        // FileDataSource constructor.
        return (fd != null) ? new FileDataSource(context, songId, fd, bufferCallback) : null;
    }
}
