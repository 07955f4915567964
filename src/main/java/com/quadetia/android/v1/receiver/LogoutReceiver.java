package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.queue.QueueService;

/**
 * This is a receiver for the intent of logging out the user; it clears the play queue.
 */
public class LogoutReceiver extends BroadcastReceiver {

    public LogoutReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        // startService starts QueueService if it is not running, so the queue is cleared even when
        // nothing is playing.
        i.putExtra("command", "clearQueue");
        context.startService(i);
        // A failed automatic relogin sends the user to the sign-in form, which tells of it.
        if (intent.getBooleanExtra(QuadetiaStandardClient.EXTRA_RELOGIN_FAILED, false)) {
            Intent login = new Intent(context, LoginActivity.class);
            login.putExtra(LoginActivity.EXTRA_RELOGIN, true);
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(login);
        }
    }
}
