/*
 * Posts a notification about a failed file migration and stops the broadcast from reaching further
 * receivers. The broadcast is aborted first, so it is consumed even when no notification follows.
 * Only an intent that carries the "migrationFailure" extra, whatever its value, produces one.
 */
package com.quadetia.android.v1.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.R;

public class MigrationProblemReceiver extends BroadcastReceiver {

    private static int FULL_ID = 456879;
    private static int ERROR_ID = 456880;

    public MigrationProblemReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        abortBroadcast();
        
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.notification_icon,
                "File Migration Problem", System.currentTimeMillis());
        Intent noOpIntent = new Intent("com.quadetia.android.action.NOTHING");
        // Tapping the notification sends a no-op broadcast, so it opens nothing; FLAG_AUTO_CANCEL
        // then removes it.
        notification.contentIntent = PendingIntent.getBroadcast(context, 0, noOpIntent, 0);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (intent.hasExtra("migrationFailure")) {
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                    "com.quadetia.android.action.NOTHING"), 0);

            notification.setLatestEventInfo(context, "File Migration Problem",
                    "There was a problem moving files.", pIntent);

            // ERROR_ID is fixed, so a repeated failure replaces the earlier notification instead
            // of adding a second one.
            notificationManager.notify(ERROR_ID, notification);
        }
    }
}
