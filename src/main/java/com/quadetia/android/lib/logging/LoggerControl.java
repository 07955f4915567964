/*
 * Connects the root java.util.logging logger to one AsyncFileHandler and turns file logging on or
 * off from two shared preferences. initializeLogging attaches the handler and reads the logging
 * switch. enableLogging then checks storage, enables LogFileManager, queues a clean and picks the
 * handler level from the verbose switch. Everything belongs to one instance, created on the first
 * getInstance call.
 */
package com.quadetia.android.lib.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quadetia.android.lib.R;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

public class LoggerControl {
    private final AsyncFileHandler asyncHandler;
    private static LoggerControl instance;
    
    public static synchronized LoggerControl getInstance(Context context) {
        if (instance == null) {
            instance = new LoggerControl(context);
        }
        return instance;
    }
    
    private LoggerControl(Context context) {
        asyncHandler = new AsyncFileHandler(context);
    }
    
    private void setup() {
        Logger masterLogger = Logger.getLogger("");
        masterLogger.setUseParentHandlers(true);
        masterLogger.setLevel(Level.ALL);
        // Removing the handler before adding it keeps a single registration when initializeLogging
        // runs more than once. The XMLFormatter replaces the handler's SimpleFormatter for records
        // handled afterwards.
        masterLogger.removeHandler(asyncHandler);
        masterLogger.addHandler(asyncHandler);
        asyncHandler.setFormatter(new XMLFormatter());
    }
    
    public void initializeLogging(Context context) {
        setup();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so logging is on unless it was saved as false; external
        // storage must also be mounted.
        boolean isLessVerbose = prefs.getBoolean(context.getString(R.string.prefs_isLogging), true);
        if (isLessVerbose && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            enableLogging(context);
        } else {
            disableLogging(context);
        }
    }
    
    void setLevel(Level level) {
        asyncHandler.setLevel(level);
    }
    
    public void enableLogging(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            disableLogging(context);
        } else {
            LogFileManager logFileManager = LogFileManager.getInstance(context);
            // Resetting is switched off while the manager is enabled and configured. The stream is
            // then closed once, and resetting is switched back on.
            logFileManager.shouldResetOnPropertyChange(false);
            logFileManager.enable();
            asyncHandler.cleanLogs();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Level globalLevel;
            if (prefs.getBoolean(context.getString(R.string.prefs_isLoggingVerbose), false)) {
                globalLevel = Level.FINEST;
            } else {
                globalLevel = Level.WARNING;
            }
            Logger masterLogger = Logger.getLogger("");
            // The root logger is set to FINEST, so the handler level alone decides what is
            // written. For example, with verbose off, an INFO record passes the root logger and is
            // dropped by the handler at WARNING.
            masterLogger.setLevel(Level.FINEST);
            asyncHandler.setLevel(globalLevel);
        
            if (globalLevel.equals(Level.FINEST) || globalLevel.equals(Level.ALL)){
                Log.i("LogFileManager",   " :: VERBOSE LOGGING ENABLED :: ");
            } else {
                Log.i("LogFileManager",   " :: VERBOSE LOGGING DISABLED :: ");
            }
            logFileManager.reset();
            logFileManager.shouldResetOnPropertyChange(true);
        }
    }
    
    public void disableLogging(Context context) {
        LogFileManager.getInstance(context).disable();
    }
    
    public void disableVerboseLogging() {
        // Only the handler level changes here; the stored preference is untouched, so the next
        // enableLogging sets the level from the preference again.
        asyncHandler.setLevel(Level.WARNING);
        Log.i("LogFileManager",   " :: VERBOSE LOGGING DISABLED :: ");
    }
    
    public void shutdownLogging() {
        // This stops the handler's worker thread, and records published after that are not
        // written.
        asyncHandler.shutdown();
    }
}
