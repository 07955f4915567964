package com.quadetia.android.v1.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.activity.NowPlaying;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.view.SongView;

/**
 * Plays the tapped song now and opens the player on it.
 */
public class SongViewOnClickListener implements AdapterView.OnItemClickListener {

    private final Context context;

    public SongViewOnClickListener(Context context) {
        this.context = context;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        play(context, ((SongView) view).getSong());
    }

    /**
     * Plays the song now and opens the player on it, as a tap on it does.
     */
    public static void play(Context context, Song song) {
        final Intent intent = new Intent(context, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        intent.putExtra("command", "play");
        intent.putExtra("songExtra", song);
        context.startService(intent);

        final Intent nowPlayingIntent = new Intent(context, NowPlaying.class);
        nowPlayingIntent.putExtra("songExtra", song);
        context.startActivity(nowPlayingIntent);
    }
}
