/*
 * Turns an update event broadcast into a status bar notification that opens the UpdateAvailable
 * activity, passing on the update's change text and version name. It acts only when the
 * updateAvailable extra is true. The message wording depends on whether a finished update APK
 * already sits in the service's download folder. The notification uses a fixed ID, which
 * UpdateService also uses to cancel it before a download starts.
 */
package com.quadetia.android.v1.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.UpdateAvailable;
import com.quadetia.android.v1.service.UpdateService;

import java.io.File;

public class UpdateAvailableReceiver extends BroadcastReceiver {
    /**
     * A string resource id reused as a stable notification ID; UpdateService cancels by this same
     * value.
     */
    public static final int NOTIFICATION_ID = R.string.notif_update_available_title;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getBooleanExtra(UpdateService.EXTRA_UPDATE_AVAILABLE, false) == true) {
            final String title = context.getString(R.string.notif_update_available_title);
            final Notification notification = new Notification(R.drawable.notification_icon, title, System.currentTimeMillis());
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            final Intent launchMyntent = new Intent(context, UpdateAvailable.class);
            launchMyntent.putExtra(UpdateService.EXTRA_CHANGES,
                    intent.getStringExtra(UpdateService.EXTRA_CHANGES));
            launchMyntent.putExtra(UpdateService.EXTRA_VERSION_NAME,
                    intent.getStringExtra(UpdateService.EXTRA_VERSION_NAME));
            launchMyntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent but
            // replaces its extras, so a repeated notification opens with the latest changes and
            // version name.
            final PendingIntent pi = PendingIntent.getActivity(context, 0, launchMyntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // This is the name UpdateService gives the download only after renaming the finished
            // ".part" file, so a partial download counts as not downloaded.
            final File apk = new File(UpdateService.APK_WRITE_DIR + "update.apk");
            if (apk.exists()) {
                notification.setLatestEventInfo(context, title,
                        context.getString(R.string.update_downloaded_message), pi);
            } else {
                notification.setLatestEventInfo(context, title,
                        context.getString(R.string.notif_update_available_message), pi);
            }

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again under the same ID replaces any earlier update notification instead of
            // adding a second one.
            nm.notify(NOTIFICATION_ID, notification);
        }
    }
}
