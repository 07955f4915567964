package com.quadetia.android.v1.activity;

import android.app.Activity;

import com.quadetia.android.lib.analytics.EasyTracker;

/**
 * An Activity that reports its starts and stops to EasyTracker.
 */
public class TrackedActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getTracker().trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getTracker().trackActivityStop(this);
    }
}
