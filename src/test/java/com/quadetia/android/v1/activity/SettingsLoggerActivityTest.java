/*
 * Covers the logging settings screen: uploading the log file to the stub server, turning verbose
 * logging on after a warning dialog, turning logging off, and the address prompt for an anonymous
 * user. logAWarning sets a SIM operator and mounted storage, starts logging through LoggerControl
 * and writes a warning. It then calls MediaMountIntentReceiverTest.logged for that text. read
 * undoes the upload's gzip and byte mask so tests can search the log text.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.LogFileManager;
import com.quadetia.android.lib.logging.LoggerControl;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.receiver.MediaMountIntentReceiverTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class SettingsLoggerActivityTest extends AppTestCase {

    /**
     * The stub server's store, reset before every test so upload counts start at zero.
     */
    private Store store;

    /** A phone with a SIM and its card in, as at the app's start, and a warning logged to the file. */
    @Before
    public void logAWarning() throws Exception {
        store = StubServer.reset();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperatorName("Operator");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoggerControl.getInstance(RuntimeEnvironment.getApplication()).initializeLogging(RuntimeEnvironment.getApplication());
        Logger.getLogger("settings").warning("a warning worth sending");
        // The returned log text is not used here; only the call is needed.
        MediaMountIntentReceiverTest.logged("a warning worth sending");
    }

    private SettingsLoggerActivity open() {
        return (SettingsLoggerActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingsLoggerActivity.class));
    }

    /** What the log file holds: gzip of the log's bytes, each XOR 59. */
    static String read(byte[] upload) throws Exception {
        // Bytes are gunzipped first and then unmasked one at a time until read() returns -1.
        final InputStream in = new GZIPInputStream(new ByteArrayInputStream(upload));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b ^ 59);
        }
        // The unmasked bytes are decoded as UTF-8.
        return out.toString("UTF-8");
    }

    @Test
    public void sendingLogsReachesTheStandIn() throws Exception {
        store.addUser("ann", "secret", "ann@example.com");
        // A signed-in user has an address and username, so sending needs no prompt.
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
        final SettingsLoggerActivity screen = open();

        // One click uploads at once, so exactly one upload is recorded.
        SettingsTest.click(screen, screen.getString(R.string.prefs_sendLogs));

        assertEquals(1, store.logUploads.size());
        final Store.LogUpload upload = store.logUploads.get(0);
        assertEquals("ann@example.com", upload.parameters.get("email_address"));
        assertEquals("ann", upload.parameters.get("username"));
        // The filename pattern checks only the digit layout of a date, not the date itself.
        assertTrue(upload.parameters.get("filename").matches("\\d{4}-\\d\\d-\\d\\d\\.log\\.gz"));
        assertTrue(read(upload.bytes).contains("a warning worth sending"));
        assertEquals("Logs were sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verboseLoggingWaitsForTheWarningAndEachChoiceIsStored() throws Exception {
        final SettingsLoggerActivity screen = open();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        final String verbose = screen.getString(R.string.prefs_isLoggingVerbose);

        // The click shows the warning instead of checking the box; only the positive button stores
        // verbose as true.
        SettingsTest.click(screen, verbose);
        assertFalse(((CheckBoxPreference) screen.findPreference(verbose)).isChecked());
        assertTrue(Screens.text(screen).contains(screen.getString(R.string.settings_logging_warning)));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(verbose, false));
        Logger.getLogger("settings").fine("a detail");
        // Once verbose is on, a fine-level record reaches the log file.
        assertTrue(MediaMountIntentReceiverTest.logged("a detail").contains("a detail"));

        SettingsTest.click(screen, screen.getString(R.string.prefs_isLogging));
        // Turning logging off stores false and disables LogFileManager.
        assertFalse(prefs.getBoolean(screen.getString(R.string.prefs_isLogging), true));
        assertFalse(LogFileManager.getInstance(screen).isEnabled());
    }

    @Test
    public void anAnonymousUserSendsWithTheAddressTheyGive() throws Exception {
        // An anonymous user has no address, so sending asks for one.
        UserManager.getInstance().setAnonymousLoggedInUser(RuntimeEnvironment.getApplication());
        final SettingsLoggerActivity screen = open();

        SettingsTest.click(screen, screen.getString(R.string.prefs_sendLogs));
        EditText address = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email_address_form);
        address.setText("not an address");
        // An invalid address shows a toast and uploads nothing; sending must be started again to
        // get a new prompt.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.logUploads.size());

        SettingsTest.click(screen, screen.getString(R.string.prefs_sendLogs));
        address = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.email_address_form);
        address.setText("guest@example.com");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, store.logUploads.size());
        // The upload carries the address typed into the prompt.
        assertEquals("guest@example.com", store.logUploads.get(0).parameters.get("email_address"));
    }
}
