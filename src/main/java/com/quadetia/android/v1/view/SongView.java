package com.quadetia.android.v1.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;

/**
 * A row of a song list: the song's name, artist and album, whether it is in My Music and a
 * favorite, and, while the list is being edited, a remove button that broadcasts the removal.
 */
public class SongView extends LinearLayout {

    private final TextView songNameLabel;
    private final TextView artistLabel;
    private final TextView albumLabel;
    private final View myMusicIcon;
    private final View favoriteIcon;
    private final View removeButton;
    private Song song;

    public SongView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.song_view, this, true);
        songNameLabel = (TextView) findViewById(R.id.song_name_label);
        artistLabel = (TextView) findViewById(R.id.song_artist_label);
        albumLabel = (TextView) findViewById(R.id.song_album_label);
        myMusicIcon = findViewById(R.id.my_music_icon);
        favoriteIcon = findViewById(R.id.favorite_icon);
        removeButton = findViewById(R.id.song_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(Song.ACTION_SONG_REMOVE);
                intent.putExtra(Song.SONG_EXTRA, song);
                getContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * Points this row, possibly recycled, at another song.
     */
    public SongView convert(Song song, boolean isEditable) {
        this.song = song;
        songNameLabel.setText(song.songName);
        artistLabel.setText(song.artistName);
        albumLabel.setText(song.albumName);
        myMusicIcon.setVisibility(song.isMyMusic() ? View.VISIBLE : View.GONE);
        favoriteIcon.setVisibility(song.isFavorite() ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        return this;
    }

    public Song getSong() {
        return song;
    }
}
