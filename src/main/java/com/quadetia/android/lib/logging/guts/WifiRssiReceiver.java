/*
 * Keeps the tracker's Wi-Fi RSSI context value current. It seeds the value at construction, then
 * overwrites it under the same key on each RSSI_CHANGED broadcast.
 */
package com.quadetia.android.lib.logging.guts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quadetia.android.lib.R;

class WifiRssiReceiver extends BroadcastReceiver {
    private final GutsTracker guts;
    private final String wifiRssiLpId;

    WifiRssiReceiver(Context context, GutsTracker guts) {
        this.guts = guts;
        wifiRssiLpId = context.getString(R.string.guts_wifi_rssi);

        final WifiManager wiFiManager =
            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
        // No value is seeded when the manager returns no connection info.
        if (wifiInfo != null) {
            guts.addContextValue(new ValuePair(wifiRssiLpId, wifiInfo.getRssi()));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the broadcast lacks the RSSI extra, -200 is recorded instead.
        guts.addContextValue(new ValuePair(wifiRssiLpId, intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200)));
    }
}
