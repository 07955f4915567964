/*
 * Progress dialog that keeps a reference to its progress bar after creation. Each time the dialog
 * starts while indeterminate, it hides and re-shows that bar so the spinner animation restarts.
 */
package com.quadetia.android.lib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class FixedProgressDialog extends ProgressDialog {
    private ProgressBar mProgress;
    
    public FixedProgressDialog(Context context, int theme) {
        super(context, theme);
        
    }

    public FixedProgressDialog(Context context) {
        super(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The instanceof check leaves mProgress null if the layout has no ProgressBar under the
        // standard progress id, and onStart then skips the toggle.
        View view = findViewById(android.R.id.progress);
        if (view instanceof ProgressBar) {
            mProgress = (ProgressBar) view;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        /*
         * Toggle the visibility so the indeterminate spinner restarts its animation
         */
        if (isIndeterminate() && mProgress != null) {
            mProgress.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }
}
