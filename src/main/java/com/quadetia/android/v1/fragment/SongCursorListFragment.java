/*
 * Shows songs from a database cursor that a subclass's loader supplies. The adapter starts without
 * a cursor, the loader callbacks hand it each new cursor and drop it on reset, and getSongs
 * rebuilds Song objects from whatever cursor the adapter holds. The callbacks also switch between
 * the empty view, song_list_progress and the list. Subclasses call up to onCreateLoader for the
 * view change and tell through isDoneLoading when a result is final.
 */
package com.quadetia.android.v1.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SongCursorAdapter;
import com.quadetia.android.v1.model.SongFactory;

import java.util.List;

/**
 * A ListFragment that takes on a bunch of song info in a cursor.
 *
 */
public abstract class SongCursorListFragment extends SongListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected SongCursorAdapter songCursorAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter has no cursor until the first load finishes.
        this.songCursorAdapter = new SongCursorAdapter(getActivity(), null, false, false);
        this.setListAdapter(this.songCursorAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(SongListFragment.loaderID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Restarts the loader each time the fragment is attached, so the list queries its rows
        // again.
        getLoaderManager().restartLoader(SongListFragment.loaderID, null, this);
    }

    //==============================================================================================
    // LoaderManager.Callbacks<Cursor>
    //==============================================================================================

    /**
     * Returns no loader itself: subclasses call it for the view change and return their own.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        View v = getView();
        // getView is null before onCreateView has run, so the views are switched only once they
        // exist.
        if (v != null) {
            v.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            v.findViewById(R.id.song_list_progress).setVisibility(View.INVISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the cursor the adapter held before, so the previous load's cursor is
        // not left open.
        this.songCursorAdapter.changeCursor(cursor);

        View v = getView();
        if (v != null && isDoneLoading()) {
            v.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.song_list_progress).setVisibility(View.VISIBLE);
        }
        logger.fine(getClass().getSimpleName() + ": onLoadFinished()! Cursor count: ["
                + (cursor != null ? cursor.getCount() : 0) + "]");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops and closes the adapter's cursor, since the loader is releasing its data.
        this.songCursorAdapter.changeCursor(null);

        View v = getView();
        if (v != null) {
            v.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            v.findViewById(R.id.song_list_progress).setVisibility(View.INVISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        }
    }

    //==============================================================================================
    // SongList
    //==============================================================================================

    @Override
    public List<Song> getSongs() {
        // Reads the adapter's current cursor, so this is null until a load has finished, and the
        // cursor is left moved past its last row.
        return new SongFactory().buildAll(this.songCursorAdapter.getCursor());
    }
}
