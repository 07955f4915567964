/*
 * Inflates playlist_view into this vertical layout and keeps its name and song-count labels. Both
 * the constructor and a recycled row fill them through convert. The row keeps the playlist for
 * getPlaylist.
 */
package com.quadetia.android.v1.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Playlist;

/**
 * A row of a playlist list: the playlist's name and its number of songs.
 */
public class PlaylistView extends LinearLayout {

    private final TextView nameLabel;
    private final TextView songCountLabel;
    private Playlist playlist;

    public PlaylistView(Context context, Playlist playlist) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.playlist_view, this, true);
        nameLabel = (TextView) findViewById(R.id.playlist_label);
        songCountLabel = (TextView) findViewById(R.id.song_count_label);
        convert(playlist);
    }

    /**
     * Points this row, possibly recycled, at another playlist.
     */
    public void convert(Playlist playlist) {
        this.playlist = playlist;
        nameLabel.setText(playlist.getPlaylistName());
        // The count is passed twice: first to pick the plural form, then as the format argument. A
        // playlist of 1 gets the singular text and one of 5 the plural.
        songCountLabel.setText(getResources().getQuantityString(R.plurals.num_songs,
                playlist.getNumSongs(), playlist.getNumSongs()));
    }

    public Playlist getPlaylist() {
        return playlist;
    }
}
