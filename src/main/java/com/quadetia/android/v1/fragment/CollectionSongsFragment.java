package com.quadetia.android.v1.fragment;

import android.os.Bundle;

import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.database.loader.CollectionSongsLoader;
import com.quadetia.android.v1.sync.CollectionSyncController;
import com.quadetia.android.v1.util.Searchable;

/**
 * A list fragment that holds all of the collection songs.
 *
 */
public class CollectionSongsFragment extends SongCursorListFragment implements Searchable {
    /**
     * Sort order and constraint are read only when a loader is created, so every change must be
     * followed by a restart.
     */
    private CollectionSongsLoader.SortOrder sortOrder = CollectionSongsLoader.SortOrder.DATE_ADDED;
    private String searchConstraint = "";

    public void setSortOrder(CollectionSongsLoader.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // A restart is needed because an existing loader keeps the old sort order; a new one is
        // built by onCreateLoader.
        getLoaderManager().restartLoader(CollectionSongsFragment.loaderID, null, CollectionSongsFragment.this);
    }


    @Override
    public void setSearchConstraint(String searchConstraint) {
        this.searchConstraint = searchConstraint;
        getLoaderManager().restartLoader(CollectionSongsFragment.loaderID, null, this);
    }

    //==============================================================================================
    // LoaderManager.Callbacks<Cursor>
    //==============================================================================================

    @Override
    public CollectionSongsLoader onCreateLoader(int id, Bundle args) {
        // The superclass's returned loader is discarded; this class builds its own.
        super.onCreateLoader(id,args);
        CollectionSongsLoader songsLoader = new CollectionSongsLoader(getActivity(), this.sortOrder);
        songsLoader.setSearchConstraint(this.searchConstraint);
        return songsLoader;
    }

    /**
     * Whether or not the collection list should actually be empty depends on two things:
     * whether or not the collection sync process has finished, and whether or not we're offline.
     *
     * @return whether or not we're just not finished yet
     */
    @Override
    protected boolean isDoneLoading() {
        // Done once the sync latch is released, or at once when offline, since no sync can finish
        // then. Online with sync pending returns false.
        return !CollectionSyncController.getInstance().isSyncLatchActive()
                || NetworkState.isOffline();
    }


}
