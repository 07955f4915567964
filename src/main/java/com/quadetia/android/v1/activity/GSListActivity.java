package com.quadetia.android.v1.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.quadetia.android.lib.analytics.EasyTracker;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.SongView;

/**
 * The base of the list screens. It reports starts and stops to EasyTracker, tells the screen when
 * the connection is lost or back, hands download changes to the screen's receiver, and offers
 * adding a song row's song to a playlist and sharing it, and adding it to or removing it from
 * My Music and the favorites.
 */
public abstract class GSListActivity extends ListActivity {

    /** Apart from the ids of the screens' own context menu items. */
    private static final int MENU_ADD_TO_PLAYLIST = 20;
    private static final int MENU_TOGGLE_MY_MUSIC = 21;
    private static final int MENU_TOGGLE_FAVORITE = 22;
    private static final int MENU_SHARE_SONG = 23;

    protected final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

    protected SharedPreferences prefs;

    /** Set by the screens that show an offline header. */
    protected View offlineHeader;

    /** Set by the screens that follow downloads; registered while the screen is resumed. */
    protected BroadcastReceiver downloadsChangeReceiver;

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("noConnectivity", false)) {
                onConnectionLost();
            } else {
                onConnectionEstablished();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getTracker().trackActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectionReceiver,
                new IntentFilter("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE"));
        if (downloadsChangeReceiver != null) {
            registerReceiver(downloadsChangeReceiver,
                    new IntentFilter("com.quadetia.android.action.DOWNLOADS_CHANGED"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectionReceiver);
        if (downloadsChangeReceiver != null) {
            unregisterReceiver(downloadsChangeReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getTracker().trackActivityStop(this);
    }

    /**
     * A song row's menu offers adding the song to a playlist and sharing it, and adding it to or
     * removing it from My Music and the favorites.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final View row = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        if (row instanceof SongView) {
            final Song song = ((SongView) row).getSong();
            menu.add(Menu.NONE, MENU_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
            menu.add(Menu.NONE, MENU_SHARE_SONG, 0, R.string.share_song);
            menu.add(Menu.NONE, MENU_TOGGLE_MY_MUSIC, 0, song.isMyMusic() ? R.string.remove_my_music : R.string.add_to_my_music);
            menu.add(Menu.NONE, MENU_TOGGLE_FAVORITE, 0, song.isFavorite() ? R.string.remove_favorites : R.string.add_to_favorites);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_TO_PLAYLIST) {
            final View row = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
            startActivity(new Intent(this, AddToPlaylist.class).putExtra("songExtra", ((SongView) row).getSong()));
            return true;
        } else if (item.getItemId() == MENU_SHARE_SONG) {
            final View row = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
            startActivity(new Intent(this, ShareHandler.class).putExtra("songExtra", ((SongView) row).getSong())
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            return true;
        }
        if (item.getItemId() == MENU_TOGGLE_MY_MUSIC || item.getItemId() == MENU_TOGGLE_FAVORITE) {
            final View row = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
            startService(new Intent(this, SyncService.class)
                    .putExtra("syncServiceCommand", item.getItemId() == MENU_TOGGLE_MY_MUSIC ? "toggleLibrary" : "toggleFavorite")
                    .putExtra("songExtra", ((SongView) row).getSong()));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Finds the screen's views and sets their listeners; each screen calls it from onCreate.
     */
    protected abstract void setupViews();

    public abstract void onConnectionLost();

    public abstract void onConnectionEstablished();
}
