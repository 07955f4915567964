package com.quadetia.android.lib.logging.guts;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.util.BuildVersion;
import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.NetworkUtil;
import com.quadetia.android.lib.util.NookUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

/**
 * <p>Use this class to aggregate event/analytics data and transmit it to the GUTS server.</p>
 * <p>Events are posted to the server in batches. When a post fails or the client is offline,
 * the events are written to files in the app's cache, and those files are sent and deleted
 * on a later attach.</p>
 */
public final class GutsTracker {

    private static final Logger logger = Logger.getLogger(GutsTracker.class.getName());

    /**
     * A send is requested each time the queue length reaches a multiple of this: at 12, 24, 36
     * events, as long as no earlier send has drained the queue.
     */
    private static final int EVENTS_QUEUE_SIZE = 12;

    /**
     * Payloads shorter than this are posted uncompressed. A 200-byte payload goes raw; a 300-byte
     * payload is gzipped.
     */
    private static final long MIN_GZIP_BYTES = 256L;

    private static final int HTTP_READ_TIMEOUT = 30 * 1000;
    private static final int HTTP_CONNECT_TIMEOUT = 60 * 1000;

    private static final String GUTS_SERVER = "http://guts.example/guts.php";
    /**
     * First field of every serialized line. It identifies the client platform.
     */
    private static final String APP_ID =
        (NookUtil.IS_NOOK) ? "nook" : "android";
    private static final String USER_AGENT_STRING = "GutsTracker/1.0/ (Android %s; %s)";
    
    /**
     * Created lazily under the class lock in getInstance and never cleared, so one tracker lives
     * for the whole process.
     */
    private static GutsTracker instance;

    private boolean isOfflineOrDisconnected;

    /**
     * Count of attach calls minus detach calls. Listeners stay registered while it is at least 1.
     */
    private int numAttached;

    private boolean isTrackingEnabled = true;

    /**
     * Holds the pending events. It is also the lock for contextSet, contextSetValues and the stale
     * flag. The handler thread swaps the contents out under this lock before posting or writing.
     */
    private final List<LogPoint> events = new ArrayList<LogPoint>();

    private final HashSet<ValuePair> contextSet = new HashSet<ValuePair>();
    /**
     * Snapshot of contextSet that is handed to each LogPoint. It is only ever replaced, never
     * written into, so many events can share one array.
     */
    private ValuePair[] contextSetValues = new ValuePair[0];
    private boolean contextSetValuesAreStale = true;

    /**
     * Guards the httpPost field and serializes the network calls made by sendEvents and
     * postFileToServer.
     */
    private final Object httpLock = new Object();
    private HttpPost httpPost;

    private WifiRssiReceiver rssiReceiver;
    private PhoneStateListener signalStrengthListener;
    private ConnectivityReceiver connectivityReceiver;

    private boolean hasInitialized;
    /**
     * Opened by initFileManager. Every disk operation waits on it before touching fileManager.
     */
    private final CountDownLatch fileManagerInitLatch = new CountDownLatch(1);

    private final TrackingHandler handler;
    /**
     * One thread runs all network and disk work in message order, off the caller's thread.
     */
    private final HandlerThread handlerThread =
        new HandlerThread("GUTSHandlerThread");

    private final GutsFileManager fileManager;

    private static final int MSG_INIT_FILE_MANAGER = 0;
    private static final int MSG_SEND_EVENTS = 1;
    private static final int MSG_WRITE_TO_DISK = 2;
    private static final int MSG_SEND_FILES = 3;

    private class TrackingHandler extends Handler {
        public TrackingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SEND_EVENTS:
                    sendEvents();
                    break;
                case MSG_WRITE_TO_DISK:
                    writeEventsToDisk();
                    break;
                case MSG_SEND_FILES:
                    sendFiles();
                    break;
                case MSG_INIT_FILE_MANAGER:
                    initFileManager();
                    break;
            }
        }
    }

    /**
     * One tracked event: its id, the context values followed by the event's own values, and a
     * timestamp in seconds.
     */
    class LogPoint {
        public final long timestamp;
        public final String lpId;
        public final ValuePair[] values;

        public LogPoint(String lpId, ValuePair[] values) {
            this.lpId = lpId;
            this.values = values;
            // Seconds since the epoch. For example, 1,700,000,000,123 ms becomes 1,700,000,000.
            this.timestamp = (int) (System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Use this static method to get a global GutsTracker instance. <br/>
     * <br/>
     * Sets up a HandlerThread and Looper to handle tracking
     * events, reading events from disk, and uploading events to
     * the central logging server.
     *
     * @param context Any Context (will be converted to the global application context for
     * efficiency and prevention of Activity memory leaks).
     * @return A global {@link GutsTracker} instance
     */
    public synchronized static GutsTracker getInstance(Context context) {
        // Holding the application context keeps the tracker from retaining an Activity.
        if (instance == null) {
            instance = new GutsTracker(context.getApplicationContext());
        }

        return instance;
    }

    private GutsTracker(Context context) {
        // The thread must be started before getLooper, which waits for the thread's looper to
        // exist.
        handlerThread.start();
        handler = new TrackingHandler(handlerThread.getLooper());
        fileManager = new GutsFileManager(context);
    }

    /**
     * Use this method to tell the tracker whether events can be posted to the network or should
     * be written to disk instead.
     *
     * @param isOfflineOrDisconnected True if the client is offline or has no connection.
     */
    public synchronized void setOfflineOrDisconnected(boolean isOfflineOrDisconnected) {
        // Read under this lock in trackEventImpl to decide between posting and writing to disk.
        this.isOfflineOrDisconnected = isOfflineOrDisconnected;
    }

    /**
     * Use this method to dynamically enable/disable logging (e.g. if the user changes a preference
     * to accept/reject the monitoring).
     *
     * @param isTrackingEnabled True if tracking is enabled. False otherwise.
     */
    public synchronized void setTrackingEnabled(final boolean isTrackingEnabled) {
        this.isTrackingEnabled = isTrackingEnabled;
        if (this.isTrackingEnabled) {
            logger.info("GUTS tracking ENABLED");
        } else {
            logger.info("GUTS tracking DISABLED");
        }
    }

    /**
     * Use this method to check if tracking is enabled.
     *
     * @return Returns true if tracking is enabled.
     */
    public synchronized boolean isTrackingEnabled() {
        return this.isTrackingEnabled;
    }

    /**
     * Should be called when a client component needs to use GUTS.<br/>
     * <br/>
     * On the first attach (numAttached == 1) the file manager is initialized, on-disk logs are
     * sent if online, the init and environment events are tracked and the listeners are
     * registered.
     *
     * @param context Context of the tracking component (e.g. the activity)
     */
    public synchronized void attach(Context context) {
        numAttached++;

        // Setup runs once per attach cycle; detach clears hasInitialized when the count drops
        // below 1. The init message must be queued before any disk work, because the disk handlers
        // block this same thread on the latch and only MSG_INIT_FILE_MANAGER counts it down.
        if (numAttached == 1 && !hasInitialized) {

            // Initialize the file manager.
            handler.sendEmptyMessage(MSG_INIT_FILE_MANAGER);

            // Posts and file sends after file manager is initialized.
            if (!isOfflineOrDisconnected) {
                handler.sendEmptyMessage(MSG_SEND_FILES);
            }

            // Listeners are registered on the application context so that detach, which also uses
            // the application context, can unregister them.
            Context appContext = context.getApplicationContext();
            final TelephonyManager telMgr =
                (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Environment information
            trackEnvInfo(appContext, telMgr);

            registerListeners(appContext, telMgr);

            hasInitialized = true;
        }
    }
    
    /**
     * The signal listener is only silenced, not cleared, and is reused on the next register. The
     * receivers are nulled, so new ones are built and they push the current values again.
     */
    private void unregisterListeners(Context context) {
        if (signalStrengthListener != null) {
            TelephonyManager telMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telMgr.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        }

        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        
        if (rssiReceiver != null) {
            context.unregisterReceiver(rssiReceiver);
            rssiReceiver = null;
        }
    }
    
    private void registerListeners(Context context, TelephonyManager telMgr) {
        // LISTEN_SIGNAL_STRENGTHS and onSignalStrengthsChanged(SignalStrength) exist only from API
        // 7.
        if (BuildVersion.SDK_INT > 6) {
            if (signalStrengthListener == null) {
                signalStrengthListener = new TelephonyListener(context, this);
            }
        
            // Register for data connection state and signal strength events
            telMgr.listen(signalStrengthListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(context, this);
            context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (rssiReceiver == null) {
            rssiReceiver = new WifiRssiReceiver(context, this);
            context.registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        }
    }

    /**
     * This method should be called when a client <b>activity</b> that requires logging is paused
     * <i>or</i> if the GutsTracker is detached by another activity (so logs aren't lost).
     *
     * @param context The Context of the detaching component.
     */
    public void detach(Context context) {
        // Read under the events lock only; the count below is guarded by this.
        boolean shouldFlush;
        synchronized (events) {
            shouldFlush = (events.size() > 0);
        }

        synchronized (this) {
            numAttached--;
            if (numAttached < 1) {
                unregisterListeners(context.getApplicationContext());

                // save the log points to cache
                if (shouldFlush) {
                    // Pending events are saved so they survive while nothing is attached. The
                    // handler thread keeps running to process this message.
                    handler.sendEmptyMessage(MSG_WRITE_TO_DISK);
                }

                hasInitialized = false;

                logger.fine("nothing attached, sent flush message, quit looper!");
            }
        }
    }

    /**
     * <p>Call this method to add ValuePairs that will be included with every event. This is useful
     * if you need to track logs by GSM network state, bluetooth signal strength, etc.</p>
     *
     * @param valuePair A key-value pair that represents the name and value of the context that is
     * tracked on every event.
     */
    public void addContextValue(ValuePair valuePair) {
        synchronized (events) {
            // HashSet.add keeps an existing equal element, and equality is by key only. The old
            // pair is therefore removed first so the new value is stored.
            if (!contextSet.add(valuePair)) {
                contextSet.remove(valuePair);
                contextSet.add(valuePair);
            }
            // Makes trackEventImpl rebuild the snapshot before the next event.
            contextSetValuesAreStale = true;
        }
    }

    /**
     * Call this method to stop including the context value with the given key in events.
     *
     * @param key The key of the context value to remove.
     */
    public void removeContextValue(String key) {
        synchronized (events) {
            // ValuePair equality only compares keys
            if (contextSet.remove(new ValuePair(key, ""))) {
                // The stale flag makes trackEventImpl rebuild the array before it is read again.
                contextSetValues = null;
                contextSetValuesAreStale = true;
            }
        }
    }

    /**
     * A convenience method that checks if tracking is enabled before calling trackEvent().
     *
     * @param lpId A String key for the event that occurred in the app.
     * @param values A ValuePair[] with additional context for the logged event.
     */
    public void optTrackEvent(String lpId, ValuePair... values) {
        if (isTrackingEnabled) {
            trackEventImpl(lpId, values);
        }
    }

    /**
     * A convenience route to optTrackEvent(String, ValuePair[]) that provides a blank ValuePair[].
     *
     * @param lpId A String key for the event that occurred in the app.
     */
    public void optTrackEvent(String lpId) {
        optTrackEvent(lpId, new ValuePair[] {});
    }

    /**
     * A convenience method to log an event with one ValuePair.
     *
     * @param lpId A String key for the event that occurred in the app.
     * @param valuePair A single ValuePair with additional context for the logged event.
     * @throws NullPointerException
     */
    public void optTrackEvent(String lpId, ValuePair valuePair) {
        if (valuePair == null) {
            throw new NullPointerException("valuePair is null");
        }

        optTrackEvent(lpId, new ValuePair[] {
            valuePair
        });
    }

    /**
     * A version of opt-in tracking that does <b>not</b> check if tracking is enabled.
     *
     * @param lpId A String key for the event that occurred in the app.
     * @param values A ValuePair[] with additional context for the logged event.
     */
    public void trackEvent(String lpId, ValuePair[] values) {
        trackEventImpl(lpId, values);
    }

    /**
     * A convenience route to trackEvent(String, ValuePair[]) that provides a blank ValuePair[].
     *
     * @param lpId A String key for the event that occurred in the app.
     */
    public void trackEvent(String lpId) {
        trackEvent(lpId, new ValuePair[] {});
    }

    private void trackEventImpl(String lpId, ValuePair[] values) {
        // A null array is rejected; pass an empty array when there are no values.
        if (values == null) {
            throw new NullPointerException("values is null");
        }

        boolean shouldSend = false;
        synchronized (events) {
            if (contextSetValuesAreStale) {
                contextSetValues = contextSet.toArray(new ValuePair[contextSet.size()]);
            }

            LogPoint logPoint;
            if (values != null && values.length > 0) {
                // Context values come first, then the event's own. For example, 3 context pairs
                // and 2 event pairs give 5 entries, with the event pairs at indices 3 and 4.
                ValuePair[] totalValues = new ValuePair[values.length + contextSetValues.length];
                System.arraycopy(contextSetValues, 0, totalValues, 0, contextSetValues.length);
                System.arraycopy(values, 0, totalValues, contextSetValues.length, values.length);
                logPoint = new LogPoint(lpId, totalValues);
            } else {
                // With no event values, the shared snapshot is used directly.
                logPoint = new LogPoint(lpId, contextSetValues);
            }

            events.add(logPoint);

            // Uses modulo rather than >=, so only one request is made per 12 added events.
            if (events.size() % EVENTS_QUEUE_SIZE == 0) {
                logger.fine("shouldSend!");
                shouldSend = true;
            }
        }

        // The message is sent outside the events lock. The offline flag is read under this lock,
        // which is where setOfflineOrDisconnected writes it.
        if (shouldSend) {
            // A synchronized block to protect the setting of isOfflineOrDisconnected
            synchronized (this) {
                if (!isOfflineOrDisconnected) {
                    // Post this task to the Handler thread
                    Message msg = handler.obtainMessage(MSG_SEND_EVENTS);
                    handler.sendMessage(msg);
                } else {
                    // Write the events to disk
                    handler.sendEmptyMessage(MSG_WRITE_TO_DISK);
                }
            }
        }
    }

    private void trackEnvInfo(Context context, TelephonyManager telMgr) {
        // INIT check-in
        this.trackEvent(context.getString(R.string.guts_init));

        // Device information     
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        String densityDpi = null;
        // The density fields are read via reflection; any failure leaves densityDpi null
        try {
            // The fields are read reflectively. If densityDpi is absent or unreadable, the
            // densityDpi string stays null and is logged as "null".
            Class<? extends DisplayMetrics> metricsClass = metrics.getClass();
            int densityDpiVal = metricsClass.getDeclaredField("densityDpi").getInt(metrics);
            int xhigh = 0;

            // If DENSITY_XHIGH can't be read, xhigh stays 0, and only a density of 0 would match
            // it.
            try {
                xhigh = metricsClass.getDeclaredField("DENSITY_XHIGH").getInt(metrics);
            } catch (Exception e) {}

            // A density matching none of these branches also leaves densityDpi null.
            if (densityDpiVal == DisplayMetrics.DENSITY_LOW) {
                densityDpi = "low";
            } else if (densityDpiVal == DisplayMetrics.DENSITY_MEDIUM) {
                densityDpi = "med";
            } else if (densityDpiVal == DisplayMetrics.DENSITY_HIGH) {
                densityDpi = "high";
            } else if (densityDpiVal == xhigh) {
                densityDpi = "xhigh";
            }
        } catch (Exception ignore) {}

        String networkType;
        switch (telMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                networkType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                networkType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                networkType = "SIP";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
            default:
                networkType = "NONE";
                break;
        }

        String appVersion = null;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);

            // Stays null if the package lookup fails, and is then logged as "null".
            appVersion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } // we are in our app context

        ValuePair envInfoVals[] = new ValuePair[] {
            new ValuePair("screenWidth", metrics.widthPixels),
            new ValuePair("screenHeight", metrics.heightPixels),
            new ValuePair("densityDpi", densityDpi),
            new ValuePair("model", Build.MODEL),
            new ValuePair("sdkVersion", BuildVersion.SDK_INT),
            new ValuePair("appVersion", appVersion),
            new ValuePair("operatorName", telMgr.getNetworkOperatorName()),
            new ValuePair("phoneType", networkType),
            new ValuePair("networkIso", telMgr.getNetworkCountryIso())
        };

        this.trackEvent(context.getString(R.string.guts_env_info), envInfoVals);
    }

    /**
     * Writes one line per event, tab-separated: app id, event id, one key:value per pair, then the
     * timestamp. For example, "android", "play", "networkState:connected", "1700000000" joined by
     * tabs and ending in a newline. Keys and values are not escaped.
     */
    static String serializeLogPoints(List<LogPoint> logPoints) {
        StringBuffer buffer = new StringBuffer();
        // An exception stops serialization and returns the text built so far instead of throwing.
        try {
            for (LogPoint lp : logPoints) {
                buffer.append(APP_ID).append("\t").append(lp.lpId).append("\t");
                for (ValuePair value : lp.values) {
                    buffer.append(value.key).append(":").append(value.value).append("\t");
                }
                buffer.append(lp.timestamp).append("\n");
            }
        } catch (Exception e) {
            // Guts tracking isn't really that important that we should crash in production ...
            logger.warning(
                e.getClass().getSimpleName() + " caught serializing log points: " + e.getMessage());
        }

        return buffer.toString();
    }

    private static ByteArrayEntity getCompressedEntity(byte[] inputBuffer) throws IOException {
        ByteArrayEntity entity;
        // Below MIN_GZIP_BYTES the body is sent raw, with no Content-Encoding header.
        if (inputBuffer.length < MIN_GZIP_BYTES) {
            entity = new ByteArrayEntity(inputBuffer);
        } else {
            //gzip the data
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            OutputStream zipper;
            zipper = new GZIPOutputStream(arr);
            zipper.write(inputBuffer);
            // close writes the gzip trailer, so it must come before toByteArray.
            zipper.close();

            entity = new ByteArrayEntity(arr.toByteArray());
            entity.setContentEncoding("gzip");
        }

        return entity;
    }

    private HttpResponse postToServer(String payload) throws IOException {
        // getBytes uses the platform default charset.
        ByteArrayEntity entity = getCompressedEntity(payload.getBytes());
        synchronized (httpLock) {
            // Stored in the field so sendEvents can check isAborted on this same request after it
            // returns.
            httpPost = new HttpPost(NetworkUtil.applyHostSetting(GUTS_SERVER, false));
            httpPost.setEntity(entity);

            HttpClient client = new HttpClientFactory().getHttpClient();

            // Blocks the handler thread until the server answers or the call fails.
            HttpResponse response = client.execute(httpPost, (HttpContext) null); // synchronous call
            // Reading the reply to its end gives the connection back to the shared pool.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

            return response;
        }
    }

    /*
     * Runs on Handler thread.
     */
    private void sendEvents() {
        logger.fine("sending logs!");

        // Cause for writing to disk retry at the end
        boolean writeEventsToCache = false;

        // Copy the events list
        List<LogPoint> eventsCopy;
        // Copy and clear under the lock so callers can keep adding events while the post runs.
        synchronized (events) {
            eventsCopy = new ArrayList<LogPoint>(events);
            events.clear();
        }

        String payload = serializeLogPoints(eventsCopy);

        try {
            HttpResponse response = postToServer(payload);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                writeEventsToCache = true;
            }

            /*
             * if it was an abort call then we need to try and write the events to disk. if it was
             * not an abort then all is well and we do nothing.
             */
            synchronized (httpLock) {
                // The payload goes to disk on a non-200 status, an aborted request or an
                // IOException.
                writeEventsToCache |= httpPost.isAborted();
            }
        } catch (IOException e) {
            logger.warning(e.getClass().getSimpleName()
                + " caught posting guts logs, will try writing to disk: " + e.getMessage());
            writeEventsToCache = true;
        }

        // Write to disk if necessary.
        if (writeEventsToCache) {
            try {
                // The serialized payload is appended, so the file holds the same lines the post
                // would have sent.
                fileManagerInitLatch.await();
                fileManager.appendToFile(payload);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and puts the events back at the end of the queue,
                // after any events added meanwhile.
                Thread.currentThread().interrupt();
                synchronized (events) {
                    events.addAll(eventsCopy);
                }
            } catch (IOException e) {
                // Guts tracking isn't really that important that we should crash in production.
                logger.warning(e.getClass().getSimpleName()
                    + " caught writing guts logs to cache, after failing to post to network,"
                        + " trashing log points: " + e.getMessage());
            }
        }
    }

    private void writeEventsToDisk() {
        logger.fine("writing logs to disk!");

        // Copy the events list
        List<LogPoint> eventsCopy;
        // Swap the events out under the lock, then serialize and write without holding it.
        synchronized (events) {
            eventsCopy = new ArrayList<LogPoint>(events);
            events.clear();
        }

        String payload = serializeLogPoints(eventsCopy);
        try {
            fileManagerInitLatch.await();
            fileManager.appendToFile(payload);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (events) {
                events.addAll(eventsCopy);
            }
        } catch (IOException e) {
            // Guts tracking isn't really that important that we should crash in production.
            logger.warning(e.getClass().getSimpleName() + " failed writing log points to app cache: "
                + e.getMessage());
        }
    }

    /**
     * Called from the handler to initialize the file manager. Afterwards the latch that the
     * file operations wait on is counted down.
     */
    private void initFileManager() {
        GutsFileManager manager;
        synchronized (this) {
            // initialize runs outside the lock.
            manager = fileManager;
        }
        manager.initialize();

        // Releases every disk operation waiting on the latch. The latch is never reset, so later
        // waits return at once.
        fileManagerInitLatch.countDown();
    }

    /**
     * Posts all on-disk GUTS log files to the server. Runs on the Handler thread.
     */
    private void sendFiles() {
        logger.fine("sending on-disk logs to server");

        try {
            fileManagerInitLatch.await();
            // An IOException from one file ends the loop; the remaining files stay on disk for the
            // next attach.
            File[] logFiles = fileManager.getGutsFiles();

            // Look through all files that need to be sent ...
            for (File f : logFiles) {
                postFileToServer(f);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Guts tracking isn't really that important that we should crash in production,
            // it's just network exception.
            logger.warning(
                e.getClass().getSimpleName() + " caught posting GUTS logs to server: " + e.getMessage());
        }
    }

    /**
     * Blocks on network transfer, meant to be run in the MSG_SEND_FILES
     * HandlerThread. The file is deleted once the server accepts it.
     *
     * @param f Android File Object
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void postFileToServer(File f) throws FileNotFoundException, IOException {
        logger.fine(f.getName());

        // if the file to send is also the file actively being written to, close it first
        if (fileManager.isOpenFile(f)) {
            // Closing the writer first ensures the length and bytes streamed below are complete.
            fileManager.closeOpenOutputStream();
        }

        // stream the file instead of loading it into memory
        FileInputStream fileIn = new FileInputStream(f);
        InputStreamEntity entity =
            new InputStreamEntity(new BufferedInputStream(fileIn, 4096), f.length());

        final HttpResponse response;
        try {
            synchronized (httpLock) {
                HttpPost httpPost = new HttpPost(NetworkUtil.applyHostSetting(GUTS_SERVER, false));
                httpPost.setEntity(entity);

                HttpClient client = new HttpClientFactory().getHttpClient();

                response = client.execute(httpPost, (HttpContext) null); // synchronous call
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            }
        } finally {
            fileIn.close();
        }

        // The file is deleted only on a 200 response. Any other status keeps it for a later
        // attach.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                fileManager.deleteFile(f);
                logger.fine("log deleted.");
            } catch (IllegalStateException e) {
                logger.warning("postFileToServer() failed to delete log file. " + e.getMessage());
            }
        } else {
            logger.warning("failed to post log file to GUTS server, got status code: "
                + response.getStatusLine().getStatusCode() + " reason phrase: "
                + response.getStatusLine().getReasonPhrase());
        }
    }
}
