package com.quadetia.android.lib.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.PowerManager.WakeLock;

/**
 * A Service that runs in the foreground with an ongoing notification while it works, and holds a
 * partial wake lock meanwhile.
 */
public abstract class ForegroundService extends Service {

    private final WakeLockHelper wakeLockHelper = new WakeLockHelper();

    protected void startForegroundCompat(int id, Notification notification) {
        startForeground(id, notification);
    }

    /**
     * Leaves the foreground and removes the notification given with that id.
     */
    protected void stopForegroundCompat(int id) {
        stopForeground(true);
    }

    protected NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    protected WakeLock acquireWakeLock(String tag, WakeLock wakeLock) {
        return wakeLockHelper.acquireWakeLock(this, tag, wakeLock);
    }

    protected void releaseWakeLock(WakeLock wakeLock) {
        wakeLockHelper.releaseWakeLock(wakeLock);
    }
}
