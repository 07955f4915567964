/*
 * Shows the playing song's title, artist and album inside Player, with elapsed time, duration and
 * a seek bar kept current while resumed. onResume binds to QueueService; once connected,
 * timeUpdater runs once a second on the main handler, reading position and duration from the
 * service, and onPause stops that loop, unbinds and drops the service. The thumb buttons step the
 * queue through the bound service, then ask Player to show CurrentSong.
 */
package com.quadetia.android.v1.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.StringUtil;
import com.quadetia.android.lib.view.GSTextView;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.Player;
import com.quadetia.android.v1.queue.QueueService;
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
    /**
     * Non-null only between onServiceConnected and onPause or a disconnect; every use checks for
     * null first.
     */
    private QueueService queueService;
    private final Handler handler = new Handler();


    public PlayerSongInfoFragment() {
        // default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a null root, the layout's top-level layout params are dropped, and the caller
        // attaches the returned view.
        View view = inflater.inflate(R.layout.player_song_info_fragment, null);

        songName = (GSTextView)view.findViewById(R.id.nowPlayingSongName);
        artistName = (GSTextView)view.findViewById(R.id.nowPlayingSongArtist);
        albumName = (GSTextView)view.findViewById(R.id.nowPlayingAlbumName);
        artistAlbumSeparator = (GSTextView)view.findViewById(R.id.nowPlayingArtistAlbumSeparator);
        artistAlbumSeparator.setText("\u2022");
        thumbsUp = (ImageView)view.findViewById(R.id.nowPlayingThumbsUp);
        thumbsDown = (ImageView)view.findViewById(R.id.nowPlayingThumbsDown);
        songTime = (GSTextView)view.findViewById(R.id.nowPlayingTimeElapsed);
        songDuration = (GSTextView)view.findViewById(R.id.nowPlayingSongDuration);
        seekBar = (SeekBar)view.findViewById(R.id.playPauseSeekBar);

        thumbsUp.setOnClickListener(thumbListener);
        thumbsDown.setOnClickListener(thumbListener);

        // Fills the text from CurrentSong at once; setSong reads the song's fields directly, so a
        // song has to be set.
        this.setSong(CurrentSong.getSong());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().bindService(new Intent(getActivity(), QueueService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback ends the self-reposting loop; without it timeUpdater would keep
        // running every second after the pause.
        handler.removeCallbacks(timeUpdater);
        getActivity().unbindService(connection);
        queueService = null;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder holds only when QueueService is bound in the same process
            // and returns that binder.
            queueService = ((QueueService.LocalBinder) service).getService();
            // Starting the loop here, not in onResume, means the first tick already has a service
            // to read.
            handler.post(timeUpdater);
        }

        public void onServiceDisconnected(ComponentName name) {
            queueService = null;
        }
    };

    /**
     * Shows the time of the playing song, once a second while the player is up.
     */
    private final Runnable timeUpdater = new Runnable() {
        public void run() {
            // hasDuration guards the reads, so until the track reports a length the fields keep
            // their old text.
            if (queueService != null && queueService.hasDuration()) {
                songTime.setText(StringUtil.formatTimecode(queueService.getCurrentPosition()));
                songDuration.setText(StringUtil.formatTimecode(queueService.getDuration()));
                seekBar.setProgress(queueService.getCurrentProgress());
            }
            // Reposts even when nothing was shown, so display starts as soon as a duration
            // appears.
            handler.postDelayed(this, 1000);
        }
    };


    public void setSong(Song song) {
        this.song = song;

        songName.setText(song.getSongName());
        artistName.setText(song.getArtistName());
        albumName.setText(song.getAlbumName());
    }



    private View.OnClickListener thumbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Casting the host to Player makes this listener work only inside Player.
            Player player = (Player)getActivity();
            if (queueService != null && v == thumbsUp) {
                // The queue steps on or back; Player then shows the song it moved to.
                queueService.skipNext();
            } else if (queueService != null && v == thumbsDown) {
                queueService.skipPrev();
            }
            player.changeSong(CurrentSong.getSong());
        }
    };


}
