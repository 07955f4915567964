/*
 * Tests for the Settings screen, which is reached from Home as an anonymous user after the terms
 * screen. One test checks that each preference click is stored where the app reads it, including
 * the offline switch that the application state applies at once. The other checks that the last
 * preferences of the screen open their sub-screens. The helpers open and click are static so that
 * other tests can reuse them. click reaches the preference's own click path by reflection and then
 * idles the main looper, so callers can assert on the result right away.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.quadetia.android.lib.wellefen.WellefenSettings;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsTest extends AppTestCase {

    /** Home's Settings button, as an anonymous user reaches it. */
    static Settings open() {
        // Launch shows the terms screen, continuing leads to login, and anonymous login leads to
        // Home. Each Screens.click returns the next activity, so the nesting follows the order of
        // the screens.
        final Activity home = Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button),
                R.id.login_anonymous_button);
        home.findViewById(R.id.settings_button).performClick();
        // The cast throws ClassCastException if the Settings button starts anything other than
        // Settings.
        return (Settings) Screens.next();
    }

    /** Clicks the preference as the user does. */
    public static void click(PreferenceActivity screen, Preference preference) {
        // Preference.performClick(PreferenceScreen) is not public, so it is called by reflection
        // with the activity's root screen. That runs the same toggle, dialog or intent handling
        // that a real tap does.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
        // Idling runs the main-thread work the click posted, so stored values and opened dialogs
        // are visible as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(PreferenceActivity screen, String key) {
        click(screen, screen.findPreference(key));
    }

    @Test
    public void eachChoiceIsStoredWhereTheCodeReadsIt() {
        final Settings settings = open();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        // The high-quality option opens a list dialog. Picking item 1 must store the value "wifi"
        // under the same key.
        click(settings, settings.getString(R.string.prefs_high_quality_option));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi", prefs.getString(settings.getString(R.string.prefs_high_quality_option), ""));

        // These three checkboxes are on by default, so one click each must store false. Passing
        // true as the default to getBoolean also fails the assertion when the key was never
        // written.
        final String[] onByDefault = {settings.getString(R.string.prefs_auto_download_updates),
                settings.getString(R.string.prefs_steal_bluetooth_focus), settings.getString(R.string.prefs_auto_connect)};
        for (String key : onByDefault) {
            click(settings, key);
            // The key is the assertion message, so a failure names the preference.
            assertFalse(key, prefs.getBoolean(key, true));
        }

        // offline mode takes effect at once, and stays for the next start
        final ApplicationState app = (ApplicationState) settings.getApplication();
        // The app starts online, so the switch must flip the application state immediately and not
        // only after a restart.
        assertFalse(app.isOfflineOrDisconnected());
        click(settings, settings.getString(R.string.prefs_offline_mode_is_enabled));
        assertTrue(app.isOfflineOrDisconnected());
        assertEquals(2, app.getNetworkState());
        // The flag must also land in the file named by prefs_name (mode 0, private), besides the
        // default preferences.
        assertTrue(settings.getSharedPreferences(settings.getString(R.string.prefs_name), 0)
                .getBoolean(settings.getString(R.string.prefs_offline_mode_is_enabled), false));
    }

    @Test
    public void eachSubScreenOpens() {
        final Settings settings = open();
        final Class<?>[] screens = {SettingsCache.class, SettingsLoggerActivity.class, SettingsScrobbleActivity.class,
                WellefenSettings.class};
        final PreferenceScreen all = settings.getPreferenceScreen();
        for (int i = 0; i < screens.length; i++) {
            // Counts from the end of the screen. With N root preferences and four expected
            // screens, i = 0 clicks preference N-4 and i = 3 clicks N-1, so these four must stay
            // last and in this order.
            click(settings, all.getPreference(all.getPreferenceCount() - screens.length + i));
            final Activity screen = Screens.next();
            assertEquals(screens[i], screen.getClass());
            // Non-empty text shows that the sub-screen built its layout.
            assertTrue(Screens.text(screen).length() > 0);
        }
    }
}
