/*
 * Shows one user playlist's details (name, creation date, song count, offline icon), three queue
 * buttons and a list of playlist options. onCreate reads the playlist parcel from the intent,
 * builds the views and starts a SyncSongsTask, which may refresh the playlist's songs into the
 * database off the UI thread, then turns a cursor into playlistSongs and updates the count. The
 * buttons and the view-songs option pass playlistSongs to a BundleTask, which builds intents in
 * the background and starts the queue service and/or an activity on the UI thread. Rename, delete,
 * subscribe and unsubscribe run through PlaylistTasks with startActivityForResult, and
 * onActivityResult updates the clicked row or the label, or finishes. Static fields keep the
 * running tasks and the newest instance, so a new instance or click can cancel the previous task.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.OptionsAdapter;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.model.Option;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Screen for a single playlist; all state beyond the static fields lives per instance and is
 * rebuilt in onCreate from the intent and any saved state.
 */
public class UserPlaylistInfoActivity extends GSListActivity {
    private static final Logger logger = Logger.getLogger(UserPlaylistInfoActivity.class.getName());

    /**
     * Attached in onStart, where the page type context value is added; onStop removes that value
     * again.
     */
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    private TextView playlistLabel;
    private TextView dateLabel;
    private TextView numSongsLabel;
    private Button playNow;
    private Button playNext;
    private Button playLast;
    private ImageView offlineStatus;
    
    private AdapterView.OnItemClickListener optionOnClickListener;
    
    /**
     * Static, so it outlives an instance; each new play or view request cancels whatever task is
     * still held here before replacing it.
     */
    private static BundleTask bundleTask;
   
    private Playlist playlist;
    private List<Song> playlistSongs;
    
    /**
     * Set to true only when onCreate restores a saved song list; passed to SyncSongsTask so the
     * database refresh is skipped for restored songs.
     */
    private boolean isSongsLoaded = false;
    
    /**
     * Read once in onCreate and then changed only by the connection callbacks; getOptions reads it
     * when the list is built.
     */
    private boolean isOffline;
    private ApplicationState.Mode mode;
    private static final String EXTRA_SONGS_LOADED = "songs_loaded";

    
    /**
     * The second argument is the type number that handleOptionClick switches on; onActivityResult
     * can rewrite the type of the clicked row in place.
     */
    private final Option VIEW_SONGS_OPTION = new Option(UserPlaylistInfoActivity.this, 10, R.drawable.icon_info_tracklist, R.string.view_playlist_songs);
    private final Option SHARE_OPTION = new Option(UserPlaylistInfoActivity.this, 6, R.drawable.icon_info_share, R.string.share_playlist);
    private final Option RENAME_OPTION = new Option(UserPlaylistInfoActivity.this, 8, R.drawable.icon_info_rename, R.string.rename_playlist);
    private final Option DELETE_OPTION = new Option(UserPlaylistInfoActivity.this, 9, R.drawable.icon_info_delete, R.string.delete_playlist);
    private final Option CACHE_OPTION = new Option(UserPlaylistInfoActivity.this, 7, R.drawable.icon_info_offline_add, R.string.add_all_songs_to_offline);
    private final Option UNSUBSCRIBE_OPTION = new Option(UserPlaylistInfoActivity.this, 14, R.drawable.icon_info_favorite_remove, R.string.unsubscribe_to_playlist);
    
    /**
     * Dialog id shared by onCreateDialog, showLoadingDialog and the dismiss in
     * SyncSongsTask.onPostExecute.
     */
    private static final int LOADING_SONGS_DIALOG = 0;
    
    private static SyncSongsTask syncSongsTask;
    /**
     * Points to the most recently created instance; the trial lookups in the button handlers and
     * the loading-dialog dismiss go through it.
     */
    private static Activity CURRENT_ACTIVITY;

    /**
     * Request codes sent with startActivityForResult from handleOptionClick and matched in
     * onActivityResult.
     */
    public static final int REQUEST_SUBSCRIBE = 1;
    public static final int REQUEST_UNSUBSCRIBE = 2;
    public static final int REQUEST_DELETE = 3;
    public static final int REQUEST_RENAME = 4;
    
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference is already this instance when
        // anything else in creation runs.
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_info_view);
        
        // The playlist must be present: setupViews, getOptions and the SyncSongsTask constructor
        // all dereference it.
        playlist = getIntent().getParcelableExtra("playlist_parcel");
        
        isOffline = ((ApplicationState)getApplication()).isOfflineOrDisconnected();
        mode = ApplicationState.getMode();
        
        // The key exists only when onSaveInstanceState saw a non-null song list; only its presence
        // is checked, not its stored value, so any saved list counts as loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SONGS_LOADED)) {
            isSongsLoaded = true;
            playlistSongs = (List<Song>)savedInstanceState.get("songExtra");
        }
        
        setupViews();
        
        // A task left by an earlier instance, for example after a rotation, is cancelled so its
        // onPostExecute does not run against stale state. Even when songs were restored, the new
        // task still queries the cursor and rebuilds playlistSongs; only the database refresh is
        // skipped.
        if (syncSongsTask != null) {
            syncSongsTask.cancel(true);
        }
        syncSongsTask = new SyncSongsTask(playlist.getPlaylistId(), playlist.isOutOfDate());
        syncSongsTask.execute(isSongsLoaded);
        
        // Built after isOffline and mode are set, because getOptions decides which rows appear
        // from those two values.
        setListAdapter(new OptionsAdapter(this, getOptions()));
    }
    
    @Override
    public void onStart() {
        super.onStart();
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "userPlaylistInfo"));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
    }
    
    @Override
    public void onResume() {
        // Mode is refreshed before super.onResume so the button handlers read the current mode;
        // the options list is not rebuilt here.
        mode = ApplicationState.getMode();
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case LOADING_SONGS_DIALOG:
                // The dialog can be cancelled by the user; cancelling it cancels the static
                // syncSongsTask, so no songs are built and onCancelled closes any cursor the task
                // returned.
                FixedProgressDialog progressDialog = new FixedProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        syncSongsTask.cancel(true);
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            // The adapter is recreated if it is missing, so the row lookup below has something to
            // read.
            if (getListAdapter() == null) {
                setListAdapter(new OptionsAdapter(this, getOptions()));
            }
            if (data == null) {
                logger.warning("onActivityResult() null intent");
                return;
            }
            
            OptionsAdapter adapter = (OptionsAdapter) getListAdapter();
            // The row index comes back in the "position" extra that handleOptionClick put into the
            // request, defaulting to 2 if absent. For an owned playlist while online the rows are
            // view 0, share 1, rename 2, delete 3, so the default lands on rename.
            Option option = adapter.getItem(data.getIntExtra("position", 2));              
            // Subscribe and unsubscribe flip the same row between types 14 and 13, so the next
            // click on that row starts the opposite task.
            if (requestCode == REQUEST_SUBSCRIBE) {
                option.setIcon(R.drawable.icon_info_favorite_remove);
                option.setText(R.string.unsubscribe_to_playlist);
                option.setType(14);
                adapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_UNSUBSCRIBE) {
                option.setIcon(R.drawable.icon_info_favorite_add);
                option.setText(R.string.subscribe_to_playlist);
                option.setType(13);
                adapter.notifyDataSetChanged();            
            } else if (requestCode == REQUEST_DELETE) {
                // After a delete this screen has nothing left to show, so it closes.
                finish();  
            } else if (requestCode == REQUEST_RENAME) {
                String playlistName = data.getStringExtra("playlist_name");
                playlistLabel.setText(playlistName);
                // Both the label and the in-memory playlist are updated, so later intents carrying
                // the playlist parcel have the new name.
                playlist.setPlaylistName(playlistName);     
            }
        }
    }
    
    @Override
    protected void setupViews() {
        // offlineHeader is an inherited field; the connection callbacks below toggle its
        // visibility.
        offlineHeader = findViewById(R.id.offline_header);
        playlistLabel = (TextView) findViewById(R.id.playlist_name_label);
        dateLabel = (TextView) findViewById(R.id.playlist_date_label);
        numSongsLabel = (TextView) findViewById(R.id.playlist_num_songs_label);
        offlineStatus = (ImageView) findViewById(R.id.offline_icon);
        
        // The offline icon shows as selected when at least one song of the playlist is stored
        // offline.
        offlineStatus.setSelected(playlist.getNumOfflineSongs() > 0);       
        playlistLabel.setText(playlist.getPlaylistName());
        dateLabel.setText(getString(R.string.playlist_created_on_date, playlist.getDateFormatted()));
                    
        playNow = (Button) findViewById(R.id.play_now_button);
        // The three button handlers differ only in the BundleTask operation. In FREE mode nothing
        // is queued: dialog 3 is shown unless the trial is expired or out of plays, which shows
        // dialog 4. Otherwise an empty or still-loading list shows a toast; before SyncSongsTask
        // finishes, playlistSongs is null unless it was restored.
        playNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationState.Mode.FREE.equals(mode)) {
                    TrialModel.TrialState trialState = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (trialState != TrialModel.TrialState.EXPIRED && trialState != TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(3);
                    } else {
                        showDialog(4);
                    }
                    
                } else if (playlistSongs == null || playlistSongs.size() == 0) {
                    Toast.makeText(UserPlaylistInfoActivity.this, R.string.no_playlist_songs, Toast.LENGTH_SHORT).show();
                    
                } else {
                    // Cancelling a task that has not finished stops its onPostExecute, so only the
                    // latest click starts its intents.
                    if (bundleTask != null) {
                        bundleTask.cancel(true);
                    }
                    bundleTask = new BundleTask(BundleTask.PLAY_NOW);
                    bundleTask.execute();
                }
            }
        });
        
        playNext = (Button) findViewById(R.id.play_next_button);
        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationState.Mode.FREE.equals(mode)) {
                    TrialModel.TrialState trialState = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (trialState != TrialModel.TrialState.EXPIRED && trialState != TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(3);
                    } else {
                        showDialog(4);
                    }
                } else if (playlistSongs == null || playlistSongs.size() == 0) {
                    Toast.makeText(UserPlaylistInfoActivity.this, R.string.no_playlist_songs, Toast.LENGTH_SHORT).show();
                    
                } else {
                    if (bundleTask != null) {
                        bundleTask.cancel(true);
                    }
                    bundleTask = new BundleTask(BundleTask.PLAY_NEXT);
                    bundleTask.execute();
                }
            }
        });
        
        playLast = (Button) findViewById(R.id.play_last_button);
        playLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationState.Mode.FREE.equals(mode)) {
                    TrialModel.TrialState trialState = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (trialState != TrialModel.TrialState.EXPIRED && trialState != TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(3);
                    } else {
                        showDialog(4);
                    }
                } else if (playlistSongs == null || playlistSongs.size() == 0) {
                    Toast.makeText(UserPlaylistInfoActivity.this, R.string.no_playlist_songs, Toast.LENGTH_SHORT).show();
                    
                } else {
                    if (bundleTask != null) {
                        bundleTask.cancel(true);
                    }
                    bundleTask = new BundleTask(BundleTask.PLAY_LAST);
                    bundleTask.execute();
                }
            }
        });
        
        // Initial count comes from the playlist's own metadata; SyncSongsTask replaces it with the
        // size of the loaded list.
        int numSongs = playlist.getNumSongs();
        numSongsLabel.setText(getResources().getQuantityString(R.plurals.num_songs, numSongs, Integer.valueOf(numSongs)));
        
        optionOnClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleOptionClick(parent, position);
            }
        };
        getListView().setOnItemClickListener(optionOnClickListener);
   }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until songs exist; the cast requires playlistSongs to be an ArrayList.
        if (playlistSongs != null) {
            outState.putBoolean(EXTRA_SONGS_LOADED, isSongsLoaded);
            outState.putParcelableArrayList("songExtra", (ArrayList<Song>) playlistSongs);
        }
    }
    
    /**
     * Viewing songs is always offered. Share, and rename and delete of the user's own playlist or
     * unsubscribing from another user's, need a connection, and offline caching also needs NORMAL
     * mode. The list reflects isOffline and mode at the time it is built
     * and is not rebuilt when they change.
     */
    private List<Option> getOptions() {
        // Traced: an owned playlist online in NORMAL mode gives five rows (view, share, rename,
        // delete, cache); a subscribed one gives four (view, share, unsubscribe, cache); offline
        // gives only view.
        List<Option> options = new ArrayList<Option>();

        options.add(VIEW_SONGS_OPTION);
        
        if (!isOffline) {
            options.add(SHARE_OPTION);
            // Only a subscribed playlist has an owner's id.
            if (playlist.getUserId() == 0) {
                options.add(RENAME_OPTION);
                options.add(DELETE_OPTION);
            } else {
                options.add(UNSUBSCRIBE_OPTION);
            }
            
            if (ApplicationState.Mode.NORMAL.equals(mode)) {
                Log.d(getClass().getSimpleName(), "not locked, adding cache option");
                options.add(CACHE_OPTION);
            }
        }

        return options;
    }
    
    private void handleOptionClick(AdapterView<?> parent, int position) {
        // The Option object comes straight from the adapter, so a type rewritten by
        // onActivityResult is the one seen here.
        final Option option = (Option)parent.getItemAtPosition(position);
        final Intent handlerIntent;
        
        // Cases match the type numbers given to the Option fields: 10 view, 6 share, 8 rename, 9
        // delete, 7 offline cache, 14 unsubscribe, and 13 subscribe once onActivityResult has
        // flipped the unsubscribe option. Any other type does nothing.
        switch (option.getType()) {
            case 10:
                // Viewing songs goes through BundleTask like the buttons, replacing any task still
                // pending.
                if (bundleTask != null) {
                    bundleTask.cancel(true);
                }
                bundleTask = new BundleTask(BundleTask.VIEW_SONGS);
                bundleTask.execute();
                break;
                
            case 13:
                handlerIntent = new Intent(UserPlaylistInfoActivity.this, PlaylistTasks.class);
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.SUBSCRIBE_TASK);
                handlerIntent.putExtra("position", position);
                // NO_HISTORY keeps the handler activity out of the back stack once it is left, and
                // the result still returns to onActivityResult.
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(handlerIntent, REQUEST_SUBSCRIBE);
                break;
                
            case 14:
                handlerIntent = new Intent(UserPlaylistInfoActivity.this, PlaylistTasks.class);
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.UNSUBSCRIBE_TASK);
                handlerIntent.putExtra("position", position);
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(handlerIntent, REQUEST_UNSUBSCRIBE);
                break;   
                
            case 6:
                handlerIntent = new Intent(this, ShareHandler.class);
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(handlerIntent);
                break;
                
            case 8:
                handlerIntent = new Intent(this, PlaylistTasks.class);
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.RENAME_TASK);
                handlerIntent.putExtra("position", position);
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(handlerIntent, REQUEST_RENAME);
                break;          
                
            case 9:
                handlerIntent = new Intent(this, PlaylistTasks.class);
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.DELETE_TASK);
                handlerIntent.putExtra("position", position);
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(handlerIntent, REQUEST_DELETE);
                break;
                
            case 7:
                handlerIntent = new Intent(this, DownloadService.class);
                // The command extra is the string the download service reads; the playlist and the
                // row position travel with it and no result comes back here.
                handlerIntent.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdStartPlaylist");
                handlerIntent.putExtra("playlist_parcel", playlist);
                handlerIntent.putExtra("position", position);
                startService(handlerIntent);
                break;
        }
    }
    
    /**
     * Builds the intents for one play or view request in doInBackground and starts them on the UI
     * thread in onPostExecute. As an inner class it reads the activity's playlist and
     * playlistSongs when it runs, not when it is created.
     */
    public class BundleTask extends AsyncTask<Void, Void, Void> {
        private Intent serviceIntent;
        private Intent activityIntent;
        
        private final int operationType;
        
        public BundleTask(int operationType) {
            this.operationType = operationType;
        }

        public static final int VIEW_SONGS = 0;
        public static final int PLAY_NOW = 1;
        public static final int PLAY_NEXT = 2;
        public static final int PLAY_LAST = 3;

        @Override
        protected synchronized Void doInBackground(Void... params) {
            serviceIntent = null;
            activityIntent = null;

            switch (operationType) {
                case VIEW_SONGS:               
                    activityIntent = new Intent(UserPlaylistInfoActivity.this, PlaylistSongsActivity.class);
                    activityIntent.putExtra("playlist_parcel", playlist);
                    activityIntent.putParcelableArrayListExtra("songExtra", (ArrayList<Song>)playlistSongs);
                    break;
                case PLAY_NOW:
                    // PLAY_NOW, PLAY_NEXT and PLAY_LAST build the same queue-service intent and
                    // differ only in the command extra.
                    serviceIntent = new Intent(UserPlaylistInfoActivity.this, QueueService.class);
                    serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                    serviceIntent.putExtra("command", "play");  
                    serviceIntent.putExtra("playlist_parcel", playlist);
                    serviceIntent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlistSongs);
                    
                    activityIntent = new Intent(UserPlaylistInfoActivity.this, NowPlaying.class);
                    activityIntent.putExtra("playlist_parcel", playlist);
                    // Reads the first song, so PLAY_NOW needs a non-empty list; the button
                    // handlers only create this operation after checking that playlistSongs has at
                    // least one song.
                    activityIntent.putExtra("songExtra", (Parcelable) playlistSongs.get(0));
                    
                    break;
                case PLAY_NEXT:
                    serviceIntent = new Intent(UserPlaylistInfoActivity.this, QueueService.class);
                    serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                    serviceIntent.putExtra("command", "playNext");
                    serviceIntent.putExtra("playlist_parcel", playlist);
                    serviceIntent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlistSongs);
                    break;
                case PLAY_LAST:
                    serviceIntent = new Intent(UserPlaylistInfoActivity.this, QueueService.class);
                    serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                    serviceIntent.putExtra("command", "playLast");
                    serviceIntent.putExtra("playlist_parcel", playlist);
                    serviceIntent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlistSongs);
                    break;
            }
            return null;
        }
        
        @Override
        protected synchronized void onPostExecute(Void result) {
            // The queue service is started before the activity, so for PLAY_NOW the command is
            // sent before NowPlaying opens.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
            if (activityIntent != null) {
                startActivity(activityIntent);
            }
        }
    }
    
    /**
     * Loads the playlist's songs: optionally refreshes them into the database, then returns a
     * cursor that onPostExecute turns into playlistSongs.
     */
    private class SyncSongsTask extends AsyncTask<Boolean, Void, Cursor> {
        
        /**
         * Volatile because it is written inside the UI-thread runnable and read in onPostExecute.
         */
        private volatile boolean wasDialogShown;
        
        private final long playlistId;
        private final boolean isOutOfDate;

        private Exception exception;
        
        SyncSongsTask(long playlistId, boolean isOutOfDate) {
            this.playlistId = playlistId;
            this.isOutOfDate = isOutOfDate;
        }
        
        private void showLoadingDialog() {
            runOnUiThread(new Runnable() {
                public void run() {
                    showDialog(LOADING_SONGS_DIALOG);
                    wasDialogShown = true;
                }
            });
        }
        
        @Override
        protected Cursor doInBackground(Boolean... params) {
            // params[0] is isSongsLoaded. A fresh launch of an out-of-date playlist gives true &&
            // !false, so the loading dialog is shown and the database refreshed; after a restore
            // with saved songs the refresh is skipped and only the cursor is read.
            if (isOutOfDate && !params[0]) {
                showLoadingDialog();
                try {
                    PlaylistsController.getInstance().loadPlaylistSongsToDB(UserPlaylistInfoActivity.this, playlistId);
                } catch (Exception e) {
                    exception = e;
                    logger.severe("Failed to load playlist songs: " + e);
                    return null;
                }
            }
            // The offline flag is read from application state at this moment, not from the
            // activity's isOffline field.
            return PlaylistsController.getInstance()
                    .getPlaylistSongsCursor(UserPlaylistInfoActivity.this, 
                            playlistId, ApplicationState.getInstance().isOfflineOrDisconnected());
        }
        
        @Override
        protected void onPostExecute(Cursor cursor) {
            if (wasDialogShown) {
                // The dismiss goes through the static reference, so it targets the newest
                // instance.
                CURRENT_ACTIVITY.dismissDialog(LOADING_SONGS_DIALOG);
            }
            if (exception == null && cursor != null) {
                // Managing the cursor ties its lifetime to the activity; a cancelled task never
                // reaches here and closes the cursor in onCancelled instead.
                startManagingCursor(cursor);
                playlistSongs = new SongFactory().buildAll(cursor);
                // The count label now reflects the songs actually loaded rather than the playlist
                // metadata.
                numSongsLabel.setText(getResources().getQuantityString(R.plurals.num_songs, playlistSongs.size(), playlistSongs.size()));
            } else {
                // Reached both when the refresh threw and when the cursor query returned null;
                // playlistSongs keeps its previous value.
                Toast.makeText(UserPlaylistInfoActivity.this, R.string.error_loading_playlist_songs, Toast.LENGTH_LONG).show();
            }
        }
        
        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task's cursor is never managed by the activity, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    @Override
    public void onConnectionEstablished() {
        // Changing isOffline here affects only a later getOptions call, such as when
        // onActivityResult rebuilds a missing adapter.
        isOffline = false;
        offlineHeader.setVisibility(View.GONE);
    }
    
    @Override
    public void onConnectionLost() {
        // The header is shown but existing option rows stay; an online-only row tapped now still
        // starts its handler.
        isOffline = true;
        offlineHeader.setVisibility(View.VISIBLE);
    }
}
