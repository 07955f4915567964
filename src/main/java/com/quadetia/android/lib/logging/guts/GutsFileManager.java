package com.quadetia.android.lib.logging.guts;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Class to manage files written to the cache directory of a Context by Guts.
 *
 */
class GutsFileManager {

    /**
     * Name of the tracking file.
     */
    private static final String USAGE_FILE = "usage.kvp";
    /**
     * Logger instance for this class.
     */
    private static final Logger logger =
        Logger.getLogger(GutsFileManager.class.getName());
    /**
     * Maximum size (in bytes) that Guts is allowed to use in its cache.
     * Once this number is reached, no more log points are written until
     * files are deleted from the cache.
     */
    private static final int MAX_BYTES_ALLOWED_IN_CACHE = 512 * 1024;
    /**
     * Maximum size (in bytes) that the usage file will grow to before
     * being gzipped.
     */
    private static final int MAX_USAGE_LOG_BYTES = 128 * 1024;
    /**
     * Directory the tracking file is written to: Guts' cache directory.
     */
    private final File cacheDir;
    /**
     * Used for generating numbers appended to gzipped kvp files.  This
     * counter is incremented monitonically as kvp files are created.
     */
    private int maxKvpNum = 1;
    /**
     * Output stream used for writing to the tracking file.
     */
    private OutputStream outStream;
    /**
     * Tracking file.
     */
    private File outFile;
    /**
     * True if the Guts has assessed the number of bytes in the cache.
     */
    private boolean isInitialized;
    /**
     * The number of bytes Guts is currently using in its cache.  The number
     * is updated as logs are written to disk and as files are deleted.
     */
    private long bytesInCache;

    /**
     * Constructor.
     */
    GutsFileManager(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * Scans the directory and adds up the space used by the kvp files in it.
     * deleteFile and appendToFile throw an IllegalStateException if called
     * before this method.
     */
    void initialize() {
        // Only names matching filenamePattern are counted, so other files in the cache directory
        // never add to bytesInCache.
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                Matcher matcher = filenamePattern.matcher(filename);
                boolean matches = matcher.find();
                if (matches) {
                    // Group 1 is null for the plain usage file, which carries no number.
                    String numStr = matcher.group(1);
                    try {
                        if (numStr != null) {
                            // Digit runs too long for an int throw NumberFormatException; such a
                            // file is still accepted and its size counted, and only its number is
                            // ignored.
                            int num = Integer.parseInt(numStr);
                            synchronized(GutsFileManager.this) {
                                // Keeps the highest existing number so the next rotation continues
                                // after it: with usage.kvp.gz.7 present, the next archive is
                                // usage.kvp.gz.8.
                                if (num > maxKvpNum) {
                                    maxKvpNum = num;
                                }
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        logger.warning("NumberFormatException caught parsing kvp files: " + nfe.getMessage());
                    }
                }
                return matches;
            }
        });
        long total = 0;
        for (File toCount : files) {
            total += toCount.length();
        }
        // The flag and the total are set together under the lock, so appendToFile and deleteFile
        // never see the flag without the total.
        synchronized(this) {
            isInitialized = true;
            bytesInCache = total;
        }
        logger.fine("bytes in cache: " + bytesInCache);
    }

    /**
     * @return All the Guts tracking files from the Guts cache directory.
     */
    File[] getGutsFiles() {
        return cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                Matcher matcher = filenamePattern.matcher(filename);
                return matcher.find();
            }
        });
    }

    /**
     * Deletes the given file from the cache directory and subtracts its
     * size from bytesInCache.
     * @param toDelete File to delete
     * @return True if the deletion was successful
     */
    boolean deleteFile(File toDelete) {
        boolean deleted = true;
        synchronized(this) {
            if (!isInitialized) {
                throw new IllegalStateException("not initialized!");
            }
        }
        // The size is read before deleting because a deleted file reports length 0; the total only
        // shrinks when the delete succeeds.
        long size = toDelete.length();
        if (toDelete.delete()) {
            synchronized(this) {
                bytesInCache -= size;
            }
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * @return True if the given file is the tracking file currently open for writing.
     */
    boolean isOpenFile(File toCheck) {
        // Returns false once closeOpenOutputStream has cleared outFile.
        return toCheck.equals(outFile);
    }

    /**
     * Closes the usage file, gzips it into a new numbered file and starts
     * a fresh usage file.
     * @throws IOException
     */
    private synchronized void rotateUsageFile() throws IOException {
        logger.fine("rotating log file");
        outStream.close();
        outStream = null;
        // This is a pre-increment and the counter starts at 1, so in an empty cache the first
        // archive is usage.kvp.gz.2.
        String newFileName = USAGE_FILE + ".gz." + ++maxKvpNum;
        logger.fine("compressing kvp file to " + newFileName);
        File gzFile = new File(cacheDir, newFileName);
        gzFile.createNewFile();
        InputStream in = new BufferedInputStream(new FileInputStream(outFile), 4096);
        OutputStream out = null;
        try {
            GZIPOutputStream gout = new GZIPOutputStream(new FileOutputStream(gzFile));
            out = new BufferedOutputStream(gout);

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                in.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        // The uncompressed size is swapped for the gzipped size, so the total follows what stays
        // on disk.
        bytesInCache -= outFile.length();
        outFile.delete();
        bytesInCache += gzFile.length();
        // The usage file is recreated empty and reopened, so the next append starts a new file
        // while the old contents live only in the archive.
        if (!outFile.createNewFile()) {
            throw new IOException("could not create output file!");
        }
        outStream = new BufferedOutputStream(new FileOutputStream(outFile), 4096);
    }

    /**
     * Serializes the points and appends them to the current kvp file.  If there
     * is no current usage file, a new one is created.  Once the file reaches
     * MAX_USAGE_LOG_BYTES or more, it is compressed.
     * @param logPoints List of LogPoints to serialize and write
     * @throws FileNotFoundException
     * @throws IOException
     */
    synchronized void appendToFile(List<GutsTracker.LogPoint> logPoints)
        throws FileNotFoundException, IOException {
        String kvpString = GutsTracker.serializeLogPoints(logPoints);
        appendToFile(kvpString);
    }

    /**
     * Appends a KVP string to the current kvp file.  If there
     * is no current usage file, a new one is created.  Once the file
     * reaches MAX_USAGE_LOG_BYTES or more, it is compressed.
     * @param kvpString the string to append to the current kvp file
     * @throws FileNotFoundException
     * @throws IOException
     */
    synchronized void appendToFile(String kvpString)
        throws FileNotFoundException, IOException {
        if (!isInitialized) {
            throw new IllegalStateException("not initialized!");
        }
        // The limit is soft: a write that starts below 512 KiB is not cut short, so the total can
        // end above it. For example, 500 KiB plus a 20 KiB write gives 520 KiB, and later appends
        // are dropped until deleteFile brings the total down.
        if (bytesInCache >= MAX_BYTES_ALLOWED_IN_CACHE) {
            logger.fine("bytes in cache is " + bytesInCache +
                        ", more than the soft max; not writing");
        } else {
            if (outStream == null) {
                outFile = new File(cacheDir, USAGE_FILE);
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }
                outStream = new BufferedOutputStream(new FileOutputStream(outFile, true), 4096);
            }
            // The file's old length is removed here and its new length is added after the flush,
            // so only the growth is counted: 100 KiB before and 103 KiB after adds 3 KiB.
            bytesInCache -= outFile.length();
            byte[] toWrite = kvpString.getBytes("UTF-8");
            for (int i = 0; i < toWrite.length; i++) {
                outStream.write(toWrite[i]);
            }
            // Flushing first makes outFile.length() include the bytes still held in the buffer.
            outStream.flush();
            long usageFileSize = outFile.length();
            logger.fine("after disk flush output file bytes is " + usageFileSize);
            bytesInCache += usageFileSize;
            logger.fine("after disk flush total bytes in cache is " + bytesInCache);
            // At 128 KiB or more, the file is gzipped into a numbered archive and restarted.
            if (usageFileSize >= GutsFileManager.MAX_USAGE_LOG_BYTES) {
                rotateUsageFile();
            }
        }
    }

    /**
     * Closes the current tracking file if it exists.
     */
    synchronized void closeOpenOutputStream() {
        if (outStream != null) {
            try {
                outStream.close();
                outStream = null;
                outFile = null;
            } catch (IOException ioe) {
                logger.warning("IOException caught closing log file output stream: " +
                        ioe.getMessage());
            }
        }
    }

    /**
     * Matches "usage.kvp" and "usage.kvp.gz.N"; the optional group captures N.
     */
    final Pattern filenamePattern = Pattern.compile("^usage\\.kvp(?:\\.gz\\.([0-9]+))?$");
}
