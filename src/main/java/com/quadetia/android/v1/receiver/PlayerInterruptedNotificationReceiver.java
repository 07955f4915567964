/*
 * Shows a notification when playback is interrupted. It offers a lower bitrate or Offline mode, or
 * else reports a slow connection, and it is withdrawn after 15 seconds. onReceive reads the two
 * flags from the PROMPT_PLAYER_INTERRUPTED broadcast and builds a pending intent that opens
 * PlayerInterruptedActivity with those flags. It posts the notification under NOTIFICATION_ID,
 * aborts the broadcast, and sends a delayed message to the handler field, whose handleMessage
 * cancels the same id.
 */
package com.quadetia.android.v1.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.PlayerInterruptedActivity;
import com.quadetia.android.v1.queue.QueueService;

import java.util.logging.Logger;

public class PlayerInterruptedNotificationReceiver extends BroadcastReceiver {

    /**
     * The title's string resource id, used as the notification id.
     */
    public static final int NOTIFICATION_ID = R.string.notif_lower_bitrate_title;
    private static final int HANDLER_CANCEL_NOTIFICATION = 1;
    private static final Logger logger = Logger.getLogger(QueueService.class.getName());
    private static final int SECONDS_UNTIL_FINISH = 15;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the receiver, and
     * the delayed cancel runs there; msg.obj must hold a Context.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
            switch (msg.what) {
            case HANDLER_CANCEL_NOTIFICATION:
                NotificationManager nm = (NotificationManager) context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);
                break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED".equals(intent.getAction())) {
            boolean lowerBitrateAvailable = 
                intent.getBooleanExtra("extraLowerBitrateAvailable", false);
            boolean switchOffline = 
                intent.getBooleanExtra("extraSwitchOffline", false);

            String ticker = context.getString(R.string.notif_lower_bitrate_title);
            Notification n = new Notification(R.drawable.notification_icon, ticker, System.currentTimeMillis());
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent i = new Intent(context, PlayerInterruptedActivity.class);
            i.setAction("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
            i.putExtra("extraLowerBitrateAvailable", lowerBitrateAvailable);
            // Mark the action as initiated by the user
            i.putExtra("extraUserInitiatedAction", true);
            // Forward whether switching to Offline mode is available
            i.putExtra("extraSwitchOffline", switchOffline);
            // Open the activity without an animation
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            
            // FLAG_UPDATE_CURRENT with request code 0 reuses a matching pending intent but
            // replaces its extras, so the activity sees the flags of the latest prompt.
            PendingIntent p = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // A lower bitrate wins over Offline mode, which wins over the slow-connection text;
            // for example, lowerBitrateAvailable false and switchOffline true gives
            // notif_use_offline_message.
            if (lowerBitrateAvailable) {
                n.setLatestEventInfo(context, ticker, context
                        .getString(R.string.notif_lower_bitrate_message), p);
            } else {
                if (switchOffline) {
                    n.setLatestEventInfo(context, ticker, context.getString(R.string.notif_use_offline_message), p);                    
                } else {
                    n.setLatestEventInfo(context, ticker, context.getString(R.string.notif_slow_conntection_message), p);
                }
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    NOTIFICATION_ID, n);
            
            // Aborting stops lower-priority receivers of this ordered broadcast from also
            // prompting.
            abortBroadcast();
            
            // Remove the notification after 15 seconds
            Message msg = handler.obtainMessage(HANDLER_CANCEL_NOTIFICATION, context.getApplicationContext());
            // SECONDS_UNTIL_FINISH of 15 becomes 15 * 1000 = 15000 ms. The cancel uses
            // NOTIFICATION_ID, so it removes whatever prompt holds that id at that moment.
            handler.sendMessageDelayed(msg, SECONDS_UNTIL_FINISH * 1000);
        }
    }
    
}
