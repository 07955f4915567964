package com.quadetia.android.lib.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.Store;
import stubserver.StubServer;

public class QueueControllerTest extends AppTestCase {

    @After
    public void leave() throws Exception {
        ManateeControllerTest.detachObservers();
    }

    /**
     * A broadcast's song that is on the device plays only for an account that may play it: a user
     * with neither a subscription nor a trial is refused before the file is opened.
     */
    @Test
    public void offlineSongOfABroadcastNeedsTheAccountCheck() throws Exception {
        final Store store = StubServer.start();
        store.addUser("dan", "secret1", "dan@example.com");
        store.addUser("bob", "secret2", "bob@example.com");
        final Store.Broadcast bobs = store.addBroadcast("bob", "Bob's Road Mix", 1001);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OfflineRig.write(OfflineRig.offlineFile(1001, ".dat"), new byte[4096]);
        UserManager.getInstance().login(ApplicationState.getInstance(), "dan", "secret1");
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), "dan", "secret1"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40000, 0));

        final QueueService service = Robolectric.buildService(QueueService.class, new Intent()
                .putExtra(QueueService.EXTRA_CMD, QueueService.CMD_JOIN_BROADCAST)
                .putExtra(Broadcast.BROADCAST_EXTRA, new Broadcast(bobs.id, bobs.name, "", "", "", "", 0, "", "", 0, "0"))
                .putExtra("UserExtra", AuthManager.getCowbellAuthManager().getCurrentUser())).create().startCommand(0, 1).get();

        ManateeControllerTest.await(() -> player(service) != null && player(service).getState() == State.ERROR);
        assertEquals(1001, player(service).getPlayableSong().getSong().getSongId());
        assertTrue(store.received("songGetStreamKeys").isEmpty());
    }

    /** The player that the service's queue controller plays the broadcast's songs on. */
    public static AsyncPlayer player(QueueService service) throws Exception {
        final Field controller = QueueService.class.getDeclaredField("queueController");
        controller.setAccessible(true);
        final Field player = QueueController.class.getDeclaredField("currentPlayer");
        player.setAccessible(true);
        return (AsyncPlayer) player.get(controller.get(service));
    }
}
