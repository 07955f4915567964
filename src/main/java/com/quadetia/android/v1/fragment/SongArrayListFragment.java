/*
 * Base for song lists backed by a List<Song>: the adapter starts empty in onCreate, the loader
 * runs under SongListFragment.loaderID, and each finished load replaces the adapter's contents.
 * Subclasses return their own loader from onCreateLoader after calling super for its view reset,
 * and override isDoneLoading to say when finished data counts as final, which decides how the
 * empty and progress views are shown.
 */
package com.quadetia.android.v1.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SongListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListFragment that takes on a bunch of song info in a list of Songs.
 *
 */
public class SongArrayListFragment extends SongListFragment implements LoaderManager.LoaderCallbacks<List<Song>> {

    protected SongListAdapter songAdapter;
    /**
     * Default constructor
     */
    public SongArrayListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting with an empty list lets the adapter be set at once; rows arrive later through
        // onLoadFinished.
        this.songAdapter = new SongListAdapter(this.getActivity(), new ArrayList<Song>());

        this.setListAdapter(this.songAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader keeps an existing loader under this id, so a recreated activity reuses its
        // last result.
        getLoaderManager().initLoader(SongListFragment.loaderID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getLoaderManager().restartLoader(SongListFragment.loaderID, null, this);
    }

    //==============================================================================================
    // LoaderManager.Callbacks<List<Song>>
    //==============================================================================================

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // getView is null before onCreateView has run, so the visibility reset only happens once
        // the layout exists.
        View v = getView();
        if (v != null) {
            v.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            View progress = v.findViewById(R.id.song_list_progress);
            progress.setVisibility(View.INVISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        }
        // No loader of its own; subclasses supply the one to run.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // Clearing first makes each load a full replacement; null data leaves the list empty.
        this.songAdapter.clear();
        if (data != null) {
            for (Song song : data) {
                this.songAdapter.add(song);
            }
        }

        View v = getView();
        if (v != null) {
            // With isDoneLoading false, as in this base class, the views keep the state
            // onCreateLoader set.
            if (isDoneLoading()) {
                v.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
                View progress = v.findViewById(R.id.song_list_progress);
                progress.setVisibility(View.VISIBLE);
            }
        }

        logger.fine(getClass().getSimpleName() + ": onLoadFinished()! List count: ["
                + (data != null ? data.size() : 0) + "]");
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        int oldSize = this.songAdapter.getCount();
        // Drops every song the reset loader had supplied; oldSize above keeps the count for the
        // log line.
        this.songAdapter.clear();

        View v = getView();
        if (v != null) {
            v.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            View progress = v.findViewById(R.id.song_list_progress);
            progress.setVisibility(View.INVISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        }

        logger.fine(getClass().getSimpleName() + ": onLoaderReset()! Previous list count: ["
                + oldSize + "]");
    }

    //==============================================================================================
    // SongList
    //==============================================================================================

    @Override
    public List<Song> getSongs() {
        // The cast through raw List turns the adapter's list into List<Song> for the compiler; it
        // is unchecked.
        return (List<Song>) (List) this.songAdapter.getSongs();
    }

    /**
     * A call to check for the default case that the list is done loading.
     */
    @Override
    protected boolean isDoneLoading() {
        return false;
    }

}
