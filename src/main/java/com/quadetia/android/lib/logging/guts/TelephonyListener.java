/*
 * Turns phone data-connection and signal-strength callbacks into context values on the shared
 * GutsTracker, so each later tracked event carries the latest radio state. Every value goes
 * through addContextValue, and because ValuePair equality compares only keys, a new reading
 * replaces the earlier one with the same label instead of adding to it.
 */
package com.quadetia.android.lib.logging.guts;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.util.TelephonyTypeString;

class TelephonyListener extends PhoneStateListener {
    private final GutsTracker guts;
    private final String isGsmLpId;
    private final String gsmSignalStrengthLpId;
    private final String dBmLpId;
    private final String networkStateLpId;
    private final String networkTypeLpId;

    private int asu;

    /**
     * The labels are read from string resources once, here, and become the keys of every context
     * value this listener sets.
     */
    TelephonyListener(Context context, GutsTracker guts) {
        this.guts = guts;

        isGsmLpId = context.getString(R.string.guts_is_gsm);
        gsmSignalStrengthLpId = context.getString(R.string.guts_gsm_signal_strength);
        dBmLpId = context.getString(R.string.guts_dBm);
        networkStateLpId = context.getString(R.string.guts_network_state);
        networkTypeLpId = context.getString(R.string.guts_network_type);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        final String networkState;
        // Any state not listed, including unknown codes, is reported as disconnected.
        switch(state) {
            case TelephonyManager.DATA_CONNECTING:
                networkState = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                networkState = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                networkState = "suspended";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
            default:
                networkState = "disconnected";
        }
        guts.addContextValue(new ValuePair(networkStateLpId, networkState));

        final String networkTypeStr = TelephonyTypeString.getString(networkType);
        guts.addContextValue(new ValuePair(networkTypeLpId, networkTypeStr));
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength ss) {
        int dBm;

        // GSM readings set both the raw strength and a derived dBm, while other readings take dBm
        // straight from the CDMA value.
        if (ss.isGsm()) {
            int asu = ss.getGsmSignalStrength(); // 0-31, 99
            guts.addContextValue(new ValuePair(isGsmLpId, true));
            guts.addContextValue(new ValuePair(gsmSignalStrengthLpId, asu));

            // 99 means the signal strength is unknown
            if (asu == 99) {
                dBm = -1;
            } else {
                // Maps the 0 to 31 strength scale linearly onto dBm: asu 10 gives 2*10-113 = -93
                // dBm, and asu 0 gives -113.
                dBm = (2 * asu) - 113;
            }
        } else {
            guts.addContextValue(new ValuePair(isGsmLpId, false));
            dBm = ss.getCdmaDbm();
        }

        guts.addContextValue(new ValuePair(dBmLpId, dBm));
    }
}
