/*
 * Sends java.util.logging records to log files by turning each handler call into a message for one
 * background HandlerThread. publish, flush, close and the maintenance calls only enqueue a
 * message. LogHandler then runs the messages one at a time in the order they were sent, so
 * formatting, writing, cleaning and compressing never run on the caller's thread and never
 * overlap. All file work goes through the shared LogFileManager singleton, which is disabled when
 * a clean, compress or write step throws. shutdown queues a close and then a stop that ends the
 * thread.
 */
package com.quadetia.android.lib.logging;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * The level starts at FINER and the formatter at SimpleFormatter, and LoggerControl later replaces
 * both. Records below the handler level are dropped on the worker thread, not when they are
 * published.
 */
public class AsyncFileHandler extends Handler {
    /**
     * Internal Constants
     */
    private static final int INITIALIZE = 0;
    private static final int CLEAN      = 1;
    private static final int PUBLISH    = 2;
    private static final int CLOSE      = 3;
    private static final int STOP       = 4;
    private static final int COMPRESS   = 5;
    
    /**
     * Members
     */
    private final LogFileManager logFileManager;
    private final HandlerThread thread;
    private final android.os.Handler handler;
    
    /**
     * Constructor
     */
    public AsyncFileHandler(Context context) {
        super();
        this.thread = new HandlerThread("AsyncFileHandler.thread");
        this.logFileManager = LogFileManager.getInstance(context);
        this.setFormatter(new SimpleFormatter());
        this.setLevel(Level.FINER);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive and otherwise waits until the looper is ready.
        this.thread.start();
        this.handler = new LogHandler(thread.getLooper());
    }
    
    /**
     * Initialize handler using specified context
     * @param context
     */
    public synchronized void initialize(Context context) {
        // The Context travels in msg.obj. The worker passes it to LoggerControl to apply the saved
        // preferences before it cleans old logs.
        handler.obtainMessage(INITIALIZE, context).sendToTarget();
    }
    
    /**
     * Clean logs
     */
    public synchronized void cleanLogs() {
        Message msg = handler.obtainMessage(CLEAN);
        handler.sendMessage(msg);
    }
    
    /**
     * Publish log record
     */
    @Override
    public synchronized void publish(LogRecord record) {
        // The record itself is queued, not a formatted string. Its level check and formatting
        // therefore use whatever level and formatter are set when the message is handled.
        Message msg = handler.obtainMessage(PUBLISH, record);
        handler.sendMessage(msg);
    }
    
    @Override
    public synchronized void close() {
        // Only the current log stream is closed; the thread stays usable, and the next published
        // record reopens a file.
        Message msg = handler.obtainMessage(CLOSE);
        handler.sendMessage(msg);
    }
    
    public synchronized void compress() {
        Message msg = handler.obtainMessage(COMPRESS);
        handler.sendMessage(msg);
    }
    
    /**
     * Message Handler
     *
     */
    private class LogHandler extends android.os.Handler {
        LogHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == INITIALIZE) {
                LoggerControl.getInstance((Context)msg.obj).initializeLogging((Context)msg.obj);
                try {
                    logFileManager.cleanLogs();
                } catch (Exception e) {
                    Log.w("Logger", "Encountered an Exception while attempting to clean the logs; disabling LogFileManager.", e);
                    logFileManager.disable();
                }
            } else if (msg.what == CLEAN) {
                try {
                    logFileManager.cleanLogs();
                } catch (Exception e) {
                    Log.w("Logger", "Encountered an Exception while attempting to clean the logs; disabling LogFileManager.", e);
                    logFileManager.disable();
                }
            } else if (msg.what == PUBLISH) {
                LogRecord record = (LogRecord)msg.obj;
                // isLoggable checks the handler level and filter as they are now, so a setLevel
                // call made after publishing still applies to queued records.
                if (isLoggable(record)) {
                    try {
                        logFileManager.writeToLog(getFormatter().format(record));
                    } catch (IOException e) {
                        Log.w("Logger", "Encountered an IOException while attempting to write a log message; disabling LogFileManager", e);
                        // After disable, writeToLog ignores later records until
                        // LogFileManager.enable is called.
                        logFileManager.disable();
                    }
                }
            } else if (msg.what == CLOSE) {
                logFileManager.reset();
            } else if (msg.what == STOP) {
                // Quitting the looper ends the worker thread, and messages sent after this are not
                // handled.
                thread.getLooper().quit();
            } else if (msg.what == COMPRESS) {
                try {
                    logFileManager.compressLogs();
                } catch (Exception e) {
                    Log.w("Logger", "Encountered an Exception while attempting to compress the logs; disabling LogFileManager.", e);
                    logFileManager.disable();
                }
            }
        }
    }
    
    @Override
    public synchronized void flush() {
        // LogFileManager already flushes after every message, so flush just closes the stream, and
        // the next write reopens the file for that day.
        close();
    }
    
    public synchronized void shutdown() {
        // CLOSE is queued ahead of STOP, so the stream is closed before the looper quits.
        close();
        Message msg = handler.obtainMessage(STOP);
        handler.sendMessage(msg);
    }
}
