/*
 * Keeps logging, image caching and offline downloads in step with external storage. On eject it
 * stops logging and tells DrawableManager the card is gone. On mount it restarts logging, asks
 * DownloadService for its startup check and tells DrawableManager the card is back. Other actions
 * fall through with nothing done.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.logging.LoggerControl;
import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.offline.DownloadService;

public class MediaMountIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            LoggerControl.getInstance(context).disableLogging(context);
            // The DrawableManager singleton is notified only if it has already been initialized;
            // otherwise the event is not passed on.
            if (DrawableManager.isInitialized()) {
                DrawableManager.getInstance(ApplicationState.getInstance()).sdEjected();
            }
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            LoggerControl.getInstance(context).initializeLogging(context);
            // After mount, logging restarts and DownloadService runs its startup check.
            context.startService(new Intent(context, DownloadService.class)
                    .putExtra(DownloadService.EXTRA_CMD, DownloadService.CMD_STARTUP_CHECK));
            if (DrawableManager.isInitialized()) {
                DrawableManager.getInstance(ApplicationState.getInstance()).sdMounted(context);
            }
        }
    }
}
