package com.quadetia.android.lib.util;

import android.os.StatFs;

/**
 * This class provides methods useful for determining storage capacity and usage.
 */
public class StorageUtil {

    /**
     * Get this filesystem's size.
     *
     * @param stat - the StatFs class built from a root directory of the filesystem.
     * @return approx total number of bytes on the root directory's filesystem.
     */
    public static long getStorageSize(StatFs stat) {
        // Both factors are widened to long before multiplying. For example, 2,000,000 blocks of
        // 4096 bytes is 8,192,000,000, which exceeds the int range.
        long resulting = ((long)stat.getBlockCount()) * ((long)stat.getBlockSize());
        return resulting;
    }

    /**
     * Get this filesystem's free space.
     *
     * @param stat - the StatFs class built from a root directory of the filesystem.
     * @return approx number of bytes available on the root directory's filesystem.
     */
    public static long getSpaceFree(StatFs stat) {
        // Widened to long for the same reason as getStorageSize.
        long resulting = ((long)stat.getAvailableBlocks()) * ((long)stat.getBlockSize());
        return resulting;
    }
}
