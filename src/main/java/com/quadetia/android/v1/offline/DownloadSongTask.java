package com.quadetia.android.v1.offline;

import android.content.Context;
import android.util.Log;

import com.quadetia.android.lib.auth.StreamKeyAgent;
import com.quadetia.android.lib.auth.cowbell.CowbellStreamKeyAgent;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Bitrate;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.model.StreamKey;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.player.datasource.ReadBlockingChannel;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.TranslateOutputStream;
import com.quadetia.android.lib.util.scheduler.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This background {@link Task} downloads and stores local copies of the audio
 * associated with {@link Song}s, for offline playback.
 */
public class DownloadSongTask extends Task<Song, Song> {
  
  private static final Logger logger = Logger.getLogger(DownloadSongTask.class.getName());
  
  // Constants
  private static final int BUFFER_SIZE = 1024 * 4;
  private static final int STREAM_INFO_RETRIES = 3;
  private static final int CONNECT_TIMEOUT = 60000; // milliseconds
  private static final int READ_TIMEOUT = 30000; // milliseconds
  private static final int RECONNECT_TIMEOUT = 6000; // milliseconds
  private static final int MAX_RETRIES = 3;
  
  // Data members
  private final Context context;
  private ReadBlockingChannel outChannel;
  
  /**
   * Constructs a DownloadSongTask with the given arguments.
   * 
   * @param context
   *          The current app context.
   * @param song
   *          The {@link Song} to be downloaded.
   */
  public DownloadSongTask(final Context context, final Song song) {
    super(song);
    this.context = context;
  }
  
  /**
   * Called to indicate that this {@link Task} is beginning execution.
   */
  @Override
  protected void start(final Song song) {
    super.start(song);
    
    logger.info("DownloadSongTask [" + song.songId + "]: Started.");
    
    // A false result is only logged; the download still runs.
    if(!Song.getProgressPool().startProgress(song.songId)) {
        logger.warning("DownloadSongTask [" + song.songId + "]: Unable to create progress object!");
    }
    
  }
  
  /**
   * Called to indicate that this {@link Task} has completed execution.
   */
  @Override
  protected void finish(final Song song, final Song output) {
    Song.getProgressPool().finishProgress(song.songId);
    
    logger.info("DownloadSongTask [" + song.songId + "]: Finished.");
    // The input song is always passed as the output, whatever value was given.
    super.finish(song, song);
  }
  
  /**
   * Returns the song when the finished file is already present or its finished copy was moved out
   * of the stream cache. Returns null if the partial file is not writable. Otherwise downloads
   * into the partial file, resuming from its current length.
   */
  @Override
  public Song doWork(final Song song) throws Exception {
    try {
      
      // First, verify the file does not already exist in completed form.
      File completeFile = DownloadManager.fileManager.getDatFile(song.songId, false);
      // A finished file already on disk means no network work is done.
      if (completeFile.exists()) {
        logger.info("DownloadSongTask [" + song.songId
            + "]: Found completed file in offline; finishing.");
        return song;
      }
      
      // Not existing in complete form. Check the streaming cache and move the
      // file from there if it does exist.
      if (CachingDataSource.moveHighBitrateFile(context, song.songId, completeFile, new DBOpenHelper())) {
        logger.info("DownloadSongTask [" + song.songId
            + "]: Found completed file in cache; finishing.");
        return song;
      }
      
      // Check to see if we were interrupted before doing any actual work.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      
      // We don't have it; create and/or verify existance of partial file.
      
      // Make sure the partial file is writable.
      File partFile = DownloadManager.fileManager.getPartFile(song.songId, false);
      long totalWrittenBytes = 0;
      if (partFile.exists()) {
        if (!partFile.canWrite()) {
          logger.log(Level.WARNING, "DownloadSongTask [" + song.songId
              + "]: Partial file exists, but is not writable; aborting.");
          return null;
        } else {
          // The bytes already in the partial file become the resume offset for the Range request
          // below.
          totalWrittenBytes = partFile.length();
        }
      } else {
        partFile.createNewFile();
      }
      
      // Toggle the state of the current task to downloading
      song.markDownloading();
      
      // do connection and download now
      int retries = 0;
      do {
        IOException networkException = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        
        // Attempt to acquire a stream key.
        StreamKey streamKey = null;
        // A fresh stream key is fetched on every connection attempt, including retries.
        StreamKeyAgent agent = new CowbellStreamKeyAgent(context);
        // Up to STREAM_INFO_RETRIES back-to-back attempts, with no delay between them.
        for (int i = 0; i < STREAM_INFO_RETRIES; ++i) {
          // Check to see if we were interrupted.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          
          streamKey = agent.getStreamKey(context, song.getSongId(), Bitrate.HIGH);
          if (streamKey != null) {
            // The file id is recorded as soon as a key is obtained, before any bytes arrive.
            OfflineDatabaseHelper.updateFileId(song.songId,
                streamKey.getFileID());
            break;
          }
        }
        // We didn't get one after retrying 3 times, so let's make the download
        // fail.
        if (streamKey == null) {
          logger.log(Level.WARNING, "DownloadSongTask [" + song.songId
              + "]: Could not retrieve StreamKey object; aborting.");
          throw new NullPointerException("Could not retrieve StreamKey object.");
        }
        
        // Log the stream URL for the download.
        Log.d("DownloadSongTask", "stream server URL is "
            + streamKey.getURL());
        
        // Create the connection.
        connection = (HttpURLConnection) new URL(streamKey.getURL())
            .openConnection();
        connection.setInstanceFollowRedirects(true);
        // The Range request only happens on a resume. It also covers a retry after some bytes were
        // written in an earlier pass of this loop.
        if (totalWrittenBytes > 0) {
          connection.setRequestProperty("Range",
              String.format("bytes=%d-", totalWrittenBytes));
          
          logger.fine("DownloadSongTask [" + song.songId + "]: Starting file from byte ["
              + totalWrittenBytes + "].");
        }
        
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException();
        }
        
        // Connect to the server.
        connection.connect();
        
        // Determine download size.
        int sizeToDownload = connection.getContentLength();
        // The content length covers only the requested range, so totalSize adds the bytes already
        // on disk. For example, 1,000,000 on disk plus 3,000,000 reported gives 4,000,000.
        // Failures here happen outside the inner try, so they end the task without a retry.
        if (sizeToDownload == -1) {
          logger.log(Level.SEVERE,
              "Stream request did not provide us with a content-length property; aborting.");
          connection.disconnect();
          throw new IOException(
              "Stream request did not provide us with a content-length property.");
        } else if (sizeToDownload > DownloadManager.fileManager.getFreeSpace()) {
          // Only the remaining bytes are checked against free space.
          logger.log(Level.SEVERE,
              "Unable to download song with id: [" + song.songId
              + "], no space left on local storage; aborting.");
          connection.disconnect();
          throw new IOException("No Space on Local Storage.");
        }
        
        // This is the total size of what we'll have after successful download.
        long totalSize = sizeToDownload + totalWrittenBytes;
        
        // Get the ProgressPool for song download progress.
        ProgressPool songProgressPool = Song.getProgressPool();
        
        // Get IO streams now.
        try {
          inputStream = new BufferedInputStream(connection.getInputStream());
          byte[] buffer = new byte[BUFFER_SIZE];
          int readBytes = 0;
          int bufferSize = 0;
          
          // Open the partial file for writing.
          outChannel = new ReadBlockingChannel(new RandomAccessFile(partFile, "rw").getChannel());
          
          // Move to our position in the stream.
          outChannel.position(totalWrittenBytes);
          
          // Reads go in at offset bufferSize, so mid-stream writes are always whole 4096-byte
          // blocks. For example, reads of 1500, 1500 and 1096 produce one write.
          while ((readBytes = inputStream.read(buffer, bufferSize, BUFFER_SIZE
              - bufferSize)) != -1) {
            // increase number of read bytes
            bufferSize += readBytes;
            if (bufferSize == BUFFER_SIZE) {
              // The buffer is transformed before every write, so the file never holds the raw
              // received bytes.
              TranslateOutputStream.translateBuffer(buffer, (byte) 37);
              
              // write encoded buffer to the file
              outChannel.write(ByteBuffer.wrap(buffer, 0, bufferSize));
              
              // update progress
              totalWrittenBytes += bufferSize;
              songProgressPool.updateProgress(song.songId, totalWrittenBytes,
                  totalSize);
              
              // reset buffer size
              bufferSize = 0;
            }
            
            // Check to see if the task has been interrupted.
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedException();
            }
          }
          
          // This handles the case of an incomplete buffer further up.
          if (bufferSize != 0) {
            // Only the final partial block, which is shorter than 4096 bytes, reaches this path.
            TranslateOutputStream.translateBuffer(buffer, (byte) 37);
            
            // write encoded buffer to the file
            outChannel.write(ByteBuffer.wrap(buffer, 0, bufferSize));
            
            // update progress
            totalWrittenBytes += bufferSize;
            songProgressPool.updateProgress(song.songId, totalWrittenBytes,
                totalSize);
          }
          
          // rename the part file to the actual file on disk
          partFile.renameTo(completeFile);
          
        } catch (final FileNotFoundException e1) {
          // This must stay ahead of the IOException catch because it is a subclass.
          // HttpURLConnection reports a 404 this way, and it is never retried.
          logger.log(Level.WARNING, "DownloadSongTask [" + song.songId + "]: Could not get a file for writing, or the stream key was invalid; aborting.", e1);
          throw e1;
        } catch (final IOException e2) {
          // Only an IOException while the device is disconnected waits and retries. When the
          // device is connected, the exception propagates at once.
          networkException = e2;
          if (!NetworkState.isConnected()) {
            Thread.sleep(RECONNECT_TIMEOUT);
          } else {
            throw e2;
          }
        } finally {
          // outChannel is a field kept across attempts. It is closed here on every pass.
          if (outChannel != null) {
            outChannel.close();
          }
          if (inputStream != null) {
            inputStream.close();
          }
          connection.disconnect();
        }
        
        // Increment tries and check to see if we should try to download again.
        retries++;
        // retries is incremented before this check, so there are at most MAX_RETRIES + 1 passes,
        // which is 4. A pass without a network error ends the loop.
        if (networkException == null) {
          break;
        }
        if (retries > MAX_RETRIES) {
          throw networkException;
        }
      } while (true);
      
    } catch (final InterruptedException e) {
      logger.log(Level.INFO, "DownloadSongTask [" + song.songId + "]: Interrupted.");
      
      // Done; rethrow.
      throw e;
    }
    
    return song;
  }
}
