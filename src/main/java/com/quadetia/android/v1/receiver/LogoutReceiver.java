package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.queue.QueueService;

/**
 * This is a receiver for the intent of logging out the user; it clears the play queue.
 */
public class LogoutReceiver extends BroadcastReceiver {

    public LogoutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        // startService starts QueueService if it is not running, so the queue is cleared even when
        // nothing is playing.
        i.putExtra("command", "clearQueue");
        context.startService(i);
    }
}
