/*
 * Tests Home, reached either from launch through the terms screen and anonymous login, or through
 * a form sign-in. The tests cover which activity each button starts, that a rebuilt Home opened on
 * a song id starts NowPlaying once, that Popular works for an anonymous user, and that logging out
 * returns to LoginActivity. logOut is also called from other tests.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import stubserver.StubServer;

public class HomeTest extends AppTestCase {

    @Test
    public void eachButtonOpensItsScreen() {
        // Continuing past the terms screen and then logging in anonymously leads to Home.
        final Activity home = Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button),
                R.id.login_anonymous_button);
        // Parallel arrays: the button at each index must start the screen at the same index.
        final int[] buttons = {R.id.now_playing_button, R.id.my_music_button, R.id.playlists_button,
                R.id.stations_button, R.id.offline_button};
        final Class<?>[] screens = {NowPlaying.class, MyMusic.class, MyPlaylists.class, Stations.class,
                OfflineActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent it returns, so each round sees only its
            // own click.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Turned sideways, Home opened on a song does not fetch and start the song again. */
    @Test
    public void aRotatedHomePlaysItsSongOnce() {
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        StubServer.start().subscribe("ann");
        final Activity home = LoginActivityTest.signIn("ann", "secret1");

        // recreate destroys and rebuilds the activity the way rotation does, with the song id 1003
        // still in its intent.
        Robolectric.buildActivity(Home.class, new Intent(home, Home.class).putExtra("songId", 1003L)).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The first read finds NowPlaying, and the null second read shows that the rebuild started
        // nothing more.
        assertEquals(NowPlaying.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Picks Log Out in Home's menu, which asks how to log out. */
    static void logOut(Activity home) {
        // The screen fills a RoboMenu, and item 0 is checked by its title before it is selected.
        final RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        final MenuItem logout = menu.getItem(0);
        assertEquals(home.getString(R.string.logout), logout.getTitle());
        home.onOptionsItemSelected(logout);
    }

    /**
     * Popular, offered in every mode, lists the popular songs for an anonymous user too; the
     * drawer's Collection, of the Cowbell user, syncs none.
     */
    @Test
    public void anAnonymousUserOpensPopular() throws Exception {
        final Activity home = Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button),
                R.id.login_anonymous_button);
        final Activity popular = NavActivityTest.open(home, R.id.popular_button);
        // Each text on the Popular screen is followed by a newline, so the first song's lines read
        // in order.
        assertTrue(Screens.text(popular).contains("First Light\nCopper Lanterns\nNight Roads\n"));
        popular.findViewById(R.id.btn_collection).performClick();
        assertTrue(Screens.next() instanceof Collection);
        // Runs the SyncService starts that opening Collection issued; the test fails if any of
        // them throws.
        Screens.runStarted(SyncService.class);
    }

    @Test
    public void logoutReturnsToTheSignInForm() {
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        StubServer.start().subscribe("ann");
        final Activity home = LoginActivityTest.signIn("ann", "secret1");

        logOut(home);
        // Confirms the dialog that asks how to log out.
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        // Home finishes, and follow returns the activity it started last.
        final Activity login = Screens.follow(home);
        assertTrue(login instanceof LoginActivity);
        assertTrue(Screens.text(login).contains(home.getString(R.string.login_caps)));
        // After logout the user held locally has id 0, and the last sync command is logoutSync.
        assertEquals(0, UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUserId());
        assertEquals("logoutSync", LoginActivityTest.lastSyncCommand());
    }
}
