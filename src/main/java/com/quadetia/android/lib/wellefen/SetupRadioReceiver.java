/*
 * Posts a notification asking the user to set a station whenever a broadcast reaches this
 * receiver; tapping it sends a one-time LAUNCH_STATIONS_ACTION broadcast and clears it, and
 * cancelNotification removes it by the same shared ID.
 */
package com.quadetia.android.lib.wellefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.R;

/**
 * Shows a notification asking the user to set a station; tapping it broadcasts
 * {@link #LAUNCH_STATIONS_ACTION}.
 */
public class SetupRadioReceiver extends BroadcastReceiver {

    public static final String LAUNCH_STATIONS_ACTION = "com.quadetia.android.action.LAUNCH_STATIONS";
    /**
     * The integer ID of a string resource serves as the notification ID, so onReceive and
     * cancelNotification address the same notification, and a repeat broadcast replaces the
     * existing one instead of adding a second.
     */
    private static int NOTIFICATION_ID = R.string.wellefen_notification_set_station_ticker;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent launchIntent = new Intent(LAUNCH_STATIONS_ACTION);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a single tap fires one
        // LAUNCH_STATIONS_ACTION broadcast.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent,
                PendingIntent.FLAG_ONE_SHOT);
        final CharSequence ticker = context.getString(R.string.wellefen_notification_set_station_ticker);
        final CharSequence message = context.getString(R.string.wellefen_notification_set_station_message);
        final Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.wellefen_connect)
                .setTicker(ticker).setContentTitle(ticker).setContentText(message)
                .setContentIntent(pendingIntent).build();
        // Auto-cancel removes the notification when the user taps it, so the tap both broadcasts
        // and clears it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Removes the notification.
     * @param context The context used for gaining access to the NotificationManager.
     */
    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
