/*
 * Starts a trial on the server for the TrialModel of the application context, with a
 * non-cancelable progress dialog shown while the request runs. On success it sets RESULT_OK and
 * finishes. On an exception or a reply saying the trial did not start, it shows an error alert
 * whose OK button finishes without setting a result. onCreate launches the task, and
 * onCreateDialog builds both managed dialogs by id.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.R;

import java.util.logging.Logger;

/**
 * Starts this device's trial on the server and returns RESULT_OK once it has started.
 */
public class StartTrialActivity extends TrackedActivity {

    private static final Logger logger = Logger.getLogger(StartTrialActivity.class.getName());

    private static final int STARTING_TRIAL_DIALOG = 1;
    private static final int ERROR_STARTING_TRIAL_DIALOG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StartTrialTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than the progress one gets the error alert, so ERROR_STARTING_TRIAL_DIALOG
        // is never tested directly.
        if (id == STARTING_TRIAL_DIALOG) {
            FixedProgressDialog progressDialog = new FixedProgressDialog(this);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the request is still running;
            // only onPostExecute removes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.starting_trial));
            return progressDialog;
        }
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(R.string.alert_error_starting_trial_title)
            .setMessage(R.string.alert_error_starting_trial_message)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
    }

    private class StartTrialTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showDialog(STARTING_TRIAL_DIALOG);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request runs synchronously on this worker thread, and the reply's wasStarted
                // flag becomes the task result.
                return new APIRequestHandler<StartTrial.Result>().execute(getApplicationContext(),
                        new StartTrial(TrialModel.getInstance(getApplicationContext()))).wasStarted;
            } catch (Exception e) {
                logger.warning(e.getClass().getSimpleName() + " caught starting the trial: " + e.getMessage());
                // A failure is treated like a trial that did not start, so onPostExecute shows the
                // error alert.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean started) {
            // The progress dialog is removed first on both paths, so the error alert never stacks
            // on top of it.
            dismissDialog(STARTING_TRIAL_DIALOG);
            if (started) {
                setResult(RESULT_OK);
                finish();
            } else {
                showDialog(ERROR_STARTING_TRIAL_DIALOG);
            }
        }
    }
}
