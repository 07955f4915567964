/*
 * Tells whether the device's Build.MODEL exactly matches one entry in a fixed list of model
 * identifiers.
 */
package com.quadetia.android.lib.util;

import android.os.Build;

public class XperiaDeviceClassification{

    private static final String modelIDs[]  =  {
        "C6506",
        "D6503",
        "C6602",
        "C6903",
        "D5503",
        "C5303",
        "C6916",
        "SGP311U1",
        "C2105",
        "C6906",
        "C6603",
        "LT30p",
        "LT29i"
    };

    public static boolean isXperiaDevice(){
        String modelID  =  Build.MODEL;
        for (int i  =  0; i  < modelIDs.length; i ++){
            // The match is exact and case-sensitive, so a model string with a suffix or different
            // case is not matched.
            if (modelID.equals(modelIDs[i])){
                return true;
            }
        }
        return false;
    }
}
