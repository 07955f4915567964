package com.quadetia.android.v1.activity;

import android.os.Bundle;

import com.quadetia.android.v1.model.Playlist;

/**
 * The songs of a playlist ("playlist_parcel", its songs as "songExtra"), titled with its name.
 */
public class PlaylistSongsActivity extends SongListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(((Playlist) getIntent().getParcelableExtra("playlist_parcel")).getPlaylistName());
    }
}
