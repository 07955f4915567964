/*
 * Runs the broadcast-joining QueueService against StubServer's Store and checks what its
 * QueueController's player does. A user with no subscription is refused an offline song. A
 * subscriber's stream URL still answers after the separate player service is created and
 * destroyed. join starts the service with a join command, player reads the current player by
 * reflection, and ManateeControllerTest.await polls until that player reaches the expected state.
 * After each test, the parser observers attached by the join are cleared.
 */
package com.quadetia.android.lib.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.manatee.ManateeControllerTest;
import com.quadetia.android.lib.model.Broadcast;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.offline.OfflineRig;
import com.quadetia.android.v1.queue.PlaybackRig;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.Store;
import stubserver.StubServer;

public class QueueControllerTest extends AppTestCase {

    @After
    public void leave() throws Exception {
        // Clears ManateeParserCallback's observers so that relay messages from a later test do not
        // reach this test's services.
        ManateeControllerTest.detachObservers();
    }

    /**
     * A broadcast's song that is on the device plays only for an account that may play it: a user
     * with neither a subscription nor a trial is refused before the file is opened.
     */
    @Test
    public void offlineSongOfABroadcastNeedsTheAccountCheck() throws Exception {
        final Store store = StubServer.start();
        // Unlike ann in the next test, dan is never passed to store.subscribe, and the refusal
        // below depends on that.
        store.addUser("dan", "secret1", "dan@example.com");
        store.addUser("bob", "secret2", "bob@example.com");
        final Store.Broadcast bobs = store.addBroadcast("bob", "Bob's Road Mix", 1001);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writes a 4096-byte file of zeros for song 1001, the broadcast's song, so that the song
        // is found on the device.
        OfflineRig.write(OfflineRig.offlineFile(1001, ".dat"), new byte[4096]);
        UserManager.getInstance().login(ApplicationState.getInstance(), "dan", "secret1");
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), "dan", "secret1"));
        // Every media source reports a duration of 40000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));

        final QueueService service = join(bobs);

        // player returns null until the controller has a current player, so the null check must
        // come before getState. ERROR is the outcome expected for the refused account.
        ManateeControllerTest.await(() -> player(service) != null && player(service).getState() == State.ERROR);
        assertEquals(1001, player(service).getPlayableSong().getSong().getSongId());
        // No stream keys were requested, so the refusal happened before any streaming request.
        assertTrue(store.received("songGetStreamKeys").isEmpty());
    }

    /** The player service, which stops itself once idle, leaves a joined broadcast's stream served. */
    @Test
    public void broadcastStreamOutlivesTheIdlePlayerService() throws Exception {
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        store.addUser("bob", "secret2", "bob@example.com");
        final Store.Broadcast bobs = store.addBroadcast("bob", "Bob's Road Mix", 1001);
        UserManager.getInstance().login(ApplicationState.getInstance(), "ann", "secret1");
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), "ann", "secret1"));
        // Gives external storage 100000 blocks of total, free and available space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));
        final QueueService service = join(bobs);
        ManateeControllerTest.await(() -> player(service) != null && player(service).getState() == State.PLAYING);

        // Creates and destroys the v1 player service, which is a different class from the lib
        // QueueService joined above.
        Robolectric.buildService(com.quadetia.android.v1.queue.QueueService.class).create().destroy();
        // Runs whatever the destroy posted to the players' looper before the stream is opened.
        shadowOf(PlaybackRig.players()).idle();
        // openStream throws if the current player's data source is no longer served. Closing it at
        // once is enough for the check.
        new URL(PlaybackRig.dataSource(player(service))).openStream().close();
    }

    /** Starts the broadcast service on a join of the broadcast, for the signed-in user. */
    private static QueueService join(Store.Broadcast broadcast) {
        // create and then startCommand(0, 1) deliver the join intent as the service's first start,
        // and get returns the service instance.
        return Robolectric.buildService(QueueService.class, new Intent()
                .putExtra(QueueService.EXTRA_CMD, QueueService.CMD_JOIN_BROADCAST)
                .putExtra(Broadcast.BROADCAST_EXTRA, new Broadcast(broadcast.id, broadcast.name, "", "", "", "", 0, "", "", 0, "0"))
                .putExtra("UserExtra", AuthManager.getCowbellAuthManager().getCurrentUser())).create().startCommand(0, 1).get();
    }

    /** The player that the service's queue controller plays the broadcast's songs on. */
    public static AsyncPlayer player(QueueService service) throws Exception {
        final Field controller = QueueService.class.getDeclaredField("queueController");
        controller.setAccessible(true);
        final Field player = QueueController.class.getDeclaredField("currentPlayer");
        player.setAccessible(true);
        // Reads queueController from the service and then its currentPlayer. The result stays null
        // until the controller has set a player.
        return (AsyncPlayer) player.get(controller.get(service));
    }
}
