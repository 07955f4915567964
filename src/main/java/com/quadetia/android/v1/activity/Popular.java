package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.fragment.MiniPlayerFragment;
import com.quadetia.android.v1.fragment.PopularSongsFragment;
import com.quadetia.android.v1.fragment.SearchBarFragment;
import com.quadetia.android.v1.sync.SyncService;
import com.quadetia.android.v1.util.Searchable;

/**
 * The popular songs, filtered by the search bar above them,
 * with the mini player below them.
 */
public class Popular extends NavActivity implements Searchable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.search_container, new SearchBarFragment()).commit();
        }
        // The list reads the popular songs that this sync stores.
        startService(new Intent(this, SyncService.class).putExtra(SyncService.CMDNAME, SyncService.CMDPOPULAR_SYNC));
    }

    /**
     * Shows only the songs whose name, artist or album holds the constraint.
     */
    @Override
    public void setSearchConstraint(String constraint) {
        ((Searchable) getSupportFragmentManager().findFragmentById(R.id.content_fragment)).setSearchConstraint(constraint);
    }

    @Override
    protected Fragment instantiateContentFragment(Bundle data) {
        return new PopularSongsFragment();
    }

    @Override
    protected Fragment instantiateBottomTrayFragment(Bundle data) {
        return new MiniPlayerFragment();
    }
}
