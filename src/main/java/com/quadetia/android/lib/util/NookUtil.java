package com.quadetia.android.lib.util;

import android.os.Build;

/**
 * This class is in charge of determining whether or not the device is a nook.
 */
public class NookUtil {
    private static final String[] NOOK_MODELS = {
        "BNRV200",
        "NOOKcolor",
        "BNTV250",
        "BNTV250A",
        "BNTV600",
        "BNTV400"
    };

    /**
     * Computed once at class load by an exact, case-sensitive match of Build.MODEL against
     * NOOK_MODELS.
     */
    public static final boolean IS_NOOK;

    static {
        boolean isNook = false;
        for (String model : NOOK_MODELS) {
            if (Build.MODEL.contentEquals(model)) {
                isNook = true;
                break;
            }
        }
        IS_NOOK = isNook;
    }
}
