/*
 * Shows the songs stored for offline play as a list whose rows come from a cursor over the offline
 * database. Each query runs on an AsyncTask, and its result is bound to a SongCursorAdapter on the
 * UI thread. update() reloads with the current sort, and sort() changes that sort and saves it.
 * Broadcasts, the sort buttons and onCreate all reach one of these two. Edit mode, the dialogs and
 * the menu send commands to DownloadService or QueueService as intents. When the configuration
 * changes, the adapter and edit flag are handed to the new instance and restored before the first
 * reload.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SongCursorAdapter;
import com.quadetia.android.v1.listener.SongViewOnClickListener;
import com.quadetia.android.v1.model.HomeIntent;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.offline.OfflineDatabaseHelper;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Activity to handle the displaying and user actions related to Offlined songs
 */
public class OfflineActivity extends GSListActivity {
    /**
     * Keys of the map returned by onRetainNonConfigurationInstance and read back in
     * restoreConfigurationInstance.
     */
    private static final String IS_EDIT_MODE = "is_edit_mode";
    private static final String SAVED_ADAPTER = "adapter";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog, so the three values must
     * stay distinct.
     */
    private static final int RESTORE_FAILED_DIALOG = 0;
    private static final int RESTORE_PROGRESS_DIALOG = 1;
    private static final int TAKEDOWN_DIALOG = 2;

    /**
     * Set to true only when the user accepts the metadata restore prompt.
     */
    private boolean isUserRestore;

    public static final String TAG = "OfflineActivity Songs Activity";
    public static final Logger logger = Logger.getLogger(OfflineActivity.class.getName());
    
    /**
     * Static, so a new instance created after rotation can cancel a load still pending from the
     * old one; only the newest task's cursor reaches the list.
     */
    private static SetListAdapterTask setListAdapterTask;
    
    
    //Used for the Options Menu 
    private static final int MENU_HOME = 0;
    private static final int MENU_NOW_PLAYING = 1;
    private static final int MENU_PAUSE_ALL = 2;    
    private static final int MENU_RESUME_ALL = 3;
    
    
    //GutsTracker
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    /**
     * Saved into the instance state bundle on every save and read in onCreate to decide whether
     * the takedown dialog is shown again.
     */
    private static final String TAKEDOWN_DIALOG_SHOWN = "takedownDialogShown";
    
    /**
     * Reset in onCreate and onStart and used only to log how long each lifecycle step took.
     */
    private long startTime;
    
    private View emptyView;
    private View offlineHeader;
    private Button playAllButton;
    
    private boolean isEditMode;
    /**
     * Holds one of the OfflineDatabaseHelper sort constants and is passed as the single parameter
     * to both loading tasks.
     */
    private int sortType;
    
    private Button dateSortButton, artistSortButton, songSortButton, editButton;
    /**
     * Read once from resources in setupViews and reapplied after every background change on the
     * sort buttons.
     */
    private int padding;
    
    @Override
    public void onCreate(Bundle inState) {
        startTime = System.currentTimeMillis();
        super.onCreate(inState);

        setContentView(R.layout.offline);
        
        
        //Get the previous Sort setting, default to sorting by date
        sortType = prefs.getInt(getString(R.string.prefs_offline_sort), OfflineDatabaseHelper.SORT_DATE_ADDED);
        
        // setupViews must run before restoreConfigurationInstance, because the restore writes to
        // editButton and the list view that it looks up.
        setupViews();
        registerForContextMenu(getListView());     
        
        // Restoring before update() means a retained adapter is already set, so SetListAdapterTask
        // swaps its cursor instead of building a second adapter.
        Object restoreInstance = getLastNonConfigurationInstance();
        if (restoreInstance != null) {
            restoreConfigurationInstance(restoreInstance);
        }
        
        
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        // The flag is set outside this class and cleared by the dialog's Close button.
        // onSaveInstanceState always stores true, so whenever the flag is set the dialog shows on
        // first creation and again on any recreation from saved state.
        if (prefs.getBoolean(getString(R.string.prefs_offline_songs_takedown), false)) {
            // Only show the dialog if first run OR the dialog is one already
            if (inState == null || inState.getBoolean(TAKEDOWN_DIALOG_SHOWN, false)) {
                showDialog(TAKEDOWN_DIALOG);
            }
        }
        
        // The receiver is only created here and calls update() when it receives a broadcast.
        downloadsChangeReceiver = new DownloadsChangeReceiver();
        // Starts the first background load using the sortType read from preferences above.
        update();

        logger.fine("OfflineActivity:onCreate() Done; elapsed [" + (System.currentTimeMillis() - startTime) + "ms]");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Written unconditionally, whether or not the takedown dialog is on screen.
    	outState.putBoolean(TAKEDOWN_DIALOG_SHOWN, true);
    	super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Any id other than the three constants falls through and returns null.
        switch (id) {
        case RESTORE_FAILED_DIALOG:
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(R.string.offline_metadata_failed_title)
                    .setMessage(R.string.offline_metadata_failed_message)
                    .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The indeterminate progress dialog is shown before the restore
                            // command is sent, so it covers the time DownloadService spends
                            // restoring.
                            dialog.dismiss();
                            showDialog(RESTORE_PROGRESS_DIALOG);
                            isUserRestore = true;
                            Intent downloadIntent = new Intent(OfflineActivity.this, DownloadService.class);
                            // DownloadService is given its command as a string under this extra
                            // key; the same key carries the delete, pause and resume commands
                            // elsewhere in this class.
                            downloadIntent.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdRestoreMetadata");
                            startService(downloadIntent);
                        }
                    }).create();
            break;
        case RESTORE_PROGRESS_DIALOG:
            FixedProgressDialog progressDialog = new FixedProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.restoring_offline_metadata_progress));
            break;
        case TAKEDOWN_DIALOG:
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(R.string.offline_songs_takedown_title)
                    .setMessage(R.string.offline_songs_takedown_message)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
                            // Clearing the flag stops the dialog from appearing in later onCreate
                            // calls; commit() writes synchronously on the UI thread.
                            prefs.edit().putBoolean(getString(R.string.prefs_offline_songs_takedown), false).commit();
                        }
                    }).create();
            break;
        }
        return dialog;
    }
    
    @Override
    public void onStart() {
        startTime = System.currentTimeMillis();
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // This receiver is registered in onStart and unregistered in onStop, so library-change
        // broadcasts reload the list only while the activity is visible.
        filter.addAction("com.quadetia.android.action.LibChanged");
        registerReceiver(myMusicReceiver, filter);
        guts.attach(this);
        // Tags tracked events with the page type; onStop removes the same key before detaching.
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "offline"));
        logger.fine("OfflineActivity:onStart() Done; elapsed [" + (System.currentTimeMillis() - startTime) + "ms]");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen for the removeAction
        registerReceiver(songRemoveReceiver, new IntentFilter("removeAction"));

        logger.fine("OfflineActivity:onResume() Done; elapsed [" + (System.currentTimeMillis() - startTime) + "ms]");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening for the removeAction
        unregisterReceiver(songRemoveReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(myMusicReceiver);
        //Remove value from the contextValue list
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); 
    }

    private final BroadcastReceiver myMusicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("  ::: ENTERED MY MUSIC UPDATE RECEIVER :::  ");
            // Reloads the list with the current sortType; a load still pending is cancelled first.
            update();
        }
    };
    
    private final BroadcastReceiver songRemoveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the broadcast into a delete command for DownloadService.
            Intent removeintent = new Intent(OfflineActivity.this, DownloadService.class);
            removeintent.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdDeleteSong");
            // Copies every extra of the received broadcast, so whatever identifies the song passes
            // through unchanged.
            removeintent.putExtras(intent);
            startService(removeintent);
        }
    };
    
    @Override
    protected void setupViews(){
    	offlineHeader = findViewById(R.id.offline_title_bar);
    	emptyView = findViewById(R.id.empty_view);
    	
    	// Padding is reapplied after each setBackgroundResource call because setting a background
    	// drawable can replace the view's padding with the drawable's own.
    	padding = (int)getResources().getDimension(R.dimen.text_padding);

        dateSortButton = (Button)findViewById(R.id.date_sort_button);
        dateSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already-selected button does nothing, which avoids re-running the
                // same query.
                if (!dateSortButton.isSelected()) {
                    sort(OfflineDatabaseHelper.SORT_DATE_ADDED);
                    // With date selected, artist takes the mid_adjacent background and song takes
                    // right. Artist selected gives artist mid and song right_adjacent. Song
                    // selected gives artist mid and song right.
                    artistSortButton.setBackgroundResource(R.drawable.search_mid_adjacent_button);
                    artistSortButton.setPadding(padding, padding, padding, padding);
                    songSortButton.setBackgroundResource(R.drawable.search_right_button);
                    songSortButton.setPadding(padding, padding, padding, padding);
                    dateSortButton.setSelected(true);
                    artistSortButton.setSelected(false);
                    songSortButton.setSelected(false);
                }
            }
        });
        
        artistSortButton = (Button)findViewById(R.id.artist_sort_button);
        artistSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!artistSortButton.isSelected()) {
                    sort(OfflineDatabaseHelper.SORT_ARTIST_NAME);
                    artistSortButton.setBackgroundResource(R.drawable.search_mid_button);
                    artistSortButton.setPadding(padding, padding, padding, padding);
                    songSortButton.setBackgroundResource(R.drawable.search_right_adjacent_button);
                    songSortButton.setPadding(padding, padding, padding, padding);
                    dateSortButton.setSelected(false);
                    artistSortButton.setSelected(true);
                    songSortButton.setSelected(false);
                }
            }
        });
        
        songSortButton = (Button)findViewById(R.id.song_sort_button);
        songSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                if (!songSortButton.isSelected()) {
                    sort(OfflineDatabaseHelper.SORT_SONG_TITLE);
                    artistSortButton.setBackgroundResource(R.drawable.search_mid_button);
                    artistSortButton.setPadding(padding, padding, padding, padding);
                    songSortButton.setBackgroundResource(R.drawable.search_right_button);                
                    songSortButton.setPadding(padding, padding, padding, padding);
                    dateSortButton.setSelected(false);
                    artistSortButton.setSelected(false);
                    songSortButton.setSelected(true);
                }
            }
        });
        
        //Set our initial state
        songSortButton.setBackgroundResource(R.drawable.search_right_button);
        songSortButton.setPadding(padding, padding, padding, padding);
        artistSortButton.setBackgroundResource(R.drawable.search_mid_adjacent_button);
        artistSortButton.setPadding(padding, padding, padding, padding);
        dateSortButton.setSelected(true);
        dateSortButton.setPadding(padding, padding, padding, padding);
        
        //If the user has a saved sort preference, change the selected sort and corresponding UI
        switch(sortType){
        case OfflineDatabaseHelper.SORT_DATE_ADDED:
        	artistSortButton.setBackgroundResource(R.drawable.search_mid_adjacent_button);
        	artistSortButton.setPadding(padding, padding, padding, padding);
        	songSortButton.setBackgroundResource(R.drawable.search_right_button);
        	songSortButton.setPadding(padding, padding, padding, padding);
        	dateSortButton.setSelected(true);
        	artistSortButton.setSelected(false);
        	songSortButton.setSelected(false);
        	break;
        case OfflineDatabaseHelper.SORT_ARTIST_NAME:
        	artistSortButton.setBackgroundResource(R.drawable.search_mid_button);
        	artistSortButton.setPadding(padding, padding, padding, padding);
        	songSortButton.setBackgroundResource(R.drawable.search_right_adjacent_button);
        	songSortButton.setPadding(padding, padding, padding, padding);
        	dateSortButton.setSelected(false);
        	artistSortButton.setSelected(true);
        	songSortButton.setSelected(false);
        	break;
        case OfflineDatabaseHelper.SORT_SONG_TITLE:
        	artistSortButton.setBackgroundResource(R.drawable.search_mid_button);
        	artistSortButton.setPadding(padding, padding, padding, padding);
        	songSortButton.setBackgroundResource(R.drawable.search_right_button);
        	songSortButton.setPadding(padding, padding, padding, padding);
        	dateSortButton.setSelected(false);
        	artistSortButton.setSelected(false);
        	songSortButton.setSelected(true);
        }  
        
        editButton = (Button)findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Toggles edit mode. While editing, row clicks are disabled by clearing the item
        		// click listener; leaving edit mode puts a fresh SongViewOnClickListener back.
        		if (editButton.isSelected()) {
        			editButton.setText(getResources().getString(R.string.edit_button));
                    editButton.setSelected(false);
                    isEditMode = false;
                    getListView().setOnItemClickListener(new SongViewOnClickListener(OfflineActivity.this));
                } else {
                    editButton.setText(getResources().getString(R.string.done));
                    editButton.setSelected(true);
                    isEditMode = true;
                    getListView().setOnItemClickListener(null);
                }
                
                // The adapter is null until the first load finishes. In that case only isEditMode
                // records the change, and SetListAdapterTask applies it when it builds the
                // adapter.
                if (getListAdapter() != null) {
                	((SongCursorAdapter) getListAdapter()).toggleEditable();
                	((SongCursorAdapter) getListAdapter()).notifyDataSetChanged();
                }
            }
        });
        
        playAllButton = (Button)findViewById(R.id.play_all_button);
        playAllButton.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View v) {
                List<Song> songs = getOfflineSongs();

                // With an empty list nothing is queued and NowPlaying is not opened.
                if (songs.size() > 0) {
                    Intent intent = new Intent(OfflineActivity.this, QueueService.class);
                    intent.putExtra("command", "play");
                    // The whole visible list, in its current sort order, is sent to QueueService
                    // with the play command.
                    intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) songs);
                    startService(intent);

                    Intent nowPlayingIntent = new Intent(OfflineActivity.this, NowPlaying.class);
                    // NowPlaying is opened on the first song of the list.
                    nowPlayingIntent.putExtra("songExtra", songs.get(0));
                    startActivity(nowPlayingIntent);
                }
            } 
        });
        
        getListView().setOnItemClickListener(new SongViewOnClickListener(this));    
    }
    
    /**
     * Gets the list of Offlined Songs for the ListView that is Displayed
     * @return List<Song> of Offline Songs for the current ListView
     */
    private List<Song> getOfflineSongs() {
        List<Song> songs = new ArrayList<Song>();
        // Returns an empty list when there is no adapter yet or its cursor has no rows, so callers
        // can test size() without a null check.
        if (getListAdapter() != null && !getListAdapter().isEmpty()) {
            // The list's own cursor: it stays open for the list.
            Cursor cursor = ((CursorAdapter) getListAdapter()).getCursor();
            SongFactory songFactory = new SongFactory();
            // SongFactory builds one Song per row of the list's own cursor.
            songs = songFactory.buildAll(cursor);
        }
        
        return songs;
    }
    
    public void update() {
        // cancel(false) does not interrupt a query that is running. It only keeps onPostExecute
        // from running, and onCancelled closes the cursor the query returns.
        if (setListAdapterTask != null) {
            setListAdapterTask.cancel(false);
        }
        setListAdapterTask = new SetListAdapterTask();
        setListAdapterTask.execute(sortType);      
    }
    
    private static SortTask sortTask;
    /**
     * Changes the sort: SortTask saves it to preferences, re-queries, and swaps the cursor into
     * the list.
     */
    private void sort(int orderBy) {
        // record the sort type so figure out where to get the data when updating
        sortType = orderBy;

        // Clean up previous sort task
        if (sortTask != null) {
            // cancel(true) may interrupt the running query; any cursor the cancelled task still
            // returns is closed in its onCancelled.
            sortTask.cancel(true);
        }

        sortTask = new SortTask();
        sortTask.execute(orderBy);
        
        //Log the sort that was requested
        guts.optTrackEvent(getString(R.string.guts_sort_changed), new ValuePair("sortType", (orderBy == OfflineDatabaseHelper.SORT_DATE_ADDED) ? "byDate" : (orderBy == OfflineDatabaseHelper.SORT_ARTIST_NAME) ? "byArtist" : "byName"));
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The menu is cleared and rebuilt each time it is about to show, so the pause and resume
	    // items follow the current download counts.
	    menu.clear();
	    menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing).setIcon(R.drawable.menu_now_playing);
        if (Song.getNumActiveDownloads() > 0) {
        	menu.add(0, MENU_PAUSE_ALL, 0, R.string.pause_all_downloads).setIcon(R.drawable.menu_star);
        }
        // Resume is offered only when there are inactive downloads and the application is neither
        // offline nor disconnected.
        if (Song.getNumInactiveDownloads() > 0 && !((ApplicationState)getApplication()).isOfflineOrDisconnected()) {
        	menu.add(0, MENU_RESUME_ALL, 0, R.string.resume_all_downloads).setIcon(R.drawable.menu_star);
        }
        // Marks the menu as open for tracking; onOptionsMenuClosed removes the same key.
        guts.addContextValue(new ValuePair(getString(R.string.guts_options_menu_is_open), true));
        return true;
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        guts.removeContextValue(getString(R.string.guts_options_menu_is_open));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_HOME:
                startActivity(new HomeIntent(this));
                break;
            case MENU_NOW_PLAYING:
                Intent nowPlayingIntent = new Intent(this, NowPlaying.class);
                startActivity(nowPlayingIntent);
                break;
            case MENU_PAUSE_ALL:
                Intent pauseAll = new Intent(this, DownloadService.class);
                pauseAll.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdPauseAllDownloads");
                startService(pauseAll);
                break;
            case MENU_RESUME_ALL:
                Intent resumeAll = new Intent(this, DownloadService.class);
                resumeAll.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdResumeAllDownloads");
                startService(resumeAll);
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        Map<String , Object> info = new HashMap<String, Object>();
        // The edit key is stored only when edit mode is on, which is why the restore side checks
        // containsKey.
        if (editButton.isSelected()) {
            info.put(IS_EDIT_MODE, true);
        }
        
        if (getListAdapter() != null) {
            // stopManagingCursor keeps the old activity's teardown from closing the cursor, so the
            // next instance can take it over.
            stopManagingCursor(((CursorAdapter) getListAdapter()).getCursor());
            info.put(SAVED_ADAPTER, getListAdapter());
        }
        
        return info;
    }
    
    protected void restoreConfigurationInstance(Object data) {
        // Data of any other type is ignored, leaving the default state set by setupViews.
        if (data instanceof HashMap<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String , Object> info = (HashMap<String, Object>)data;
            
            if (info.containsKey(IS_EDIT_MODE)) {
                // Restores the flag and, when it is true, the Done text, selected state and
                // disabled row clicks that the edit button would have set.
                isEditMode = (Boolean) info.get(IS_EDIT_MODE);
                if (isEditMode) {
                    editButton.setText(getResources().getString(R.string.done));
                    editButton.setSelected(true);
                    getListView().setOnItemClickListener(null);
                }
            }
            
            if (info.containsKey(SAVED_ADAPTER)) {
                // swapCursor(null) takes the cursor off the old adapter without closing it.
                // startManagingCursor then ties it to this activity.
                Cursor cursor = ((CursorAdapter) info.get(SAVED_ADAPTER)).swapCursor(null);
                startManagingCursor(cursor);
                // A new adapter is built for this activity, and the old one is dropped. The new
                // adapter starts in the non-editable state, so toggleEditable is called once when
                // edit mode was on.
                SongCursorAdapter adapter = new SongCursorAdapter(this, cursor, ((ApplicationState)getApplication()).isOfflineOrDisconnected(), false);
                if (isEditMode) {
                    adapter.toggleEditable();
                }
                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onConnectionEstablished() {
        // The offline title bar is shown only while the connection is lost.
        offlineHeader.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionLost() {
        offlineHeader.setVisibility(View.VISIBLE);
    }
    
    /**
     * Loads the list in the order chosen with the sort buttons and saves that choice.
     */
    private class SortTask extends AsyncTask<Integer, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Integer... params) {
            // The chosen sort is saved on the background thread before the query, so it becomes
            // the default for later onCreate calls.
            prefs.edit().putInt(getString(R.string.prefs_offline_sort), params[0]).commit();
            return OfflineDatabaseHelper.getOfflineSongs(params[0]);
        }
        
        @Override
        protected void onPostExecute(Cursor cursor) {
            // The old cursor stops being managed before changeCursor replaces it, so the activity
            // never keeps a cursor that the adapter has closed.
            startManagingCursor(cursor);
            if (getListAdapter() != null) {
                stopManagingCursor(((CursorAdapter) getListAdapter()).getCursor());
                ((CursorAdapter) getListAdapter()).changeCursor(cursor);
            } else {
                // Only happens when a sort is picked before the first load has set an adapter.
                setListAdapter(new SongCursorAdapter(OfflineActivity.this, cursor, ApplicationState.getInstance().isOfflineOrDisconnected(), false));
            }
            // The empty view follows the row count of whichever cursor was just bound.
            if (getListAdapter().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // If the task is cancelled after its query finished, the cursor is never handed to an
            // adapter, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Reloads the list for update(). Unlike SortTask it does not save the sort, and it applies
     * edit mode when it creates the adapter.
     */
    private class SetListAdapterTask extends AsyncTask<Integer, Void, Cursor> {
        @Override
        public Cursor doInBackground(Integer... params) {
            return OfflineDatabaseHelper.getOfflineSongs(params[0]);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        @Override
        public void onPostExecute(Cursor cursor) {
            // The new cursor is tied to the activity's lifecycle before it is bound.
            startManagingCursor(cursor);
            
            final SongCursorAdapter adapter = (SongCursorAdapter)getListAdapter();
            
            if (adapter != null) {
                // The previous cursor is unmanaged and closed before the adapter switches to the
                // new one.
                final Cursor previousCursor = adapter.getCursor();
                stopManagingCursor(previousCursor);
                previousCursor.close();
                adapter.changeCursor(cursor);
            } else {
                // must make new adapter
                final SongCursorAdapter newAdapter = new SongCursorAdapter(OfflineActivity.this, cursor, ((ApplicationState)getApplication()).isOfflineOrDisconnected(), false);
                setListAdapter(newAdapter);
                
                // An adapter created here starts non-editable, so edit mode chosen before the
                // first load finished is applied now.
                if (isEditMode) {
                    newAdapter.toggleEditable();
                }
            }
            
            if (getListAdapter().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Calls update() on every broadcast it receives, so each one triggers a full reload with the
     * current sort.
     */
    private class DownloadsChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Something has changed in the offline db, update the list
            update();
        }
    }
}
