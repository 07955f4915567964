package com.quadetia.android.v1.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quadetia.android.v1.R;

import net.jcip.annotations.GuardedBy;

public class LoginProgressDialog extends DialogFragment {

    /**
     * Guarded by the fragment's own monitor, which both setTask and the cancel listener lock.
     */
    @GuardedBy("this")
    private AsyncTask task;


    public LoginProgressDialog() {
        // default constructor
    }


    public synchronized void setTask(AsyncTask task) {
        this.task = task;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.logging_in));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        return dialog;
    }


    /**
     * DialogFragment sets itself as the dialog's cancel listener, so a cancel arrives here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Same lock as setTask, so this sees the latest task; a null task means nothing is
        // cancelled.
        synchronized (this) {
            if (task != null) {
                // Passing true lets a task that is already running be interrupted.
                task.cancel(true);
            }
        }
    }
}
