/*
 * Covers the broadcast list and joining broadcasts. The @Before signs in a subscribed user through
 * LoginActivityTest.signIn and goes through Popular to the broadcasts screen. It then runs the
 * broadcast-sync start of SyncService that the screen issues, and waits until both rows appear.
 * join taps a row and hands the QueueService start that the tap made to a service controller.
 * playing reads the current song from that service's player through QueueControllerTest.player.
 * ManateeControllerTest.await polls conditions that change off the test's thread, and the
 * observers it relies on are detached after each test.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quadetia.android.lib.manatee.ManateeControllerTest;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.lib.queue.QueueControllerTest;
import com.quadetia.android.lib.queue.QueueService;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.sync.SyncService;
import com.quadetia.android.v1.view.BroadcastView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Broadcasts, reached through the drawer by a subscriber signed in through the form: the stand-in
 * holds two live broadcasts, Bob's (First Light, by Copper Lanterns) and Cat's (Blue Hour, by Ada
 * Quill Trio).
 */
public class BroadcastListActivityTest extends AppTestCase {

    private Store store;
    private Store.Broadcast bobs;
    private Store.Broadcast cats;
    private Activity broadcasts;

    @Before
    public void openBroadcasts() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        store.addUser("bob", "secret2", "bob@example.com");
        store.addUser("cat", "secret3", "cat@example.com");
        // The broadcasts begin on songs 1001 and 1015, the ids the playback tests wait for first.
        bobs = store.addBroadcast("bob", "Bob's Road Mix", 1001);
        cats = store.addBroadcast("cat", "Late Set Live", 1015);

        // Popular is clicked on the signed-in screen, then the broadcasts button on the screen
        // that opens.
        Screens.click(LoginActivityTest.signIn("ann", "secret1"), R.id.popular_button);
        Screens.next().findViewById(R.id.btn_broadcasts).performClick();
        broadcasts = Screens.next();
        // The screen asks SyncService for a broadcast sync, and the test runs that exact start
        // itself because nothing else runs it here.
        final Intent sync = started(SyncService.class);
        assertEquals(SyncService.CMDBROADCAST_SYNC, sync.getStringExtra(SyncService.CMDNAME));
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        final ListView list = (ListView) broadcasts.findViewById(android.R.id.list);
        // Rows appear only after the sync completes, so the count is polled instead of read once.
        ManateeControllerTest.await(() -> list.getCount() == 2);
    }

    @After
    public void leave() throws Exception {
        // Detaching observers keeps one test's listeners from reacting during the next test.
        ManateeControllerTest.detachObservers();
    }

    @Test
    public void listsTheStandInsBroadcasts() {
        final String shown = Screens.text(broadcasts);
        // Screens.text ends each shown text with a newline, so a row reads as its title followed
        // by the now-playing line.
        assertTrue(shown, shown.contains("Bob's Road Mix\nNow playing: First Light by Copper Lanterns\n"));
        assertTrue(shown, shown.contains("Late Set Live\nNow playing: Blue Hour by Ada Quill Trio\n"));
    }

    @Test
    public void aJoinedBroadcastPlaysTheSongsItsBroadcasterPlays() throws Exception {
        // join hands back the controller, and get returns the service that it created and started.
        final QueueService service = join(bobs, Robolectric.buildService(QueueService.class).create()).get();

        // Playback follows the broadcaster: once the Store moves the broadcast to 1002, the player
        // moves to 1002 as well.
        ManateeControllerTest.await(() -> playing(service) == 1001);
        store.play(bobs.id, 1002);
        ManateeControllerTest.await(() -> playing(service) == 1002);
    }

    /** After Bob's, Cat's broadcast is joined: only Cat's songs play, and the mini player shows them. */
    @Test
    public void theBroadcastJoinedLastIsTheOneThatPlays() throws Exception {
        // One controller serves both joins, so the second start reaches the same service instance.
        final ServiceController<QueueService> controller = join(bobs, Robolectric.buildService(QueueService.class).create());
        final QueueService service = controller.get();
        ManateeControllerTest.await(() -> playing(service) == 1001);
        join(cats, controller);
        ManateeControllerTest.await(() -> playing(service) == 1015);

        // Both broadcasts change songs, but only the change to 1016 on the broadcast joined last
        // may play.
        store.play(bobs.id, 1002);
        store.play(cats.id, 1016);
        ManateeControllerTest.await(() -> playing(service) == 1016);
        // NOW_PLAYING broadcasts are gathered in the order they were sent; exactly 1001, 1015 and
        // 1016 prove that 1002 from the broadcast that was left never played.
        final List<Long> shown = new ArrayList<Long>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.quadetia.action.NOW_PLAYING")) {
                shown.add(((Song) sent.getParcelableExtra("songExtra")).getSongId());
            }
        }
        assertEquals("[1001, 1015, 1016]", shown.toString());
        // The mini player on the broadcasts screen shows the playing song's title and artist.
        assertTrue(Screens.text(broadcasts).contains("Brushes\nAda Quill Trio\n"));
    }

    /** Taps the broadcast's row and hands what the tap started to the service. */
    private ServiceController<QueueService> join(Store.Broadcast broadcast, ServiceController<QueueService> service) {
        final ListView list = (ListView) broadcasts.findViewById(android.R.id.list);
        // The list holds the two broadcasts, so the target is row 0 if that row's id matches and
        // row 1 otherwise.
        final int row = ((BroadcastView) list.getChildAt(0)).getBroadcast().getBroadcastId().equals(broadcast.id) ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Every media source reports a 40000 ms duration and no preparation delay, so the player
        // can reach PLAYING.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
        // The tap starts QueueService, and the latest such start is delivered to the given
        // controller.
        return service.withIntent(started(QueueService.class)).startCommand(0, 1);
    }

    /** The song the broadcast's player plays, 0 while it plays none. */
    private static long playing(QueueService service) throws Exception {
        final AsyncPlayer player = QueueControllerTest.player(service);
        // Returns 0 when there is no player or it is not PLAYING, so conditions stay false while
        // it prepares or pauses.
        return player != null && player.getState() == State.PLAYING ? player.getPlayableSong().getSong().getSongId() : 0;
    }

    /** The last start of the service. */
    static Intent started(Class<?> service) {
        // Later matches overwrite earlier ones, so the last start wins; the result is null if the
        // service was never started.
        Intent last = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                last = started;
            }
        }
        return last;
    }
}
