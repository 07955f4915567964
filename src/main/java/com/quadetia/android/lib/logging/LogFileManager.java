/*
 * Manages the log files kept in the app's folder on external storage, one file per day, named by
 * date. A single lazily opened output stream receives formatted records. The read, compress and
 * reset paths close that stream first, so readers see complete files and the next write opens the
 * file for the current date. Names ending in the gz suffix are read as gzip data, and names ending
 * in the log suffix plus the translated suffix pass through TranslateInputStream. An enabled flag
 * gates the work: while it is false, writing, cleaning and compressing do nothing, and the read
 * and list methods throw. All state lives in the one shared instance, and its public methods
 * synchronize on it.
 */
package com.quadetia.android.lib.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quadetia.android.lib.util.TranslateInputStream;
import com.quadetia.android.lib.util.TranslateOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogFileManager {

    /**
     * Private Constants
     */
    // Byte shift used to obfuscate log contents
    private static final byte translateBy     = 59;
    /**
     * This is the number of daily files that cleanLogs keeps: today and the three days before it.
     */
    private static final int  MAX_LOG_COUNT   = 4;
    
    /**
     * This path is relative to the external storage root and is always used as sdRoot + logDir +
     * file name.
     */
    private final String logDir;
    private final String logSuffix;
    
    /**
     * Private member(s)
     */
    private OutputStream outStream;
    /**
     * When this is true, the suffix and translate setters close the open stream so the next write
     * picks up the new setting.
     */
    private boolean shouldResetOnPropertyChange = true;
    private String obfuscatedSuffix;
    
    private String gzippedSuffix = ".gz";
    
    // By default, obfuscate logs
    private boolean shouldObfuscateLogs = true;

    // By default Logging is ENABLED.
    private boolean isEnabled = true;
    
    /**
     * The Context passed on the first getInstance call fixes logDir for the life of the process;
     * later contexts are ignored.
     */
    private static LogFileManager instance = null;
    
    public static synchronized LogFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileManager(context);
        }
        return instance;
    }
    
    /**
     * Only the package name is taken from the context, placing logs in that package's files/logs
     * folder under Android/data.
     */
    private LogFileManager(Context context) {
        // set the log directory
        logDir = "/Android/data/" + context.getPackageName() + "/files/logs/";
        // set default obfuscated file name suffix
        obfuscatedSuffix = new String("");
        // set default log file name suffix
        logSuffix = new String(".log");
    }
    
    /**
     * The target file is fixed when the stream opens: the path from createOutputFile for the
     * current date, opened for appending rather than truncating. Records keep going to that file,
     * even after the date changes, until something closes the stream.
     */
    public synchronized void writeToLog(String message) throws IOException {
        if (isEnabled) {
            if (outStream == null) {
                if (shouldObfuscateLogs) {
                    File outputFile = new File(createOutputFile() + obfuscatedSuffix);
                    Log.i("LogFileManager", "Created log file for writing [" + outputFile.getPath() + "]"); 
                    outStream = new TranslateOutputStream(new FileOutputStream(outputFile, true), translateBy);            
                } else {
                    String outputFile = createOutputFile();
                    Log.i("LogFileManager", "Created log file for writing [" + outputFile + "]");
                    outStream = new FileOutputStream(createOutputFile(), true);
                }
            }
            
            // Each message is encoded as UTF-8 and written byte by byte. The flush then pushes
            // those bytes on to the file stream before the call returns.
            byte[] bytes = message.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                outStream.write(bytes[i]);
            }
            outStream.flush();
        }
    }
    
    /**
     * The decoder is chosen by file name. The gz suffix is tested first, so such a file is only
     * gunzipped. A name ending in the log suffix plus the translated suffix is translated back and
     * read as UTF-8. Any other name is read with the platform charset. The whole file is collected
     * into one String, up to 4096 chars per read.
     */
    public synchronized String readLog(String fileName) throws IOException, FileNotFoundException, Exception {
        if (!isEnabled) {
            throw new Exception("LogFileManager cannot read log files while disabled (if this is intended, check LogFileManager.isEnabled() before making a read attempt).");
        }
        // Closing the writer first means every byte written so far is on disk before the file is
        // opened for reading.
        close();
        String sdRoot  = getSdRoot();
        BufferedReader fin;
        if (fileName.endsWith(gzippedSuffix)) {
            fin = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(new File(sdRoot + logDir + fileName)))));
        } else if (fileName.endsWith(logSuffix + obfuscatedSuffix)) {
            fin = new BufferedReader(new InputStreamReader(new TranslateInputStream(new FileInputStream(new File(sdRoot + logDir + fileName)), translateBy), "UTF8"));
        } else {
            fin = new BufferedReader(new FileReader(sdRoot + logDir + fileName));
        }
        
        // read in file @ fileName
        if (fin != null) {
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[4096];
            int bytesRead;
            try {
                while ((bytesRead = fin.read(buffer, 0, buffer.length)) != -1) {
                    output.append(buffer, 0, bytesRead);
                }
            } finally {
                // The finally block closes the reader even when a read throws.
                fin.close();
            }
            return output.toString();
        }  else {
            return null;
        }
    }
    
    /**
     * This uses the same suffix rules as readLog but returns a decoded byte stream instead of a
     * String. The caller owns the stream and must close it.
     */
    public synchronized InputStream getLogStream(String fileName) throws IOException, FileNotFoundException, Exception {
        if (!isEnabled) {
            throw new Exception("LogFileManager cannot read log files while disabled (if this is intended, check LogFileManager.isEnabled() before making a read attempt).");
        }
        close();
        String sdRoot = getSdRoot();
        InputStream fin;
        if (fileName.endsWith(gzippedSuffix)) {
            fin = new GZIPInputStream(new FileInputStream( new File( sdRoot + logDir + fileName ) ));
        } else if (fileName.endsWith(logSuffix + obfuscatedSuffix)) {
            fin = new TranslateInputStream(new FileInputStream(new File(sdRoot + logDir + fileName)), translateBy);
        } else {
            fin = new FileInputStream(sdRoot + logDir + fileName);
        }
        return fin;
    }
    
    /**
     * This returns the file's bytes with no decoding, for example raw gzip data for a gz name.
     */
    public synchronized InputStream getRawLogStream(String fileName) throws IOException, FileNotFoundException, Exception {
        if (!isEnabled) {
            throw new Exception("LogFileManager cannot read log files while disabled (if this is intended, check LogFileManager.isEnabled() before making a read attempt).");
        }
        close();
        String sdRoot = getSdRoot();
        InputStream fin = new FileInputStream(sdRoot + logDir + fileName);
        return fin;
    }
    
    /**
     * The file is not checked for existence; the writer is closed so the returned file reflects
     * everything written so far.
     */
    public synchronized File getLogFile(String fileName) throws IOException, FileNotFoundException, Exception {
        if (!isEnabled) {
            throw new Exception("LogFileManager cannot read log files while disabled (if this is intended, check LogFileManager.isEnabled() before making a read attempt).");
        }
        close();
        String sdRoot = getSdRoot();
        return new File(sdRoot + logDir + fileName);
    }
    
    /**
     * Deletes each listed log whose name falls outside the window from MAX_LOG_COUNT-1 days ago to
     * today under all three name forms: plain, with the translated suffix, and with the translated
     * plus gz suffixes. Names are compared as strings, which matches date order only because
     * generateOutputFileName pads month and day to two digits.
     */
    public synchronized void cleanLogs() throws IOException, Exception {
        if (isEnabled) {
            String sdRoot = getSdRoot();
            
            String[] logList = getLogList();
            if (logList != null) {
                // filter out the oldest log files
                String newestFileName = generateOutputFileName(Calendar.getInstance());
                Calendar eldestDate = Calendar.getInstance();
                // With MAX_LOG_COUNT at 4, eldestDate is today minus 3 days, so four dated names
                // (three days back through today) lie inside the window.
                eldestDate.add(Calendar.DATE, -(MAX_LOG_COUNT-1));
                String eldestFileName = generateOutputFileName(eldestDate);
                
                // delete log files that are outside to allowed bounds
                for(String log : logList) {
                    // For example, a log dated four days back sorts below the eldest bound in all
                    // three forms and is deleted. A plain log for yesterday sorts between the
                    // plain bounds, so this test fails and the file is kept.
                    if (((log.compareToIgnoreCase(eldestFileName) < 0) || (log.compareToIgnoreCase(newestFileName) > 0)) &&
                        ((log.compareToIgnoreCase(eldestFileName + obfuscatedSuffix) < 0) || (log.compareToIgnoreCase(newestFileName + obfuscatedSuffix) > 0)) &&
                        ((log.compareToIgnoreCase(eldestFileName + obfuscatedSuffix + gzippedSuffix) < 0) || (log.compareToIgnoreCase(newestFileName + obfuscatedSuffix + gzippedSuffix) > 0)) ) {
                        
                        File oldLogFile = new File(sdRoot + logDir + log);
                        // Remove the file
                        if (!oldLogFile.delete()) {
                            Log.w("LogFileManager", "Failed to delete out-of-date log file " + log + ".");
                        }
                    }
                }
            }
        }
    }
    
    /*
     * Gzip all current logs
     */
    public synchronized void compressLogs() throws IOException, Exception {
        // cleanLogs runs first, so out-of-range files are deleted rather than compressed, and
        // close runs next so no file is still being appended to. Each plain or translated log is
        // then gzipped into a file named for today's date, and the input is deleted.
        if (isEnabled) {
            cleanLogs();
            // make sure all the writers are closed
            close();
            
            String sdRoot = getSdRoot();
            
            File logDirFile = new File(sdRoot + logDir);
            String[] logList = logDirFile.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String n) {
                    if (n.endsWith(".log") || (n.endsWith(".log" + obfuscatedSuffix))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            
            if (logList != null) {
                for (String log : logList) {
                    File inFile = new File(sdRoot + logDir + log);
                    // The gzip name comes from createOutputFile, the current date, rather than
                    // from the input's name. The translated suffix is added when the input name
                    // ends with it.
                    File gzFile = new File(createOutputFile() + (log.endsWith(obfuscatedSuffix) ? obfuscatedSuffix : "") + gzippedSuffix);
                    InputStream in = new BufferedInputStream(new FileInputStream(inFile), 4096);
                    BufferedOutputStream out = null;
                    try {
                    
                    // An existing target is renamed to .old, and its decompressed content is
                    // copied into a new gzip file. The current input is then appended after that
                    // content, so earlier compressed logs with the same name are kept.
                    if (gzFile.exists()) {
                        File gzFileOld = new File(sdRoot + logDir + gzFile.getName() + ".old");
                        gzFile.renameTo(gzFileOld);
                        InputStream oldIn = new FileInputStream(gzFileOld);
                        BufferedInputStream fin = null;
                        try {
                        if (gzFileOld.getName().endsWith(gzippedSuffix + ".old")) {
                            fin = new BufferedInputStream(new GZIPInputStream(oldIn));
                        } else {
                            fin = new BufferedInputStream(oldIn);
                        }
                        out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(gzFile)));
                        if (fin != null && out != null) {
                            byte data[] = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = fin.read(data, 0, data.length)) != -1) {
                                out.write(data, 0, bytesRead);
                            }
                        }
                        } finally {
                            // fin wraps oldIn, so closing fin closes both streams; oldIn is closed
                            // directly only when building fin failed.
                            if (fin != null) {
                                fin.close();
                            } else {
                                oldIn.close();
                            }
                        }
                        
                        // The .old file is removed only after its content has been copied into the
                        // new gzip file.
                        if (gzFileOld.delete()) {
                            Log.v("LogFileManager", "Deleted old gzip file [" + gzFileOld.getName() + "].");
                        }
                        
                    } else {
                        out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(gzFile)));
                    }

                    // The input log is copied into the same out stream, after any content taken
                    // from the old gzip file.
                    byte data[] = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(data, 0, data.length)) != -1){
                        out.write(data, 0, bytesRead);
                    }
                    } finally {
                        in.close();
                        // Closing out writes the gzip trailer, so the file is complete only after
                        // this finally block.
                        if (out != null) {
                            out.close();
                        }
                    }
                    Log.v("LogFileManager", "Wrote file [" + gzFile + "].");
                
                    // Nuke the input file as we no longer need it
                    if (!inFile.delete()) {
                        Log.w("LogFileManager", "Failed to delete original log file " + log + " after gzipping.");
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when the log folder does not exist. The last filter test accepts any name
     * containing .log, which covers every name the other tests accept, so gz files and names with
     * extra endings are listed too.
     */
    public final synchronized String[] getLogList() throws IOException, Exception {
        if (!isEnabled) {
            throw new Exception("LogFileManager cannot read log files while disabled (if this is intended, check LogFileManager.isEnabled() before making a read attempt).");
        }
        // Filter for only log files
        String sdRoot= getSdRoot();
        File logDirFile = new File(sdRoot + logDir);
        String[] logList = logDirFile.list(
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String n) {
                    return (n.endsWith(".log") || (n.endsWith(".log" + obfuscatedSuffix)) || (n.endsWith(".log" + obfuscatedSuffix + gzippedSuffix)) || (n.contains(".log")));
                }
            }
        );

        return logList;
    }
    
    /**
     * Every path built here starts from this root, and an unmounted card makes the calling
     * operation fail with IOException.
     */
    private String getSdRoot() throws IOException {
        // Make sure the SDCard is mounted
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("SDCard not mounted.");
        }
        // Get the SDCard
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    /**
     * The log folder is created if it is missing, and the full path of today's log file is
     * returned.
     */
    private String createOutputFile() throws IOException {
        String sdRoot = getSdRoot();
        File filesDirectory = new File(sdRoot + logDir);
        if (!filesDirectory.exists()) {
            filesDirectory.mkdirs();
        }

        return sdRoot + logDir + generateOutputFileName(Calendar.getInstance());
    }
    
    private String generateOutputFileName(Calendar date) {
        int year  = date.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence month+1. Fields are zero-padded, so that names
        // sort by date (cleanLogs compares them); for example, January 5th gives year-01-05.log.
        int month = date.get(Calendar.MONTH);
        int day   = date.get(Calendar.DATE);
        return year + "-" + (month < 9 ? "0" : "") + (month+1) + "-" + (day < 10 ? "0" : "") + day + getLogSuffix();
    }
    
    /**
     * enableLogging turns this off while it reconfigures, so the enable step does not trigger a
     * reset, and then turns it back on.
     */
    public synchronized void shouldResetOnPropertyChange(boolean shouldReset) {
        shouldResetOnPropertyChange = shouldReset;
    }
    
    public synchronized boolean shouldResetOnPropertyChange() {
        return shouldResetOnPropertyChange;
    }
    
    /**
     * Close errors are logged and swallowed, so disable and the setters never throw.
     */
    public synchronized void reset() {
        try {
            close();
        } catch (IOException e) {
            Log.e("Logger", "Error closing outStreamWriter.", e);
        }
    }
    
    /**
     * This method is private and unsynchronized, but every caller holds the instance lock. Setting
     * the stream to null makes writeToLog open a new one.
     */
    private void close() throws IOException {
        if (outStream != null) {
            outStream.close();
            outStream = null;
        }
    }
    
    public synchronized void enable() {
        isEnabled = true;
        Log.i("LogFileManager",  " :: LOGGING ENABLED :: ");
    }
    
    /**
     * The flag is cleared before the stream is closed, and later writes are skipped until enable
     * is called.
     */
    public synchronized void disable() {
        isEnabled = false;
        Log.i("LogFileManager",  " :: LOGGING DISABLED :: ");
        reset();
    }

    public final synchronized boolean isEnabled() {
        return isEnabled;
    }
    
    public final synchronized String getLogSuffix() {
        return new String(logSuffix);
    }
    
    /*
     * Changes the suffix appended to the names of obfuscated log files.
     */
    public synchronized void setObfuscatedSuffix(String obfuscatedSuffix) {
        // The new suffix affects the names of files opened later and which names the read methods
        // treat as translated. The reset makes the next write open a file under the new name.
        this.obfuscatedSuffix = obfuscatedSuffix;
        if (shouldResetOnPropertyChange) {
            reset();
        }
    }
    
    public final synchronized String getObfuscatedSuffix() {
        return new String(obfuscatedSuffix);
    }
    
    public final synchronized String getLogDir() {
        return new String(logDir);
    }
    
    /**
     * The reset closes the current stream, so the next write opens a file whose bytes follow the
     * new setting.
     */
    public synchronized void setShouldObfuscateLogs(boolean shouldObfuscateLogs) {
        this.shouldObfuscateLogs = shouldObfuscateLogs;
        if (shouldResetOnPropertyChange) {
            reset();
        }
    }
    
    public final synchronized boolean getShouldObfuscateLogs() {
        return shouldObfuscateLogs;
    }

}
