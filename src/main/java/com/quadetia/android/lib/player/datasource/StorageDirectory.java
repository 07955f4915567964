/*
 * Chooses where the player cache lives and returns its root, a StatFs for that root, and the cache
 * path. External storage is used unless NookUtil.IS_NOOK is set. In that case a stored preference
 * decides, seeded on first run from whether external storage is present. When external storage is
 * not used, the app's internal files directory is used only if its filesystem exceeds 1000 MiB;
 * otherwise the result is null.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.util.NookUtil;

import java.io.File;
import java.util.logging.Logger;

class StorageDirectory {
    public final String sdRoot;
    public final StatFs stat;
    public final String cachePath;

    StorageDirectory(String sdRoot, StatFs stat, String cachePath) {
        this.sdRoot = sdRoot;
        this.stat = stat;
        this.cachePath = cachePath;
    }

    static StorageDirectory getStorageDirectory(Context context) {
        // Relative to the external storage root, and used only in the external branch.
        final String externalCacheDirectoryPath = "/Android/data/" + context.getPackageName() + "/files/cache/player/";
        final boolean useSdCard;

        if (!NookUtil.IS_NOOK) {
            useSdCard = true;
        } else {
            final String prefName = context.getString(R.string.prefs_nook_use_external_sd);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!prefs.contains(prefName)) {
                // The preference is seeded only when external storage is not in the "removed"
                // state. A false result is not stored, so the check runs again on the next call.
                useSdCard = !"removed".equals(Environment.getExternalStorageState());
                if (useSdCard) {
                    prefs.edit().putBoolean(prefName, true).commit();
                }
            } else {
                // Once stored, the preference wins over the current storage state.
                useSdCard = prefs.getBoolean(prefName, false);
            }
        }

        final StorageDirectory directory;
        if (useSdCard) {
            if (NookUtil.IS_NOOK) {
                Logger.getLogger(StorageDirectory.class.getName()).info("Nook is now using an SD card so clear the internal storage...");
                // This runs on every call that chooses external storage, removing cached files
                // left in internal storage.
                clearInternalStorage(context);
            }

            final String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            Logger.getLogger(StorageDirectory.class.getName()).info("using " + sdRoot);
            directory = new StorageDirectory(
                    sdRoot,
                    new StatFs(sdRoot),
                    sdRoot + externalCacheDirectoryPath
            );

        } else {
            final File d = context.getFilesDir();
            Logger.getLogger(StorageDirectory.class.getName()).info("context files path is " + d.getAbsolutePath());

            final StatFs stat = new StatFs(d.getAbsolutePath());
            // Total filesystem size in MiB, not free space. For example, a block size of 4096
            // times 512000 blocks is 2097152000 bytes, which divided by 1048576 gives 2000, so
            // internal storage is used.
            long remaining = ((long) stat.getBlockSize() * stat.getBlockCount()) / 1048576L;
            if (remaining > 1000) {
                final String sdPath = d.getAbsolutePath();
                directory = new StorageDirectory(
                        sdPath,
                        new StatFs(sdPath),
                        sdPath
                );
            } else {
                // Callers must handle null, which means there is no usable storage.
                directory = null;
            }
        }

        return directory;
    }

    private static void clearInternalStorage(Context context) {
        final File d = context.getFilesDir();
        // Only files matched by Cache.CachedFileFilter are deleted, and listFiles() may return
        // null if the directory cannot be read.
        final File[] files = d.listFiles(new Cache.CachedFileFilter());
        if (files != null && files.length > 0) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
