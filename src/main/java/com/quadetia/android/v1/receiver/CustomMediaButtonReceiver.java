/*
 * Turns media-button callbacks from MediaButtonReceiver into QueueService commands. Each of the
 * five overridden hooks does the same steps: it logs, builds an intent aimed at QueueService with
 * the QUEUE_SERVICE_COMMAND action and a "command" extra named after the hook (stop, pause, next,
 * previous or togglePause), starts the service with it, and then aborts the broadcast if it is
 * ordered. Playback state lives in QueueService, which reads the command; the receiver keeps no
 * state of its own.
 */
package com.quadetia.android.v1.receiver;

import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.queue.MediaButtonReceiver;
import com.quadetia.android.lib.util.BuildVersion;
import com.quadetia.android.v1.queue.QueueService;

import java.util.logging.Logger;

public class CustomMediaButtonReceiver extends MediaButtonReceiver {

    private static final Logger LOGGER = Logger
            .getLogger(CustomMediaButtonReceiver.class.getName());

    @Override
    protected void stop(final Context context) {
        LOGGER.info("CustomMediaButtonReceiver stop()");
        
        // The value is the command QueueService reads from the "command" extra; the other hooks
        // differ only in this string.
        String cmd = "stop";
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", cmd);
        // startService starts QueueService if it is not running, or delivers the intent to the
        // running instance.
        context.startService(i);
        
        // isOrderedBroadcast exists only from API level 5, so the version test guards the call;
        // aborting an ordered broadcast keeps lower-priority receivers from also acting on the
        // same button press.
        if (BuildVersion.SDK_INT >= 5 && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    @Override
    protected void pause(final Context context) {
        LOGGER.info("CustomMediaButtonReceiver pause()");
        
        String cmd = "pause";
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", cmd);
        context.startService(i);
        
        if (BuildVersion.SDK_INT >= 5 && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    @Override
    protected void next(final Context context) {
        LOGGER.info("CustomMediaButtonReceiver next()");
        
        String cmd = "next";
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", cmd);
        context.startService(i);
        
        if (BuildVersion.SDK_INT >= 5 && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    @Override
    protected void previous(final Context context) {
        LOGGER.info("CustomMediaButtonReceiver previous()");
        
        String cmd = "previous";
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", cmd);
        context.startService(i);
        
        if (BuildVersion.SDK_INT >= 5 && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
    
    @Override
    protected void togglePause(final Context context) {
        LOGGER.info("CustomMediaButtonReceiver togglePause()");
        
        String cmd = "togglePause";
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", cmd);
        context.startService(i);
        
        if (BuildVersion.SDK_INT >= 5 && isOrderedBroadcast()) {
            abortBroadcast();
        }
        
    }
    
}
