/*
 * Drives the drawer screens (Popular, Collection, Search and the Player) for a subscriber signed
 * in through the form, against the stub server's catalog. open clicks a view, takes the screen it
 * started, runs the SyncService starts and waits until the screen's list shows rows. search types
 * a word and waits in the same way. Playback tests hand the QueueService start to a PlaybackRig
 * and advance it with idle and play, so the screens can be checked against the queue's current
 * song.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.sync.SyncService;
import com.quadetia.android.v1.sync.SyncServiceTest;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The drawer screens, reached from Home by a subscriber signed in through the form.
 */
public class NavActivityTest extends AppTestCase {

    private Store store;
    private Activity home;

    @Before
    public void signIn() {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        home = LoginActivityTest.signIn("ann", "secret1");
    }

    /** Opens the screen that the view of the activity starts, and lets its sync and list load. */
    static Activity open(Activity from, int viewId) throws Exception {
        // The click starts the screen; any sync it asked for then runs before the wait on its
        // list.
        from.findViewById(viewId).performClick();
        final Activity screen = Screens.next();
        Screens.runStarted(SyncService.class);
        loaded(screen);
        return screen;
    }

    /** Waits until the screen's list shows songs (a new load hides it until then). */
    private static void loaded(Activity screen) throws Exception {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        SyncServiceTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A load hides the list, so both checks are needed: the list must be visible and
                // hold at least one row.
                return list.getVisibility() == View.VISIBLE && list.getCount() > 0;
            }
        });
    }

    private static void search(Activity screen, String word) throws Exception {
        ((EditText) screen.findViewById(R.id.select_playlist_frag_container)).setText(word);
        screen.findViewById(R.id.selectSongPlaylistList).performClick();
        loaded(screen);
    }

    @Test
    public void popularShowsTheMostPlayedSongsFirst() throws Exception {
        // 1017 is played twice and 1003 once, so 1017 (Late Set) ranks first.
        store.addListens("ann", 1017, 1017, 1003);

        final String shown = Screens.text(open(home, R.id.popular_button));
        // The text starts with "Search", then the top row's song, artist and album lines, then the
        // next row's song.
        assertTrue(shown, shown.startsWith("Search\nLate Set\nAda Quill Trio\nBlue Hours\nEngine Hum\n"));
    }

    @Test
    public void collectionShowsTheLibrary() throws Exception {
        store.addToLibrary("ann", 1005, 1012);

        // Collection is reached through Popular's drawer, not from Home.
        final Activity collection = open(open(home, R.id.popular_button), R.id.btn_collection);
        final ListView list = (ListView) collection.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Each row reads song, artist and album in turn.
        assertTrue(Screens.text(collection).contains("Salt Air\nCopper Lanterns\nHarbor Lights\n"));
        assertTrue(Screens.text(collection).contains("Undertow\nThe Slow Tides\nUndertow\n"));
    }

    @Test
    public void aWordFiltersTheCollection() throws Exception {
        store.addToLibrary("ann", 1005, 1012, 1013);

        final Activity collection = open(open(home, R.id.popular_button), R.id.btn_collection);
        // Of the three library songs only Salt Air matches "salt", whatever the case.
        search(collection, "salt");
        final ListView list = (ListView) collection.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertTrue(Screens.text(collection).contains("Salt Air\n"));
    }

    @Test
    public void searchFindsTheSongsThatMatchAWord() throws Exception {
        final Activity search = open(home, R.id.home_search_button);
        search(search, "kite");
        assertEquals(1, ((ListView) search.findViewById(android.R.id.list)).getCount());
        assertTrue(Screens.text(search).contains("Kite String\nMira Vale\nPaper Skies\n"));
        // The typed word is in the second recorded request, at index 1; the request at index 0 was
        // sent before the word was typed.
        assertEquals("kite", store.received("getResultsFromSearch").get(1).optString("query"));
    }

    /** The platform's search starts Search, through its filter, with the query typed there. */
    @Test
    public void thePlatformSearchShowsTheSongsFound() throws Exception {
        // Scoping the intent to the app's own package means only the app's search filter can
        // answer it.
        final Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName())
                .putExtra(SearchManager.QUERY, "tidewater");
        final ResolveInfo found = home.getPackageManager().resolveActivity(intent, 0);
        assertEquals(Search.class.getName(), found.activityInfo.name);

        // The resolved activity is started with the query extra in place.
        final Activity search = Screens.start(intent.setClassName(home, found.activityInfo.name));
        loaded(search);
        assertTrue(Screens.text(search).contains("Tidewater\nCopper Lanterns\nHarbor Lights\n"));
    }

    /** Offline, the lists hold only the songs saved offline, and Search asks no server. */
    @Test
    public void offlineTheListsHoldTheSongsSavedOffline() throws Exception {
        final Activity popular = open(home, R.id.popular_button);
        // Marks 1009 as a downloaded offline song before switching offline.
        new DBOpenHelper().getDBConnection(home).execSQL(
                "INSERT INTO offline_songs (songId, isDownloaded, offlineAddedTimeMillis) VALUES (?, 1, 0)", new Object[] {1009});
        ((ApplicationState) home.getApplication()).switchOffline(true);

        // An empty word reloads the list from offline storage, which leaves only 1009.
        search(popular, "");
        assertEquals(1, ((ListView) popular.findViewById(android.R.id.list)).getCount());
        assertTrue(Screens.text(popular).contains("Kite String\nMira Vale\nPaper Skies\n"));

        popular.findViewById(R.id.btn_search).performClick();
        final Activity search = Screens.next();
        search(search, "i");
        assertEquals(1, ((ListView) search.findViewById(android.R.id.list)).getCount());
        assertTrue(Screens.text(search).contains("Kite String\nMira Vale\nPaper Skies\n"));
        // No search request reached the server during the whole test, not even from opening
        // Popular while online.
        assertTrue(store.received("getResultsFromSearch").isEmpty());
    }

    @Test
    public void aTappedSongPlaysAndTheMiniPlayerOpensThePlayer() throws Exception {
        store.addListens("ann", 1017);
        final Activity popular = open(home, R.id.popular_button);
        final ListView list = (ListView) popular.findViewById(android.R.id.list);

        // Tapping the first row, Late Set, records a QueueService start that the rig then runs.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final PlaybackRig rig = new PlaybackRig();
        final QueueService service = rig.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Plays three seconds, which the Player later shows as 0:03 against the song's 0:40.
        rig.play(3000);
        assertTrue(service.isPlaying());
        assertEquals(1017, service.getCurrentQueueSong().getSong().songId);
        // The mini player shows the song, the artist and a line holding "Quadetia".
        assertTrue(Screens.text(popular).contains("Late Set\nAda Quill Trio\nQuadetia"));

        // An upward drag on the mini player's bar opens the Player.
        swipeUp(popular.findViewById(R.id.nowPlayingAlbum));
        final Activity player = Screens.next();
        rig.idle();
        final String shown = Screens.text(player);
        assertTrue(shown, shown.contains("Late Set\nAda Quill Trio\n\u2022\nBlue Hours\n0:03\n0:40\n"));

        // a screen opened later shows the playing song too
        popular.findViewById(R.id.btn_search).performClick();
        assertTrue(Screens.text(Screens.next()).contains("Late Set\nAda Quill Trio\nQuadetia"));
    }

    /** The mini player shows no song before one plays; the thumbs of it and of the Player step the queue. */
    @Test
    public void theThumbsStepTheQueueBackAndOn() throws Exception {
        store.addListens("ann", 1017, 1017, 1003);
        final Activity popular = open(home, R.id.popular_button);
        // Before anything plays, the mini player's song line is empty.
        assertEquals("", ((TextView) popular.findViewById(R.id.songNowPlaying)).getText().toString());
        final ListView list = (ListView) popular.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final PlaybackRig rig = new PlaybackRig();
        final QueueService service = rig.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Tapping the second row while the first plays makes 1003 current.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        rig.idle();
        assertEquals(1003, service.getCurrentQueueSong().getSong().songId);

        // Thumbs down on the mini player steps back to the earlier song, 1017; thumbs up on the
        // Player then steps on to 1003.
        popular.findViewById(R.id.thumbs_down).performClick();
        rig.idle();
        assertEquals(1017, service.getCurrentQueueSong().getSong().songId);
        assertTrue(Screens.text(popular).contains("Late Set\nAda Quill Trio\nQuadetia"));

        swipeUp(popular.findViewById(R.id.nowPlayingAlbum));
        final Activity player = Screens.next();
        rig.idle();
        player.findViewById(R.id.nowPlayingThumbsUp).performClick();
        rig.idle();
        assertEquals(1003, service.getCurrentQueueSong().getSong().songId);
        assertTrue(Screens.text(player).contains("Engine Hum\nCopper Lanterns\n"));
    }

    /** Turned sideways, the Player still shows the song that its thumb steps to. */
    @Test
    public void aRotatedPlayerStepsTheQueue() throws Exception {
        store.addListens("ann", 1017, 1017, 1003);
        final Activity popular = open(home, R.id.popular_button);
        final ListView list = (ListView) popular.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final PlaybackRig rig = new PlaybackRig();
        final QueueService service = rig.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        swipeUp(popular.findViewById(R.id.nowPlayingAlbum));
        // setup followed by recreate puts the Player through a configuration change, so the checks
        // below run on the recreated instance.
        final Activity player = Robolectric.buildActivity(Player.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().recreate().get();
        rig.idle();

        player.findViewById(R.id.nowPlayingThumbsDown).performClick();
        rig.idle();
        assertEquals(1017, service.getCurrentQueueSong().getSong().songId);
        assertTrue(Screens.text(player).contains("Late Set\nAda Quill Trio\n"));
    }

    /** An upward drag on the bar that holds the view. */
    private static void swipeUp(View view) {
        final long time = SystemClock.uptimeMillis();
        final View bar = (View) view.getParent();
        // A press at y 40 and a move to y 20 fifty ms later give a 20-pixel upward drag on the
        // parent bar; no up event is sent.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 40, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, 20, 0));
    }

    /**
     * Started again in a new process, the app signs in with the stored token, which gives no
     * Cowbell user: a drawer screen asks for the password on the relogin form first.
     */
    @Test
    public void aRelaunchedUserSignsInAgainForTheDrawerScreens() throws Exception {
        store.addToLibrary("ann", 1005);
        clearSingletons(); // a new process: none of the app's singletons is left

        // With only the stored token and no singletons, the first drawer screen opened leads to
        // the relogin form showing its failed title. The neutral button dismisses that title, and
        // the password then completes the sign-in.
        Screens.launch().findViewById(R.id.popular_button).performClick();
        final Activity login = Screens.next();
        assertTrue(Screens.text(login).contains(login.getString(R.string.alert_auto_relogin_failed_title)));
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) login.findViewById(R.id.password_form)).setText("secret1");
        // The login click returns Home, from which Popular and then Collection are opened.
        final Activity collection = open(open(Screens.click(login, R.id.login_button), R.id.popular_button), R.id.btn_collection);
        assertTrue(Screens.text(collection).contains("Salt Air\nCopper Lanterns\nHarbor Lights\n"));
    }

    /** Log Out leaves nothing of the user: the drawer of going on anonymously shows no name. */
    @Test
    public void afterLogOutTheDrawerShowsNoUser() throws Exception {
        // After logging out, the neutral button goes on anonymously.
        HomeTest.logOut(home);
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        final Activity anonymous = Screens.follow(home);
        // Logging out starts SyncService with the logout command.
        assertEquals(SyncService.CMDLOGOUT_SYNC, BroadcastListActivityTest.started(SyncService.class).getStringExtra(SyncService.CMDNAME));
        assertEquals("", ((TextView) open(anonymous, R.id.popular_button).findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void theDrawerReachesEachScreen() throws Exception {
        final Activity popular = open(home, R.id.popular_button);
        final int[] buttons = {R.id.btn_popular, R.id.btn_collection, R.id.btn_search, R.id.btn_broadcasts};
        // Parallel arrays: the button at each index must start the screen class at the same index.
        final Class<?>[] screens = {Popular.class, Collection.class, Search.class, BroadcastListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            popular.findViewById(buttons[i]).performClick();
            // Each click is checked against the next recorded activity start, in order.
            assertEquals(screens[i].getName(), shadowOf(popular).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
