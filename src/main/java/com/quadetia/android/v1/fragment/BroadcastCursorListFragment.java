/*
 * Shows broadcasts in a list from a cursor that BroadcastsLoader supplies. The adapter starts with
 * no cursor in onCreate, the loader runs under the class-wide loaderID, each finished load swaps
 * its cursor into the adapter, and a reset takes it away.
 */
package com.quadetia.android.v1.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.quadetia.android.v1.adapter.BroadcastCursorAdapter;
import com.quadetia.android.v1.database.loader.BroadcastsLoader;

/**
 * A ListFragment that takes on a bunch of broadcast info in a cursor.
 *
 */
public class BroadcastCursorListFragment extends BroadcastListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected BroadcastCursorAdapter broadcastCursorAdapter;
    /**
     * Default constructor
     */
    public BroadcastCursorListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No cursor yet; the adapter stays empty until onLoadFinished hands it one.
        this.broadcastCursorAdapter = new BroadcastCursorAdapter(getActivity(), null, false);


        this.setListAdapter(this.broadcastCursorAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id, so a recreated activity
        // keeps its data instead of querying again.
        getLoaderManager().initLoader(BroadcastListFragment.loaderID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // restartLoader drops any earlier loader under this id and starts a fresh BroadcastsLoader
        // each time the fragment attaches.
        getLoaderManager().restartLoader(BroadcastListFragment.loaderID, null, this);
    }

    //==============================================================================================
    // LoaderManager.Callbacks<Cursor>
    //==============================================================================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new BroadcastsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        this.broadcastCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is releasing its cursor, so the adapter must stop reading from it.
        this.broadcastCursorAdapter.changeCursor(null);
    }

}
