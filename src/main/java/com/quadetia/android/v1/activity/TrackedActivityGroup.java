package com.quadetia.android.v1.activity;

import android.app.ActivityGroup;

import com.quadetia.android.lib.analytics.EasyTracker;

/**
 * An ActivityGroup that reports its starts and stops to EasyTracker.
 */
public class TrackedActivityGroup extends ActivityGroup {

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
