package com.quadetia.android.v1.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.util.LoaderIDCounter;

import java.util.List;
import java.util.logging.Logger;

/**
 * A list of songs; tapping one plays it.
 */
public abstract class SongListFragment extends ListFragment {

    protected static final Logger logger = Logger.getLogger(SongListFragment.class.getName());

    protected static final int loaderID = LoaderIDCounter.getNewLoaderID();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_list_fragment, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(getActivity(), QueueService.class);
        intent.setAction(QueueService.SERVICECMD);
        intent.putExtra(QueueService.CMDNAME, QueueService.CMDPLAY);
        intent.putExtra(Song.SONG_EXTRA, getSongs().get(position));
        getActivity().startService(intent);
    }

    /**
     * The songs of the list, in its order.
     */
    public abstract List<Song> getSongs();

    /**
     * Whether the list has all it will get, so that an empty list means no songs.
     */
    protected abstract boolean isDoneLoading();
}
