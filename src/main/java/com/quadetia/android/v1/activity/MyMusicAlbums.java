/*
 * Shows the user's library albums in a fast-scroll list backed by a cursor from
 * MyMusic.cursorController. It keeps that list current through two broadcasts: a "cursor ready"
 * broadcast binds or swaps the cursor, and a "refreshing" broadcast clears the list. Both
 * receivers are registered in onResume and unregistered in onPause. Long-pressing a row offers
 * play, queue, view and share actions. When an album's songs are not yet loaded,
 * LoadAlbumSongsTask fetches them behind a cancellable progress dialog and then runs the chosen
 * action. A delayed handler message records an analytics event only if the list takes more than a
 * second to appear.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.model.Album;
import com.quadetia.android.v1.model.AlbumFactory;
import com.quadetia.android.v1.model.HomeIntent;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.AlbumView;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class MyMusicAlbums extends GSListActivity {

    /**
     * Message code for the loading-screen analytics event. It is posted with a 1000 ms delay from
     * onStart and from the refresh receiver. It is removed once a cursor is bound or the activity
     * stops, so the event fires only when loading is slow.
     */
    private static final int GUTS_LOADING_SCREEN_MESSAGE = 16;

    /**
     * Dialog id shown by LoadAlbumSongsTask while songs load; onCreateDialog builds it, and any
     * other id is passed to the superclass.
     */
    private static final int LOADING_SONGS_DIALOG = 10;

    /**
     * Option menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_HOME = 0;
    private static final int MENU_NOW_PLAYING = 1;
    private static final int MENU_REFRESH = 2;

    /**
     * Holds the most recently created instance, set in onCreate; the trial check and the task's
     * dialog dismissal go through it.
     */
    private static Activity CURRENT_ACTIVITY;

    private View emptyView;
    /**
     * First visible row, saved in onPause and reapplied after the synced receiver rebinds, so the
     * scroll position survives a cursor swap.
     */
    private int listPosition;
    /**
     * Starts from the application state in onCreate and then follows the connection callbacks; it
     * disables sharing and is passed to the song loader.
     */
    private boolean isOffline;
    /**
     * Most recently started loader; the progress dialog's cancel listener cancels this one.
     */
    private LoadAlbumSongsTask loadAlbumSongsTask;
    
    private final Handler gutsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GUTS_LOADING_SCREEN_MESSAGE:
                    guts.optTrackEvent(getString(R.string.guts_loading_screen_visible));
                    break;
            }
        }
    };

    /**
     * Receives the "cursor ready" broadcast, binds the fresh albums cursor, and shows the empty
     * view when no albums exist.
     */
    private BroadcastReceiver myMusicSyncedReceiver = new BroadcastReceiver() {		
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is sticky, so removing it stops the same intent from being
            // redelivered, and the list rebound, on the next registration in onResume.
            removeStickyBroadcast(intent);
            
            Cursor cursor = MyMusic.cursorController.getAlbumsCursor();
            // After a refresh the adapter was set to null, so a new adapter is built; otherwise
            // swapping the cursor keeps the adapter and its indexer in step.
            if (getListAdapter() != null) {
                ((AlbumCursorAdapter) getListAdapter()).changeCursor(cursor);
            } else {
                setListAdapter(new AlbumCursorAdapter(MyMusicAlbums.this, cursor, isOffline));
            }
            
            gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
            // Restores the row saved in onPause.
            getListView().setSelection(listPosition);
            
            if (getListAdapter().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Receives the "refreshing" broadcast; it clears the list until the next "cursor ready"
     * broadcast arrives and re-arms the slow-loading event.
     */
    private BroadcastReceiver myMusicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {		
            gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
            // With no adapter the list shows nothing, and the synced receiver then knows to build
            // a new adapter.
            setListAdapter(null);
            emptyView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        // Set before super.onCreate so the static reference exists as early as possible.
        CURRENT_ACTIVITY = this;

        super.onCreate(state);

        isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
        
        setContentView(R.layout.my_music_songs);
        setupViews();
        
        // Kept hidden until a cursor is bound, so the empty message never shows while loading.
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override 
    public void onStart() {
        super.onStart();
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "myMusicAlbums"));
        
        // Fires the loading-screen event after one second unless a bound cursor cancels it first.
        gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
    }

    @Override
    protected void setupViews() {
        emptyView = findViewById(R.id.empty_view);
        // A tap opens the album's songs by id; a long press opens the context menu built in
        // onCreateContextMenu.
        getListView().setOnItemClickListener(new AlbumViewOnClickListener(this));
        registerForContextMenu(getListView());       
    }

    @Override
    public void onResume() {
        super.onResume();

        // registerReceiver returns the pending sticky intent, if any, and also delivers it to the
        // receiver. A non-null result means the receiver will bind the list itself.
        Intent result = registerReceiver(myMusicSyncedReceiver,
                new IntentFilter("com.quadetia.android.action.MY_MUSIC_CURSOR_READY"));
        // With no sticky broadcast pending, a cursor that was already loaded is bound here, so
        // returning to the screen still shows albums.
        if (result == null && MyMusic.cursorController.getAlbumsCursor() != null) {
            Cursor cursor = MyMusic.cursorController.getAlbumsCursor();
            if (getListAdapter() != null) {
                ((AlbumCursorAdapter) getListAdapter()).changeCursor(cursor);
            } else {
                setListAdapter(new AlbumCursorAdapter(this, cursor, isOffline));
            }
            
            gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
              
            if (getListAdapter().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
        
        registerReceiver(myMusicRefreshReceiver, new IntentFilter("com.quadetia.android.action.MY_MUSIC_REFRESHING"));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(myMusicSyncedReceiver);
        unregisterReceiver(myMusicRefreshReceiver);
        
        // Saved after the receivers are unregistered; the next "cursor ready" delivery scrolls
        // back to it.
        listPosition = getListView().getFirstVisiblePosition();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending event from firing while the screen is not visible.
        gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every open, so items are never duplicated.
        menu.clear();
        menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing).setIcon(R.drawable.menu_now_playing);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.menu_refresh);
        
        return true;
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HOME:
                startActivity(new HomeIntent(this));
                break;

            case MENU_NOW_PLAYING:
                Intent intent = new Intent(this,NowPlaying.class);

                startActivity(intent);
                break;

            // Starts a forced library sync in SyncService.
            case MENU_REFRESH:
                Intent i = new Intent(this, SyncService.class);
                i.putExtra("syncServiceCommand", "libSync");
                i.putExtra("libForceSync", true);
                startService(i);
                break;
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == LOADING_SONGS_DIALOG) {
            FixedProgressDialog progressDialog = new FixedProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.playlist_loading_songs));
            // Cancelling the dialog cancels the loader; the loader's onCancelled then dismisses
            // the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (loadAlbumSongsTask != null) {
                        loadAlbumSongsTask.cancel(true);
                    }
                }
                
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clear();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows are AlbumViews created by the adapter's newView, so the long-pressed view carries
        // its Album.
        Album album = ((AlbumView) info.targetView).getAlbum();
        
        menu.setHeaderTitle(album.getArtistName() + " - " + album.getAlbumName());
        // Item ids 0, 1, 2, 9 and 6 are the cases handled in onContextItemSelected.
        menu.add(0, 0, 0, R.string.play_now);
        menu.add(0, 1, 0, R.string.play_next);
        menu.add(0, 2, 0, R.string.play_last);
        menu.add(0, 9, 0, R.string.view_album_songs);
        MenuItem share = menu.add(0, 6, 0, R.string.share_album);
        if (isOffline) {
            share.setEnabled(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = false;
        Album album = ((AlbumView) info.targetView).getAlbum();

        // In FREE mode the three play actions are blocked; viewing songs and sharing are not.
        boolean isLocked = ApplicationState.Mode.FREE.equals(ApplicationState.getMode());

        switch (item.getItemId()) {
            case 0: 
                if (isLocked) {
                    // An expired trial or too many plays shows dialog 4; any other trial state
                    // shows dialog 3. Both ids go to the superclass's onCreateDialog.
                    TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(4);
                    } else {
                        showDialog(3);
                    }
                    handled = true;
                } else {
                    // Songs already on the Album are used at once. Otherwise the task loads them,
                    // stores them on this Album through setSongs, and then runs the same action.
                    if (album.hasSongs()) {
                        playSongs(album.getSongs());
                        handled = true;
                    } else {
                        loadAlbumSongsTask = new LoadAlbumSongsTask(PostExecuteAction.PLAY);
                        loadAlbumSongsTask.execute(album); 
                        handled = true;
                    }
                }
                break;

            case 1: 
                if (isLocked) {
                    TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(4);
                    } else {
                        showDialog(3);
                    }
                    handled = true;
                } else {
                    if (album.hasSongs()) {
                        playSongsNext(album.getSongs());
                        handled = true;
                    } else {
                        loadAlbumSongsTask = new LoadAlbumSongsTask(PostExecuteAction.PLAY_NEXT);
                        loadAlbumSongsTask.execute(album);                       
                        handled = true;
                    }   
                }
                break;

            case 2: 
                if (isLocked) {
                    TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
                    if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
                        showDialog(4);
                    } else {
                        showDialog(3);
                    }
                    handled = true;
                } else {
                    if (album.hasSongs()) {
                        playSongsLast(album.getSongs());
                        handled = true;
                    } else {
                        loadAlbumSongsTask = new LoadAlbumSongsTask(PostExecuteAction.PLAY_LAST);
                        loadAlbumSongsTask.execute(album);     
                        handled = true;
                    }  
                }
                break;

            case 9: 
                if (album.hasSongs()) {
                    viewAlbumSongs(album.getSongs());
                    handled = true;
                } else {
                    loadAlbumSongsTask = new LoadAlbumSongsTask(PostExecuteAction.VIEW);
                    loadAlbumSongsTask.execute(album);
                    handled = true;
                }
                break;
            case 6:
                // Sharing is launched with no history and no animation, and the whole Album is
                // passed as an extra.
                Intent intent = new Intent(this, ShareHandler.class);
                intent.putExtra("album_extra", album);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Only the offline flag changes here; the share item reads it the next time the context menu
     * is built.
     */
    @Override
    public void onConnectionEstablished() {
        isOffline = false;
    }
    
    @Override
    public void onConnectionLost() {
        isOffline = true;
    }

    /**
     * The cast requires the list to be an ArrayList. songs.get(0) throws on an empty list, so this
     * expects at least one song. It queues the whole album and then opens NowPlaying on the first
     * track.
     */
    private void playSongs(List<Song> songs) {
        Intent intent = new Intent(this, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        intent.putExtra("command", "play");
        intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) songs);
        this.startService(intent);
        
        Intent nowPlayingIntent = new Intent(this, NowPlaying.class);
        nowPlayingIntent.putExtra("songExtra", songs.get(0));
        startActivity(nowPlayingIntent);
    }

    /**
     * Sends the same extras as playSongs with the "playNext" command, and opens no screen.
     */
    private void playSongsNext(List<Song> songs) {
        Intent intent = new Intent(this, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        intent.putExtra("command", "playNext");
        intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) songs);
        this.startService(intent);
    }

    private void playSongsLast(List<Song> songs) {
        Intent intent = new Intent(this, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        intent.putExtra("command", "playLast");
        intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) songs);
        this.startService(intent);
    }

    /**
     * Passes the loaded songs directly, whereas a row tap passes only the album id.
     */
    private void viewAlbumSongs(List<Song> songs) {
        Intent intent = new Intent(this, SongListActivity.class);
        intent.putParcelableArrayListExtra("songExtra", (ArrayList<Song>) songs);
        startActivity(intent);
    }

    /**
     * Action the loader performs after its fetch; onPostExecute maps each value to the helper with
     * the matching name.
     */
    private static enum PostExecuteAction {
        PLAY,
        PLAY_NEXT,
        PLAY_LAST,
        VIEW,
        DOWNLOAD;
    }


    /**
     * Binds each album row from the cursor and supplies fast-scroll sections through an
     * AlphabetIndexer on cursor column 2.
     */
    private class AlbumCursorAdapter extends CursorAdapter implements SectionIndexer {

        private boolean isFling;
        private ListView listView;
        /**
         * Section labels: a space, then "#", then A to Z. AlphabetIndexer expects the cursor to be
         * sorted on the indexed column.
         */
        private String alphabet = " #ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private Context context;
        private AlphabetIndexer indexer;

        public AlbumCursorAdapter(Context context, Cursor c, final boolean isOffline) {
            super(context, c);
            this.context = context;
            
            // The indexer keeps its own cursor reference, which changeCursor keeps current.
            indexer = new AlphabetIndexer(c, 2, alphabet);
        }

        /**
         * Builds a new Album from the current cursor row on each bind; isFling lets AlbumView skip
         * art while the list is flinging.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((AlbumView) view).convert(new AlbumFactory().build(cursor), isFling);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	// The adapter has no list at construction, so the scroll listener is attached from the
        	// parent on the first newView.
        	if (listView == null){
                listView = (ListView) parent;
                listView.setOnScrollListener(new ScrollListener());
        	}            
            return new AlbumView(context).convert(new AlbumFactory().build(cursor), isFling);
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            
            indexer.setCursor(cursor);
        }

        private class ScrollListener implements AbsListView.OnScrollListener {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            /**
             * Tracks flinging so rows bound mid-fling are redrawn with art once scrolling stops.
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isFling = false;
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Rows bound while flinging got no art, so they are bound again.
                        if (isFling) {
                            notifyDataSetChanged();
                        }
                        isFling = false;
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isFling = true;
                        break;
                }
            }
        }

		/**
		 * Section lookups delegate to the indexer, so their results follow the current cursor and
		 * the section labels above.
		 */
		@Override
		public int getPositionForSection(int section) {
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
            Object[] indexable = indexer.getSections();
			return indexable;
		}

    }
    
    /**
     * Opens SongListActivity for the tapped album by id, and marks it as coming from the user's
     * library.
     */
    private class AlbumViewOnClickListener implements android.widget.AdapterView.OnItemClickListener {

        /**
         * The context argument is ignored; the listener uses the outer activity.
         */
        public AlbumViewOnClickListener(Context context) {}

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Album album = ((AlbumView) view).getAlbum(); 
            
            Intent intent = new Intent(MyMusicAlbums.this, SongListActivity.class);
            intent.putExtra("album_id_extra", album.getAlbumId());
            intent.putExtra("isMyMusicExtra", true);
            MyMusicAlbums.this.startActivity(intent);
        }
    }
    
    
    /**
     * Loads one album's songs off the main thread, then runs its PostExecuteAction on the main
     * thread, or shows a toast on failure.
     */
    private class LoadAlbumSongsTask extends AsyncTask<Album, Void, List<Song>> {
        private PostExecuteAction action;
        private Album album;
        private Exception exception;
        
        public LoadAlbumSongsTask(PostExecuteAction action) {
        	this.action = action;
        }
        
        @Override
        public void onPreExecute() {
            showDialog(LOADING_SONGS_DIALOG);
        }
        
        @Override
        protected synchronized List<Song> doInBackground(Album... params) {
            // Kept so the loaded songs can be stored on the same Album the menu used.
            album = params[0];
            List<Song> songs = null;
            try {
                songs = MyMusicController.getInstance().getLibraryAlbumSongsList(MyMusicAlbums.this, params[0].getAlbumId(), isOffline);
                album.setSongs(songs);
            } catch (Exception e) {
                // The exception is not rethrown; it is kept so onPostExecute shows an error toast
                // instead of acting on a null list.
                exception = e;
                songs = null;
            }
            return songs;
        }
        
        @Override
        protected synchronized void onPostExecute(List<Song> songs) {
            // Dismissed through the static reference rather than this.dismissDialog.
            CURRENT_ACTIVITY.dismissDialog(LOADING_SONGS_DIALOG);
            
            if (exception != null) {
                Toast.makeText(MyMusicAlbums.this, R.string.error_loading_songs, Toast.LENGTH_LONG).show();
            } else {                
                switch (action) {
                    case PLAY:
                        playSongs(songs);
                        break;
                    case PLAY_NEXT:
                        playSongsNext(songs);
                        break;
                    case PLAY_LAST:
                        playSongsLast(songs);
                        break;
                    case VIEW:
                        viewAlbumSongs(songs);
                        break;
                }
            }
        }
        
        @Override
        protected void onCancelled() {
            dismissDialog(LOADING_SONGS_DIALOG);
        }
    }
}
