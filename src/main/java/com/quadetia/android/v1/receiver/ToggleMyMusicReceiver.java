package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.service.SyncService;

/**
 * This is a receiver that receives intents of toggling the library status.
 */
public class ToggleMyMusicReceiver extends BroadcastReceiver {

    public ToggleMyMusicReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent cmd = new Intent(context, SyncService.class);
        cmd.setAction(intent.getAction());
        // The original action is kept. Extras are copied after this, so an incoming
        // syncServiceCommand extra would replace toggleLibrary.
        cmd.putExtra("syncServiceCommand",
                "toggleLibrary");
        // Forward any data the Intent had
        cmd.putExtras(intent);
        context.startService(cmd);
    }
}
