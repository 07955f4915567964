/*
 * Exercises My Music against a stub server whose user "ann" holds four library songs, driving the
 * real screens from sign-in to the songs, artists and albums tabs. Every action that may ask for a
 * sync goes through runSyncService, which runs SyncService starts in place and waits for the
 * library import. It sets every other service start aside in otherServices, where the queue
 * assertions read them. Rows are read back as the first text of each adapter view, so assertions
 * compare ordered titles. The home field keeps the signed-in Home within a test, so openMyMusic
 * signs in only on its first call.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.controller.MyMusicControllerTest;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.SongView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Store;
import stubserver.StubServer;

/**
 * My Music for a subscriber whose library on the stand-in holds four songs by two artists, on
 * three albums, added a minute apart: First Light (oldest) and Salt Air by Copper Lanterns, Paper
 * Skies and Kite String (newest) by Mira Vale.
 */
public class MyMusicTest extends AppTestCase {

    /**
     * The application whose started services are drained and which receives the toggle broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts of services other than SyncService, in the order runSyncService met them. Each test
     * gets a fresh list, so indexes count from the test's own first such start.
     */
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private Store store;
    /**
     * Home after a test's first sign-in, null until openMyMusic or the test itself sets it.
     */
    private Activity home;

    @Before
    public void library() throws Exception {
        MyMusicControllerTest.renewLibrary();

        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        // Song ids in the order they are added; the loop gives each an added time one minute after
        // the previous one.
        final long[] oldestFirst = {1001, 1005, 1008, 1009};
        for (int i = 0; i < oldestFirst.length; i++) {
            // Added times are in seconds since the epoch. With now as T, 1001 gets T-600, 1005
            // T-540, 1008 T-480 and 1009 T-420, so 1009 is the newest and heads a newest-first
            // list.
            store.user("ann").library.put(oldestFirst[i], (int) (System.currentTimeMillis() / 1000) - 600 + 60 * i);
        }
    }

    /** From the app's start: the terms, the sign-in form, then Home and the sync it asks for. */
    private Activity signIn(String username) {
        // The sign-in leaves a SyncService start behind, which is run here so Home is synced
        // before use.
        final Activity home = LoginActivityTest.signIn(username, "secret1");
        runSyncService();
        return home;
    }

    /** Opens My Music from Home (signing in first), and runs the library sync it asks for. */
    private MyMusic openMyMusic() {
        // Signs in only once per test; a later call, or a test that set home itself, reuses that
        // Home.
        if (home == null) {
            home = signIn("ann");
        }
        Screens.click(home, R.id.my_music_button);
        final MyMusic myMusic = (MyMusic) Screens.next();
        // Opening My Music asks for a library sync, and its rows are filled only after that sync
        // runs.
        runSyncService();
        return myMusic;
    }

    /**
     * Runs the commands sent to SyncService, keeping those sent to other services, and lets the
     * screens take in what each command changes.
     */
    private void runSyncService() {
        // Runs the main looper's pending work first, so any starts it triggers are queued before
        // draining.
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        // Each start is taken once. The loop ends only when no queued start remains, including
        // starts queued while a sync ran.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(command.getComponent().getClassName())) {
                // Creates a fresh SyncService for each command and delivers the command with start
                // id 1.
                Robolectric.buildService(SyncService.class, command).create().startCommand(0, 1);
                // the library's import runs on threads of its own until its outcome, sent as a
                // broadcast, ends the sync
                for (int i = 0; i < 1500 && ReflectionHelpers.getStaticField(SyncService.class, "syncLibraryTask") != null; i++) {
                    sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // One more idle lets the screens take in the final broadcast.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // Kept rather than run, so tests can check what was sent to QueueService and other
                // services.
                otherServices.add(command);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            // Wraps the checked InterruptedException in an unchecked one, so the polling loop
            // needs no throws clause.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ListActivity tab(MyMusic myMusic) {
        // My Music shows its tabs as child activities. The current one is whichever tab button was
        // clicked last, and each tab is expected to be a ListActivity.
        return (ListActivity) myMusic.getLocalActivityManager().getCurrentActivity();
    }

    /** The first line of each row the list shows. */
    private static List<String> rows(ListActivity list) {
        final List<String> rows = new ArrayList<String>();
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty
        // result.
        for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) {
            // Each row is built afresh with no view to recycle, so its text reflects the adapter's
            // data at this moment.
            rows.add(firstText(list.getListAdapter().getView(i, null, list.getListView())));
        }
        return rows;
    }

    private static String firstText(View view) {
        // Searches depth-first. The first TextView met wins even when its text is empty, and a
        // view holding no TextView gives null.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private static View row(ListActivity list, String firstText) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            final View row = list.getListAdapter().getView(i, null, list.getListView());
            // Returns the first row whose first text matches, so of two rows with the same title
            // only the earlier one is found.
            if (firstText.equals(firstText(row))) {
                return row;
            }
        }
        // Fails the test with the missing title instead of returning null.
        throw new AssertionError(firstText + " not listed");
    }

    /** Taps the row and follows where that leads. */
    private static Activity tap(ListActivity list, String firstText) {
        // The click carries the row's view with position and id 0, and then follows to whatever
        // screen it started.
        list.getListView().performItemClick(row(list, firstText), 0, 0);
        return Screens.next();
    }

    /** Chooses the options menu item, and runs the sync it may ask for. */
    private void choose(Activity screen, int itemId) {
        // Prepares the menu before the selection, as the platform does, so items that depend on
        // the screen's state are set up.
        screen.onPrepareOptionsMenu(new RoboMenu(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        runSyncService();
    }

    /** Chooses the item of the row's context menu, and runs the sync it asks for. */
    private void chooseForRow(ListActivity list, String firstText, int itemId) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(list, firstText), 0, 0);
        // A context selection finds its row through the item's menu info, so the item is made to
        // return an AdapterContextMenuInfo that holds the row's view.
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        runSyncService();
    }

    /** Toggles the song's favourite or My Music state, as the widget and the kit do. */
    private void toggle(String action, Song song) {
        // The song travels as the "songExtra" extra. The receiver's work may start a sync, which
        // is then run.
        app.sendBroadcast(new Intent(action).putExtra("songExtra", song));
        runSyncService();
    }

    @Test
    public void myMusicShowsTheLibrarysSongsArtistsAndAlbums() {
        final MyMusic myMusic = openMyMusic();
        // Newest first by the added times set in library(): 1009, 1008, 1005, 1001.
        assertEquals(Arrays.asList("Kite String", "Paper Skies", "Salt Air", "First Light"), rows(tab(myMusic)));

        Screens.click(myMusic, R.id.artists_button);
        // Artists and albums are listed alphabetically.
        assertEquals(Arrays.asList("Copper Lanterns", "Mira Vale"), rows(tab(myMusic)));

        Screens.click(myMusic, R.id.albums_button);
        assertEquals(Arrays.asList("Harbor Lights", "Night Roads", "Paper Skies"), rows(tab(myMusic)));
    }

    @Test
    public void songsSortByNameAndBackByDateAdded() {
        final MyMusic myMusic = openMyMusic();

        // The item chosen here must put the songs in name order, and the next one restores
        // newest-first order.
        choose(myMusic, 4);
        assertEquals(Arrays.asList("First Light", "Kite String", "Paper Skies", "Salt Air"), rows(tab(myMusic)));

        choose(myMusic, 5);
        assertEquals(Arrays.asList("Kite String", "Paper Skies", "Salt Air", "First Light"), rows(tab(myMusic)));
    }

    @Test
    public void refreshFetchesSongsAddedOnTheServer() {
        final MyMusic myMusic = openMyMusic();
        // Added on the server only after My Music has loaded, so the song shows only once the
        // refresh item's sync has run. It is expected at the top.
        store.addToLibrary("ann", 1015);

        choose(myMusic, 2);

        assertEquals(Arrays.asList("Blue Hour", "Kite String", "Paper Skies", "Salt Air", "First Light"), rows(tab(myMusic)));
    }

    @Test
    public void playAllQueuesTheListAndOpensThePlayer() {
        final MyMusic myMusic = openMyMusic();
        final RoboMenu menu = new RoboMenu(myMusic);
        myMusic.onPrepareOptionsMenu(menu);
        // The play-all item's title carries the count of listed songs, here 4.
        assertEquals(myMusic.getString(R.string.play_all_num, 4), menu.findItem(6).getTitle().toString());

        myMusic.onOptionsItemSelected(menu.findItem(6));
        runSyncService();

        // The play-all start is the first non-sync service start of this test.
        final Intent queue = otherServices.get(0);
        assertEquals(QueueService.class.getName(), queue.getComponent().getClassName());
        assertEquals("play", queue.getStringExtra("command"));
        final List<Song> songs = queue.getParcelableArrayListExtra("songListExtra");
        assertEquals(4, songs.size());
        final Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(NowPlaying.class.getName(), player.getComponent().getClassName());
        // The player opens on the first queued song.
        assertEquals(songs.get(0).songId, ((Song) player.getParcelableExtra("songExtra")).songId);
    }

    @Test
    public void playAllIsForSubscribersAndTrialsOnly() {
        // bob has no subscription, so signing in offers a trial, and the negative button declines
        // it before Home is reached.
        store.addUser("bob", "secret1", "bob@example.com");
        store.addToLibrary("bob", 1001, 1005, 1008, 1009);
        final Activity login = signIn("bob");
        Screens.press(AlertDialog.BUTTON_NEGATIVE);
        // Stores Home so that openMyMusic uses bob's session instead of signing ann in.
        home = Screens.follow(login);
        final MyMusic myMusic = openMyMusic();
        final RoboMenu menu = new RoboMenu(myMusic);

        myMusic.onPrepareOptionsMenu(menu);

        assertEquals(4, rows(tab(myMusic)).size());
        // The songs still show, but no play-all item is added for a user with neither subscription
        // nor trial.
        assertNull(menu.findItem(6));
    }

    @Test
    public void anArtistOpensOnItsAlbumsAndSongs() {
        final MyMusic myMusic = openMyMusic();
        Screens.click(myMusic, R.id.artists_button);

        final ArtistInfoActivity artist = (ArtistInfoActivity) tap(tab(myMusic), "Copper Lanterns");
        assertTrue(Screens.text(artist).contains("Copper Lanterns"));
        // The artist screen lists the artist's albums. Menu item 0 then opens the songs newest
        // first, with Salt Air ahead of the older First Light.
        assertEquals(Arrays.asList("Harbor Lights", "Night Roads"), rows(artist));

        artist.onOptionsItemSelected(new RoboMenuItem(0));
        // Idling lets the songs screen start before Screens.next picks it up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Salt Air", "First Light"), rows((ListActivity) Screens.next()));
    }

    @Test
    public void anAlbumOpensOnItsSongs() {
        final MyMusic myMusic = openMyMusic();
        Screens.click(myMusic, R.id.albums_button);

        final ListActivity album = (ListActivity) tap(tab(myMusic), "Paper Skies");

        assertEquals(Arrays.asList("Kite String", "Paper Skies"), rows(album));
    }

    @Test
    public void anAlbumPlaysNowNextOrLast() {
        final MyMusic myMusic = openMyMusic();
        Screens.click(myMusic, R.id.albums_button);
        final ListActivity albums = tab(myMusic);

        // Items 0, 1 and 2 of the album's context menu, in that order, must each start
        // QueueService with the same two songs.
        for (int item = 0; item <= 2; item++) {
            chooseForRow(albums, "Paper Skies", item);
        }

        final String[] commands = {"play", "playNext", "playLast"};
        assertEquals(commands.length, otherServices.size());
        for (int i = 0; i < commands.length; i++) {
            assertEquals(commands[i], otherServices.get(i).getStringExtra("command"));
            final List<Song> songs = otherServices.get(i).getParcelableArrayListExtra("songListExtra");
            assertEquals("Kite String", songs.get(0).songName);
            assertEquals(2, songs.size());
        }
        // Only the first of the three starts opens the player; no further activity start is queued
        // after it.
        assertEquals(NowPlaying.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSongIsSharedThroughTheAppPicked() {
        ShareHandlerTest.installMessenger();
        final MyMusic myMusic = openMyMusic();

        // Row 0 is Kite String, the newest song. Sharing passes through a handler screen first,
        // then the chooser that the handler starts.
        AddToPlaylistTest.contextItem(tab(myMusic), 0, R.string.share_song);
        final Activity handler = Screens.next();
        final Activity chooser = Screens.next();
        assertEquals("Share", chooser.getTitle().toString());
        final Intent sent = ShareHandlerTest.pick(chooser, "Messenger");

        // The link embeds the token the stub server issued for the share, read as the first key of
        // its token map.
        final String link = "http://quadetia.com/s/Kite+String/" + store.tokens.keySet().iterator().next() + "?src=5";
        assertEquals("org.example.messenger", sent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Kite String by Mira Vale " + link, sent.getStringExtra("extra_complete_text"));
        // Picking an app finishes the chooser. Handing the chooser's result back to the handler
        // then finishes the handler too.
        assertTrue(chooser.isFinishing());
        Screens.result(handler, chooser);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aSharedAlbumSendsItsLink() {
        ShareHandlerTest.installMessenger();
        final MyMusic myMusic = openMyMusic();
        Screens.click(myMusic, R.id.albums_button);

        // Albums share through the same handler and chooser; the first next() passes over the
        // handler.
        chooseForRow(tab(myMusic), "Paper Skies", 6);
        Screens.next();
        final Intent sent = ShareHandlerTest.pick(Screens.next(), "Messenger");

        final String link = "http://quadetia.com/#/album/Paper+Skies/203?src=5";
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to Paper Skies by Mira Vale " + link, sent.getStringExtra("extra_complete_text"));
    }

    @Test
    public void aFavouriteAndARemovalFromTheListReachTheServer() {
        final MyMusic myMusic = openMyMusic();

        // The assertions below expect these two items to favourite Kite String (1009) and to drop
        // First Light (1001) from the library. The list then loses First Light and Kite String
        // shows its favourite icon.
        chooseForRow(tab(myMusic), "Kite String", 22);
        chooseForRow(tab(myMusic), "First Light", 21);

        assertTrue(store.user("ann").favorites.containsKey(1009L));
        assertFalse(store.user("ann").library.containsKey(1001L));
        assertEquals(Arrays.asList("Kite String", "Paper Skies", "Salt Air"), rows(tab(myMusic)));
        assertEquals(View.VISIBLE, row(tab(myMusic), "Kite String").findViewById(R.id.favorite_icon).getVisibility());
    }

    @Test
    public void theWidgetsAndKitsTogglesUnfavouriteAndAddBack() {
        final MyMusic myMusic = openMyMusic();
        // The rows are SongView instances, whose songs are sent just as they are shown.
        final Song kiteString = ((SongView) row(tab(myMusic), "Kite String")).getSong();
        final Song firstLight = ((SongView) row(tab(myMusic), "First Light")).getSong();
        toggle("com.quadetia.action.TOGGLE_FAVORITE", kiteString);
        toggle("com.quadetia.action.TOGGLE_MY_MUSIC", firstLight);

        // Each song is toggled a second time, so the server ends with Kite String not a favourite
        // and both songs in the library.
        toggle("com.quadetia.action.TOGGLE_FAVORITE", kiteString);
        toggle("com.quadetia.action.TOGGLE_MY_MUSIC", firstLight);

        assertFalse(store.user("ann").favorites.containsKey(1009L));
        assertTrue(store.user("ann").library.containsKey(1009L));
        assertTrue(store.user("ann").library.containsKey(1001L));
        // First Light, added back last, now counts as the newest and heads the list.
        assertEquals(Arrays.asList("First Light", "Kite String", "Paper Skies", "Salt Air"), rows(tab(myMusic)));
        assertEquals(View.GONE, row(tab(myMusic), "Kite String").findViewById(R.id.favorite_icon).getVisibility());
    }

    @Test
    public void offlineTheTabsShowTheStoredSongsSavedOffline() {
        // The first opening signs in and syncs while online, so the app holds all four songs
        // before going offline.
        openMyMusic();
        for (long songId : new long[] {1008, 1009}) {
            // Marks 1008 and 1009 as downloaded offline songs, directly in the app's database.
            new DBOpenHelper().getDBConnection(app).execSQL(
                    "INSERT INTO offline_songs (songId, isDownloaded, offlineAddedTimeMillis) VALUES (?, 1, 0)", new Object[] {songId});
        }
        ((ApplicationState) app).switchOffline(true);
        // Counts the library fetches so far, so the test can show the offline opening adds none.
        final int fetches = store.received("userGetLibrarySongs").size();

        final MyMusic myMusic = openMyMusic();

        // Offline, each tab narrows to the two saved songs, their one artist and their one album.
        assertEquals(Arrays.asList("Kite String", "Paper Skies"), rows(tab(myMusic)));
        Screens.click(myMusic, R.id.artists_button);
        assertEquals(Arrays.asList("Mira Vale"), rows(tab(myMusic)));
        Screens.click(myMusic, R.id.albums_button);
        assertEquals(Arrays.asList("Paper Skies"), rows(tab(myMusic)));
        assertEquals(fetches, store.received("userGetLibrarySongs").size());
    }
}
