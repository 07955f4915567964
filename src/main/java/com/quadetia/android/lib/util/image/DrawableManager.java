package com.quadetia.android.lib.util.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.player.datasource.StorageException;
import com.quadetia.android.lib.util.ConnectionStatus;
import com.quadetia.android.lib.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Uses a 3-level caching system to store drawables. First, a ConcurrentHashMap
 * of soft references is checked, then the disk caches, then the network is tried as 
 * a last resort. Holds an ImageCache object that caches the images to disk and manages
 * a LRU file queue.
 *
 */
public class DrawableManager {
    
    private static final int BUFFER_SIZE = 1024;
    
    /**
     * Process-wide instance. Only the first getInstance call builds it.
     */
    private static DrawableManager instance;

    private final Logger logger = Logger.getLogger(DrawableManager.class.getName());
    
    final String SD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    final String CACHE_DIR;
    
    private final Context context;
    private final ConcurrentHashMap<String, SoftReference<Bitmap>> imageMap;

    private final HandlerThread handlerThread;
    private final WorkerHandler workerHandler;
    private final Handler handler;

    private final File internalCacheDir;
    private final ImageCache cache;
    
    private volatile boolean isOffline;
    
    /**
     * connectionStatus is stored as the Context, so ConnectionStatus must be a Context.
     */
    private DrawableManager(ConnectionStatus connectionStatus) {
        context = connectionStatus;
        handler = new Handler(Looper.getMainLooper());
        
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only used for the SD card. The internal case uses context.getCacheDir() instead.
        CACHE_DIR = SD_ROOT + "/Android/data/" + context.getPackageName() + "/files/cache/drawable/";

        imageMap = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

        File actualCacheDir;
        internalCacheDir = context.getCacheDir();

        // A missing preference counts as enabled.
        boolean isSdCacheEnabled = preferences.getBoolean(
                context.getString(R.string.prefs_is_art_cache_enabled), true);

        // Falls back to internal storage when external storage is not mounted or the user turned
        // the SD cache off. The flag is forced false so ImageCache applies the internal size
        // limit.
        if(isMediaMounted() && isSdCacheEnabled) {
            actualCacheDir = new File(CACHE_DIR);
            actualCacheDir.mkdirs();
        } else {
            actualCacheDir = internalCacheDir;
            isSdCacheEnabled = false;
        }
        
        // -1 means no size was stored, and ImageCache then uses its SD default. ImageCache is also
        // a singleton, so these arguments only matter the first time it is created.
        cache = ImageCache.getInstance(
                actualCacheDir, isSdCacheEnabled,
                preferences.getLong(context.getString(R.string.prefs_art_cache_max_bytes), -1));

        // All worker messages run one at a time on this thread's looper.
        handlerThread = new HandlerThread("Drawable Thread");
        handlerThread.start();
        workerHandler = new WorkerHandler(handlerThread.getLooper());
        // The queue is still empty here, so the scan is the first message the worker handles.
        scanFiles();

        isOffline = connectionStatus.isOfflineOrDisconnected();
    }
    
    /**
     * Gets an instance of the DrawableManager
     * @return The DrawableManager instance
     */
    public synchronized static DrawableManager getInstance(ConnectionStatus connectionStatus) {
        // Calls after the first ignore their argument and return the existing instance.
        if (instance == null) {
            instance = new DrawableManager(connectionStatus);
        } 
        return instance;
    }
    
    /**
     * Is the DrawableManager instantiated?
     */
    public synchronized static boolean isInitialized() {
        return (instance != null);
    }
    
    /**
     * Clears the art cache.
     * @param callback A callback to be run when the cache has been cleared.
     */
    public void clearCache(OnArtCacheClearedCallback callback) {
        // The callback runs on the worker thread, not the main thread.
        final Message msg = Message.obtain(workerHandler, WorkerHandler.CLEAR_CACHE, callback);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Sets the Art cache's maximum size.
     * @param cacheMaxBytes Desired cache size in bytes.
     */
    public void setCacheMaxBytes(Context context, long cacheMaxBytes) {
        // Enforce minimum cache size.
        if (cacheMaxBytes < ImageCache.CACHE_SD_MINIMUM_BYTES) {
            cacheMaxBytes = ImageCache.CACHE_SD_MINIMUM_BYTES;
        }
        
        // Assume success of persisting the size
        final SharedPreferences.Editor editor = 
            PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit() writes synchronously, so the value is persisted before the worker applies it.
        editor.putLong(context.getString(R.string.prefs_art_cache_max_bytes), cacheMaxBytes)
            .commit();
        
        // The long is boxed into msg.obj, and the worker casts it back to Long.
        final Message msg = Message.obtain(workerHandler, WorkerHandler.SET_CACHE_MAX_BYTES, 
                cacheMaxBytes);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Gets the art cache's maximum size in bytes.
     * @return The maximum number of bytes the cache can use.
     */
    public long getCacheMaxBytes() {
        // Reads an AtomicLong, so it can be called from any thread without going through the
        // worker.
        return cache.getCacheMaxBytes();
    }
    
    /**
     * Gets the size of the art cache in bytes.
     * @param callback A callback to be run when the size has been determined.
     */
    public void getBytesInCache(OnArtCacheSizeDeterminedCallback callback) {
        // The callback runs on the worker thread with the byte count at the time the message is
        // handled.
        final Message msg = Message.obtain(workerHandler, WorkerHandler.GET_BYTES_IN_CACHE, 
                callback);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Tells the cache to dump its linked list and rebuild it from the files in its
     * folder. Called from the constructor.
     */
    private void scanFiles() {
        final Message msg = Message.obtain(workerHandler, WorkerHandler.SCAN_FILES);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Returns true if sd card is mounted, false otherwise.
     */
    private boolean isMediaMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Set whether the SD-card based disk cache is enabled.
     * @param context The caller's context
     * @param isSdCacheEnabled If true, cache to sd card. Else, cache to other storage.
     */
    public void setSdCacheEnabled(Context context, boolean isSdCacheEnabled) {
        // Switch to or from SD storage
        if (!isSdCacheEnabled) {
            final Message msg = Message.obtain(workerHandler, WorkerHandler.SWITCH_TO_INTERNAL_STORAGE);
            workerHandler.sendMessageAtFrontOfQueue(msg);
        } else if (isSdCacheEnabled) {
            final SharedPreferences preferences = 
                PreferenceManager.getDefaultSharedPreferences(context);
            
            final long cacheMaxBytes = preferences.getLong(
                    context.getString(R.string.prefs_art_cache_max_bytes), -1);
            
            final Message msg = Message.obtain(workerHandler, WorkerHandler.SWITCH_TO_SD_STORAGE, 
                    cacheMaxBytes);
            workerHandler.sendMessageAtFrontOfQueue(msg);
        }
        
        // Persist cache status
        final SharedPreferences.Editor editor = 
            PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.prefs_is_art_cache_enabled), isSdCacheEnabled);
        // Dropping the stored size means the next switch or the next start uses the default SD
        // size.
        editor.remove(context.getString(R.string.prefs_art_cache_max_bytes));
        editor.commit();
    }
    
    /**
     * Starts caching to SD card if configured to do so by the user.
     * @param context The caller's context
     */
    public void sdMounted(Context context) {
        logger.info("DrawableManager.sdMounted()");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean isSdCacheEnabled = preferences.getBoolean(
                context.getString(R.string.prefs_is_art_cache_enabled), true);
        // Only switches when the user preference allows it. ImageCache ignores the switch if it is
        // already on the SD card.
        if (isSdCacheEnabled) {
            final long cacheMaxBytes = preferences.getLong(
                    context.getString(R.string.prefs_art_cache_max_bytes), -1);
            
            final Message msg = Message.obtain(workerHandler, WorkerHandler.SWITCH_TO_SD_STORAGE, 
                    cacheMaxBytes);
            workerHandler.sendMessageAtFrontOfQueue(msg);
        }
    }
    
    /**
     * Stops caching to SD card.
     */
    public void sdEjected() {
        logger.info("DrawableManager.sdEjected()");
        // ImageCache ignores this if it is already on internal storage.
        final Message msg = Message.obtain(workerHandler, WorkerHandler.SWITCH_TO_INTERNAL_STORAGE);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }
    
    /**
     * Returns whether the cache is currently set to write to SD card.
     */
    public boolean isSdCacheEnabled() {
        return cache.isSdCacheEnabled();
    }
    
    /**
     * Loads art on a separate thread and returns immediately.
     * First checks the memory cache, then the disk cache, then the network.
     * The holder may receive a null bitmap.
     * 
     * @param filename The cache filename of the art.
     * @param url      Remote absolute URL of the art.
     * @param holder   The object holding this drawable calling this method.
     * @param isFling  True if the list is flinging.
     * 
     */
    public void fetchDrawableOnThread(String filename, String url, ArtHolder holder, boolean isFling) {
        // A memory hit is delivered right away on the caller's thread with postSwap false. A soft
        // reference cleared by the GC counts as a miss. While flinging, misses are not queued and
        // the holder receives nothing, so the caller has to request again once the fling ends.
        if (imageMap.containsKey(filename)) {
            SoftReference<Bitmap> softref = imageMap.get(filename);
            Bitmap drawable = softref != null ? softref.get() : null;
            if (drawable != null) {
                holder.changeAlbumArt(drawable, filename, false);
            } else {
                if (!isFling) {
                    AlbumArt art = new AlbumArt(holder, url, filename);
                    enqueueDownload(art);
                }
            }
        } else {
            if (!isFling) {
                AlbumArt art = new AlbumArt(holder, url, filename);
                enqueueDownload(art);
            }
        }
    }

    /**
     * Loads the art, and returns it. Synchronous.
     * First checks the memory cache, then the disk cache, then the network. 
     * Could return a null drawable.
     * 
     * @param filename The cache filename of the art.
     * @param url      Remote absolute URL of the art.
     */
    public Bitmap fetchDrawable(String filename, String url) {
        // Runs entirely on the caller's thread, including disk and network access, so it can
        // block.
        Bitmap drawable = null;
        if (imageMap.containsKey(filename)) {
            SoftReference<Bitmap> softref = imageMap.get(filename);
            drawable = softref != null ? softref.get() : null;
            if (drawable != null) {
                return drawable;
            }
        }
        drawable = downloadAndCacheArt(url, filename);
        return drawable;
    }
    
    /**
     * Queues this download request to the worker thread.
     * @param art An AlbumArt object containing the required fields to perform the
     *        download.
     */
    public void enqueueDownload(AlbumArt art) {
        // Front of queue means the newest request is served first. For example, rows that just
        // scrolled into view load before older requests.
        final Message msg = Message.obtain(workerHandler, WorkerHandler.DOWNLOAD, art);
        workerHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Downloads from the network.
     * @param  fileURL URL to download the file
     * @return The decoded bitmap, or null if offline or the download failed.
     */
    public Bitmap getBitmapFromURL(String fileURL) {
        Bitmap bitmap = null;

        // While offline, null is returned without opening a connection.
        if (!isOffline) {
            BufferedInputStream in = null;
            HttpURLConnection conn = null;

            try {
                URL url = new URL(NetworkUtil.applyHostSetting(fileURL, false));
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
                // decodeStream returns null for data it cannot decode, and the caller treats that
                // the same as a failed download.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                logger.info(e.getClass().getSimpleName() + " caught loading image from URL: " +
                        e.getMessage());
            } finally {
                // Ensure the buffered InputStream is closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

                // Don't forget to disconnect!
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return bitmap;
        }
        return bitmap;
    }

    /**
     * Checks the disk cache, then downloads and caches the art.
     * @param url      Remote absolute URL of the art.
     * @param filename The cache filename of the art.
     * @return The bitmap, or null if it could not be downloaded.
     */
    private Bitmap downloadAndCacheArt(String url, String filename) {
        Bitmap drawable;

        // check disk cache
        File artFile = cache.get(filename);
        if (artFile != null) {
            drawable = BitmapFactory.decodeFile(artFile.getAbsolutePath());
        } else {
            // download to disk cache
            drawable = getBitmapFromURL(url);
            if (drawable == null) {
                return null;
            } else {
                try {
                    // The bitmap is still returned and memory-cached when writing to disk fails.
                    cache.cacheBitmap(filename, drawable);
                } catch (StorageException e) {
                    logger.warning("caught " + e.getClass().getSimpleName() + " caching file... " + 
                            e.getMessage());
                }
            }
        }
        imageMap.put(filename, new SoftReference<Bitmap>(drawable));
        return drawable;
    }

    /**
     * If the phone is offline, then don't try to download.
     */
    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Sets whether the phone is offline. While offline, no downloads are attempted.
     * @param isOffline True if phone is disconnected or in offline mode.
     *        False otherwise.
     */
    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }
    
    /**
     * Handles things that need sync on disk access.
     */
    private class WorkerHandler extends Handler {
        /**
         * Message codes for handleMessage. Values must stay distinct.
         */
        static final int SCAN_FILES = 0;
        static final int DOWNLOAD   = 1;
        static final int CLEAR_CACHE = 2;
        static final int GET_BYTES_IN_CACHE = 3;
        static final int SET_CACHE_MAX_BYTES = 4;
        static final int SWITCH_TO_INTERNAL_STORAGE = 5;
        static final int SWITCH_TO_SD_STORAGE = 6;
        
        public WorkerHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SCAN_FILES) {
                logger.info("DrawableManager Scanning filesystem");
                cache.scanFilesystem();
            } else if (msg.what == DOWNLOAD) {
                Bitmap drawable = null;
                boolean postSwap = false;
                final AlbumArt art = (AlbumArt) msg.obj;
                // check disk cache
                File artFile = cache.get(art.filename);
                // Disk hits report postSwap false, the same as memory hits.
                if (artFile != null) {
                    drawable = BitmapFactory.decodeFile(artFile.getAbsolutePath());
                    postSwap = false;
                } else {
                    // download to disk cache
                    drawable = getBitmapFromURL(art.url);
                    if (drawable == null) {
                        // The holder still gets a callback with null. Nothing is stored in
                        // imageMap, so the next request tries again.
                        postArt(art, null, postSwap);
                        return;
                    } else {
                        try {
                            cache.cacheBitmap(art.filename, drawable);
                            // Only set once the file has been written. If the write throws, the
                            // bitmap is delivered with postSwap false.
                            postSwap = true;
                        } catch (StorageException e) {
                            logger.warning("caught " + e.getClass().getSimpleName() + 
                                    " caching file... " + e.getMessage());
                        }
                    }
                }
                imageMap.put(art.filename, new SoftReference<Bitmap>(drawable));
                postArt(art, drawable, postSwap);
            } else if (msg.what == CLEAR_CACHE) {
                logger.info("DrawableManager Clearing cache");
                cache.clearCache((OnArtCacheClearedCallback) msg.obj);
            } else if (msg.what == SET_CACHE_MAX_BYTES) {
                logger.info("DrawableManager Setting max bytes");
                cache.setCacheMaxBytes((Long) msg.obj);
            } else if (msg.what == GET_BYTES_IN_CACHE) {
                logger.info("DrawableManager Getting bytes in cache");
                cache.getBytesInCache((OnArtCacheSizeDeterminedCallback) msg.obj);
            } else if (msg.what == SWITCH_TO_INTERNAL_STORAGE) {
                logger.info("DrawableManager Switching to internal");
                // The memory cache is emptied with every directory switch, so later requests go
                // through the new directory's index.
                imageMap.clear();
                cache.switchToInternalStorage(internalCacheDir);
            } else if (msg.what == SWITCH_TO_SD_STORAGE) {
                logger.info("DrawableManager Switching to sd");
                imageMap.clear();
                File sdCacheDir = new File(CACHE_DIR);
                cache.switchToSdStorage(sdCacheDir, (Long) msg.obj);
            }
        }
        
        private void postArt(final AlbumArt art, final Bitmap bitmap, final boolean postSwap) {
            // Runs on the main looper. Clearing the holder afterwards drops the request's
            // reference to the UI object.
            handler.post(new Runnable() {
                public void run() {
                    art.holder.changeAlbumArt(bitmap, art.filename, postSwap);
                    art.holder = null;
                }
            });
        }
    }
}
