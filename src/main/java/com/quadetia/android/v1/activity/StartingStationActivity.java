/*
 * Shows an indeterminate progress dialog while a station starts, then opens NowPlaying or closes,
 * depending on the queue service's radio broadcast. onCreate shows the dialog only when the
 * activity is launched with PROMPT_STATION_LOADING and there is no saved-state flag. The receiver
 * is live only between onResume and onPause. On success it posts message 0 to DelayHandler, which
 * after three seconds dismisses the dialog, starts NowPlaying and finishes. Cancelling the dialog
 * removes that pending message and sends stopRadio to QueueService, while the failure paths show a
 * toast, dismiss the dialog and finish.
 */
package com.quadetia.android.v1.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.logging.Logger;

public class StartingStationActivity extends TrackedActivity {

    /**
     * Intent action that makes onCreate show the starting-station dialog; callers must use this
     * exact string value.
     */
    public static final String PROMPT_STATION_LOADING = "com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED";
    public static final String EXTRA_ARTIST_ID = "extraArtistId";

    public static final Logger logger = Logger.getLogger(StartingStationActivity.class.getName());

    /**
     * Dialog id shared by showDialog, dismissDialog and the check in onCreateDialog.
     */
    private static final int STARTING_STATION_DIALOG = 0;
    private static final String DIALOG_SHOWN = "dialogShown";

    /**
     * Only message what 0 is used; it is posted after a successful start and removed when the
     * dialog is cancelled.
     */
    private Handler handler = new DelayHandler();

    private BroadcastReceiver queueServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quadetia.android.action.RADIO_ACTION".equals(intent.getAction())) {
                // Either flag counts as success, and both lead to the same delayed transition.
                if (intent.getBooleanExtra("radioStarted", false) || intent.getBooleanExtra("radioAlreadyTuned", false)) {
                    /*
                     * Wait a few seconds before transitioning to provide
                     * feedback to the user.
                     * 
                     * NOTE: Hacky
                     */
                    Log.d("Featured Stations", "received radio action, waiting 3 seconds...");
                    handler.sendEmptyMessageDelayed(0, 3000);
                } else if (intent.getBooleanExtra("noRadioRecs", false)) {
                    Toast.makeText(StartingStationActivity.this, R.string.no_recommendations_station, Toast.LENGTH_LONG).show();

                    try {
                        // dismissDialog throws if this dialog was never shown through showDialog,
                        // for example when the activity was started with another action. The
                        // exception is logged, and the activity closes all the same.
                        dismissDialog(STARTING_STATION_DIALOG);
                    } catch (Exception e) {
                        logger.warning(e.getClass().getSimpleName() + " caught dismissing STARTING_STATION_DIALOG dialog: "
                                + e.getMessage());
                    }
                    finish();
                } else if (intent.getBooleanExtra("radioError", true)) {
                    Toast.makeText(StartingStationActivity.this, R.string.station_fail, Toast.LENGTH_LONG).show();

                    try {
                        dismissDialog(STARTING_STATION_DIALOG);
                    } catch (Exception e) {
                        logger.warning(e.getClass().getSimpleName() + " caught dismissing STARTING_STATION_DIALOG dialog: "
                                + e.getMessage());
                    }
                    finish();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        /*
         * For received actions from the queue service
         */
        IntentFilter filter = new IntentFilter("com.quadetia.android.action.RADIO_ACTION");
        // Paired with unregisterReceiver in onPause, so broadcasts arriving while the activity is
        // not in the foreground are missed, though a message already posted to handler still runs.
        registerReceiver(queueServiceReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(queueServiceReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After onSaveInstanceState has run the flag is always true, so a recreated activity does
        // not call showDialog again and does not add a second copy of the managed dialog.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(DIALOG_SHOWN)) {

            String action = getIntent().getAction();

            if (PROMPT_STATION_LOADING.equals(action)) {
                logger.info("Displaying starting station dialog");
                showDialog(STARTING_STATION_DIALOG);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored unconditionally, even when the dialog was never shown.
        outState.putBoolean(DIALOG_SHOWN, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        if (id == STARTING_STATION_DIALOG) {
            ProgressDialog progressDialog = new FixedProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.starting_station));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent serviceIntent = new Intent(StartingStationActivity.this, QueueService.class);
                    serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                    // Drops the pending success message so that DelayHandler cannot open
                    // NowPlaying after the user has cancelled.
                    handler.removeMessages(0);
                    serviceIntent.putExtra("command", "stopRadio");
                    startService(serviceIntent);
                    finish();
                }
            });
            dialog = progressDialog;
        }

        // Null for any id other than STARTING_STATION_DIALOG.
        return dialog;
    }

    private class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Guarded the same way as in the receiver, because the dialog may not be showing
                // when the delay ends.
                dismissDialog(STARTING_STATION_DIALOG);
            } catch (Exception e) {
                logger.warning(e.getClass().getSimpleName() + " caught dismissing STARTING_STATION_DIALOG dialog: "
                        + e.getMessage());
            }

            Intent i = new Intent(StartingStationActivity.this, NowPlaying.class);

            startActivity(i);
            finish();
        }

    }

}
