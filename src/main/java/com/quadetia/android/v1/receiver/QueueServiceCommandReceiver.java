/*
 * Maps the TOGGLE_PAUSE, SKIP_NEXT and SKIP_PREV broadcasts to the QueueService commands
 * togglePause, next and previous, and starts QueueService with them. For toggle pause the song id
 * is forwarded too, as 0 when the extra is absent.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.queue.QueueService;

/**
 * Class for receiving button presses.
 */
public class QueueServiceCommandReceiver extends BroadcastReceiver {

    private static final String TAG = "QueueServiceCommandReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String broadcast = intent.getAction();

        // New intent
        Intent cmd = new Intent(context, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");

        // Forward the intent from this receiver to QueueService, also forward extra data
        if (broadcast.equals("com.quadetia.android.action.TOGGLE_PAUSE")) {
            cmd.putExtra("command", "togglePause");
            cmd.putExtra("songId", intent.getLongExtra("songId", 0));
        } else if (broadcast.equals("com.quadetia.android.action.SKIP_NEXT")) {
            cmd.putExtra("command", "next");
        } else if (broadcast.equals("com.quadetia.android.action.SKIP_PREV")) {
            cmd.putExtra("command", "previous");
        }
        
        // The service is started even when no branch matched, and in that case cmd carries no
        // "command" extra.
        context.startService(cmd);

    }

}
