/*
 * Starts UserPlaylistInfoActivity for the playlist behind the tapped row.
 */
package com.quadetia.android.v1.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.quadetia.android.v1.activity.UserPlaylistInfoActivity;
import com.quadetia.android.v1.view.PlaylistView;

/**
 * Opens the tapped playlist's info screen.
 */
public class PlaylistViewOnClickListener implements AdapterView.OnItemClickListener {

    private final Context context;

    public PlaylistViewOnClickListener(Context context) {
        this.context = context;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent intent = new Intent(context, UserPlaylistInfoActivity.class);
        // The cast means every row of the list must be a PlaylistView; the playlist travels as a
        // Parcelable under the playlist_parcel key Playlist is put into intents with.
        intent.putExtra("playlist_parcel", ((PlaylistView) view).getPlaylist());
        context.startActivity(intent);
    }
}
