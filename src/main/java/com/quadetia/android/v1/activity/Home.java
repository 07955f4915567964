/*
 * The main screen's buttons each start a screen of the app. The logout item asks in a dialog
 * whether to log out or continue anonymously; both choices start LoginActivity with CLEAR_TOP and
 * finish Home. On first creation, a data link or a positive songId extra is fetched in
 * PlaySongTask through APIRequestHandler and then played. When both are present, the link wins. A
 * recreated screen fetches nothing.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.GetSongFromToken;
import com.quadetia.android.lib.api.GetSongInfo;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.listener.SongViewOnClickListener;
import com.quadetia.android.v1.model.SongFactory;

import java.util.logging.Logger;

/**
 * The main screen: each button opens a screen of the app, and the menu logs out. A shared song's
 * link, or a song id, that LoginActivity hands on is played.
 */
public class Home extends TrackedActivity {

    private static final Logger logger = Logger.getLogger(Home.class.getName());

    private static final int MENU_LOGOUT = 1;
    /**
     * This id shares the value 1 with MENU_LOGOUT, but dialog ids and menu ids are compared in
     * separate places.
     */
    private static final int CONFIRM_LOGOUT_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        opens(R.id.now_playing_button, NowPlaying.class);
        opens(R.id.my_music_button, MyMusic.class);
        opens(R.id.playlists_button, MyPlaylists.class);
        opens(R.id.stations_button, Stations.class);
        opens(R.id.offline_button, OfflineActivity.class);
        opens(R.id.settings_button, Settings.class);
        opens(R.id.popular_button, Popular.class);
        opens(R.id.home_search_button, Search.class);

        // The link's last path segment is the song's token.
        Uri link = getIntent().getData();
        long songId = getIntent().getLongExtra("songId", 0L);
        // savedInstanceState is null only on the first creation, so recreating the screen does not
        // fetch and play the song a second time.
        if (savedInstanceState == null && link != null) {
            new PlaySongTask(new GetSongFromToken<Song>(link.getLastPathSegment(), new SongFactory())).execute();
        } else if (savedInstanceState == null && songId > 0) {
            new PlaySongTask(new GetSongInfo<Song>(songId, new SongFactory())).execute();
        }
    }

    /**
     * Makes the button open the screen.
     */
    private void opens(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Home.this, screen));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_LOGOUT, 0, R.string.logout);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_LOGOUT) {
            showDialog(CONFIRM_LOGOUT_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks whether to log out to the sign-in form or to go on anonymously.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // This is the only dialog the screen shows, so every id builds the logout dialog.
        return new AlertDialog.Builder(this)
            .setMessage(R.string.confirm_logout)
            .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logout(LoginActivity.EXTRA_LOGOUT);
                }
            })
            .setNeutralButton(R.string.login_anonymous_caps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logout(LoginActivity.EXTRA_LOGOUT_AND_ENTER_ANONYMOUS);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    private void logout(String extra) {
        Intent login = new Intent(this, LoginActivity.class);
        login.putExtra(extra, true);
        // CLEAR_TOP reuses LoginActivity if it is on the stack and drops the screens above it, and
        // finish also removes Home, so Back cannot return to Home.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        finish();
    }

    /**
     * Fetches the song, then plays it now and opens Now Playing on it, as a song list does.
     */
    private class PlaySongTask extends AsyncTask<Void, Void, Song> {

        /**
         * Either a token lookup or an id lookup, and both build the Song through SongFactory.
         */
        private final APIMethod<Song> request;

        PlaySongTask(APIMethod<Song> request) {
            this.request = request;
        }

        @Override
        protected Song doInBackground(Void... params) {
            try {
                return new APIRequestHandler<Song>().execute(getApplicationContext(), request);
            } catch (Exception e) {
                logger.warning(e.getClass().getSimpleName() + " caught fetching the linked song: " + e.getMessage());
                // The null result makes onPostExecute show the link error toast instead of playing
                // anything.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Song song) {
            if (song == null) {
                Toast.makeText(Home.this, R.string.link_error, Toast.LENGTH_LONG).show();
                return;
            }
            SongViewOnClickListener.play(Home.this, song);
        }
    }
}
