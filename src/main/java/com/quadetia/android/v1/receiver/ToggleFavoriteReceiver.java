package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.service.SyncService;

/**
 * This is a receiver that receives intents of toggling a favorite.
 */
public class ToggleFavoriteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent cmd = new Intent(context, SyncService.class);
        cmd.setAction(intent.getAction());
        // The original action is kept on the forwarded intent. Extras are copied afterwards, so an
        // incoming syncServiceCommand would take precedence.
        cmd.putExtra("syncServiceCommand",
                "toggleFavorite");
        // Forward any data the Intent had
        if (intent.getExtras() != null) {
            cmd.putExtras(intent.getExtras());
        }
        context.startService(cmd);
    }
}
