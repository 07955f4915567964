package com.quadetia.android.lib.manatee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.manatee.tasks.ConnectTask;
import com.quadetia.android.lib.manatee.tasks.ReadSocketTask;
import com.quadetia.android.lib.player.PlayableSong;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The relay connection that a broadcast's listener keeps: what the reader takes from the
 * stand-in's relay, and how it ends.
 */
public class ManateeControllerTest extends AppTestCase {

    private Store store;
    private final List<String> events = new ArrayList<String>();
    private final ManateeParseObserver observer = new ManateeParseObserver() {
        @Override
        public void onIdentifySuccess(long userID, String username, String sessionToken) {
            events.add("identified");
        }

        @Override
        public void onSubscribedToChannel(String channelName) {
            events.add("subscribed");
        }

        @Override
        public void onSubInfoChanged(PlayableSong newSubInfo) {
            events.add("playing " + newSubInfo.getSong().getSongId());
        }

        @Override
        public void onSubAlert() {
        }

        @Override
        public void onPublish(String channel) {
        }
    };

    @Before
    public void signIn() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.addUser("bob", "secret2", "bob@example.com");
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), "ann", "secret1"));
        ManateeController.getInstance().attachSocketObserver(observer);
    }

    /** Identifies and subscribes to the broadcast, as BroadcastBehavior does when it starts. */
    private void connect(Store.Broadcast broadcast) {
        final ManateeController controller = ManateeController.getInstance();
        final long taskID = controller.getNextTaskIndex();
        controller.sendMessage(taskID, new ConnectTask.Factory(taskID,
                new CowbellClient.Factory().build(ApplicationState.getInstance()).getSessionID(),
                store.user("ann").id, broadcast.id));
    }

    @After
    public void leave() throws Exception {
        detachObservers();
    }

    /** The relay's reply to the subscription, and the song that comes with it, reach observers. */
    @Test
    public void subscriptionIsConfirmedWithTheSongPlaying() throws Exception {
        connect(store.addBroadcast("bob", "Bob's Road Mix", 1001));
        await(() -> events.size() == 3);
        assertEquals("[identified, subscribed, playing 1001]", events.toString());
    }

    /** When the relay closes the connection, the reader ends instead of reading on at the end. */
    @Test
    public void readerEndsWithTheConnection() throws Exception {
        connect(store.addBroadcast("bob", "Bob's Road Mix", 1001));
        await(() -> events.contains("playing 1001"));
        final Field field = ManateeController.class.getDeclaredField("socketScheduler");
        field.setAccessible(true);
        final TaskScheduler<?> reading = (TaskScheduler<?>) field.get(ManateeController.getInstance());
        try {
            store.closeRelayConnections();
            await(() -> reading.getState() == TaskScheduler.State.IDLE);
        } finally {
            reconnect();
        }
    }

    /** Lets the app's threads and the main looper work, the clock going on, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    /**
     * The broadcasts joined in a test listen no more; the connection stays for the next test.
     * A message being handed to the observers is let through first.
     */
    public static void detachObservers() throws Exception {
        Thread.sleep(100);
        final Field callback = ManateeController.class.getDeclaredField("parserCallback");
        callback.setAccessible(true);
        final Field observers = ManateeParserCallback.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(callback.get(ManateeController.getInstance()))).clear();
    }

    /** Opens the relay connection again, as the controller did when first used. */
    private static void reconnect() throws Exception {
        final ManateeController controller = ManateeController.getInstance();
        final Field socket = ManateeController.class.getDeclaredField("manateeSocket");
        socket.setAccessible(true);
        ((Socket) socket.get(controller)).close();
        socket.set(controller, null);
        final Method start = ManateeController.class.getDeclaredMethod("startSocket");
        start.setAccessible(true);
        start.invoke(controller);
        final long taskID = controller.getNextTaskIndex();
        controller.queueReader(taskID, new ReadSocketTask.Factory(taskID));
    }
}
