/*
 * Re-arms scheduled work: on any broadcast it registers UpdateService's alarms and then
 * DownloadService's account-status alarm, without reading the intent.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.service.UpdateService;

public class BootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateService.registerAlarms(context);
        DownloadService.registerAccountStatusAlarm(context);
    }
    
}
