package com.quadetia.android.lib.util;

import android.os.Build;

/**
 * Provides access to the build versions of the current environment
 * 
 * Can be used to assist backward compatibility.
 *
 */
public final class BuildVersion {
    /**
     * The SDK level parsed from Build.VERSION.SDK.
     * Defaults to 0 when that value cannot be parsed.
     */
    public static int SDK_INT = 0;

    static {
        try {
            // Build.VERSION.SDK is a string; a non-numeric value leaves SDK_INT at 0, so any
            // SDK_INT >= n check fails.
            SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            /*
             * keep the default of '0'
             */
        }
    }
}
