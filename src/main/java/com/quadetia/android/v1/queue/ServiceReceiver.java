/*
 * Turns player-control broadcasts into commands for QueueService. Each recognised action becomes a
 * "command" extra on an intent with the QUEUE_SERVICE_COMMAND action, and that intent starts the
 * service. An action that matches none of the six strings starts nothing.
 */
package com.quadetia.android.v1.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Logger;

public class ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.getLogger(getClass().getName()).info(
                "received action " + action);

        final Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        String command = null;
        // contentEquals needs an exact match, so each full action string, prefix included, must
        // equal the one the sender uses.
        if (action.contentEquals("com.quadetia.android.action.TOGGLE_PAUSE")) {
            command = "togglePause";
            // Only the pause toggle forwards a song id; if the broadcast has no "songId" extra, 0
            // is sent.
            i.putExtra("songId", intent.getLongExtra("songId", 0));
        } else if (action.contentEquals("com.quadetia.android.action.SKIP_NEXT")) {
            command = "next";
        } else if (action.contentEquals("com.quadetia.android.action.SKIP_PREV")) {
            command = "previous";
        } else if (action.contentEquals("com.quadetia.action.TOGGLE_SHUFFLE")) {
            command = "toggleShuffle";
        } else if (action.contentEquals("com.quadetia.action.TOGGLE_FAVORITE")) {
            command = "toggleFavorite";
        } else if (action.contentEquals("com.quadetia.action.TOGGLE_MY_MUSIC")) {
            command = "toggleMyMusic";
        }

        if (command != null) {
            i.putExtra("command", command);
            context.startService(i);
        }
    }
}
