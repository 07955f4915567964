/*
 * Runs on an IntentService worker thread to fetch a JSON update descriptor, decide whether a newer
 * APK applies, and download it to external storage under a partial wake lock and a Wi-Fi lock.
 * Check requests arrive as ACTION_CHECK_FOR_UPDATE and download requests as
 * ACTION_DOWNLOAD_UPDATE. Other components learn the outcome from ACTION_UPDATE_EVENT broadcasts
 * carrying availability, download-start or check-failed extras. The worker thread only posts
 * messages to a Handler, whose handleMessage draws the shared progress notification, animates its
 * icon and shows done or error notices. The static wake lock is released after each intent and
 * again in onDestroy.
 */
package com.quadetia.android.v1.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.NetworkUtil;
import com.quadetia.android.lib.util.StringUtil;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.receiver.UpdateAvailableReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that handles downloading apk updates and displaying notifications.
 * 
 */
public class UpdateService extends IntentService {
    public static final Logger logger = Logger.getLogger(UpdateService.class.getName());
    public static final String ACTION_UPDATE_EVENT = "com.quadetia.android.action.UPDATE_EVENT";
    public static final String ACTION_CHECK_FOR_UPDATE = "com.quadetia.android.action.CHECK_FOR_UPDATE";
    public static final String ACTION_DOWNLOAD_UPDATE = "com.quadetia.android.action.DOWNLOAD_UPDATE";
    /**
     * Evaluated once when the class loads; APK_WRITE_DIR ends in a slash, so file names are
     * appended directly.
     */
    public static final String SD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String APK_WRITE_DIR = SD_ROOT + "/Android/data/com.quadetia.android.v1/files/";
    public static final String EXTRA_UPDATE_AVAILABLE = "updateAvailable";
    public static final String EXTRA_STARTING_DOWNLOAD = "startedDownload";
    public static final String EXTRA_UPDATE_CHECK_FAILED = "updateCheckFailed";
    public static final String EXTRA_CHANGES = "changes";
    public static final String EXTRA_USER_INITIATED_ACTION = "userInitiatedAction";
    public static final String EXTRA_SEND_REPLY = "sendReply";
    public static final String EXTRA_VERSION_NAME = "versionName";
    /**
     * Checks need at least 10,000,000 bytes of free external space before going on to a download;
     * below that only an update-available broadcast is sent.
     */
    public static final int MIN_BYTES_REQUIRED_BEFORE_CHECK = 10000000;

    private static final String UPDATE_LOCATION_LIVE = "https://updates.example/android/";
    private static final String UPDATE_LOCATION_DEBUG = "https://updates.example/android/testing/";
    /**
     * A string resource id reused as the ID of the progress, done and error notifications, so each
     * one replaces the previous.
     */
    private static final int NOTIFICATION_ID = R.string.updating_quadetia;
    private static final int HTTP_READ_TIMEOUT = 30000;
    private static final int HTTP_CONNECT_TIMEOUT = 60000;
    /**
     * Error codes travel in arg1 of MSG_NOTIFY_ERROR; any other value, including the 0 of an error
     * message sent without arguments, shows the generic error text.
     */
    private static final int ERROR_NO_SD = 1;
    private static final int ERROR_NO_SD_SPACE = 2;
    /**
     * Static so every service instance shares one lock; getWakeLock creates it on first use.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Volatile because the worker thread writes it while the handler reads it on the thread that
     * created the service.
     */
    private volatile boolean shouldAnimate;
    /**
     * The notification currently shown under NOTIFICATION_ID; it is replaced by notifyDone and
     * notifyError, and onDestroy reads its ongoing flag.
     */
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Filled by getPackageInfo; the version checks read this field directly, so getPackageInfo
     * must run before them.
     */
    private PackageInfo packageInfo;
    /**
     * Message codes handled by the handler below.
     */
    private static final int MSG_ANIMATE = 0;
    private static final int MSG_NOTIFY_DOWNLOAD_START = 1; 
    private static final int MSG_UPDATE_PROGRESS = 2;
    private static final int MSG_NOTIFY_DONE = 3;
    private static final int MSG_NOTIFY_ERROR = 4;
    
    /**
     * Handler for receiving messages from update poll thread.
     */
    private final Handler handler = new Handler() {
        // Runs on the looper of the thread that constructed the service, so every notification
        // change happens there while downloads run on the worker thread; unknown codes are
        // ignored.
        @Override
        public void handleMessage(final Message message) {
            if (message.what == MSG_NOTIFY_DOWNLOAD_START) {
                UpdateService.this.notifyDownloadStart();
            } else if (message.what == MSG_UPDATE_PROGRESS) {
                UpdateService.this.setNotificationProgressBar(message.arg1);
            } else if (message.what == MSG_ANIMATE) {
                UpdateService.this.animateNotificationIcon();
            } else if (message.what == MSG_NOTIFY_DONE) {
                UpdateService.this.notifyDone((JSONObject) message.obj);
            } else if (message.what == MSG_NOTIFY_ERROR) {
                UpdateService.this.notifyError(message.arg1);
            }
        }
    };

    /**
     * Retrieves the correct update location string.
     * 
     * @return root url of the update location
     */
    private String getUpdateLocation() {
        // Picks the testing root for a debuggable manifest and the live root otherwise, then
        // passes it through NetworkUtil.applyHostSetting; callers append file names straight onto
        // the result.
        return NetworkUtil.applyHostSetting(ApplicationState.getInstance().isManifestDebuggable() == false ?
                UPDATE_LOCATION_LIVE : UPDATE_LOCATION_DEBUG, true);
    }

    public UpdateService() {
        // The name is used for the IntentService worker thread.
        super(UpdateService.class.getSimpleName());
    }

    /**
     * Get the wake lock for the service.
     * 
     * @param context Application Context
     * @return WakeLock
     */
    private static synchronized PowerManager.WakeLock getWakeLock(final Context context) {
        // Created lazily under the class lock, so concurrent callers receive the same partial wake
        // lock, which keeps the CPU running while the screen may turn off.
        if (wakeLock == null) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UpdateService.class.getSimpleName());
        }

        return wakeLock;
    }

    /**
     * Sends an update check request to the update service.
     * 
     * @param context Application Context
     */
    public static synchronized void checkForUpdate(final Context context) {
        // No EXTRA_USER_INITIATED_ACTION is set, so onHandleIntent treats the request as automatic
        // and may stop at the notify threshold.
        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(ACTION_CHECK_FOR_UPDATE);
        context.startService(intent);
    }

    /**
     * Sets up the repeating update check alarm in the AlarmManager.
     * 
     * @param context Application Context
     */
    public static void registerAlarms(final Context context) {
        logger.info("Registering UpdateService alarm");
        // The alarm fires an implicit broadcast with the check action rather than starting the
        // service directly, and it is marked as not user initiated.
        final Intent intent = new Intent(ACTION_CHECK_FOR_UPDATE);
        intent.putExtra(UpdateService.EXTRA_USER_INITIATED_ACTION, false);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching pending intent first means repeated registration leaves a single
        // schedule.
        am.cancel(pi);
        
        final Calendar calendar = Calendar.getInstance();
        // The first trigger is 10:00 today in local time, even when registration happens later
        // that day, for example at 15:30; after that it repeats about every twelve hours, and
        // inexact repeating lets the system shift the times.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 10, 00);
        am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Drops a hold left behind if the service ends before an intent's finally block releases
        // the lock.
        if (getWakeLock(this).isHeld()) {
            getWakeLock(this).release();
        }

        // Only a notification still flagged ongoing, meaning a download started but never reached
        // done or error, is cancelled; done and error notices stay visible.
        if (notificationManager != null && notification != null
                && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        onStart(intent, startId);
        // START_STICKY lets the system restart the service with a null intent, which
        // onHandleIntent skips.
        return START_STICKY;
    }

    /**
     * Checks the update server for an update to the application
     * and optionally downloads the new update to SD Card if a new version of the application is
     * found.
     * 
     * @param intent
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            logger.warning("UpdateService onHandleIntent received a null intent");
            return;
        }
        
        // The isHeld test keeps a second acquire from stacking on a lock that is already held.
        if (getWakeLock(this).isHeld() == false) {
            getWakeLock(this).acquire();
        }

        if (ACTION_CHECK_FOR_UPDATE.equals(intent.getAction())) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getInstance());
            logger.info("checking for updates");
            String changes = null;
            String versionName = null;

            try {
                // When the response has no body this is null, and the getInt below throws; the
                // catch turns that into a check-failed broadcast.
                final JSONObject updateObj = pollForUpdate();
                // versionCode is required (getInt throws if it is absent); the other fields fall
                // back to 0 or empty text.
                final int updateVersionCode = updateObj.getInt("versionCode");
                final int updateRevId = updateObj.optInt("revId", 0);
                changes = updateObj.optString("changes", "");
                versionName = updateObj.optString("versionName", "");
                // The server gives seconds and the preference stores milliseconds, e.g. 1000
                // becomes 1,000,000; it is stored even when an automatic check stops just below.
                final long mustUpdateBy = updateObj.optInt("mustUpdateBy", 0) * 1000L;
                final int shouldNotifyBelowVersionCode = updateObj.optInt("shouldNotifyBelowVersionCode", 0);
                prefs.edit().putLong
                        (getString(R.string.prefs_must_update_by), mustUpdateBy).commit();

                final PackageInfo packInfo = getPackageInfo();
                // With the default threshold of 0, an installed version code of 1 or more ends
                // every automatic check here; a user-initiated check always continues. The finally
                // block still releases the wake lock.
                if (packageInfo.versionCode >= shouldNotifyBelowVersionCode
                        && !intent.getBooleanExtra(EXTRA_USER_INITIATED_ACTION, false)) {
                    // Automatic checks stop here unless the installed version is below the notify threshold
                    return;
                }

                final boolean isAppDebug = (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;

                // An update applies if its version code is higher, or if this is a debuggable
                // build and the update carries a revId with a version code at least as high.
                if (updateVersionCode > packageInfo.versionCode
                        || (isAppDebug
                                && updateRevId > 0
                                && updateVersionCode >= packageInfo.versionCode)) {
                    logger.info("Update available! Installed version code: " +
                             packageInfo.versionCode + " update: " + updateVersionCode + " revId: " + updateRevId);
                    // freeSpace stays 0 when storage isn't mounted, so the next test always takes
                    // the notify-only path.
                    long freeSpace = 0;
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        final StatFs stat = new StatFs(SD_ROOT);
                        // Casting to long before multiplying avoids int overflow: 1,000,000 blocks
                        // of 4096 bytes is 4,096,000,000, above the int range.
                        freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                    }
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())== false || freeSpace < MIN_BYTES_REQUIRED_BEFORE_CHECK) {
                        final Intent updateAvailableIntent = new Intent(ACTION_UPDATE_EVENT);
                        updateAvailableIntent.putExtra(EXTRA_UPDATE_AVAILABLE, true);
                        updateAvailableIntent.putExtra(EXTRA_CHANGES, changes);
                        updateAvailableIntent.putExtra(EXTRA_VERSION_NAME, versionName);
                        // Sent as an ordered broadcast, so receivers run one at a time by priority
                        // and any of them may abort it.
                        sendOrderedBroadcast(updateAvailableIntent, null);
                        return;
                    }

                    final File apkFile = new File(APK_WRITE_DIR + "update.apk");
                    // Only the response headers are wanted, so the GET is aborted in finally
                    // without reading the body. A missing Content-Length header throws and ends as
                    // a check-failed broadcast.
                    if (apkFile.exists()) {
                        // Already have an APK, check the length of it. If the length is different than the new APK length
                        // we gotta download the new one
                        final String tempApkAddr = getUpdateLocation() + updateObj.getString("apk");
                        final HttpGet requestGet = new HttpGet(tempApkAddr);
                        final HttpResponse httpResponse = new HttpClientFactory().getHttpClient().execute(requestGet);
                        final int lengthOfFile;
                        try {
                            lengthOfFile = Integer.parseInt(httpResponse.getLastHeader("Content-Length").getValue());
                        } finally {
                            requestGet.abort();
                        }
                        // The length is compared as int; for example a 5,000,000 byte file with a
                        // 5,000,000 byte header is kept, while any other size deletes the file so
                        // it is fetched again.
                        if (lengthOfFile != (int) apkFile.length()) {
                            // There is some incomplete or bad file in here, let's remove it
                            optRemoveOldUpdate();
                        }
                    }

                    // Auto-download is on unless the preference was explicitly set to false.
                    if (prefs.getBoolean(getString(R.string.prefs_auto_download_updates), true)) {
                        final Intent autoDownloadIntent = new Intent(ACTION_UPDATE_EVENT);
                        autoDownloadIntent.putExtra(EXTRA_STARTING_DOWNLOAD, true);
                        autoDownloadIntent.putExtra(EXTRA_CHANGES, changes);
                        autoDownloadIntent.putExtra(EXTRA_VERSION_NAME, versionName);
                        sendBroadcast(autoDownloadIntent);
                        
                        final NotificationManager nm = getNotificationManager();
                        // The update-available notification is removed because the download posts
                        // its own progress notification.
                        nm.cancel(UpdateAvailableReceiver.NOTIFICATION_ID);
                        
                        // The download step fetches the descriptor again rather than reusing the
                        // one read here.
                        downloadUpdateWithWifiLock();
                    } else {
                        final Intent updateAvailableIntent = new Intent(ACTION_UPDATE_EVENT);
                        updateAvailableIntent.putExtra(EXTRA_UPDATE_AVAILABLE, true);
                        updateAvailableIntent.putExtra(EXTRA_CHANGES, changes);
                        updateAvailableIntent.putExtra(EXTRA_VERSION_NAME, versionName);
                        sendOrderedBroadcast(updateAvailableIntent, null);
                    }
                } else {
                    // When no update applies, a reply is broadcast only if the caller asked for
                    // one; any stale APK is deleted either way.
                    if (intent.getBooleanExtra(EXTRA_SEND_REPLY,  false)) {
                        final Intent updateAvailableIntent = new Intent(ACTION_UPDATE_EVENT);
                        updateAvailableIntent.putExtra(EXTRA_UPDATE_AVAILABLE, false);
                        updateAvailableIntent.putExtra(EXTRA_CHANGES, changes);
                        updateAvailableIntent.putExtra(EXTRA_VERSION_NAME, versionName);
                        sendBroadcast(updateAvailableIntent);
                    }
                    
                    optRemoveOldUpdate();
                }
            } catch (final Exception exception) {
                logger.warning(exception.getClass().getSimpleName()
                        + " caught checking for update: " + exception.getMessage());
                final Intent updateFailedIntent = new Intent(ACTION_UPDATE_EVENT);
                updateFailedIntent.putExtra(EXTRA_UPDATE_CHECK_FAILED, true);
                sendBroadcast(updateFailedIntent);
            } finally {
                if (getWakeLock(this).isHeld()) {
                    getWakeLock(this).release();
                }
            }

            // Returning here keeps a check intent from also reaching the download branch.
            return;
        }

        if (ACTION_DOWNLOAD_UPDATE.equals(intent.getAction())) {
            try {
                final NotificationManager nm = getNotificationManager();
                nm.cancel(UpdateAvailableReceiver.NOTIFICATION_ID);
                
                downloadUpdateWithWifiLock();
            } catch (final Exception e) {
                logger.warning(e.getClass().getSimpleName()
                        + " caught downloading update: " + e.getMessage());
                // Clearing a still-pending error message first leaves one error notice when
                // downloadUpdate has already posted one before rethrowing; arg1 is 0, so it shows
                // the generic text.
                handler.removeMessages(MSG_NOTIFY_ERROR);
                handler.sendEmptyMessage(MSG_NOTIFY_ERROR);
            } finally {
                if (getWakeLock(this).isHeld()) {
                    getWakeLock(this).release();
                }
            }
        }
    }

    /**
     * @return PackageInfo for the application
     * @throws PackageManager.NameNotFoundException
     */
    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        if (packageInfo == null) {
            // Cached per service instance; a package name other than the installed one throws
            // NameNotFoundException.
            packageInfo = getPackageManager().getPackageInfo("com.quadetia.android.v1",
                    PackageManager.GET_META_DATA);
        }

        return packageInfo;
    }

    /**
     * Downloads the update package from the update server. This method will handle acquiring
     * a WIFI lock in the case the WIFI turns off while downloading an update package.
     * 
     * @throws JSONException
     * @throws IOException
     * @throws PackageManager.NameNotFoundException
     */
    private void downloadUpdateWithWifiLock() throws JSONException, IOException, PackageManager.NameNotFoundException {
        WifiManager.WifiLock wifiLock = null;
        try {
            final WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(getClass().getSimpleName());
            wifiLock.acquire();
            // The finally block releases the Wi-Fi lock whether the download finishes or throws.
            downloadUpdate();
        } finally {
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }
    
    /**
     * Checks the update server for an update to the application
     * and downloads the new update to SD Card if a new version of the application is
     * found.
     * 
     * @throws JSONException
     * @throws IOException
     * @throws PackageManager.NameNotFoundException
     */
    private void downloadUpdate() throws JSONException, IOException, PackageManager.NameNotFoundException {
        // Re-checks applicability independently, so an ACTION_DOWNLOAD_UPDATE request still does
        // nothing, with no message sent, when no update applies.
        final JSONObject updateObj = pollForUpdate();
        final int updateVersionCode = updateObj.getInt("versionCode");
        final int updateRevId = updateObj.optInt("revId", 0);

        final PackageInfo packInfo = getPackageInfo();
        final boolean isAppDebug = (packInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;

        // An update applies if its version code is higher, or if this is a debuggable
        // build and the update carries a revId with a version code at least as high.
        if (updateVersionCode > packageInfo.versionCode
                || (isAppDebug
                        && updateRevId > 0
                        && updateVersionCode >= packageInfo.versionCode)) {

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                final StatFs stat = new StatFs(SD_ROOT);
                final long freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                final String tempApkAddr = getUpdateLocation() + updateObj.getString("apk");

                logger.info("update apk: " + tempApkAddr);
                // Posted before any progress message; the handler handles messages in order, so
                // the progress notification and its content view exist before
                // setNotificationProgressBar uses them.
                handler.sendEmptyMessage(MSG_NOTIFY_DOWNLOAD_START);

                // Perform HEAD request to get the size of the apk
                final HttpHead requestHead = new HttpHead(tempApkAddr);
                final HttpResponse httpResponse = new HttpClientFactory().getHttpClient().execute(requestHead, (HttpContext) null);
                // The HEAD size, parsed as long; a missing Content-Length header throws out of
                // this method before any file is written.
                final long totalBytes = Long.parseLong(httpResponse.getLastHeader("Content-Length").getValue());

                // Free space must be strictly larger: with 5,000,000 bytes free and 5,000,000
                // needed, the no-space error is shown.
                if (freeSpace > totalBytes) {
                    IOException cachedException = null;
                    this.shouldAnimate = true;
                    // Starts the icon loop, which reposts itself every 300 ms while shouldAnimate
                    // stays true.
                    handler.sendEmptyMessage(MSG_ANIMATE);
                    try {
                        logger.info("downloading update versionCode: " + updateVersionCode + " revId: " + updateRevId);
                        // The current time is appended as a query parameter, so every request URL
                        // differs.
                        downloadApkToSd(tempApkAddr + "?t=" + System.currentTimeMillis());
                        final Message message = handler.obtainMessage(MSG_NOTIFY_DONE, updateObj);
                        handler.sendMessage(message);
                    } catch (IOException e) {
                        // The IOException is held until the finally block has stopped the
                        // animation, then reported and rethrown.
                        cachedException = e;
                    } finally {
                        this.shouldAnimate = false;
                        handler.removeMessages(MSG_ANIMATE);
                    }

                    if (cachedException != null) {
                        // An error message without arguments shows the generic text. The rethrown
                        // exception reaches the download catch in onHandleIntent on the
                        // ACTION_DOWNLOAD_UPDATE path, and the check-failed broadcast on the check
                        // path.
                        final Message message = handler.obtainMessage(MSG_NOTIFY_ERROR);
                        handler.sendMessage(message);
                        throw cachedException;
                    }
                } else {
                    logger.info("cannot download update, not enough free space on SD card, free: " + freeSpace + ", needed: " + totalBytes);

                    final Message message = handler.obtainMessage(MSG_NOTIFY_ERROR, ERROR_NO_SD_SPACE, 0);
                    handler.sendMessage(message);
                }
            } else {
                logger.info("cannot download update, SD card isn't mounted");
                final Message message = handler.obtainMessage(MSG_NOTIFY_ERROR, ERROR_NO_SD, 0);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Downloads a new APK and sends the progress through the {@link android.os.Handler}.
     * 
     * @param apkAddr remote apk url
     * @return the downloaded apk
     * @throws IOException
     */
    private File downloadApkToSd(final String apkAddr) throws IOException {
        final HttpGet requestGet = new HttpGet(apkAddr);
        final HttpResponse httpResponse = new HttpClientFactory().getHttpClient().execute(requestGet);
        // The size comes from the GET response headers, read as int, and drives both the reuse
        // test and the progress percentage.
        final int lengthOfFile = Integer.parseInt(httpResponse.getLastHeader("Content-Length").getValue());
        
        final File apk = new File(APK_WRITE_DIR + "update.apk");

        // A file already named update.apk with the advertised length is returned as is; aborting
        // the request skips reading the body.
        if (apk.exists() // Check if we already have the most recent APK before actually writing
                && lengthOfFile == (int) apk.length()) {
            // Already have the most current apk, just return the complete file
            requestGet.abort();
            return apk;            
        }

        File dir = new File(APK_WRITE_DIR);
        if (dir.exists() == false) {
            if (dir.mkdirs() == false) {
                throw new IOException("failed creating directories");
            }
        }

        // Bytes go to a ".part" file first, so update.apk only appears after the whole stream has
        // been read. FileOutputStream truncates an existing part file, so each download starts
        // again from zero.
        File tmpApk = new File(dir, "update.apk.part");
        
        int contentLengthSofar = 0;
        if (tmpApk.exists() == false) {
            tmpApk.createNewFile();
        }
        
        final HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;

            try {
                bis = new BufferedInputStream(entity.getContent());
                bos = new BufferedOutputStream(new FileOutputStream(tmpApk));
                final byte[] data = new byte[4096];
                int count = 0;
                int lastSentProgress = 0;

                while ((count = bis.read(data, 0, data.length)) != -1) {
                    bos.write(data, 0, count);
                    contentLengthSofar += count;

                    // Float division keeps small fractions: 1,000,000 of 4,000,000 bytes gives 25,
                    // where integer division would give 0.
                    final int currentProgress = (int) (((float) contentLengthSofar / lengthOfFile) * 100.0f);
                    // A message is sent only when the whole percent rises, so a download sends at
                    // most 100 progress messages, the first at 1 percent.
                    if (currentProgress > lastSentProgress) {
                        lastSentProgress = currentProgress;
                        final Message message = handler.obtainMessage(MSG_UPDATE_PROGRESS, lastSentProgress, 0);
                        handler.sendMessage(message);
                    }
                }
                
                tmpApk.renameTo(apk); // Turn it into the real apk

            } finally {
                // Drops progress updates the handler has not yet handled, so none redraw the
                // notification after this download ends.
                handler.removeMessages(MSG_UPDATE_PROGRESS);

                if (bis != null) {
                    bis.close();
                }

                if (bos != null) {
                    bos.close();
                }
            }
        }

        // With no response body nothing is written, so the returned File may not exist.
        return apk;
    }

    /**
     * Removes a previously downloaded update APK from the SD card, if one exists.
     * 
     * @throws IOException
     */
    private void optRemoveOldUpdate() throws IOException {
        // Does nothing when storage isn't mounted; a file that exists but can't be deleted raises
        // an IOException.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File staleApk = new File(APK_WRITE_DIR + "update.apk");
            if (staleApk.exists() && staleApk.delete() == false) {
                throw new IOException("could not delete old update apk");
            }
        }
    }

    /**
     * @return NotificationManager service for the application
     */
    private NotificationManager getNotificationManager() {
        // Fetched once and cached for the later notify and cancel calls.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);            
        }
        
        return notificationManager;
    }
    
    /**
     * Notifies the user with a notification that a download is in progress of a new APK.
     */
    @SuppressWarnings("deprecation")
    private void notifyDownloadStart() {
        // The progress notification uses a custom layout whose percent text starts at 0.
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.update_notification);
        contentView.setTextViewText(R.id.text, getString(R.string.updating_quadetia));
        contentView.setTextViewText(R.id.percent_text, getString(R.string.updating_quadetia_percent,
                Integer.valueOf(0), StringUtil.formatBytes(0L)));
        contentView.setImageViewResource(R.id.icon, R.drawable.notification_icon_dl);

        notification = new Notification();
        notification.icon = R.drawable.notification_icon_dl;
        // The ongoing flag keeps the user from dismissing it and tells onDestroy to cancel it if
        // the service ends mid-download.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = contentView;

        // This intent does nothing on purpose
        final Intent nullIntent = new Intent("com.quadetia.android.action.NOTHING");
        final PendingIntent pi = PendingIntent.getBroadcast(this, 0, nullIntent, 0);
        notification.contentIntent = pi;
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    /**
     * Notifies the user that the download has finished. This cancels the {@link UpdateService#notifyDownloadStart()} notification.
     */
    private void notifyDone(final JSONObject updateObj) {
        // Stops the icon animation and removes the progress notification before broadcasting
        // completion.
        this.shouldAnimate = false;
        handler.removeMessages(MSG_ANIMATE);
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = getString(R.string.update_downloaded_title);
        nm.cancel(UpdateService.NOTIFICATION_ID);
        
        // Replacing the field with a notification that has no ongoing flag keeps onDestroy from
        // cancelling anything afterwards; this new notification is never posted.
        notification = new Notification(R.drawable.notification_icon, title, System.currentTimeMillis());
        
        // Update available! Broadcast so receivers can show it
        final Intent updateAvailableIntent = new Intent(ACTION_UPDATE_EVENT);
        updateAvailableIntent.putExtra(EXTRA_UPDATE_AVAILABLE, true);
        // Change text and version name come from the descriptor, defaulting to empty text; the
        // broadcast is ordered, as on the check path.
        updateAvailableIntent.putExtra(EXTRA_CHANGES, updateObj.optString("changes", ""));
        updateAvailableIntent.putExtra(EXTRA_VERSION_NAME, updateObj.optString("versionName", ""));
        sendOrderedBroadcast(updateAvailableIntent, null);
    }

    /**
     * Handle notification errors from download APK
     * @param error to report to user
     */
    @SuppressWarnings("deprecation")
    private void notifyError(final int error) {
        final String title = getString(R.string.updating_error_ticker);
        notification = new Notification(R.drawable.notification_icon_dl, title, System.currentTimeMillis());

        String errorMessage = null;
        if (error == ERROR_NO_SD) {
            errorMessage = getString(R.string.updating_error_no_sd);
        } else if (error == ERROR_NO_SD_SPACE) {
            errorMessage = getString(R.string.updating_error_no_sd_space);
        } else {
            errorMessage = getString(R.string.updating_error_generic);
        }

        // This intent does nothing on purpose
        final Intent nullIntent = new Intent("com.quadetia.android.action.NOTHING");
        final PendingIntent pi = PendingIntent.getBroadcast(this, 0, nullIntent, 0);
        notification.setLatestEventInfo(this, title, errorMessage, pi);
        // Plain assignment rather than OR clears the ongoing flag, so the notice can be dismissed
        // and onDestroy leaves it in place.
        notification.flags = Notification.FLAG_AUTO_CANCEL;    
        // The same ID replaces the progress notification with the error notice.
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    /**
     * Notifies the progress of the file currently being downloaded.
     * 
     * @param progress
     */
    @SuppressWarnings("deprecation")
    private void setNotificationProgressBar(final int progress) {
        // Assumes notification still holds the content view built by notifyDownloadStart.
        notification.contentView.setProgressBar(R.id.percent_progress, 100, progress, false);
        notification.contentView.setTextViewText(R.id.percent_text,
                getString(R.string.updating_quadetia_percent, Integer.valueOf(progress)));
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    /**
     * Animates the notification icon.
     */
    @SuppressWarnings("deprecation")
    private void animateNotificationIcon() {
        if (this.shouldAnimate) {
            // The icon level cycles 0 to 5 and wraps: 3, 4, 5, 0, 1, and so on.
            if (notification.iconLevel == 5) {
                notification.iconLevel = 0;
            } else {
                notification.iconLevel++;
            }
    
            getNotificationManager().notify(NOTIFICATION_ID, notification);
            // The loop ends once shouldAnimate is false; downloadUpdate and notifyDone also remove
            // any queued animate message.
            handler.sendEmptyMessageDelayed(MSG_ANIMATE, 300);
        }
    }

    /**
     * Simple poll using HTTP GET to the update site and reads every line
     * into a {@link JSONObject}
     * 
     * @return JSONObject update reference object for current version of the application
     * @throws JSONException
     * @throws IOException
     */
    private JSONObject pollForUpdate() throws JSONException, IOException {
        JSONObject jObject = null;

        // The current time is appended as a query parameter, so every descriptor request URL
        // differs.
        final String urlAddr = getUpdateLocation()
                + "update.json?t=" + System.currentTimeMillis();
        logger.info("checking: " + urlAddr + " for update...");
        final HttpGet requestGet = new HttpGet(urlAddr);
        final HttpResponse httpResponse = new HttpClientFactory().getHttpClient().execute(requestGet);
        final HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            final BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

            String line = null;
            final StringBuilder str = new StringBuilder();
            try {
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator between them before parsing.
                    str.append(line);
                }
            } finally {
                br.close();
            }

            // Throws JSONException when the text is not a JSON object; with no response body the
            // method returns null instead.
            jObject = new JSONObject(str.toString());
        }

        return jObject;
    }
}
