package com.quadetia.android.v1.fragment;

import android.os.Bundle;

import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.database.loader.PopularSongsLoader;
import com.quadetia.android.v1.sync.PopularSyncController;
import com.quadetia.android.v1.util.Searchable;

/**
 * A list fragment that holds all of the popular songs.
 *
 */
public class PopularSongsFragment extends SongCursorListFragment implements Searchable {
    /**
     * Defaults to POPULARITY. Both fields are read only in onCreateLoader, so a change takes
     * effect only after a restart.
     */
    private PopularSongsLoader.SortOrder sortOrder = PopularSongsLoader.SortOrder.POPULARITY;
    private String searchConstraint = "";

    @SuppressWarnings("unused") //We are expecting users of PopularSongsFragment
    public void setSortOrder(PopularSongsLoader.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // Restarting discards the old loader so a new one is built with the new sort order.
        getLoaderManager().restartLoader(PopularSongsFragment.loaderID, null, PopularSongsFragment.this);
    }


    @Override
    public void setSearchConstraint(String searchConstraint) {
        this.searchConstraint = searchConstraint;
        getLoaderManager().restartLoader(PopularSongsFragment.loaderID, null, this);
    }

    //==============================================================================================
    // LoaderManager.Callbacks<Cursor>
    //==============================================================================================

    @Override
    public PopularSongsLoader onCreateLoader(int id, Bundle args) {
        // The superclass's returned loader is discarded; this class builds its own.
        super.onCreateLoader(id, args);
        PopularSongsLoader songsLoader = new PopularSongsLoader(getActivity(), sortOrder);
        songsLoader.setSearchConstraint(this.searchConstraint);
        return songsLoader;
    }

    /**
     * Whether or not the popular list should actually be empty depends on whether or not the
     * popular sync process has finished, and whether or not we're offline.
     *
     * @return whether or not we're just not finished yet
     */
    @Override
    protected boolean isDoneLoading() {
        // The list counts as done when the popular sync latch is released, or when offline. Online
        // with sync still pending returns false.
        return !PopularSyncController.getInstance().isSyncLatchActive()
                || NetworkState.isOffline();
    }


}
