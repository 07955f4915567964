/*
 * Drives WellefenService against WellefenKit, which exchanges CirPacket messages over a shadowed
 * serial port, for a signed-in subscriber marked as already paired. pairAndPlay sets up the
 * account, the paired flag, the kit and two songs. Each test calls playAndConnect first: it starts
 * playback, builds the kit service from the start the app sent, and completes the CONNECT
 * exchange. After that, press sends a button and waits for its ack, and started finds the app's
 * latest start of a given service. Tests read the kit's packets strictly in the order the app
 * writes them, so every packet that is sent must be received before the next check.
 */
package com.quadetia.android.lib.wellefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.activity.AddToPlaylistTest;
import com.quadetia.android.v1.activity.Home;
import com.quadetia.android.v1.activity.MyStationsActivity;
import com.quadetia.android.v1.activity.Stations;
import com.quadetia.android.v1.activity.StationsSearch;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.wellefen.cir.CirPacket;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubkit.WellefenKit;
import stubserver.StubServer;
import stubserver.Store;

/**
 * The car kit's jobs: a subscriber who has paired with the kit plays songs, and the kit stand-in
 * is bonded with the phone.
 */
@Config(shadows = WellefenKit.SerialPort.class)
public class WellefenServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaybackRig rig = new PlaybackRig();
    private Store store;
    private List<Song> songs;
    private WellefenKit kit;
    /**
     * Built by playAndConnect. Later tests send this service further starts or destroy it.
     */
    private ServiceController<WellefenService> kitService;

    @Before
    public void pairAndPlay() throws Exception {
        store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret");
        // Marks the phone as paired before anything plays. playAndConnect then expects a start of
        // WellefenService with the command connectSaved.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_wellefen_has_paired), true).commit();
        kit = WellefenKit.bond();
        // Two songs from the Store, used to check the text sent to the kit.
        songs = PlaybackRig.songs(store, 2);
    }

    /** Plays two songs, then runs the kit service the app started and answers the kit's CONNECT. */
    private QueueService playAndConnect() throws Exception {
        Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 2));
        QueueService queue = rig.start(play);
        Intent start = started(WellefenService.class);
        assertEquals("connectSaved", start.getStringExtra("command"));
        // The service is built from the app's own start intent, so it runs the connectSaved
        // command, and startCommand(0, 1) is its first start.
        kitService = Robolectric.buildService(WellefenService.class, start).create().startCommand(0, 1);

        // The kit's CONNECT must be answered first with an ACK naming CONNECT and then with a
        // play-status INDICATION. Any other order fails these asserts.
        kit.send(CirPacket.CONNECT);
        CirPacket ack = kit.receive();
        assertEquals(CirPacket.ACK, ack.getType());
        assertEquals(CirPacket.CONNECT, ack.getPrimaryTag().getCommand());
        CirPacket status = kit.receive();
        assertEquals(CirPacket.INDICATION, status.getType());
        assertEquals(CirPacket.UPDATE_PLAY_STATUS, status.getPrimaryTag().getCommand());
        return queue;
    }

    /** The last start intent the app sent to the service. */
    private Intent started(Class<? extends Service> service) throws Exception {
        // Idling first lets starts the app has posted, but not yet sent, show up in
        // rig.otherStarts.
        rig.idle();
        // Searching from the end returns the latest start when a service was started more than
        // once, as WellefenService is in theStationSetFromMyStationsIsWhatTheRadioButtonStarts.
        for (int i = rig.otherStarts.size() - 1; i >= 0; i--) {
            if (service.getName().equals(rig.otherStarts.get(i).getComponent().getClassName())) {
                return rig.otherStarts.get(i);
            }
        }
        throw new AssertionError("nothing started " + service.getSimpleName());
    }

    /** Presses a kit button, which the app acks (after any display updates already on their way). */
    private void press(int button) throws Exception {
        kit.send(button);
        CirPacket ack = kit.receive();
        // Display updates already queued arrive as INDICATION packets ahead of the ack, so they
        // are skipped. Any other packet type that is not an ack fails the next assert.
        while (ack.getType() == CirPacket.INDICATION) {
            ack = kit.receive();
        }
        assertEquals(CirPacket.ACK, ack.getType());
        assertEquals(button, ack.getPrimaryTag().getCommand());
        // Idles so that the queue and services act on the button before the test checks them.
        rig.idle();
    }

    @Test
    public void playingASongConnectsToThePairedKit() throws Exception {
        playAndConnect();
        assertEquals(ConnectionState.CONNECTED, WellefenService.getConnectionState());
    }

    @Test
    public void theSongsTextReachesTheKit() throws Exception {
        // skipNext moves playback to the second song, songs.get(1).
        playAndConnect().skipNext();
        rig.idle();
        // the queue's change clears the kit's display, then the new song fills it
        CirPacket cleared = kit.receive();
        assertEquals(CirPacket.UPDATE_METADATA, cleared.getPrimaryTag().getCommand());
        // The packet that clears the display carries an empty payload, decoded here with the
        // platform's default charset.
        assertEquals("", new String(cleared.getPayload()));
        CirPacket metadata = kit.receive();
        assertEquals(CirPacket.UPDATE_METADATA, metadata.getPrimaryTag().getCommand());
        String text = new String(metadata.getPayload());
        assertTrue(text, text.contains(songs.get(1).songName + " by " + songs.get(1).artistName));
        assertTrue(text, text.contains("Empty"));
    }

    @Test
    public void eachKitButtonDoesItsAction() throws Exception {
        QueueService queue = playAndConnect();
        queue.skipNext();
        rig.idle();
        // These two receives take the skip's clearing and metadata packets, as checked in
        // theSongsTextReachesTheKit, so the next packet read is the shuffle's.
        kit.receive();
        kit.receive();
        long songId = songs.get(1).songId;

        // each change of the queue, shuffling it or a song of it added to My Music, clears the kit's display
        press(CirPacket.SHUFFLE_MODE);
        assertTrue(queue.isShuffleOn());
        // Takes the display-clearing packet sent after shuffling.
        kit.receive();

        press(CirPacket.TAG_CURRENT);
        // TAG_CURRENT only starts SyncService. The test builds the service from that start and
        // runs its command, then idles the main looper so the sync reaches the Store.
        Robolectric.buildService(SyncService.class, started(SyncService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.user("ann").library.containsKey(songId));
        // Takes the display-clearing packet sent for the song added to My Music.
        kit.receive();

        // USER_VOTE works the same way, through a new SyncService start, and ends in ann's
        // favorites on the Store.
        press(CirPacket.USER_VOTE);
        Robolectric.buildService(SyncService.class, started(SyncService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.user("ann").favorites.containsKey(songId));
    }

    @Test
    public void withNoDefaultStationTheKitAsksTheUserToPickOne() throws Exception {
        playAndConnect();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The prompt is posted under the id R.string.wellefen_notification_set_station_ticker. It
        // shows up because no default station has been set.
        Notification prompt = shadowOf(nm).getNotification(R.string.wellefen_notification_set_station_ticker);
        assertEquals("Set your car kit's station", prompt.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent and then idling the main looper delivers the launch of
        // Stations.
        prompt.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stations = shadowOf(app).getNextStartedActivity();
        assertEquals(Stations.class.getName(), stations.getComponent().getClassName());
        assertEquals(SetupRadioReceiver.LAUNCH_STATIONS_ACTION, stations.getAction());
        // Starting Stations with LAUNCH_STATIONS_ACTION shows the long-press hint as a toast.
        Screens.start(stations);
        assertEquals(app.getString(R.string.long_press_station_to_set_wellefen), ShadowToast.getTextOfLatestToast());
    }

    /** Opens Home's Stations and its My Stations tab. */
    private MyStationsActivity myStations() {
        Activity home = Screens.start(new Intent(app, Home.class));
        home.findViewById(R.id.stations_button).performClick();
        Stations stations = (Stations) Screens.next();
        // Tab 1 is My Stations. Launching a tab's child activity depends on AppTestCase having
        // turned off the SDK sandbox flag.
        stations.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab's screen is a child activity in Stations' LocalActivityManager, not an activity
        // of its own.
        return (MyStationsActivity) stations.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void theStationSetFromMyStationsIsWhatTheRadioButtonStarts() throws Exception {
        QueueService queue = playAndConnect();

        // in My Stations, the user makes a station of an artist found by search, which starts it
        MyStationsActivity mine = myStations();
        mine.findViewById(R.id.new_playlist_button).performClick();
        StationsSearch search = (StationsSearch) Screens.next();
        ((EditText) search.findViewById(R.id.search_bar)).setText("mira");
        search.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the first result of the search for "mira". Screens.result then hands the search's
        // result back to My Stations, which starts the station.
        search.getListView().performItemClick(search.getListView().getChildAt(0), 0, 0);
        Screens.result(mine, search);
        rig.idle();
        assertEquals("Mira Vale", queue.getStationName());

        // back in My Stations, the user long-presses it and sets it as the kit's station
        AddToPlaylistTest.contextItem(myStations(), 0, R.string.set_as_default_wellefen_station);
        // The app's new start of WellefenService goes to the running service as its second start.
        // That start sets the station and shows the toast.
        kitService.withIntent(started(WellefenService.class)).startCommand(0, 2);
        assertEquals("Set default Wellefen station", ShadowToast.getTextOfLatestToast());

        // the kit's radio button turns the radio off, and on again with that station
        press(CirPacket.RADIO_MODE);
        assertFalse(queue.isRadioOn());
        press(CirPacket.RADIO_MODE);
        assertTrue(queue.isRadioOn());
        assertEquals("Mira Vale", queue.getStationName());
    }

    private static void click(WellefenSettings settings, String key) {
        // performClick(PreferenceScreen) is called by reflection. Idling for 300 ms lets the work
        // the click posted run.
        ReflectionHelpers.callInstanceMethod(settings.findPreference(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void theSettingsScreenDisconnectsAndConnects() throws Exception {
        playAndConnect();

        // the kit's ongoing notification opens its settings
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 8877 is the id of the kit's ongoing notification, and its saved intent opens
        // WellefenSettings.
        Notification ongoing = shadowOf(nm).getNotification(8877);
        Intent open = shadowOf(ongoing.contentIntent).getSavedIntent();
        WellefenSettings settings = Robolectric.buildActivity(WellefenSettings.class, open).setup().get();
        WellefenConnectPreference connectPref = (WellefenConnectPreference) settings.findPreference("connect_option");
        // While the kit is connected, the preference offers to disconnect.
        assertEquals("Disconnect from Car Kit", connectPref.getTitle());

        click(settings, "connect_option");
        // The click only records a stop of the service, so the test destroys the service itself.
        // Destroying it sends GOODBYE to the kit.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(WellefenService.class.getName(), stop.getComponent().getClassName());
        kitService.destroy();
        assertEquals(CirPacket.GOODBYE, kit.receive().getPrimaryTag().getCommand());
        // Idling lets the title and the toast update after the disconnect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect to Car Kit", connectPref.getTitle());
        assertEquals("Disconnected from car kit", ShadowToast.getTextOfLatestToast());

        click(settings, "connect_option");
        // Clicking again starts the kit service with the same connectSaved command as the first
        // start.
        assertEquals("connectSaved", started(WellefenService.class).getStringExtra("command"));
    }
}
