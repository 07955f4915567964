/*
 * Opens the Stations activity, tagged with the LAUNCH_STATIONS action, in response to any
 * broadcast.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.activity.Stations;

/**
 * Launches the stations view in a new task.
 */
public class LaunchStationsReceiver extends BroadcastReceiver {

    public LaunchStationsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, Stations.class);
        i.setAction("com.quadetia.android.action.LAUNCH_STATIONS");
        // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // one; setFlags also replaces any earlier flags.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
