/*
 * Picks a local file for a song and wraps it in a FileDataSource, preferring an offlined copy from
 * FileManager and falling back to the playback cache at the requested bitrate. When neither exists
 * it returns null, so the caller must handle a missing local source.
 */
package com.quadetia.android.v1.player.datasource;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.player.datasource.ChannelDataSource;
import com.quadetia.android.lib.player.datasource.FileDataSourceFactory;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.offline.FileManager;

import java.io.File;
import java.util.logging.Logger;

public class FileDataSourceFactoryImpl extends FileDataSourceFactory {

  private static final Logger LOGGER = Logger.getLogger(
      FileDataSourceFactoryImpl.class.getName());

  @Override
  public ChannelDataSource getFileDataSource(
      Context context,
      long songId,
      Bitrate requestedBitrate,
      OnBufferUpdateCallback callback) throws FaultCode {
    File songFile = FileManager.getFile(songId);
    if (songFile == null) {
      LOGGER.info("song is not offlined");
      // Only this lookup depends on the requested bitrate; an offlined file is taken whatever
      // bitrate was asked for.
      songFile = CachingDataSource.getFileFromCache(context, songId,
          requestedBitrate, new DBOpenHelper());
    }
    final ChannelDataSource fileDataSource;
    // Construction can throw FaultCode from the account check, and that passes straight out of
    // this method.
    if (songFile != null) {
      LOGGER.info("playing songId from cache or offline songs");
      fileDataSource = new FileDataSource(context, songId, songFile, callback);
    } else {
      fileDataSource = null;
    }
    return fileDataSource;
  }


  
}
