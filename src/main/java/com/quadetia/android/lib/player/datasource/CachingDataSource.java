/*
 * Exposes a streaming data source that gets a song's bytes through one process-wide CacheWorker,
 * plus static helpers that let the rest of the app query and configure that same cache. The worker
 * is created lazily by getCacheWorker(); every static helper and each open() goes through it. A
 * source is used by calling open(), which blocks until the worker's download() returns a channel
 * and the worker reports a length, then getChannel() for reads, and close() or release() at the
 * end. The worker calls back onDownloadComplete() so that the server is told the song was
 * downloaded.
 */
package com.quadetia.android.lib.player.datasource;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.MarkSongDownloaded;
import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.database.DBConnectionFactory;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheClearedCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheSizeDeterminedCallback;
import com.quadetia.android.lib.player.reporter.Reporter;
import com.quadetia.android.lib.player.reporter.StreamServerReporter;
import com.quadetia.android.lib.util.XperiaDeviceClassification;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Observer;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Registers itself as the worker's download-complete listener by passing this into download() in
 * open().
 */
public class CachingDataSource extends ChannelDataSource implements CacheWorker.OnDownloadCompleteCallback {
    private static final Logger LOGGER = Logger.getLogger(CachingDataSource.class.getName());

    private Context context;
    /**
     * Shared by all instances and guarded by the class monitor. release() on any instance shuts it
     * down and clears it, and the next static call or open() builds a fresh one.
     */
    private static CacheWorker _cacheWorker;

    private final StreamKey streamKey;
    private final DBConnectionFactory database;

    private LibSong song;
    private long contentLength;

    private boolean wasMarkedDownloaded;
    private boolean isOpen;

    /**
     * Volatile because setComplete() writes it without taking the lock that getChannel() holds
     * while reading it.
     */
    private volatile boolean isComplete;

    private FileChannel channel;

    public CachingDataSource(Context context, LibSong song, StreamKey streamKey, OnBufferUpdateCallback bufferCallback, DBConnectionFactory database) {
        super(bufferCallback);
        this.context = context;
        this.streamKey = streamKey;
        // -1 means no length is known yet; it stays -1 until open() gets one from the worker.
        this.contentLength = -1;
        this.database = database;
        this.song = song;
    }

    @Override
    public Reporter getReporter() {
        return new StreamServerReporter(streamKey);
    }

    /**
     * This and the static helpers below only forward to the shared worker, creating it first if
     * needed.
     */
    public static File getFileFromCache(Context context, long songId, Bitrate desiredBitrate, DBConnectionFactory database) {
        return getCacheWorker(context, database).getFileFromCache(songId, desiredBitrate);
    }

    public static List<Long> getCachedSongIds(Context context, DBConnectionFactory database) throws InterruptedException {
        return getCacheWorker(context, database).getCachedSongIds();
    }

    public static boolean moveHighBitrateFile(Context context, long songId, File moveToFile, DBConnectionFactory database) {
        return getCacheWorker(context, database).moveHighBitrateFile(songId, moveToFile);
    }

    public static boolean deleteFile(Context context, long songId, DBConnectionFactory database) {
        return getCacheWorker(context, database).deleteFile(songId);
    }

    public static boolean deleteFiles(Context context, List<Long> songIds, DBConnectionFactory database) {
        return getCacheWorker(context, database).deleteFiles(songIds);
    }

    public static long minimumCacheSize(Context context, DBConnectionFactory database) {
        return getCacheWorker(context, database).minimumCacheSize();
    }

    public static boolean isCacheEnabled(Context context, DBConnectionFactory database) {
        return getCacheWorker(context, database).isCacheEnabled();
    }

    public static void setCacheEnabled(Context context, boolean isCacheEnabled, DBConnectionFactory database) {
        final CacheWorker cw = getCacheWorker(context, database);
        cw.setCacheEnabled(isCacheEnabled);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The stored preference is forced to false when isXperiaDevice() reports true; the worker
        // call above still receives the value that was passed in.
        final boolean actualIsCacheEnabled = XperiaDeviceClassification.isXperiaDevice() ? false : isCacheEnabled;
        editor.putBoolean(context.getString(R.string.prefs_is_song_cache_enabled), actualIsCacheEnabled);
        // Any stored byte limit is dropped whenever the enabled flag is written, so a later read
        // falls back to whatever default the preference reader uses.
        editor.remove(context.getString(R.string.prefs_song_cache_max_bytes));
        editor.commit();
    }

    public static void setCacheMaxBytes(Context context, long cacheMaxBytes, DBConnectionFactory database) {
        // Stores the value the worker returns rather than the requested one, so the preference
        // matches what the worker actually applied.
        final long size = getCacheWorker(context, database).setCacheMaxBytes(cacheMaxBytes);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(context.getString(R.string.prefs_song_cache_max_bytes), size);
        editor.commit();
    }

    public static long getCacheMaxBytes(Context context, DBConnectionFactory database) {
        return getCacheWorker(context, database).getCacheMaxBytes();
    }

    public static void getBytesInCache(Context context, OnSongCacheSizeDeterminedCallback callback, DBConnectionFactory database) {
        getCacheWorker(context, database).getBytesInCache(callback);
    }

    public static void clearCache(Context context, OnSongCacheClearedCallback callback, DBConnectionFactory database) {
        getCacheWorker(context, database).clearCache(callback);
    }

    public static boolean clearCache(Context context, DBConnectionFactory database) {
        return getCacheWorker(context, database).clearCache();
    }

    public static void addObserver(Context context, Observer observer, DBConnectionFactory database) {
        getCacheWorker(context, database).addObserver(observer);
    }

    public static void deleteObserver(Context context, Observer observer, DBConnectionFactory database) {
        getCacheWorker(context, database).deleteObserver(observer);
    }

    /**
     * Static synchronized, so creation happens at most once per worker lifetime even with
     * concurrent callers. The application context is cast to Application, so the worker never
     * holds an activity context.
     */
    private static synchronized CacheWorker getCacheWorker(Context context, DBConnectionFactory database) {
        if (_cacheWorker == null) {
            _cacheWorker = new CacheWorker((Application)context.getApplicationContext(), database);
        }
        return _cacheWorker;
    }

    @Override
    public void onDownloadComplete() throws JSONException, FaultCode, IOException {
        // Marks the song once per instance. If the request returns false the flag stays false and
        // the next callback retries; if it throws, the exception propagates and the flag is
        // unchanged.
        if (!wasMarkedDownloaded) {
            final APIRequestHandler<Boolean> handler = new APIRequestHandler<Boolean>();
            wasMarkedDownloaded = handler.execute(context, new MarkSongDownloaded(streamKey.songId, streamKey.streamKey, streamKey.streamServerId));
            LOGGER.info("download complete, marked song downloaded: " + wasMarkedDownloaded);
        }
    }

    @Override
    public boolean open() throws IOException {
        // isOpen is claimed under the lock before the slow download, so a second concurrent open()
        // returns false instead of starting another download.
        synchronized (this) {
            if (isOpen) {
                return false;
            }
            isOpen = true;
        }
        
        final CacheWorker c = getCacheWorker(context, database);
        // If interrupted, channel and length keep their previous values (null and -1 on a first
        // open). The interrupt flag is restored and open() throws InterruptedIOException.
        try {
            final FileChannel downloadedChannel = c.download(song, streamKey, this.bufferCallback, this);
            final long downloadedLength = c.getContentLength();
            synchronized (this) {
                this.channel = downloadedChannel;
                this.contentLength = downloadedLength;
            }
        } catch (InterruptedException e) {
            LOGGER.warning("interrupted: " + e.getMessage());
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted: " + e.getMessage());
        }
        
        // This can be false if close() ran on another thread while download() was blocking.
        return isOpen;
    }

    @Override
    public synchronized void close() {
        isOpen = false;
        if (channel != null) {
            try {
                LOGGER.info("closing channel");
                channel.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void release() {
        // getClass() is the same monitor as the static synchronized getCacheWorker() only when the
        // runtime class is exactly CachingDataSource.
        synchronized (getClass()) {
            if (_cacheWorker != null) {
                _cacheWorker.shutdown();
                _cacheWorker = null;
            }
        }
        synchronized (this) {
            if (channel != null) try {
                channel.close();
            } catch (IOException e) {
            }
        }
        // Nulling the context means the static helpers and open() cannot be used on this instance
        // afterwards.
        this.context = null;
    }

    @Override
    public synchronized long getContentLength() {
        return contentLength;
    }

    @Override
    public synchronized FileChannel getChannel(int firstBytePos, int lastBytePost) throws RangeNotSatisfiableException, IOException {
        // Once setComplete(true) has run, every later read request fails with IOException.
        if (isComplete) {
            throw new IOException("data source is already complete");
        }

        if (channel == null) {
            throw new NullPointerException("data source channel is null");
        }

        // A request starting in the last 2048 bytes is refused unless the channel has already
        // advanced that far. For example, with contentLength 10000 and firstBytePos 8000 (at least
        // 7952), the call throws if position() is below 7952. Lengths of 2048 or less, and the
        // unknown length -1, skip this check.
        if (contentLength > 2048 && firstBytePos >= contentLength - 2048) {
            LOGGER.warning("firstBytePos exceeds contentLength - 2048 (Motorola?)");
            if (channel.position() < contentLength - 2048) {
                throw new RangeNotSatisfiableException("firstBytePos exceeds contentLength - 2048");
            }
        }

        return channel;
    }

    @Override
    public void setComplete(boolean isComplete) {
        // Not synchronized; visibility to getChannel() comes from the volatile field.
        this.isComplete = isComplete;
        LOGGER.info("marking data source complete: " + isComplete);
    }
}
