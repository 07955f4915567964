/*
 * Triggers an update check through UpdateService for every broadcast it receives; the intent's
 * action and extras are ignored.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.service.UpdateService;

public class CheckForUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateService.checkForUpdate(context);
    }
    
}
