package com.quadetia.android.v1.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.view.GSTextView;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.Player;
import com.quadetia.android.v1.util.CurrentSong;

/**
 * The player fragment responsible for song info.
 *
 */
public class PlayerSongInfoFragment extends Fragment {

    private Song song;
    private SeekBar seekBar;
    private GSTextView songName;
    private GSTextView artistName;
    private GSTextView albumName;
    private GSTextView songTime;
    private GSTextView songDuration;
    private GSTextView artistAlbumSeparator;
    private ImageView thumbsUp;
    private ImageView thumbsDown;


    public PlayerSongInfoFragment() {
        // default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root layout params are not applied.
        View view = inflater.inflate(R.layout.registration2, null);

        songName = (GSTextView)view.findViewById(R.id.nowPlayingSongName);
        artistName = (GSTextView)view.findViewById(R.id.nowPlayingSongArtist);
        albumName = (GSTextView)view.findViewById(R.id.nowPlayingAlbumName);
        artistAlbumSeparator = (GSTextView)view.findViewById(R.id.nowPlayingArtistAlbumSeparator);
        // U+2022 is a bullet dot shown between artist and album.
        artistAlbumSeparator.setText("\u2022");
        thumbsUp = (ImageView)view.findViewById(R.id.nowPlayingThumbsUp);
        thumbsDown = (ImageView)view.findViewById(R.id.nowPlayingThumbsDown);
        songTime = (GSTextView)view.findViewById(R.id.nowPlayingTimeElapsed);
        songDuration = (GSTextView)view.findViewById(R.id.nowPlayingSongDuration);
        seekBar = (SeekBar)view.findViewById(R.id.playPauseSeekBar);

        // One listener serves both buttons and tells them apart by view identity.
        thumbsUp.setOnClickListener(thumbListener);
        thumbsDown.setOnClickListener(thumbListener);

        // Views must be bound before this call, since setSong writes to them.
        this.setSong(CurrentSong.getSong());

        return view;
    }



    /**
     * Callable only after onCreateView has bound the views; song must not be null.
     */
    public void setSong(Song song) {
        this.song = song;

        songName.setText(song.getSongName());
        artistName.setText(song.getArtistName());
        albumName.setText(song.getAlbumName());
    }



    private View.OnClickListener thumbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host activity must be Player, or this cast throws ClassCastException.
            Player player = (Player)getActivity();
            if (v == thumbsUp) {
                // The new song goes to Player; this fragment's own text is not updated here.
                player.changeSong(CurrentSong.next());
            } else if (v == thumbsDown) {
                player.changeSong(CurrentSong.back());
            }
        }
    };


}
