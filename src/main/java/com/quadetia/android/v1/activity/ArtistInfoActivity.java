/*
 * Shows the albums that an artist has in the user's library, and opens the songs of one album or
 * of all of them. onCreate reads the offline state and the artist id, builds the views and starts
 * LoadAlbumsTask. When the task returns a cursor, that cursor becomes the list's adapter; until
 * then the list has no adapter. The menu item turns the same cursor back into albums and hands
 * them to LoadArtistSongsTask, which opens one song list. isOffline is set at creation and by the
 * connection callbacks, and both tasks pass it to the controller.
 */
package com.quadetia.android.v1.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.model.Album;
import com.quadetia.android.v1.model.AlbumFactory;
import com.quadetia.android.v1.view.AlbumView;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist of the user's library ("artistId", "artistName"): its albums there, each opening its
 * songs, and from the menu all of the artist's songs.
 */
public class ArtistInfoActivity extends GSListActivity {

    /**
     * The id of the only options item, which onOptionsItemSelected compares against.
     */
    private static final int MENU_VIEW_ARTIST_SONGS = 0;

    private long artistId;
    private boolean isOffline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
        // If the extra is missing, the id is 0, and the albums query then runs with artist id 0.
        artistId = getIntent().getLongExtra("artistId", 0);
        setContentView(R.layout.artist_info_view);
        setupViews();
        // The task reads artistId and isOffline on its background thread, so both are assigned
        // before it starts.
        new LoadAlbumsTask().execute();
    }

    @Override
    protected void setupViews() {
        ((TextView) findViewById(R.id.artist_name_label)).setText(getIntent().getStringExtra("artistName"));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(ArtistInfoActivity.this, SongListActivity.class);
                // Every row is an AlbumView created by AlbumCursorAdapter, so this cast recovers
                // the album shown in the tapped row.
                intent.putExtra("album_id_extra", ((AlbumView) view).getAlbum().getAlbumId());
                intent.putExtra("isMyMusicExtra", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_VIEW_ARTIST_SONGS, 0, R.string.view_artist_songs);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The adapter exists only after LoadAlbumsTask returned a non-null cursor; before that,
        // this item does nothing. buildAll reads the albums from the adapter's cursor, which holds
        // the same rows the list shows.
        if (item.getItemId() == MENU_VIEW_ARTIST_SONGS && getListAdapter() != null) {
            new LoadArtistSongsTask().execute(new AlbumFactory().buildAll(((CursorAdapter) getListAdapter()).getCursor()));
        }
        // This returns true for every item, so no item is passed on to the base class.
        return true;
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
     * Binds one cursor row per list row through AlbumFactory. newView builds a fresh AlbumView and
     * bindView refills a recycled one, and both pass false to convert.
     */
    private class AlbumCursorAdapter extends CursorAdapter {

        public AlbumCursorAdapter(Cursor c) {
            super(ArtistInfoActivity.this, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((AlbumView) view).convert(new AlbumFactory().build(cursor), false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new AlbumView(context).convert(new AlbumFactory().build(cursor), false);
        }
    }

    private class LoadAlbumsTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return MyMusicController.getInstance().getLibraryArtistAlbumsCursor(ArtistInfoActivity.this, artistId, isOffline);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // A null cursor leaves the list without an adapter, which also keeps the songs menu
            // item inert. startManagingCursor ties the cursor's deactivation and closing to the
            // activity's lifecycle.
            if (cursor != null) {
                startManagingCursor(cursor);
                setListAdapter(new AlbumCursorAdapter(cursor));
            }
        }
    }

    /**
     * Gathers the songs of the artist's albums and shows them as one list, or says that they
     * could not be loaded.
     */
    private class LoadArtistSongsTask extends AsyncTask<List<Album>, Void, ArrayList<Song>> {

        @Override
        protected ArrayList<Song> doInBackground(List<Album>... albums) {
            final ArrayList<Song> songs = new ArrayList<Song>();
            try {
                // albums[0] is the single list that onOptionsItemSelected passes to execute.
                for (Album album : albums[0]) {
                    songs.addAll(MyMusicController.getInstance().getLibraryAlbumSongsList(ArtistInfoActivity.this, album.getAlbumId(), isOffline));
                }
            } catch (Exception e) {
                // A failure on any album discards the songs gathered so far. The null result makes
                // onPostExecute show the error toast instead of opening a list.
                return null;
            }
            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            if (songs == null) {
                Toast.makeText(ArtistInfoActivity.this, R.string.error_loading_artist_songs, Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(ArtistInfoActivity.this, SongListActivity.class);
                // The songs follow album order, and within each album the order the controller
                // returned them in.
                intent.putParcelableArrayListExtra("songExtra", songs);
                startActivity(intent);
            }
        }
    }
}
