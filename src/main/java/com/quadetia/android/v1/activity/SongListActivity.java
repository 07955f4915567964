/*
 * Shows a list of songs that are either handed in through the intent or, when none are given,
 * loaded in the background for an album id. The offline flag is read from ApplicationState at
 * creation, then tracked through the connection callbacks, and the album load passes it to
 * MyMusicController. Row taps go to SongViewOnClickListener, and the list also carries a context
 * menu.
 */
package com.quadetia.android.v1.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SongListAdapter;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.listener.SongViewOnClickListener;

import java.util.List;

/**
 * The songs of a list ("songExtra", an ArrayList of songs) or of an album of the user's library
 * ("album_id_extra" with "isMyMusicExtra"). A tap plays the song.
 */
public class SongListActivity extends GSListActivity {

    /**
     * True while offline or disconnected; the album task reads it on its worker thread to choose
     * how the library is queried.
     */
    private boolean isOffline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
        setContentView(R.layout.songs_list_view);
        setupViews();

        final List<Song> songs = getIntent().getParcelableArrayListExtra("songExtra");
        if (songs != null) {
            setListAdapter(new SongListAdapter(this, songs));
        } else {
            // Without the album extra the id defaults to 0, and that value is still passed to the
            // loader.
            new LoadAlbumSongsTask().execute(getIntent().getLongExtra("album_id_extra", 0));
        }
    }

    @Override
    protected void setupViews() {
        getListView().setOnItemClickListener(new SongViewOnClickListener(this));
        registerForContextMenu(getListView());
    }

    @Override
    public void onConnectionEstablished() {
        isOffline = false;
    }

    @Override
    public void onConnectionLost() {
        isOffline = true;
    }

    /**
     * Loads the album's songs of the user's library, or says that they could not be loaded.
     */
    private class LoadAlbumSongsTask extends AsyncTask<Long, Void, List<Song>> {

        @Override
        protected List<Song> doInBackground(Long... albumId) {
            try {
                return MyMusicController.getInstance().getLibraryAlbumSongsList(SongListActivity.this, albumId[0], isOffline);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            if (songs == null) {
                Toast.makeText(SongListActivity.this, R.string.error_loading_album_songs, Toast.LENGTH_LONG).show();
            } else {
                setListAdapter(new SongListAdapter(SongListActivity.this, songs));
            }
        }
    }
}
