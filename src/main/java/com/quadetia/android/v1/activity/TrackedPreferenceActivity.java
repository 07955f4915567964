/*
 * A PreferenceActivity that reports each onStart and onStop to the EasyTracker tracker, after the
 * platform's own handling has run.
 */
package com.quadetia.android.v1.activity;

import android.preference.PreferenceActivity;

import com.quadetia.android.lib.analytics.EasyTracker;

/**
 * A PreferenceActivity that reports its starts and stops to EasyTracker.
 */
public class TrackedPreferenceActivity extends PreferenceActivity {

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
