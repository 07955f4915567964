/*
 * Receives start intents and forwards the one supported command, joining a broadcast, to a
 * QueueController owned by the service. Both start callbacks route into handleStartCommand, which
 * reads a command string extra. For a join, it also reads Parcelable Broadcast and User extras.
 */
package com.quadetia.android.lib.queue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.model.Broadcast;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The queue manages requests to modify the player or queue.
 *
 */
public class QueueService extends Service {

    /**
     * Clients put a command name under this extra key. CMD_JOIN_BROADCAST is the only value acted
     * on; any other value is ignored without logging.
     */
    public static final String EXTRA_CMD = "com.quadetia.android.QueueService.ExtraCMD";
    public static final String CMD_JOIN_BROADCAST = "CMDJoinBroadcast";
    private static final Logger logger = Logger.getLogger(QueueService.class.getName());
    /**
     * Each service instance creates one controller at construction and passes itself as the
     * controller's Context.
     */
    private final QueueController queueController;
    
    public QueueService() {
        queueController = new QueueController(this);
    }

    @Override
    // TODO: Throw an exception
    public IBinder onBind(Intent intent) {
        // Need to implement a binding system for this
        return null;
    }
    
    @Override
    public void onStart(Intent intent, int startID) {
    	logger.warning("QUEUE SERVICE ONSTART()");
        handleStartCommand(intent, startID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	logger.warning("QUEUE SERVICE ONSTARTCOMMAND()");
    	handleStartCommand(intent, startId);
        // START_STICKY lets the system recreate the service after it is killed, and a restart can
        // deliver a null intent, which handleStartCommand ignores.
        return START_STICKY;
    }
    
    private void handleStartCommand(Intent intent, int startID) {
    	logger.warning("QUEUE SERVICE HANDLESTARTCOMMAND()");
        if (null == intent) {
            logger.log(Level.FINE, this.getClass().getSimpleName() + ": Received a null start intent; ignoring.");
        } else {
            final String cmd = intent.getStringExtra(EXTRA_CMD);
            logger.log(Level.FINER, this.getClass().getSimpleName() + ": Started for command [" + cmd + "] with startID [" + startID + "]");
            if (cmd != null) {
                // Missing extras come back as null, and joinBroadcast then logs a warning and does
                // nothing.
                if (CMD_JOIN_BROADCAST.equals(cmd)) {
                    Broadcast broadcast = intent.getParcelableExtra("BroadcastExtra");
                    User user = intent.getParcelableExtra("UserExtra");
                    queueController.joinBroadcast(broadcast, user);
                }
            }
        }
    }
}
