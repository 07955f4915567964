/*
 * Shows the broadcast list in the content slot, with the mini player in the bottom tray. On every
 * creation, it also asks SyncService to run a broadcast sync. The two factory overrides supply the
 * fragments for those two slots.
 */
package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quadetia.android.v1.fragment.BroadcastCursorListFragment;
import com.quadetia.android.v1.fragment.MiniPlayerFragment;
import com.quadetia.android.v1.sync.SyncService;

/**
 * The broadcasts, with the mini player below them.
 */
public class BroadcastListActivity extends NavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list reads the broadcasts that this sync stores.
        startService(new Intent(this, SyncService.class).putExtra(SyncService.CMDNAME, SyncService.CMDBROADCAST_SYNC));
    }

    @Override
    protected Fragment instantiateContentFragment(Bundle data) {
        return new BroadcastCursorListFragment();
    }

    @Override
    protected Fragment instantiateBottomTrayFragment(Bundle data) {
        return new MiniPlayerFragment();
    }
}
