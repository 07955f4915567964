/*
 * Turns Android connectivity broadcasts into a single boolean callback. On each broadcast it looks
 * up the active network: it reports true when that network is available, and false only when the
 * broadcast says there is no connectivity at all.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

class ConnectivityReceiver extends BroadcastReceiver {
    interface OnConnectivityChangeCallback {
        void onConnectivityChange(boolean isAvailable);
    }

    private final OnConnectivityChangeCallback callback;

    private WeakReference<ConnectivityManager> cManagerRef;

    ConnectivityReceiver(OnConnectivityChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager is cached weakly and fetched again from the application context if it has
        // been collected or was never fetched.
        if (cManagerRef == null || cManagerRef.get() == null) {
            final ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cManagerRef = new WeakReference<ConnectivityManager>(manager);
        }

        final NetworkInfo info = cManagerRef.get().getActiveNetworkInfo();
        // If there is no usable network but the broadcast lacks EXTRA_NO_CONNECTIVITY, neither
        // branch runs and no callback is made.
        if (info != null && info.isAvailable()) {
            Logger.getLogger(getClass().getName()).info("available network is " + info.getSubtypeName());
            callback.onConnectivityChange(true);
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            Logger.getLogger(getClass().getName()).info("no connection is available");
            callback.onConnectivityChange(false);
        }
    }
}
