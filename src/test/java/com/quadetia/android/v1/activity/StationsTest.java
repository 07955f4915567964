/*
 * Tests a free user's radio against a reset stub server store. A signed-in user opens Stations
 * from Home and starts a station from the featured tab, from My Stations or from an artist search.
 * PlaybackRig runs QueueService on the command the screens sent. startStation sets the service and
 * command fields that queue(), press and the assertions read, so it must run before them. The
 * tests check which picks were requested, the queue contents, frowns, the skip limit, a search
 * across a rotation, and the path from an ended trial to free radio.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.queue.QueueSong;
import com.quadetia.android.v1.radio.RadioTag;
import com.quadetia.android.v1.service.SyncService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

/**
 * A free user's radio: featured and artist stations, frowns and the skip limit. The stand-in's
 * catalogue tags Rock (12) on artists 101, 102 and 103, and Folk (122) on 105 alone.
 */
public class StationsTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaybackRig rig = new PlaybackRig();
    /**
     * JUnit builds a new instance per test, so each test starts from a cleared store.
     */
    private final Store store = StubServer.reset();
    /**
     * Stays null until startStation runs.
     */
    private QueueService service;
    /** The last command the screens sent QueueService. */
    private Intent command;

    /** A signed-in free user opens Stations from Home. */
    private Stations openStations() throws Exception {
        store.addUser("ann", "secret1", "ann@example.com");
        // Logging in through UserManager skips the login screen, so Home opens already signed in.
        UserManager.getInstance().login(app, "ann", "secret1");
        return openStations(Screens.start(new Intent(app, Home.class)));
    }

    private static Stations openStations(Activity home) {
        home.findViewById(R.id.stations_button).performClick();
        return (Stations) Screens.next();
    }

    /** Opens the starting screen that a station's start opens, and hands QueueService its command. */
    private Activity startStation() throws Exception {
        // The order matters: the starting screen is taken off the started activities first, and
        // only then the command sent to the queue service.
        final Activity starting = Screens.next();
        command = MyPlaylistsTest.nextQueueCommand();
        service = rig.start(command);
        return starting;
    }

    private Activity tapAndStart(ListView list, int position) throws Exception {
        // getChildAt takes a visible child index, so the position must already be on screen. The
        // position also stands in as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        return startStation();
    }

    /** Starts the featured station of the tag and opens Now Playing as the starting screen does. */
    private NowPlaying playFeatured(long tagId) throws Exception {
        return playFeatured(openStations(), tagId);
    }

    private NowPlaying playFeatured(Stations stations, long tagId) throws Exception {
        // The featured list is the current tab activity inside Stations' LocalActivityManager.
        final FeaturedStations featured = (FeaturedStations) stations.getLocalActivityManager().getCurrentActivity();
        int position = 0;
        // Rows follow the order of RadioTag.RADIO_TAGS, so the row is the tag's index there. A
        // tagId that is not in the list runs past the end and throws IndexOutOfBoundsException.
        while (RadioTag.RADIO_TAGS.get(position).tagId != tagId) {
            position++;
        }
        final Activity starting = tapAndStart(featured.getListView(), position);
        // Advances the main looper clock by three seconds so the starting screen's delayed work
        // runs before it is followed to Now Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final NowPlaying nowPlaying = (NowPlaying) Screens.follow(starting);
        rig.idle();
        return nowPlaying;
    }

    private List<QueueSong> queue() {
        return service.getQueue().getItems();
    }

    private void press(NowPlaying screen, int buttonId) throws Exception {
        screen.findViewById(buttonId).performClick();
        // After each button, the rig plays on so the service settles on the next song before the
        // next press.
        rig.play(2000);
    }

    @Test
    public void aFeaturedStationPlaysTheRadioPicksOfItsTag() throws Exception {
        final NowPlaying nowPlaying = playFeatured(12);

        // The artists-for-tag request carries tag 12. Two pick requests fill a queue of two, and
        // each queued song's artist is tagged 12 in the store.
        assertEquals(12, store.received("autoplayGetArtistsForTag").get(0).getLong("tagID"));
        assertEquals(2, store.received("autoplayGetNextFreeStreamUrl").size());
        assertEquals(2, queue().size());
        for (QueueSong song : queue()) {
            assertTrue(store.artists.get(song.getSong().artistId).tags.contains(12L));
        }
        assertTrue(Screens.text(nowPlaying).contains(queue().get(0).getSong().songName));
    }

    @Test
    public void anArtistSearchMakesAStationThatIsListedStartedAndDeleted() throws Exception {
        final Stations stations = openStations();
        // Tab 1 is My Stations, and idling lets its activity start before it is read.
        stations.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final MyStationsActivity mine = (MyStationsActivity) stations.getLocalActivityManager().getCurrentActivity();
        assertTrue(Screens.text(mine).contains(app.getString(R.string.no_stations)));

        // On My Stations, the button with id new_playlist_button opens the artist search.
        mine.findViewById(R.id.new_playlist_button).performClick();
        final StationsSearch search = (StationsSearch) Screens.next();
        ((EditText) search.findViewById(R.id.search_bar)).setText("mira");
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search.getListView().performItemClick(search.getListView().getChildAt(0), 0, 0);
        // Delivers the search's result to My Stations, which then starts the station.
        Screens.result(mine, search);
        startStation();
        final long stationId = command.getLongExtra("stationId", 0);
        assertEquals("startStation", command.getStringExtra("command"));
        // The pick request seeds artist 102 with the value "p", and every queued song must be by
        // that artist.
        assertEquals("p", store.received("autoplayGetNextFreeStreamUrl").get(0).getJSONObject("seedArtists").getString("102"));
        for (QueueSong song : queue()) {
            assertEquals(102, song.getSong().artistId);
        }

        // A fresh Stations lists the station kept from before, and starting it again must send the
        // same station id.
        final Stations again = (Stations) Screens.start(new Intent(app, Stations.class));
        again.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final MyStationsActivity listed = (MyStationsActivity) again.getLocalActivityManager().getCurrentActivity();
        assertTrue(Screens.text(listed).contains("Mira Vale"));
        tapAndStart(listed.getListView(), 0);
        assertEquals(stationId, command.getLongExtra("stationId", 0));

        listed.findViewById(R.id.edit_button).performClick();
        // In edit mode a row tap is not handled, so performItemClick returns false.
        assertFalse(listed.getListView().performItemClick(listed.getListView().getChildAt(0), 0, 0));
        listed.getListView().getChildAt(0).findViewById(R.id.station_delete_button).performClick();
        // Confirming the delete removes the row, and the empty-list text comes back.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Screens.text(listed).contains("Mira Vale"));
        assertTrue(Screens.text(listed).contains(app.getString(R.string.no_stations)));
    }

    /** An artist search still running when the screen turns lists its artists on the new screen. */
    @Test
    public void aSearchRunningAcrossARotationEndsOnTheNewScreen() throws Exception {
        final ActivityController<StationsSearch> search = Robolectric.buildActivity(StationsSearch.class).setup();
        ((EditText) search.get().findViewById(R.id.search_bar)).setText("mira");
        final List<Runnable> running = new ArrayList<Runnable>();
        // Async tasks are queued in running instead of executed, so the search is still pending
        // when the activity is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        search.get().findViewById(R.id.search_button).performClick();

        // recreate destroys the activity and builds a new one while the task waits.
        search.recreate();
        search.get().showDialog(0); // the searching dialog, which the platform restores and Robolectric does not
        // Runs the queued search. Idling then delivers its result, which must dismiss the dialog
        // and list the artist on the rebuilt screen.
        running.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screens.text(search.get()).contains("Mira Vale"));
    }

    @Test
    public void aFrownSkipsTheSongAndIsSentWithTheNextPick() throws Exception {
        final NowPlaying nowPlaying = playFeatured(122);
        // Two skips reach queue index 2, whose song the test expects to be by artist 101.
        press(nowPlaying, R.id.queue_next_button);
        press(nowPlaying, R.id.queue_next_button);
        final QueueSong frowned = service.getCurrentQueueSong();
        assertEquals(101, frowned.getSong().artistId);

        press(nowPlaying, R.id.dislike_button);

        // A frown advances one song, just as a skip does.
        assertEquals(queue().indexOf(frowned) + 1, service.getQueue().getCurrentIndex());
        final List<JSONObject> picks = store.received("autoplayGetNextFreeStreamUrl");
        // The latest pick request lists 101 first among the frowns, and the newest queued song
        // must be by another artist.
        assertEquals(101, picks.get(picks.size() - 1).getJSONArray("frowns").getLong(0));
        assertTrue(queue().get(queue().size() - 1).getSong().artistId != 101);
    }

    @Test
    public void aFreeUsersSeventhSkipWithinAnHourIsRefused() throws Exception {
        final NowPlaying nowPlaying = playFeatured(12);
        // Six skips each move the index by one, from 0 up to 6.
        for (int skip = 1; skip <= 6; skip++) {
            press(nowPlaying, R.id.queue_next_button);
            assertEquals(skip, service.getQueue().getCurrentIndex());
        }

        // The seventh skip must leave the index at 6 and show the too-many-skips toast.
        press(nowPlaying, R.id.queue_next_button);

        assertEquals(6, service.getQueue().getCurrentIndex());
        assertEquals(app.getString(R.string.toast_too_many_skips), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server ends a trial while its songs play: the notice's Now Playing offers Radio Only,
     * which leads, as on the sign-in screen, to Home, where a station plays free radio.
     */
    @Test
    public void radioOnlyAfterTheTrialHasEndedLeadsToFreeRadio() throws Exception {
        store.addUser("ann", "secret1", "ann@example.com");
        UserManager.getInstance().login(app, "ann", "secret1");
        // A trial is started for the user and a song is played. The store then ends trials, and
        // the second play is expected to post notification 3.
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));
        rig.start(PlaybackRig.command(QueueService.CMDPLAY).putExtra("songExtra", PlaybackRig.song(store, 1001)));
        store.endTrials();
        rig.start(PlaybackRig.command(QueueService.CMDPLAY).putExtra("songExtra", PlaybackRig.song(store, 1002)));

        final Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // The notification's saved content intent opens Now Playing, whose neutral button leads on
        // to Home.
        final Activity nowPlaying = Screens.start(shadowOf(notice.contentIntent).getSavedIntent());
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        final Activity home = Screens.follow(nowPlaying);
        // Once sync has run, the application mode must be FREE.
        Screens.runStarted(SyncService.class);
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());

        // Reuses the Home reached through the dialog instead of signing in again.
        playFeatured(openStations(home), 12);
        assertEquals(State.PLAYING, service.getPlayerState());
        // The station plays, and two pick requests are made, as on a fresh featured start.
        assertEquals(2, store.received("autoplayGetNextFreeStreamUrl").size());
    }
}
