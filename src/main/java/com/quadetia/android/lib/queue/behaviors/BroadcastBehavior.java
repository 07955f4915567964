/*
 * Drives playback from a live broadcast feed instead of from the queue. Once a broadcast and user
 * id are set, start() registers this object as a socket observer with the shared ManateeController
 * and sends a connect task carrying the session id, user id and broadcast id. Song updates then
 * arrive through onSubInfoChanged and are handed to the callbacks to play at once; the other
 * observer events are only logged. setBroadcast must come before start for a connection to be
 * made, and stop detaches the observer.
 */
package com.quadetia.android.lib.queue.behaviors;

import android.content.Context;

import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.manatee.ManateeController;
import com.quadetia.android.lib.manatee.ManateeParseObserver;
import com.quadetia.android.lib.manatee.tasks.ConnectTask;
import com.quadetia.android.lib.model.Broadcast;
import com.quadetia.android.lib.player.PlayableSong;
import com.quadetia.android.lib.queue.SongQueue;

import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * The {@link QueueBehavior} for broadcasting support.
 *
 */
public class BroadcastBehavior extends QueueBehavior implements
        ManateeParseObserver {

    private final static Logger logger = Logger.getLogger(BroadcastBehavior.class.getName());

    /**
     * Used only to build the CowbellClient that supplies the session id in start.
     */
    private final Context context;
    /**
     * Receives the stop request from setBroadcast and the play request from onSubInfoChanged.
     */
    private final QueueBehaviorCallbacks callbacks;

    @GuardedBy("this")
    private SongQueue queue;
    @GuardedBy("this")
    private int headIndex = 0;

    @GuardedBy("this")
    private long userID;
    @GuardedBy("this")
    private Broadcast broadcast;

    /**
     * Default constructor
     *
     * @param context Context used to build the {@link CowbellClient}.
     * @param callbacks {@link QueueBehaviorCallbacks} to respond to in order
     * to implement {@link QueueBehavior}.
     */
    public BroadcastBehavior(Context context, QueueBehaviorCallbacks callbacks) {
        super();
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Sets the current {@link Broadcast} and user id
     *
     * @param broadcast The {@link Broadcast} to play.
     * @param userID The user id
     */
    public synchronized void setBroadcast(Broadcast broadcast, long userID) {
        // Changing the broadcast while running only stops the current playback. The connect task
        // is sent only from start, so the new broadcast id reaches Manatee only on the next start.
        this.broadcast = broadcast;
        this.userID = userID;

        if (State.RUNNING.equals(getState())) {
            callbacks.onStopPlayback();
        }
    }

    /**
     * Sets the active {@link SongQueue}.
     *
     * @param queue The {@link SongQueue} to navigate.
     */
    @Override
    public synchronized void setActiveQueue(SongQueue queue) {
        this.queue = queue;
        // headIndex points at the last song: a queue of 5 gives 4, and an empty queue gives -1. A
        // null queue throws here, after the field has already been assigned.
        headIndex = queue.size() - 1;
    }

    @Override
    public synchronized void start() {
        // The state becomes RUNNING even when no broadcast is set; in that case nothing is
        // connected.
        super.start();

        if (broadcast != null) {
            final ManateeController controller = ManateeController.getInstance();
            // The observer is attached before the connect task is sent, so replies to that task
            // can reach this object.
            controller.attachSocketObserver(this);

            // A new client is built on each start, only to read its session id for the connect
            // task.
            final CowbellClient client = new CowbellClient.Factory().build(context);
            // The controller's task index is used both as the message id and inside the task
            // factory.
            long taskID = controller.getNextTaskIndex();
            controller.sendMessage(taskID, new ConnectTask.Factory(taskID,
                    client.getSessionID(), userID, broadcast.getBroadcastId()));
        }
    }

    @Override
    public synchronized void stop() {
        // The state goes to IDLE first. The detach call is made even if start never attached this
        // object because no broadcast was set.
        super.stop();

        // Detatch from Manatee
        ManateeController.getInstance().detatchSocketObserver(this);
    }

    /***************************************************************
     * Implementation of {@link ManateeParseObserver}              *
     **************************************************************/

    @Override
    public void onIdentifySuccess(long userID, String sessionID, String clientUUIDBase64) {
        // Observer callbacks are not synchronized. This one and the next three only log a warning
        // and change no state.
        logger.warning(this.getClass().getSimpleName() + ": Received a Identify notification!");
    }

    @Override
    public void onSubscribedToChannel(String channel) {
        logger.warning(this.getClass().getSimpleName() + ": Received a Subscribed notification!");
    }

    @Override
    public void onPublish(String message) {
        logger.warning(this.getClass().getSimpleName() + ": Received a Publish notification!");
    }

    @Override
    public void onSubAlert() {
        logger.warning(this.getClass().getSimpleName() + ": Received a SubAlert notification!");
    }

    @Override
    public void onSubInfoChanged(PlayableSong song) {
        logger.warning(this.getClass().getSimpleName() + ": Received a SubAlert notification!");
        // This is the only event that affects playback: the parsed song is played immediately,
        // whatever this behavior's state is.
        callbacks.onStartPlayback(song);
    }
}
