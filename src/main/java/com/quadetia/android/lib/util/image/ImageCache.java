package com.quadetia.android.lib.util.image;

import android.graphics.Bitmap;

import com.quadetia.android.lib.player.datasource.StorageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * A LRU cache for images stored on the SD card or in internal storage. Uses an 
 * insertion-ordered LinkedMap of filenames to pick the files to remove.
 * Contains exception handling for the case that a file is deleted
 * after the filesystem scan (lost sync of the linked map).
 *
 */
public class ImageCache {
    
    /**
     * Sizes in decimal bytes: internal is 3,000,000, the SD minimum equals the internal limit, the
     * SD default is 30,000,000 and the SD maximum is 100,000,000.
     */
    public static final long CACHE_INTERNAL_MAX_BYTES = 3000000;
    public static final long CACHE_SD_MINIMUM_BYTES = CACHE_INTERNAL_MAX_BYTES; 
    public static final long CACHE_SD_DEFAULT_BYTES = 30000000;
    public static final long CACHE_SD_MAX_BYTES = 100000000;
    
    private final Logger logger = Logger.getLogger(ImageCache.class.getName());
    
    // A queue of filenames, used for iteration and removal from disk
    private final LinkedMap<String, String> linkedMap = new LinkedMap<String, String>();
    
    private static ImageCache instance;
    
    // The number of bytes currently used in the cache.
    private long bytesInCache;
    
    // True if the cache is currently writing to or reading from an SD card, 
    // or false if it is using the internal cache.
    private AtomicBoolean isSdCacheEnabled;
    
    // The maximum number of bytes this cache can use before it starts purging files
    private AtomicLong cacheMaxBytes;
    
    // The directory to use for the cache
    private File cacheDir;
    
    /**
     * Creates the cache in the given directory.
     */
    private ImageCache(File cacheDir, boolean isSdCacheEnabled, long cacheMaxBytes) {
        // On the SD card, -1 selects the 30,000,000-byte default. On internal storage, the limit
        // is always 3,000,000 whatever is passed.
        this.isSdCacheEnabled = new AtomicBoolean();
        this.cacheMaxBytes = new AtomicLong();
        
        this.isSdCacheEnabled.set(isSdCacheEnabled);
        if (isSdCacheEnabled) {
            if (cacheMaxBytes == -1) {
                // Default to SD cache size if no preference was found
                this.cacheMaxBytes.set(CACHE_SD_DEFAULT_BYTES);
            } else {
                this.cacheMaxBytes.set(cacheMaxBytes);
            }
        } else {
            this.cacheMaxBytes.set(CACHE_INTERNAL_MAX_BYTES);
        }
        
        logger.info("Created ImageCache with cacheMaxBytes = " + this.cacheMaxBytes);
        
        // Note: if !isSdCacheEnabled, we still want to set cacheDir to the 
        // desired cache directory.
        this.cacheDir = cacheDir;
    }
    
    /**
     * Initializes the cache if necessary and returns the singleton instance.
     * @param cacheDir The directory to use as the cache.
     * @param isSdCacheEnabled True if the cache should save to SDCard, 
     *          False if cache should save in internal cache directory.
     * @param cacheMaxBytes The maximum number of bytes that the cache will use.
     */
    public synchronized static ImageCache getInstance(File cacheDir, 
            boolean isSdCacheEnabled, long cacheMaxBytes) {
        // Arguments are ignored after the first call.
        if (instance == null) {
            instance = new ImageCache(cacheDir, isSdCacheEnabled, cacheMaxBytes);
        } 
        return instance;
    }
    
    /**
     * Gets the cache's configured maximum size.
     * @return The maximum number of bytes the cache may use.
     */
    long getCacheMaxBytes() {
        return cacheMaxBytes.get();
    }
    
    /**
     * Attempts to set the cache's maximum size.
     * @param cacheMaxBytes The number of bytes the cache is allowed to use.
     * @return True if the new maximum was accepted, false otherwise.
     */
    boolean setCacheMaxBytes(long cacheMaxBytes) {
        boolean success;
        // If the SD card is not in use or maxBytes is invalid, cache sizes 
        // are untouched.
        if (isSdCacheEnabled.get() && cacheMaxBytes < CACHE_SD_MAX_BYTES 
                && cacheMaxBytes > CACHE_SD_MINIMUM_BYTES) {
            this.cacheMaxBytes.set(cacheMaxBytes);
            trimFiles(cacheMaxBytes); 
            success = true;
        } else {
            success = false;
        }
        
        return success;
    }
    
    /**
     * Check whether the cache is set to cache on SD card.
     * @return True if the cache is set to write to SD card.
     *         False if not caching to SD card.
     */
    boolean isSdCacheEnabled() {
        return isSdCacheEnabled.get();
    }
    
    /**
     * Gets the number of bytes used in the cache
     * @param callback A callback to run with the resulting number of bytes.
     */
    void getBytesInCache(OnArtCacheSizeDeterminedCallback callback) {
        // Invokes the callback on the calling thread with the current running total.
        callback.onArtCacheSizeDetermined(bytesInCache);
    }
    
    /**
     * Switches to SD card cache.
     * @param cacheDir The directory on the SD card to use for the cache.
     * @param cacheMaxBytes The maximum number of bytes the SD cache may occupy.
     */
    void switchToSdStorage(File cacheDir, long cacheMaxBytes) {
        // No-op if already on the SD card. mkdir creates only the last directory, so its parent
        // must already exist.
        if (!isSdCacheEnabled.get()) {
            isSdCacheEnabled.set(true);
            
            // Use a default cache size if user has not configured a cache size
            if (cacheMaxBytes == -1) {
                this.cacheMaxBytes.set(CACHE_SD_DEFAULT_BYTES);
            } else {
                this.cacheMaxBytes.set(cacheMaxBytes);
            }
            this.cacheDir = cacheDir;
            this.cacheDir.mkdir();
            // Rebuilds the index and byte count from the new directory.
            scanFilesystem();
        }
    }
    
    /**
     * Switches to internal cache.
     * @param cacheDir The internal storage directory to use for the cache.
     */
    void switchToInternalStorage(File cacheDir) {
        // No-op if already internal. No trim happens here; an internal directory over 3,000,000
        // bytes is trimmed on the next cacheBitmap.
        if (isSdCacheEnabled.get()) {
            isSdCacheEnabled.set(false);
            this.cacheDir = cacheDir;
            scanFilesystem();
            cacheMaxBytes.set(CACHE_INTERNAL_MAX_BYTES);
        }
    }
    
    /**
     * Deletes all files in the cache.
     * @param callback A callback to be called when the cache has been cleared.
     */
    boolean clearCache(OnArtCacheClearedCallback callback) {
        // A target of 0 deletes every indexed file. Files that are not indexed stay on disk.
        boolean success = trimFiles(0);
        callback.onArtCacheCleared(success, bytesInCache);
        return success;
    }
    
    /**
     * Inspects all the .jpg and .png files in the cacheDir and rebuilds the
     * filename queue and the byte count from them. Empty files are deleted.
     */
    void scanFilesystem() {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                boolean result = false;
                try {
                    // Matches ".jpg" or ".png" anywhere in the name, not only as a suffix. For
                    // example, "a.png.tmp" is accepted. Names containing neither are never indexed
                    // or trimmed.
                    result = (!name.contains(".jpg") && !name.contains(".png")) ?
                             false : true;
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        
        // listFiles returns null when the directory is missing, which leaves the cache empty.
        File[] files = cacheDir.listFiles(filter);
        // Index and count are reset before being rebuilt from disk. The order of files from
        // listFiles becomes the initial LRU order.
        linkedMap.clear();
        bytesInCache = 0;
        
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                long size = file.length();
                // Make sure file has non-zero length. If it's 0, it is probably 
                // incomplete because the app crashed or was closed while it was 
                // being written to.
                if (size > 0) {
                    linkedMap.put(name, name);
                    bytesInCache += size;
                } else {
                    file.delete();
                }
            }
        }
        
        logger.info("ImageCache Scanned Filesystem. Bytes in cache: " + bytesInCache);
    }
    
    /**
     * Gets the cache file and moves it to the end of the LRU queue if a hit is detected.
     * If a hit is detected but the file no longer exists, its entry is dropped.
     * @param  filename The filename of the cached image.
     * @return The cached file, or null if it is not in the cache.
     */
    File get(String filename) {
        // Removing and re-adding moves the entry to the end of the queue, so firstKey stays the
        // least recently used. An entry whose file has vanished is dropped from the index.
        File file = null;
        if (linkedMap.containsKey(filename)) {
            file = new File(cacheDir, filename);
            linkedMap.remove(filename);
            if (file.exists()) {
                linkedMap.put(filename, filename);
            } else {
                file = null;
            }
        }
        return file;
    }

    /**
     * Trims files from the disk if needed in order to maintain
     * the cache size.
     * 
     * Each file is iterated over for removal until a) the cache size is in a 
     * satisfactory range or b) there are no more files remaining in the cache.
     * @param newCacheSize The target size of the cache, in bytes.
     * @return True if the cache size does not exceed the target size, false otherwise.
     */
    private boolean trimFiles(long newCacheSize) {
        boolean success = false;
        logger.info("trimFiles desired new cache size: " + 
                newCacheSize + ", cache size before trim: " + bytesInCache);
        // A negative target deletes nothing and returns false.
        if (newCacheSize >= 0) {
            try {
                while (bytesInCache > newCacheSize) {
                    // Oldest entry first. LinkedMap.firstKey throws NoSuchElementException when
                    // the map is empty, which leads to the rescan below.
                    String fname = linkedMap.firstKey();
                    if (fname != null) {
                        File file = new File(cacheDir, fname);
                        // Length is read before deleting. A file that is already gone reports 0,
                        // so the count is not reduced for it.
                        long bytesDeleted = file.length();
                        file.delete();
                        linkedMap.remove(fname);
                        bytesInCache -= bytesDeleted;
                    } else {
                        // Break out because there must be no more files left in the cache.
                        break;
                    }
                }
            } catch (NoSuchElementException e) {
                logger.warning("ImageCache lost sync with filesystem. Rescanning.");
                // The rescan recomputes bytesInCache from what is actually on disk.
                scanFilesystem();
            }
            
            logger.info("ImageCache trimmed cache. Bytes in cache now: " + bytesInCache);
            
            if (newCacheSize >= bytesInCache) {
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Writes the bitmap to the cache as a PNG. If the cache grows above its maximum,
     * it is trimmed to the maximum minus 4 times the size of the new file.
     * @return True if the bitmap stays cached, false otherwise.
     */
    boolean cacheBitmap(String url, Bitmap bitmap) throws StorageException {
        // url is used as the file name inside cacheDir.
        final File cacheFile = new File(cacheDir, url);
        long lastFileSize = 0;
        
        try {
            // If the directory was deleted, it is recreated and rescanned. The new directory is
            // empty, so the index and count return to zero.
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    throw new StorageException("Unable to create art cache directory");
                } else {
                    logger.warning("Art cache directory was deleted unexpectedly.");
                    scanFilesystem();
                }
            } 
            
            // Remove the entry if it already exists, along with the size of the file it replaces,
            // so it moves to the end of the queue.
            if (linkedMap.containsKey(url)) {
                linkedMap.remove(url);
                bytesInCache -= cacheFile.length();
            }
            
            final FileOutputStream cacheOutputStream = new FileOutputStream(cacheFile);
            // Always written as PNG whatever the file name says. BitmapFactory decodes by content,
            // not by extension.
            boolean compressed;
            try {
                compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, cacheOutputStream);
            } finally {
                cacheOutputStream.close();
            }
            if (!compressed) {
                cacheFile.delete();
                return false;
            }
            
            linkedMap.put(url, url);
            
            // Measured after compress, so this is the on-disk size.
            lastFileSize = cacheFile.length();
            
            bytesInCache += lastFileSize;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile.delete();
            return false;
        }
        
        boolean cacheIntact = true;
        if (cacheMaxBytes.get() < bytesInCache) {
            // Trims below the limit to leave room. For example, with a 30,000,000 limit and a
            // 200,000-byte file, the target is 29,200,000. If 4 times the file size exceeds the
            // limit, the target is negative and the new file is reverted.
            cacheIntact = trimFiles(cacheMaxBytes.get() - (4L * lastFileSize));
            if (!cacheIntact) {
                // Revert cacheing
                cacheFile.delete();
                linkedMap.remove(url);
                bytesInCache -= lastFileSize;
            }
        }
        
        return cacheIntact;
    }
}
