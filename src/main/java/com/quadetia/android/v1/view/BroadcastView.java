/*
 * Inflates broadcast_view into this vertical layout and keeps its title and song labels. The
 * constructor ends with convert, so new and recycled rows are filled the same way. The stored
 * broadcast is what getBroadcast returns.
 */
package com.quadetia.android.v1.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.lib.model.Broadcast;
import com.quadetia.android.v1.R;

/**
 * A row of the broadcast list: the broadcast's title and the song it is playing.
 */
public class BroadcastView extends LinearLayout {

    private final TextView titleLabel;
    private final TextView songLabel;
    private Broadcast broadcast;

    public BroadcastView(Context context, Broadcast broadcast) {
        super(context);
        // Set before inflating, so the inflated children stack top to bottom.
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.broadcast_view, this, true);
        titleLabel = (TextView) findViewById(R.id.broadcast_label);
        songLabel = (TextView) findViewById(R.id.broadcast_song_label);
        convert(broadcast);
    }

    /**
     * Points this row, possibly recycled, at another broadcast.
     */
    public void convert(Broadcast broadcast) {
        this.broadcast = broadcast;
        titleLabel.setText(broadcast.getBroadcastTitle());
        // The format string takes the song first and the artist second, and both come from the
        // broadcast's now-playing values.
        songLabel.setText(getResources().getString(R.string.notif_now_playing_song_by_artist,
                broadcast.getBroadcastNowPlayingSong(), broadcast.getBroadcastNowPlayingArtist()));
    }

    public Broadcast getBroadcast() {
        return broadcast;
    }
}
