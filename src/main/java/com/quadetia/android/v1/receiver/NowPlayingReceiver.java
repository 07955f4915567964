package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quadetia.android.lib.wellefen.WellefenService;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

/**
 * BroadcastReceiver that calls the Wellefen service to auto connect when the user has paired with
 * a Wellefen kit and auto connect is enabled.
 */

public class NowPlayingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Below API level 5 the Wellefen auto-connect is skipped entirely.
        if (ApplicationState.SDK_VERSION < 5) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());
        // The pairing flag is cached after the first read. Auto-connect defaults to true, so a
        // paired user is connected unless they turned it off.
        if (BluetoothReceiver.hasPairedWithWellefen(context, prefs)) {
            boolean autoConnect = prefs.getBoolean(context.getApplicationContext().getString(
                    R.string.prefs_auto_connect),
                    true);
            if (autoConnect) {
                Log.d("NowPlayingReceiver", "auto connect is true");
                Intent i = new Intent(context, WellefenService.class);
                i.setAction("serviceCmd");
                i.putExtra("command", "connectSaved");
                // connectSaved asks WellefenService to reconnect to the saved device.
                context.startService(i);
            }
        }

    }

}
