package com.quadetia.android.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import net.jcip.annotations.GuardedBy;

/**
 * This utility class is responsible for keeping state on the device's connectivity.
 *
 */
public class NetworkState {

    /**
     * Sent when update() sees the connected-or-connecting state flip, and on every setOffline()
     * call.
     */
    public static final String ACTION_CONNECTIVITY_CHANGE
            = "com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE";

    public static final String EXTRA_NO_CONNECTIVITY = "noConnectivity";

    private static final NetworkState instance = new NetworkState();

    private NetworkState() {
        // do nothing, private constructor.
    }

    /**
     * Each received intent makes update() re-read the active network from ConnectivityManager; the
     * intent's own extras are not read.
     */
    public static final BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final NetworkState instance = NetworkState.instance;
            instance.update(context);
        }
    };

    /**
     * Stays null until the first update(), so both connection queries report false before then.
     */
    @GuardedBy("netInfoLock")
    private NetworkInfo netInfo = null;
    private final Object netInfoLock = new Object();

    /**
     * Guarded by the singleton's own monitor, which is a separate lock from netInfoLock.
     */
    @GuardedBy("instance")
    private boolean isOffline = false;

    private void update(final Context context) {
        final ConnectivityManager mgr
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized (netInfoLock) {
            // Read before netInfo is refreshed, so only a change between the two readings triggers
            // a broadcast.
            final boolean wasConnected
                    = (netInfo != null) && netInfo.isConnectedOrConnecting();
            netInfo = mgr.getActiveNetworkInfo();
            final boolean isConnected
                    = (netInfo != null) && netInfo.isConnectedOrConnecting();
            // If the connected state has updated, we must broadcast an event.
            if (wasConnected != isConnected) {
                final Intent broadcast = new Intent(ACTION_CONNECTIVITY_CHANGE);
                // This extra is also true while the offline flag is set, even if the network
                // itself is up.
                broadcast.putExtra(EXTRA_NO_CONNECTIVITY, !isConnectedOrConnecting());
                context.sendBroadcast(broadcast);
            }
        }
    }

    /**
     * Force an update of the network state.
     */
    public static void forceUpdate(final Context context) {
        instance.update(context);
    }

    /**
     * @return true iff the network is connected.
     */
    public static boolean isConnected() {
        // The offline setting overrides the real network state.
        if (isOffline()) {
            return false;
        }
        synchronized (instance.netInfoLock) {
            final NetworkInfo netInfo = instance.netInfo;
            return (netInfo != null) && netInfo.isConnected();
        }
    }

    /**
     * @return true iff the network is connected or connecting.
     */
    public static boolean isConnectedOrConnecting() {
        if (isOffline()) {
            return false;
        }
        synchronized (instance.netInfoLock) {
            final NetworkInfo netInfo = instance.netInfo;
            return (netInfo != null) && netInfo.isConnectedOrConnecting();
        }
    }


    /**
     * Set the offline state.
     */
    public static void setOffline(final boolean isOffline, final Context context) {
        // Broadcasts on every call, even when the flag keeps its old value. netInfoLock is taken
        // before the singleton's monitor, the same order as in update(), so neither deadlocks.
        synchronized (instance.netInfoLock) {
            synchronized (instance) {
                instance.isOffline = isOffline;
            }

            final Intent broadcast = new Intent(ACTION_CONNECTIVITY_CHANGE);
            // FLAG_RECEIVER_REPLACE_PENDING exists only from API level 8, so older devices send
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                broadcast.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
            }
            broadcast.putExtra(EXTRA_NO_CONNECTIVITY, !isConnectedOrConnecting());
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Get the offline state.
     */
    public static boolean isOffline() {
        synchronized (instance) {
            return instance.isOffline;
        }
    }
}
