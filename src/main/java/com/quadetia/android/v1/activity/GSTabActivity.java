package com.quadetia.android.v1.activity;

import android.app.TabActivity;
import android.view.View;

import com.quadetia.android.lib.analytics.EasyTracker;

/**
 * The base of the tab screens: reports starts and stops to EasyTracker. The screen listens for
 * connectivity itself and shows its offline header from the two callbacks.
 */
public abstract class GSTabActivity extends TabActivity {

    protected View offlineHeader;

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

    public abstract void onConnectionLost();

    public abstract void onConnectionEstablished();
}
