/*
 * Forwards a shuffle toggle to QueueService and copies every extra of the incoming intent onto the
 * command intent.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadetia.android.v1.queue.QueueService;

/**
 * This is a receiver that forwards a toggle of shuffle to QueueService.
 */
public class ToggleShuffleReceiver extends BroadcastReceiver {

    public ToggleShuffleReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent cmd = new Intent(context, QueueService.class);
        Bundle b = intent.getExtras();
        if (b != null) {
            cmd.putExtras(b);
        }
        // This is set after the copy, so an incoming "command" extra is overwritten with
        // toggleShuffle; a null Bundle is skipped.
        cmd.putExtra("command", "toggleShuffle");
        context.startService(cmd);
    }
}
