package com.quadetia.android.v1.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.activity.NowPlaying;

/**
 * Turns one of three account actions into a warning notification that opens the login or
 * now-playing screen; any other action throws.
 */
public class AccountIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // the whole point of this intent is to launch an activity in response
        // to a notification, but apparently there is a bug in Android that
        // sometimes causes this to partially execute before the notification
        // is removed, or ever at all, on certain devices. because of this
        // bug, we set up this extra "junk" intent and perform the 'begin
        // activity' intent (either LoginActivity or NowPlaying) as the inner intent.

        android.content.Intent i = new android.content.Intent("BUG WORKAROUND");
        // The activity is launched from a notification, outside any existing task, so NEW_TASK is
        // set; CLEAR_TOP reuses an open instance instead of stacking another.
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        int ticker;
        int message;
        String action = intent.getAction();
        if ("com.quadetia.android.action.TRIAL_REQUIRED".equals(action)) {
            i.setClass(context, LoginActivity.class);
            i.putExtra("startTrial", true);
            ticker = R.string.notif_trial_required_title;
            message = R.string.notif_trial_required_message;
        } else if ("com.quadetia.android.action.TRIAL_EXPIRED".equals(action)) {
            i.setClass(context, NowPlaying.class);
            i.putExtra("trialExpired", true);
            ticker = R.string.notif_trial_expired_title;
            message = R.string.notif_trial_expired_message;
        } else if ("com.quadetia.android.action.SUBSCRIPTION_EXPIRED".equals(action)) {
            i.setClass(context, NowPlaying.class);
            i.putExtra("subExpired", true);
            ticker = R.string.notif_subscription_expired_title;
            message = R.string.notif_subscription_expired_message;
        } else {
            // Throwing here guarantees ticker and message are assigned below, so every new action
            // needs its own branch.
            throw new RuntimeException("unrecognized action: " + action);
        }
        Notification notif = new Notification(
            android.R.drawable.stat_sys_warning,
            context.getString(ticker),
            System.currentTimeMillis());
        notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
        notif.setLatestEventInfo(context, context.getString(ticker),
            context.getString(message), pendingIntent);

        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All three actions share id 3, so a later account notification replaces an earlier one.
        nm.notify(3, notif);
    }

}
