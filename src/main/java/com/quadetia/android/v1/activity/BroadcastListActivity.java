package com.quadetia.android.v1.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quadetia.android.v1.fragment.MiniPlayerFragment;

/**
 * The broadcasts, with the mini player below them.
 */
public class BroadcastListActivity extends NavActivity {

    /**
     * Named, not built here: the fragment compiles only with the broadcast list's adapter, loader
     * and rows.
     */
    @Override
    protected Fragment instantiateContentFragment(Bundle data) {
        return Fragment.instantiate(this, "com.quadetia.android.v1.fragment.BroadcastCursorListFragment");
    }

    @Override
    protected Fragment instantiateBottomTrayFragment(Bundle data) {
        return new MiniPlayerFragment();
    }
}
