/*
 * Lists songs that match a search text, loaded by SearchSongsLoader. Each new constraint restarts
 * the loader, so onCreateLoader builds a loader for that text.
 */
package com.quadetia.android.v1.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.network.loader.SearchSongsLoader;
import com.quadetia.android.v1.util.Searchable;

import java.util.List;

/**
 *
 * A list fragment which shows the songs found for a search constraint.
 *
 */
public class SearchSongsFragment extends SongArrayListFragment implements Searchable {
    private String searchConstraint;

    public SearchSongsFragment() {
        this.searchConstraint = "";
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // super resets the empty view, progress and list visibility before the new search; its
        // return value is not used.
        super.onCreateLoader(id, args);
        return new SearchSongsLoader(getActivity(), this.searchConstraint);
    }

    @Override
    public void setSearchConstraint(String searchConstraint) {
        this.searchConstraint = searchConstraint;
        getLoaderManager().restartLoader(SearchSongsFragment.loaderID, null, this);
    }

    @Override
    protected boolean isDoneLoading() {
        // Returning true lets onLoadFinished treat every search result as final, even an empty
        // one.
        return true; // this dude is always done :)
    }

}
