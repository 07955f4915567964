package com.quadetia.android.lib.util;

/**
 * Enumeration that defines a state of headphones being plugged or unplugged
 * 
 * Used as a simple true false flag for checking if the headphones are unplugged
 *
 */
public enum HeadphoneState {
    UNPLUGGED,
    PLUGGED;
    
    public static HeadphoneState valueOf(int state) {
        // Only 0 means unplugged; any other value, including -1, counts as plugged.
        return (state == 0 ? UNPLUGGED : PLUGGED);
    }
    
}
