package com.quadetia.android.v1.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.NowPlaying;

/**
 * BroadcastReceiver that receives the SHOWS_OVER event and shows an end-of-queue notification,
 * which is cancelled again when connectivity comes back.
 */
public class EndOfCachedQueueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // SHOWS_OVER shows the notification; both connectivity actions can only cancel it.
        if ("com.quadetia.android.action.SHOWS_OVER".equals(intent.getAction())) {
            showNotification(context, intent);
        } else if ("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            // The app's own connectivity action cancels only when EXTRA_NO_CONNECTIVITY is false; a
            // missing extra counts as true.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)) {
                cancelNotification(context);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            // A system connectivity change cancels only outside offline/disconnected state and
            // when the reported network is connected or connecting; a missing network info leaves
            // the notification up.
            if (!((ApplicationState) context.getApplicationContext()).isOfflineOrDisconnected()) {
                NetworkInfo activeNetwork = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (activeNetwork != null) {
                    if (activeNetwork.isConnectedOrConnecting()) {
                        cancelNotification(context);
                    }
                }
            }
        }
    }

    /**
     * Cancel the notification.
     * 
     * @param context context used to cancel notification
     */
    private void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(R.string.end_of_queue_dialog_title);
    }

    /**
     * Show the notification.
     * 
     * @param context context used to show this notification
     * @param intent intent with data used to show this notification
     */
    private void showNotification(Context context, Intent intent) {
        Intent i = new Intent(context, NowPlaying.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // NowPlaying receives the SHOWS_OVER action; hasOfflineSongs defaults to false when
        // absent.
        i.setAction(intent.getAction());
        i.putExtra("queueEnd", true);
        i.putExtra("hasOfflineSongs", intent.getBooleanExtra("hasOfflineSongs", false));
        String ticker = context.getString(R.string.end_of_queue_dialog_title);
        Notification notify = new Notification(R.drawable.notification_icon, ticker,
                System.currentTimeMillis());
        notify.flags = Notification.FLAG_AUTO_CANCEL;

        // CANCEL_CURRENT replaces an earlier pending intent so the new extras are delivered. The
        // notification id is the title resource id, the same value cancelNotification uses.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        notify.setLatestEventInfo(context, ticker,
                context.getString(R.string.end_of_queue_notif_message), pendingIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                R.string.end_of_queue_dialog_title, notify);
    }
}
