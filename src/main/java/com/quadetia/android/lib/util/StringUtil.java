package com.quadetia.android.lib.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class contains functions to perform operations on a String(s).
 */
public class StringUtil {

    /**
     * This is a formatting operation for strings that should be readable, but as small in size
     * as possible.
     *
     * @param string - the String to be compacted; must not be null.
     * @return a shorter, albeit less readable, String.
     */
    public static String compactString(final String string, final int length) {
        // Line breaks and tabs are removed, not replaced with spaces, so "a\nb" becomes "ab".
        final String result = string.replace("\r", "").replace("\t", "").replace("\n", "");
        if (result.length() > length) {
            // Keeps the total at exactly length: length 10 on "abcdefghijkl" gives "abcdefg...".
            return result.substring(0, length - 3) + "...";
        }
        return result;
    }

    /**
     * Format a number of bytes as a human readable String.
     */
    public static String formatBytes(final long numBytes) {
        final NumberFormat f = new DecimalFormat("#.00");
        final StringBuffer str = new StringBuffer();
        // Units are 1024-based. Exactly 1024 prints "1024 bytes", while 1536 prints "1.50kB".
        if (numBytes > 1024) {
            if (numBytes >= 1024 * 1024 * 1024) { // GB
                str.append(f.format(numBytes / (1024.0 * 1024.0 * 1024.0))).append("GB");
            } else if (numBytes >= 1024 * 1024) { // MB
                str.append(f.format(numBytes / (1024.0 * 1024.0))).append("MB");
            } else { // KB
                str.append(f.format(numBytes / (1024.0))).append("kB");
            }
        } else {
            str.append(numBytes).append(" bytes");
        }
        return str.toString();
    }

    /**
     * Format milliseconds as a string corresponding to a clock.
     * Example: 245000 would be converted to "4:05".
     *
     * @param milliseconds - The milliseconds to be converted.
     * @return The timecode as a string.
     */
    public static String formatTimecode(final long milliseconds) {
        final int seconds = (int)milliseconds / 1000;
        // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
