/*
 * Shows a search bar above a song-search content fragment, with a mini player below; NavActivity
 * places the content and bottom fragments that the two factory methods build. When the platform
 * search launches it with ACTION_SEARCH, the query goes to the content fragment.
 * setSearchConstraint does that forwarding by finding the fragment in R.id.content_fragment, which
 * must implement Searchable.
 */
package com.quadetia.android.v1.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.fragment.MiniPlayerFragment;
import com.quadetia.android.v1.fragment.SearchBarFragment;
import com.quadetia.android.v1.fragment.SearchSongsFragment;
import com.quadetia.android.v1.util.Searchable;

/**
 * Searches songs: the search bar above the songs found, and the mini player below them. The
 * platform's search (xml/searchable) starts it with the query.
 */
public class Search extends NavActivity implements Searchable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a configuration change the fragment manager restores the
        // bar, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.search_container, new SearchBarFragment()).commit();
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                // Runs queued fragment changes, including the bar just added, at once, so they are
                // in place before the query is passed on.
                getSupportFragmentManager().executePendingTransactions();
                setSearchConstraint(getIntent().getStringExtra(SearchManager.QUERY));
            }
        }
    }

    /**
     * Searches the songs for the constraint.
     */
    @Override
    public void setSearchConstraint(String constraint) {
        ((Searchable) getSupportFragmentManager().findFragmentById(R.id.content_fragment)).setSearchConstraint(constraint);
    }

    @Override
    protected Fragment instantiateContentFragment(Bundle data) {
        return new SearchSongsFragment();
    }

    @Override
    protected Fragment instantiateBottomTrayFragment(Bundle data) {
        return new MiniPlayerFragment();
    }
}
