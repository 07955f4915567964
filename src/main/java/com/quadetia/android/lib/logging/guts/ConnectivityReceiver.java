/*
 * When a connectivity broadcast arrives, the receiver asks the system connectivity service for the
 * active network and records six context values on the shared GutsTracker. Each value is keyed by
 * an id read from string resources in the constructor. If there is no active network but the
 * broadcast carries the no-connectivity extra, it records the type "none" and false for every
 * flag. If neither case holds, nothing is recorded.
 */
package com.quadetia.android.lib.logging.guts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadetia.android.lib.R;

/**
 * Module from which additional context related to network connectivity state is added to logs.
 *
 */
class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Keys for the six context values, resolved once at construction so onReceive does no resource
     * lookups.
     */
    private final String connectionTypeLpId;
    private final String isAvailableLpId;
    private final String isRoamingLpId;
    private final String isConnectedLpId;
    private final String isConnectedOrConnectingLpId;
    private final String isFailoverLpId;
    private final GutsTracker guts;

    ConnectivityReceiver(Context context, GutsTracker guts) {
        this.guts = guts;
        connectionTypeLpId = context.getString(R.string.guts_connection_type);
        isAvailableLpId = context.getString(R.string.guts_is_connection_available);
        isRoamingLpId = context.getString(R.string.guts_is_roaming);
        isConnectedLpId = context.getString(R.string.guts_is_connected);
        isConnectedOrConnectingLpId = context.getString(R.string.guts_is_connected_or_connecting);
        isFailoverLpId = context.getString(R.string.guts_connection_is_failover);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; that case falls through to
        // the extra check below.
        if (networkInfo != null) {
            // Lowercased so that, for example, "WIFI" is stored as "wifi", consistent with the
            // lowercase "none" below.
            guts.addContextValue(new ValuePair(connectionTypeLpId,
                    networkInfo.getTypeName().toLowerCase()));
            guts.addContextValue(new ValuePair(isAvailableLpId, networkInfo.isAvailable()));
            guts.addContextValue(new ValuePair(isRoamingLpId, networkInfo.isRoaming()));
            guts.addContextValue(new ValuePair(isConnectedLpId, networkInfo.isConnected()));
            guts.addContextValue(new ValuePair(isConnectedOrConnectingLpId,
                    networkInfo.isConnectedOrConnecting()));
            guts.addContextValue(new ValuePair(isFailoverLpId, networkInfo.isFailover()));
        } else if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
            guts.addContextValue(new ValuePair(connectionTypeLpId, "none"));
            guts.addContextValue(new ValuePair(isAvailableLpId, false));
            guts.addContextValue(new ValuePair(isRoamingLpId, false));
            guts.addContextValue(new ValuePair(isConnectedLpId, false));
            guts.addContextValue(new ValuePair(isConnectedOrConnectingLpId, false));
            guts.addContextValue(new ValuePair(isFailoverLpId, false));
        }
    }
}
