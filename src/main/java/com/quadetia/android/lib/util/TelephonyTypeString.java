/*
 * Turns a network type code from TelephonyManager into a short display label, using a static
 * switch that keeps no state.
 */
package com.quadetia.android.lib.util;

import android.telephony.TelephonyManager;

/**
 * String representations of android.telephony.TelephonyManager's getNetworkType() values.
 */
public class TelephonyTypeString {
    /**
     * Each listed constant gets a fixed label, and any other code falls through to the default
     * label.
     */
    public static final String getString(final int networkCode){
        switch(networkCode) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return "Unknown";
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO O";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO A";
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "IDEN";
         // Codes with no case here, such as LTE, come back as "Invalid", while "Unknown" is only
         // for NETWORK_TYPE_UNKNOWN.
         default:
            return "Invalid";
        }
    }
}
