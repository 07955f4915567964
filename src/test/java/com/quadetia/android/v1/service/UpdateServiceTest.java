/*
 * Drives the update flow from boot to install under Robolectric. A boot broadcast schedules a
 * half-day alarm, and firing that alarm queues a start of UpdateService. The service is then run
 * on its own looper: it reads the stub server's update.json, may download the APK and posts the
 * update notice. Tests open that notice's prompt and press its buttons, which either queue another
 * service start or start an install activity. mountCard resets the stub store, the card state and
 * its block counts, and deletes the APK before each test, so every existence check sees only that
 * test's download. The auto-download preference decides whether the check downloads before it
 * notifies.
 */
package com.quadetia.android.v1.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.activity.UpdateAvailable;
import com.quadetia.android.v1.receiver.UpdateAvailableReceiver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.Store;

public class UpdateServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Where the service's download is expected; tests compare its bytes with the store's APK and
     * its path with the install intent's data.
     */
    private final File apk = new File(UpdateService.APK_WRITE_DIR + "update.apk");
    private Store store;
    /**
     * The activity that openNotice last opened; assertions read its text through Screens.text.
     */
    private Activity prompt;
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The card is in with room to spare, and no update was downloaded before. */
    @Before
    public void mountCard() {
        store = StubServer.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the card's total, free and available block counts with 100000 each, so
        // downloads have room; the low-space test registers 10 free and available blocks instead.
        ShadowStatFs.registerStats(UpdateService.SD_ROOT, 100000, 100000, 100000);
        // Without this, an APK left by an earlier test would break the assertFalse(apk.exists())
        // checks.
        apk.delete();
    }

    /** The phone starts, and the update alarm it sets goes off. */
    private void bootAndWaitForTheCheck() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver, which schedules the check alarm.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last scheduled alarm whose pending intent carries ACTION_CHECK_FOR_UPDATE; if
        // there is none, check stays null and the next line throws NullPointerException.
        ShadowAlarmManager.ScheduledAlarm check = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (UpdateService.ACTION_CHECK_FOR_UPDATE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                check = alarm;
            }
        }
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, check.interval);
        // Fires the pending intent as the alarm would; idling delivers it, and that queues the
        // service start which runUpdateService executes.
        check.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runUpdateService();
    }

    /** Runs the start of UpdateService that the app asked for, on the service's own thread. */
    private UpdateService runUpdateService() {
        Intent started;
        // Skips queued starts of other services; if the queue runs out first,
        // getNextStartedService returns null and the loop condition throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!UpdateService.class.getName().equals(started.getComponent().getClassName()));
        // startCommand only posts the intent to the worker looper held in the private field
        // mServiceLooper, so the work runs when that looper is idled on the next line.
        final UpdateService service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Delivers what the service posted back to the main thread, such as the notice, before
        // callers assert on it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Reads the update notice and opens the screen it leads to (prompt). */
    private void openNotice(int message) throws Exception {
        // The notice is looked up by its fixed id, so a later post under the same id replaces the
        // earlier one and this reads the latest.
        final Notification notice = shadowOf(notifications).getNotification(UpdateAvailableReceiver.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notif_update_available_title), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(message), notice.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts the prompt activity, and Screens.next returns it.
        notice.contentIntent.send();
        prompt = Screens.next();
        assertTrue(prompt instanceof UpdateAvailable);
    }

    @Test
    public void theCheckRaisesTheNoticeAndTheDownloadAsksToInstall() throws Exception {
        // Turns auto-download off, so the check only notifies and the download waits for the
        // prompt's positive button.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_auto_download_updates), false).commit();
        bootAndWaitForTheCheck();
        assertFalse(apk.exists());

        openNotice(R.string.notif_update_available_message);
        assertTrue(Screens.text(prompt).contains("2.0"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button queued another UpdateService start; running it performs the
        // download.
        runUpdateService();
        assertArrayEquals(Files.readAllBytes(new File(store.updates, "quadetia-2.0.apk").toPath()), Files.readAllBytes(apk.toPath()));

        openNotice(R.string.update_downloaded_message);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // The downloaded-notice prompt's positive button starts a VIEW intent on the APK file with
        // the package-archive MIME type.
        final Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** A later check that finds a newer version: its notice opens that version, not the older one. */
    @Test
    public void aNewerUpdateReplacesTheNoticeOfTheOlderOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_auto_download_updates), false).commit();
        // Serves update.json from the temporary folder, so the JSON written below is the update
        // the check finds.
        store.updates = folder.getRoot();
        final File update = new File(store.updates, "update.json");
        // A threshold of 2 lets the automatic check notify, whereas the quiet test's threshold of
        // 1 does not.
        Files.write(update.toPath(), "{\"versionCode\": 2, \"versionName\": \"2.0\", \"changes\": \"* fixes\", \"shouldNotifyBelowVersionCode\": 2}".getBytes());
        bootAndWaitForTheCheck();
        Files.write(update.toPath(), "{\"versionCode\": 3, \"versionName\": \"2.1\", \"changes\": \"* fixes\", \"shouldNotifyBelowVersionCode\": 3}".getBytes());
        // The second check finds versionCode 3 and posts under the same notice id, so the prompt
        // must show 2.1.
        bootAndWaitForTheCheck();

        openNotice(R.string.notif_update_available_message);
        assertTrue(Screens.text(prompt).contains("2.1"));
    }

    @Test
    public void byDefaultTheCheckDownloadsTheUpdateBeforeTheNotice() throws Exception {
        // The preference is left unset, so the default applies and the check downloads before it
        // notifies.
        bootAndWaitForTheCheck();
        assertTrue(apk.exists());
        openNotice(R.string.update_downloaded_message);
        assertTrue(Screens.text(prompt).contains(app.getString(R.string.update_available_install_button)));
    }

    @Test
    public void anAutomaticCheckStaysQuietUnlessTheServerAsksToNotifyThisVersion() throws Exception {
        store.updates = folder.getRoot();
        Files.write(new File(store.updates, "update.json").toPath(),
                "{\"versionCode\": 2, \"versionName\": \"2.0\", \"changes\": \"* fixes\", \"shouldNotifyBelowVersionCode\": 1, \"apk\": \"quadetia-2.0.apk\"}".getBytes());
        bootAndWaitForTheCheck();
        // No notice under the update id means the automatic check stayed quiet.
        assertNull(shadowOf(notifications).getNotification(UpdateAvailableReceiver.NOTIFICATION_ID));
        assertFalse(apk.exists());
    }

    @Test
    public void aDownloadThatFailsLeavesItsErrorNotice() throws Exception {
        // The temporary folder holds only update.json, so no quadetia-2.0.apk sits beside it for
        // the download.
        store.updates = folder.getRoot();
        Files.write(new File(store.updates, "update.json").toPath(),
                "{\"versionCode\": 2, \"versionName\": \"2.0\", \"changes\": \"* fixes\", \"shouldNotifyBelowVersionCode\": 2, \"apk\": \"quadetia-2.0.apk\"}".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_auto_download_updates), false).commit();
        bootAndWaitForTheCheck();
        openNotice(R.string.notif_update_available_message);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // onDestroy runs after the download attempt, and the assertions check that the error
        // notice outlives the service.
        runUpdateService().onDestroy();

        // The error notice is posted under R.string.updating_quadetia used as its id, and
        // identified by its ticker text.
        final Notification error = shadowOf(notifications).getNotification(R.string.updating_quadetia);
        assertEquals(app.getString(R.string.updating_error_ticker), error.tickerText);
    }

    @Test
    public void withoutRoomOnTheCardTheNoticeAsksToFreeSomeFirst() throws Exception {
        // Only 10 free and available blocks, so the check neither downloads nor offers the
        // install, and the prompt asks for space.
        ShadowStatFs.registerStats(UpdateService.SD_ROOT, 100000, 10, 10);
        bootAndWaitForTheCheck();
        assertFalse(apk.exists());
        openNotice(R.string.notif_update_available_message);
        assertTrue(Screens.text(prompt).contains(app.getString(R.string.updating_free_sd_space)));
    }
}
