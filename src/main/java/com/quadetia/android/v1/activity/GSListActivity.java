/*
 * This is the base class of the list screens. Its lifecycle hooks report to EasyTracker. While the
 * screen is resumed, it registers a receiver that turns the app's connectivity broadcast into
 * onConnectionLost or onConnectionEstablished, plus the subclass's downloadsChangeReceiver if one
 * is set. A song row's context menu becomes an intent to QueueService, AddToPlaylist,
 * ShareHandler, DownloadService or SyncService. In free mode, playing a song or taking it offline
 * opens one of the two upgrade dialogs instead, chosen by the trial state. Subclasses supply
 * setupViews and the two connection callbacks.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.SongView;

/**
 * The base of the list screens. It reports starts and stops to EasyTracker, tells the screen when
 * the connection is lost or back, hands download changes to the screen's receiver, offers a song
 * row's menu, and builds the dialogs that lock on-demand features for free users: 3 while their
 * trial can still be started, 4 once it is over. Those dialogs lead to the trial or the upgrade
 * only.
 */
public abstract class GSListActivity extends ListActivity {

    /** Apart from the ids of the screens' own context menu items. */
    private static final int MENU_ADD_TO_PLAYLIST = 20;
    /**
     * The ids 20 to 27 form one contiguous range that onContextItemSelected tests as a block, and
     * the play ids 24 to 26 follow PLAY_COMMANDS order.
     */
    private static final int MENU_TOGGLE_MY_MUSIC = 21;
    private static final int MENU_TOGGLE_FAVORITE = 22;
    private static final int MENU_SHARE_SONG = 23;
    private static final int MENU_PLAY_NOW = 24;
    private static final int MENU_PLAY_NEXT = 25;
    private static final int MENU_PLAY_LAST = 26;
    private static final int MENU_OFFLINE = 27;
    /**
     * Indexed by the id minus MENU_PLAY_NOW: 24 gives "play", 25 gives "playNext" and 26 gives
     * "playLast".
     */
    private static final String[] PLAY_COMMANDS = {"play", "playNext", "playLast"};

    /**
     * These are the only dialog ids that onCreateDialog builds here; any other id goes to the base
     * class.
     */
    private static final int UPGRADE_OR_TRIAL_DIALOG = 3;
    private static final int UPGRADE_DIALOG = 4;

    protected final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

    protected SharedPreferences prefs;

    /** Set by the screens that show an offline header. */
    protected View offlineHeader;

    /** Set by the screens that follow downloads; registered while the screen is resumed. */
    protected BroadcastReceiver downloadsChangeReceiver;

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra counts as connected.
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
        // Keep this field unchanged while the screen is resumed, because onPause unregisters
        // whatever receiver the field holds at that moment.
        if (downloadsChangeReceiver != null) {
            registerReceiver(downloadsChangeReceiver,
                    new IntentFilter("com.quadetia.android.action.DOWNLOADS_CHANGED"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so both receivers fire only while the
        // screen is in the foreground.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != UPGRADE_OR_TRIAL_DIALOG && id != UPGRADE_DIALOG) {
            return super.onCreateDialog(id);
        }
        // Both dialogs share the title, the upgrade button and the decline button. The decline
        // button has no listener and only dismisses the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade_required)
                .setPositiveButton(R.string.button_upgrade_vip, opens(PaymentSelectActivity.class))
                .setNegativeButton(R.string.button_no_thanks, null);
        // Only the dialog for a trial that can still be started adds the start-trial button.
        if (id == UPGRADE_OR_TRIAL_DIALOG) {
            builder.setMessage(R.string.upgrade_for_songs_on_demand)
                    .setNeutralButton(R.string.button_start_trial, opens(StartTrialActivity.class));
        } else {
            builder.setMessage(R.string.upgrade_for_songs_on_demand_no_trial);
        }
        return builder.create();
    }

    /**
     * Wraps starting the given screen as a dialog button listener.
     */
    private DialogInterface.OnClickListener opens(final Class<?> screen) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(GSListActivity.this, screen));
            }
        };
    }

    /**
     * A song row's menu: play it now, next or last, add it to a playlist, share it, add it to or
     * remove it from My Music, the favorites and the offline songs.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only SongView rows get these items; other rows keep the menu that the base class built.
        final View row = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        if (row instanceof SongView) {
            final Song song = ((SongView) row).getSong();
            menu.setHeaderTitle(song.songName);
            menu.add(Menu.NONE, MENU_PLAY_NOW, 0, R.string.play_now);
            menu.add(Menu.NONE, MENU_PLAY_NEXT, 0, R.string.play_next);
            menu.add(Menu.NONE, MENU_PLAY_LAST, 0, R.string.play_last);
            menu.add(Menu.NONE, MENU_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
            menu.add(Menu.NONE, MENU_SHARE_SONG, 0, R.string.share_song);
            // The last three labels name the opposite of the song's current state, so each of
            // these items toggles that state.
            menu.add(Menu.NONE, MENU_TOGGLE_MY_MUSIC, 0, song.isMyMusic() ? R.string.remove_my_music : R.string.add_to_my_music);
            menu.add(Menu.NONE, MENU_TOGGLE_FAVORITE, 0, song.isFavorite() ? R.string.remove_favorites : R.string.add_to_favorites);
            menu.add(Menu.NONE, MENU_OFFLINE, 0, song.isOfflined() ? R.string.remove_offline_song : R.string.add_to_offline);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Ids outside 20 to 27 belong to the screens' own menu items and go to the base class.
        if (id < MENU_ADD_TO_PLAYLIST || id > MENU_OFFLINE) {
            return super.onContextItemSelected(item);
        }
        final Song song = ((SongView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView).getSong();
        // For example, MENU_PLAY_NEXT is 25, which lies within 24 to 26, so plays is true.
        final boolean plays = id >= MENU_PLAY_NOW && id <= MENU_PLAY_LAST;
        // Because && binds tighter than ||, the free-mode gate covers the three play items and
        // offline for a song that is not yet offline. Removing an offline song is never gated.
        if ((plays || id == MENU_OFFLINE && !song.isOfflined())
                && ApplicationState.Mode.FREE.equals(ApplicationState.getMode())) {
            final TrialModel.TrialState state = TrialModel.getInstance(this).getTrialState();
            // An expired trial or used-up plays leave only the upgrade; any other trial state also
            // offers the trial.
            showDialog(state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED
                    ? UPGRADE_DIALOG : UPGRADE_OR_TRIAL_DIALOG);
        } else if (plays) {
            startService(new Intent(this, QueueService.class).setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND")
                    .putExtra("command", PLAY_COMMANDS[id - MENU_PLAY_NOW]).putExtra("songExtra", song));
        } else if (id == MENU_ADD_TO_PLAYLIST) {
            startActivity(new Intent(this, AddToPlaylist.class).putExtra("songExtra", song));
        } else if (id == MENU_SHARE_SONG) {
            // NO_HISTORY keeps the share screen off the back stack once it is left.
            startActivity(new Intent(this, ShareHandler.class).putExtra("songExtra", song)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } else if (id == MENU_OFFLINE) {
            startService(new Intent(this, DownloadService.class).putExtra("songExtra", song)
                    .putExtra("com.gs.test.DownloadService.ExtraCMD", song.isOfflined() ? "CmdDeleteSong" : "CmdDownloadSong"));
        } else {
            // The remaining ids are the My Music and favorite toggles, and the command string
            // tells SyncService which one.
            startService(new Intent(this, SyncService.class)
                    .putExtra("syncServiceCommand", id == MENU_TOGGLE_MY_MUSIC ? "toggleLibrary" : "toggleFavorite")
                    .putExtra("songExtra", song));
        }
        return true;
    }

    /**
     * Finds the screen's views and sets their listeners; each screen calls it from onCreate.
     */
    protected abstract void setupViews();

    public abstract void onConnectionLost();

    public abstract void onConnectionEstablished();
}
