/*
 * Keeps downloaded song streams on disk for the player and tracks them in a database table.
 * getFileForWriting records a row and names a .part file, the caller writes to that file, and
 * closeFile renames it to .cache, marks the row downloaded and trims. Each read through
 * getFileFromCache refreshes the file's modification time, which sets the least-recently-used
 * order that trim deletes by. Only complete files count toward the size. Completions, moves and
 * deletions notify the Observable's observers.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.database.DBConnectionFactory;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnSongCacheClearedCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheSizeDeterminedCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.logging.Logger;

/**
 * The player's song cache: one file per song and bitrate in the storage directory, named
 * <songId>-<bitrate>.part while it is written and <songId>-<bitrate>.cache once complete, with a
 * row per song in player_cached_songs. Complete files beyond the maximum size are deleted least
 * recently used first. Observers are told when the cached songs change.
 */
class Cache extends Observable {
    private static final Logger logger = Logger.getLogger(Cache.class.getName());
    /**
     * 52428800 bytes is 50 MiB. setCacheMaxBytes enforces it as a floor; the constructor keeps any
     * value other than -1 as given.
     */
    private static final long MINIMUM_CACHE_BYTES = 52428800L;
    /**
     * 209715200 bytes is 200 MiB, used when the constructor is given -1.
     */
    private static final long DEFAULT_CACHE_BYTES = 209715200L;
    private static final String PART = ".part";
    private static final String COMPLETE = ".cache";
    private static final String TABLE = "player_cached_songs";

    private final Context context;
    private final DBConnectionFactory database;
    /**
     * Both settings are volatile and set without a lock, so a change made on one thread is seen by
     * the next read on any other thread.
     */
    private volatile boolean isCacheEnabled;
    private volatile long cacheMaxBytes;

    /**
     * Accepts the cache's own files.
     */
    static class CachedFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Example: 42-HIGH.cache and 7-LOW.part pass, while 42-HIGH.mp3 fails, so other files
            // in the directory are never listed, counted or deleted.
            return file.getName().matches("\\d+-(LOW|HIGH)\\.(part|cache)");
        }
    }

    /**
     * @param cacheMaxBytes -1 when no maximum was set, which gives the default
     */
    Cache(Context context, boolean isCacheEnabled, long cacheMaxBytes, DBConnectionFactory database) {
        // Only the application context is kept, so the cache does not hold on to a short-lived
        // Context passed in.
        this.context = context.getApplicationContext();
        this.isCacheEnabled = isCacheEnabled;
        this.cacheMaxBytes = cacheMaxBytes == -1 ? DEFAULT_CACHE_BYTES : cacheMaxBytes;
        this.database = database;
    }

    private File getDirectory(Context context) {
        final StorageDirectory sd = StorageDirectory.getStorageDirectory(context);
        // Null when there is no storage directory; the callers of this method then treat the cache
        // as empty or the file as absent.
        return sd == null ? null : new File(sd.cachePath);
    }

    private File getFile(Context context, long songId, Bitrate bitrate, String extension) {
        final File dir = getDirectory(context);
        return dir == null ? null : new File(dir, songId + "-" + bitrate.name() + extension);
    }

    /**
     * @return the complete files, least recently used first
     */
    private List<File> getCompleteFiles() {
        final File dir = getDirectory(context);
        final File[] files = dir == null ? null : dir.listFiles(new CachedFileFilter());
        final List<File> complete = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(COMPLETE)) {
                    complete.add(f);
                }
            }
        }
        Collections.sort(complete, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest modification time first. Because getFileFromCache touches a file on each
                // read, a file written long ago but played a minute ago sorts after one left
                // untouched for an hour.
                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }
        });
        return complete;
    }

    private static long getSongId(File f) {
        // Reads the digits before the first dash: 42-HIGH.cache gives 42. The file filter
        // guarantees this shape.
        return Long.parseLong(f.getName().substring(0, f.getName().indexOf('-')));
    }

    private long getBytes() {
        long bytes = 0;
        for (File f : getCompleteFiles()) {
            // .part files are not counted, so a download in progress does not push the cache over
            // its maximum until it completes.
            bytes += f.length();
        }
        return bytes;
    }

    private void deleteRow(long songId) {
        database.getDBConnection().delete(TABLE, "songId = ?", new String[] { String.valueOf(songId) });
    }

    private void onChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Deletes complete files, least recently used first, until at most maxBytes remain.
     * 
     * @return the bytes freed
     */
    private long trim(long maxBytes) {
        // Example: a maximum of 100 and files of 30, 50 and 40, oldest first, for a total of 120.
        // The 30 is deleted, 90 is within the maximum, the loop stops and 30 is returned.
        long bytes = getBytes();
        long freed = 0;
        for (File f : getCompleteFiles()) {
            if (bytes <= maxBytes) {
                break;
            }
            final long length = f.length();
            // If a file fails to delete, its bytes stay counted and the loop moves on to the next
            // file.
            if (f.delete()) {
                deleteRow(getSongId(f));
                bytes -= length;
                freed += length;
            }
        }
        if (freed > 0) {
            onChanged();
        }
        return freed;
    }

    /**
     * The file to append the song's stream to. A partial file from an earlier download is kept,
     * its length being where the download resumes.
     */
    File getFileForWriting(Context context, LibSong song, StreamKey key, long minFreeBytes) throws StorageException {
        final StorageDirectory sd = StorageDirectory.getStorageDirectory(context);
        if (sd == null) {
            throw new StorageException("no storage directory for the song cache");
        }
        final File dir = new File(sd.cachePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new StorageException("unable to create " + dir);
        }
        // The cast to long comes before the multiply: 3,000,000 available blocks of 4096 bytes is
        // 12,288,000,000, beyond int range.
        if ((long) sd.stat.getAvailableBlocks() * sd.stat.getBlockSize() < minFreeBytes) {
            throw new StorageException("less than " + minFreeBytes + " bytes free in " + dir);
        }
        final ContentValues row = new ContentValues();
        row.put("songId", song.getSongId());
        row.put("songName", song.getSongName());
        row.put("artistId", song.getArtistId());
        row.put("artistName", song.getArtistName());
        row.put("albumId", song.getAlbumId());
        row.put("albumName", song.getAlbumName());
        row.put("coverArtFilename", String.valueOf(song.getCoverArtFilename()));
        row.put("isLowBitrateAvailable", song.isLowBitrateAvailable());
        row.put("flags", song.getFlags());
        row.put("time", System.currentTimeMillis());
        row.put("fileId", key.fileId);
        // The row is written before any byte of the file, and closeFile sets isDownloaded later;
        // CONFLICT_REPLACE overwrites any row this one clashes with.
        database.getDBConnection().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        // Named from the stream key; nothing here creates or opens the file.
        return new File(dir, key.songId + "-" + key.bitrate.name() + PART);
    }

    /**
     * A complete file of the song at the given bitrate or better, or null.
     */
    File getFileFromCache(Context context, long songId, Bitrate bitrate) {
        File f = getFile(context, songId, bitrate, COMPLETE);
        // A LOW request falls back to the HIGH file, but a HIGH request never falls back to LOW.
        if (f != null && !f.exists() && bitrate == Bitrate.LOW) {
            f = getFile(context, songId, Bitrate.HIGH, COMPLETE);
        }
        if (f == null || !f.exists()) {
            return null;
        }
        // Touching the file moves it to the newest end of trim's order, so a song that was just
        // played is deleted last.
        f.setLastModified(System.currentTimeMillis());
        return f;
    }

    /**
     * Marks a written file complete, then keeps the cache within its maximum. A partial file stays
     * as it is, for the download to resume.
     */
    void closeFile(File tmp, long songId, Bitrate bitrate, boolean isComplete) {
        // An incomplete download keeps its .part name and its row unchanged, and no trim runs.
        if (!isComplete) {
            return;
        }
        // The complete name is placed in the .part file's own directory. If the rename fails, the
        // row is not marked and observers are not told.
        if (!tmp.renameTo(new File(tmp.getParentFile(), songId + "-" + bitrate.name() + COMPLETE))) {
            logger.warning("unable to complete cache file " + tmp);
            return;
        }
        final ContentValues row = new ContentValues();
        row.put("isDownloaded", true);
        row.put("time", System.currentTimeMillis());
        database.getDBConnection().update(TABLE, row, "songId = ?", new String[] { String.valueOf(songId) });
        onChanged();
        // renameTo keeps the last-write time, so the new file sorts among the newest and older
        // files are trimmed first.
        trim(cacheMaxBytes);
    }

    List<Long> getCachedSongIds() {
        final List<Long> ids = new ArrayList<Long>();
        for (File f : getCompleteFiles()) {
            // A song cached at both bitrates appears twice.
            ids.add(getSongId(f));
        }
        return ids;
    }

    /**
     * Moves the song's complete high bitrate file to target, out of the cache.
     */
    boolean moveHighBitrateFile(long songId, File target) {
        final File f = getFile(context, songId, Bitrate.HIGH, COMPLETE);
        // File.renameTo can fail, for example when target is on another file system; the row is
        // then kept and false is returned.
        if (f == null || !f.exists() || !f.renameTo(target)) {
            return false;
        }
        deleteRow(songId);
        onChanged();
        return true;
    }

    boolean deleteFile(Context context, long songId) {
        final File dir = getDirectory(context);
        final File[] files = dir == null ? null : dir.listFiles(new CachedFileFilter());
        boolean deleted = false;
        if (files != null) {
            for (File f : files) {
                // Files of both bitrates match, whether .part or .cache. The row is deleted and
                // observers are told even when no file existed, in which case the method returns
                // false.
                if (getSongId(f) == songId) {
                    deleted |= f.delete();
                }
            }
        }
        deleteRow(songId);
        onChanged();
        return deleted;
    }

    boolean deleteFiles(Context context, List<Long> songIds) {
        boolean deleted = true;
        for (Long songId : songIds) {
            // &= does not short-circuit, so every song is tried even after a failure; an empty
            // list returns true.
            deleted &= deleteFile(context, songId);
        }
        return deleted;
    }

    long minimumCacheSize() {
        return MINIMUM_CACHE_BYTES;
    }

    boolean isCacheEnabled() {
        return isCacheEnabled;
    }

    void setCacheEnabled(Context context, boolean isCacheEnabled) {
        this.isCacheEnabled = isCacheEnabled;
    }

    long getCacheMaxBytes() {
        return cacheMaxBytes;
    }

    /**
     * @return the maximum applied: at least minimumCacheSize()
     */
    long setCacheMaxBytes(Context context, long cacheMaxBytes) {
        // Example: asking for 10,000,000 bytes applies 52,428,800. Lowering the maximum deletes
        // files at once through trim.
        this.cacheMaxBytes = Math.max(cacheMaxBytes, MINIMUM_CACHE_BYTES);
        trim(this.cacheMaxBytes);
        return this.cacheMaxBytes;
    }

    /**
     * Deletes every file of the cache and its rows.
     */
    boolean clearCache(Context context) {
        final File dir = getDirectory(context);
        final File[] files = dir == null ? null : dir.listFiles(new CachedFileFilter());
        boolean cleared = true;
        if (files != null) {
            for (File f : files) {
                // Deletion goes on past a failure, and the table is emptied even if some files
                // remain.
                cleared &= f.delete();
            }
        }
        database.getDBConnection().delete(TABLE, null, null);
        onChanged();
        return cleared;
    }

    void clearCache(Context context, OnSongCacheClearedCallback callback) {
        final long bytes = getBytes();
        final boolean cleared = clearCache(context);
        // Freed bytes are measured as before minus after over complete files only, so the bytes of
        // .part files deleted here are not counted.
        callback.onSongCacheCleared(cleared, bytes - getBytes());
    }

    /**
     * Brings the files found at start within the maximum.
     */
    void scanFiles() {
        // Only trims; the table is not checked against the files found.
        trim(cacheMaxBytes);
    }

    void getBytesInCache(OnSongCacheSizeDeterminedCallback callback) {
        callback.onSongCacheSizeDetermined(getBytes());
    }
}
