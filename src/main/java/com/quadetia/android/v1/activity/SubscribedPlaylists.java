/*
 * Shows the user's subscribed playlists in a list backed by a cursor, sortable by date added or by
 * name, and runs playback, sharing, download and unsubscribe actions on a long-pressed playlist.
 * onStart registers a receiver for sync-result broadcasts and then either starts SyncService or
 * loads the cursor at once. SetAdapterTask and SortTask query PlaylistsController off the UI
 * thread and swap the resulting cursor into the list adapter. Play, queue, view and download
 * actions first go through LoadSongsForMenuTask when a playlist is out of date or has no songs,
 * and then hand the songs to QueueService, NowPlaying, PlaylistSongsActivity or DownloadService.
 * The task fields are static, a running task of the same kind is cancelled before a new one
 * starts, and sortType and isOffline are read by the handlers, menus and tasks alike.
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
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SubscribedPlaylistCursorAdapter;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.listener.PlaylistViewOnClickListener;
import com.quadetia.android.v1.model.HomeIntent;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.view.PlaylistView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribedPlaylists extends GSListActivity {

	// =========================
	// Static Members
	// =========================
	
	// Application
	private static Activity CURRENT_ACTIVITY;
	
	// Request codes
	private static final int UPDATE_FROM_CURSOR = 1;
	
	// Menu options
	private static final int MENU_HOME = 0;
	private static final int MENU_NOW_PLAYING = 1;
	private static final int MENU_REFRESH = 2;
		
	// Save instance
	private static final String SELECTED_SORT = "selected_sort";
	
	// Handler messages
	private static final int GUTS_LOADING_SCREEN_MESSAGE = 16;

	// Dialogs
	private static final int LOADING_SONGS_DIALOG = 0;
	/**
	 * Shown from the context menu when free mode's trial is expired or out of plays;
	 * onCreateDialog here only builds LOADING_SONGS_DIALOG, so this id falls through to
	 * super.onCreateDialog.
	 */
	private static final int SUBSCRIPTION_REQUIRED_DIALOG = 4;
	
	// AsyncTasks
	private static LoadSongsForMenuTask loadSongsForMenuTask;
	/**
	 * Static, so it is shared across instances; the sync receiver, onStart, onActivityResult, sort
	 * and both connection callbacks each cancel it and replace it.
	 */
	private static SetAdapterTask setAdapterTask;
	/**
	 * Replaced on every sort change; a cancelled run closes its cursor in onCancelled.
	 */
	private static SortTask sortTask;
	
	
	// ========================
	// Instance members
	// ========================
	
	// Views
	private View emptyView;
	/**
	 * The title and message get offline or online wording just before the empty view is made
	 * visible.
	 */
	private TextView emptyViewTitle;
	private TextView emptyViewMessage;
	private Button dateSortButton;
	private Button nameSortButton;
	private ImageButton newPlaylistButton;
	
	// Sort Types
	private int sortType;
	
	// Application states
	private ApplicationState.Mode mode;
	/**
	 * The loading-screen message is posted with a 1000 ms delay from onStart and from Refresh, and
	 * SetAdapterTask.onPostExecute and onStop remove it, so the event is tracked only when a load
	 * is still pending after one second.
	 */
	private final Handler gutsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUTS_LOADING_SCREEN_MESSAGE:
				guts.optTrackEvent(SubscribedPlaylists.this.getString(R.string.guts_loading_screen_visible));
				break;
			}
		}
	};
	
	// Receiver for sync playlists
	private final BroadcastReceiver playlistsSyncdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Remove sticky so we do not get all the sync messages
			SubscribedPlaylists.this.removeStickyBroadcast(intent);
			
			// Check to make sure it worked
			if (intent.getBooleanExtra("success", false)) {
				// A successful sync means the database holds fresh rows, so the cursor is reloaded
				// with the current sort.
				if (setAdapterTask != null) setAdapterTask.cancel(true);
				
				setAdapterTask = new SetAdapterTask();
				setAdapterTask.execute(SubscribedPlaylists.this.sortType);
				
			// Error syncing...make sure there is no data
			} else {	
				
				// On a failed sync nothing new is loaded; only the empty view is shown, with
				// wording chosen by the current connection state.
				if (isOffline) {
					emptyViewTitle.setText(R.string.no_subscribed_playlists_offline);
					emptyViewMessage.setText(R.string.no_subscribed_playlists_offline_message);
				} else {
					emptyViewTitle.setText(R.string.no_subscribed_playlists);
					emptyViewMessage.setText(R.string.no_subscribed_playlists_message);
				}
				
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Set from ApplicationState in onCreate and flipped by onConnectionLost and
	 * onConnectionEstablished; it picks the offline query, hides Refresh and disables some context
	 * items.
	 */
	private boolean isOffline = false;
	
	// ========================
	// Overriden Activity methods
	// ========================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so LoadSongsForMenuTask and the TrialModel lookups reach
		// the most recently created instance.
		CURRENT_ACTIVITY = this;
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.subscribed_playlists_activity);
		
		// Application state
		isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
		// Must be read before setupViews, which selects a sort button from sortType; the default
		// is SORT_DATE_ADDED.
		sortType = prefs.getInt(getString(R.string.prefs_subscribed_playlists_sort), PlaylistsController.SORT_DATE_ADDED);
		
		setupViews();
		
		// A plain tap is handled by the listener; long-press goes through the context menu
		// registered next.
		getListView().setOnItemClickListener(new PlaylistViewOnClickListener(this));
		registerForContextMenu(getListView());
		
		// Check if we have a retained instance
		Object retained = getLastNonConfigurationInstance();
		// The retained map from onRetainNonConfigurationInstance carries the sort across a
		// configuration change; restoring runs after setupViews because it toggles the sort
		// buttons.
		if (retained != null) {
			restoreConfigurationInstance(retained);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-read on every resume because the context menu decides between trial checks and
		// playback from this value.
		mode = ApplicationState.getMode();
	}
	
	@Override
	protected void setupViews() {
		emptyView = findViewById(R.id.empty_view);
		emptyViewTitle = (TextView) findViewById(R.id.empty_title);
		emptyViewMessage = (TextView) findViewById(R.id.empty_message);
		
		dateSortButton = (Button) findViewById(R.id.date_sort_button);
		// Tapping the button that is already selected does nothing, so no repeated query runs.
		dateSortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!dateSortButton.isSelected()) {
					sortType = PlaylistsController.SORT_DATE_ADDED;
					sort(PlaylistsController.SORT_DATE_ADDED);
					dateSortButton.setSelected(true);
					nameSortButton.setSelected(false);
				}
			}
		});
		nameSortButton = (Button) findViewById(R.id.name_sort_button);
		nameSortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!nameSortButton.isSelected()) {
					sortType = PlaylistsController.SORT_PLAYLIST_NAME;
					sort(PlaylistsController.SORT_PLAYLIST_NAME);
					dateSortButton.setSelected(false);
					nameSortButton.setSelected(true);
				}
			}
		});
		// The button is looked up only so it can be hidden.
		newPlaylistButton = (ImageButton) findViewById(R.id.new_playlist_button);
		
		// Hide the new playlist button
		newPlaylistButton.setVisibility(View.GONE);
		
		// Any value other than SORT_DATE_ADDED selects the name button.
		if (sortType == PlaylistsController.SORT_DATE_ADDED) {
			dateSortButton.setSelected(true);
		} else {
			nameSortButton.setSelected(true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		guts.attach(this);
		guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "subscribedPlaylists"));
		// Starts the one-second loading-screen timer that a finished SetAdapterTask cancels.
		gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000L);
		
		// Register the reciever for syncing subscribed playlists     
		Intent lastBroadcast = this.registerReceiver(playlistsSyncdReceiver, new IntentFilter("com.quadetia.android.action.SUBSCRIBED_PLAYLISTS_SYNC_RESULT"));
		
		// A sticky result also reaches the receiver; only sync again if it failed
		if (lastBroadcast != null) {
			// A sticky result is also delivered to the receiver, which handles success; here a new
			// sync starts only after a failed one, and only while online.
			if (!lastBroadcast.getBooleanExtra("success", false) && !isOffline) {
				Intent intent = new Intent(this, SyncService.class);
				intent.putExtra("syncServiceCommand", "subscribedPlaylistsSync");	
				this.startService(intent);
			}
			
		// No sticky and playlists are are not loaded start the sync service
		} else {
			// The flag in prefs records that subscribed playlists were loaded before; if they were
			// not and the device is online, a sync is started and its result arrives through the
			// receiver.
			if (!prefs.getBoolean(this.getString(R.string.prefs_subscribed_playlists_are_loaded), false) && !isOffline) {
				Intent intent = new Intent(this, SyncService.class);
				intent.putExtra("syncServiceCommand", "subscribedPlaylistsSync");	
				this.startService(intent);
				
			// No sticky but playlists are already loaded...so just set the adapter
			} else {
				// Already loaded, or offline: query the database directly with the current sort.
				if (setAdapterTask != null) setAdapterTask.cancel(true);

				setAdapterTask = new SetAdapterTask();
				setAdapterTask.execute(sortType);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Pairs with the registration in onStart; the receiver is only active between onStart and
		// onStop.
		this.unregisterReceiver(playlistsSyncdReceiver);
		gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
		guts.removeContextValue(getString(R.string.guts_current_page_type));
		guts.detach(this);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Only LOADING_SONGS_DIALOG (id 0) is built here; LoadSongsForMenuTask shows and dismisses
		// it by the literal 0.
		Dialog dialog = null;
		switch (id) {
		case LOADING_SONGS_DIALOG:
			FixedProgressDialog progressDialog = new FixedProgressDialog(SubscribedPlaylists.this);
			dialog = progressDialog;
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.playlist_loading_songs));
			// Cancelling the progress dialog cancels the song load, so its onPostExecute does not
			// run and the chosen action is dropped.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					loadSongsForMenuTask.cancel(true);
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
	    return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// PlaylistTasks is started with this request code for unsubscribing; RESULT_OK reloads the
		// cursor so the list reflects the change.
		if (requestCode == UPDATE_FROM_CURSOR && resultCode == Activity.RESULT_OK) {
			if (setAdapterTask != null) setAdapterTask.cancel(true);

			setAdapterTask = new SetAdapterTask();
			setAdapterTask.execute(sortType);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the sort survives a configuration change; the cursor is queried again in onStart.
		Map<String, Object> info = new HashMap<String, Object>();
		
		info.put(SELECTED_SORT, sortType);
		
		return info;
	}
	
	protected void restoreConfigurationInstance(Object data) {
		// Anything that is not a HashMap is ignored; an unknown sort value is kept in sortType but
		// leaves the buttons as setupViews set them.
		if (data instanceof HashMap) {
			Map info = (HashMap<String, Object>) data;
			
			if (info.containsKey(SELECTED_SORT)) {
				sortType = ((Integer) info.get(SELECTED_SORT)).intValue();
				switch (sortType) {
				case PlaylistsController.SORT_DATE_ADDED:
					sortType = PlaylistsController.SORT_DATE_ADDED;
					dateSortButton.setSelected(true);
					nameSortButton.setSelected(false);
					break;
				case PlaylistsController.SORT_PLAYLIST_NAME:
					sortType = PlaylistsController.SORT_PLAYLIST_NAME;
					dateSortButton.setSelected(false);
					nameSortButton.setSelected(true);
					break;
				}
			}
		}
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu opens, so the items are rebuilt from
        // scratch and Refresh follows the current isOffline.
        menu.clear();
        menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing).setIcon(R.drawable.menu_now_playing);
        if (!isOffline) menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.menu_refresh);
        
        // Removed again in onOptionsMenuClosed.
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
        switch (item.getItemId()) {
            
        case MENU_HOME:
        	startActivity(new HomeIntent(this));
        	break;
        	
        case MENU_NOW_PLAYING:
        	Intent nowPlayingIntent = new Intent(this, NowPlaying.class);
        	startActivity(nowPlayingIntent);
        	break;
        	
    	case MENU_REFRESH:
    		// Refresh restarts the one-second loading timer because the list is cleared and
    		// reloaded after the sync.
    		gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000L);
    		refreshPlaylists(); 
    		break;
        }
        return true;
    }
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		
        // Inflate menu
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row must be a PlaylistView; onContextItemSelected reads the playlist
        // the same way.
        Playlist playlist = ((PlaylistView) info.targetView).getPlaylist();
        menu.setHeaderTitle(playlist.getPlaylistName());
        // The item ids 0, 1, 2, 6, 5 and 10 are the cases matched in onContextItemSelected.
        menu.add(0, 0, 0, R.string.play_now);
        menu.add(0, 1, 0, R.string.play_next);
        menu.add(0, 2, 0, R.string.play_last);
        MenuItem share = menu.add(0, 6, 0, R.string.share_playlist);
        MenuItem offlineOption = menu.add(0, 5, 0, this.getString(R.string.add_all_songs_to_offline));
        MenuItem unsubscribed = menu.add(0, 10, 0, R.string.unsubscribe_to_playlist);
        // Offline, share, unsubscribe and download are disabled, while the three play items stay
        // enabled.
        if (isOffline) {
        	share.setEnabled(false);
        	unsubscribed.setEnabled(false);
        	offlineOption.setEnabled(false);
        }
        
        guts.addContextValue(new ValuePair(getString(R.string.guts_context_menu_is_open), true));
	}
        
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		guts.removeContextValue(getString(R.string.guts_context_menu_is_open));
	}
	
	private void playPlaylist(Playlist playlist) {
		// An empty song list only produces a toast; nothing is queued.
		if (playlist.getSongs().size() == 0) {
			Toast.makeText(this, SubscribedPlaylists.this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		
		} else {
			// QueueService gets the play command with both the playlist and its songs; the cast
			// requires getSongs to return an ArrayList at runtime.
			Intent intent = new Intent(this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "play");
			intent.putExtra("playlist_parcel", playlist);
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlist.getSongs());
			this.startService(intent);
			
			// The size check above guarantees that get(0) has an element; NowPlaying opens on the
			// first song.
			Intent nowPlayingIntent = new Intent(this, NowPlaying.class);
			nowPlayingIntent.putExtra("playlist_parcel", playlist);
			nowPlayingIntent.putExtra("songExtra", (Parcelable) playlist.getSongs().get(0));
			startActivity(nowPlayingIntent);
		}
	}
	
	/**
	 * Same as playPlaylist except the command is playNext and NowPlaying is not opened.
	 */
	private void playPlaylistNext(Playlist playlist) {
		if (playlist.getSongs().size() == 0) {
			Toast.makeText(this, SubscribedPlaylists.this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		
		} else {
			Intent intent = new Intent(SubscribedPlaylists.this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "playNext");
			intent.putExtra("playlist_parcel", playlist);
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlist.getSongs());
			SubscribedPlaylists.this.startService(intent);
		}
	}
	
	/**
	 * Same as playPlaylistNext but with the playLast command.
	 */
	private void playPlaylistLast(Playlist playlist) {
		if (playlist.getSongs().size() == 0) {
			Toast.makeText(this, SubscribedPlaylists.this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		
		} else {
			Intent intent = new Intent(this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "playLast");
			intent.putExtra("playlist_parcel", playlist);
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList<Song>) playlist.getSongs());
			SubscribedPlaylists.this.startService(intent);
		}
	}
	
	/**
	 * Opens the songs screen with whatever songs the playlist holds, with no empty check.
	 */
	private void viewPlaylistSongs(Playlist playlist) {
		Intent intent = new Intent(this, PlaylistSongsActivity.class);
		intent.putExtra("playlist_parcel", playlist);
		intent.putParcelableArrayListExtra("songExtra", (ArrayList<Song>) playlist.getSongs());
		this.startActivity(intent);
	}
	
	/**
	 * DownloadService is told by a command string to start downloading the whole playlist.
	 */
	private void downloadPlaylist(Playlist playlist) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdStartPlaylist");
		intent.putExtra("playlist_parcel", (Parcelable)playlist);
		SubscribedPlaylists.this.startService(intent);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The menu info still refers to the row that was long-pressed when the menu was built.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Playlist playlist = ((PlaylistView) info.targetView).getPlaylist();
            
        boolean used = false;
        switch (item.getItemId()) {
    	case 0: // Play now

    		// In free mode nothing plays: an expired or plays-exceeded trial shows the
    		// subscription dialog, and any other trial state shows dialog 3.
    		if (ApplicationState.Mode.FREE.equals(mode)) {
    			TrialModel trial = TrialModel.getInstance(CURRENT_ACTIVITY);
    			TrialModel.TrialState state = trial.getTrialState();
    			if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
    				SubscribedPlaylists.this.showDialog(SUBSCRIPTION_REQUIRED_DIALOG);
    			} else SubscribedPlaylists.this.showDialog(3);

    		} else {
    			// Stale or empty playlists are loaded first; LoadSongsForMenuTask then repeats
    			// this action by the item id.
    			if (playlist.isOutOfDate() || !(playlist.hasSongs())) {
	    			if (loadSongsForMenuTask != null) loadSongsForMenuTask.cancel(true);
	    			loadSongsForMenuTask = new LoadSongsForMenuTask(item, isOffline);
	        		loadSongsForMenuTask.execute(playlist);
	    		} else {
	    			playPlaylist(playlist);
	    		}
    		}
    		used = true;
    		break;
    		
    	case 1: // Play next

    		if (ApplicationState.Mode.FREE.equals(mode)) {
    			TrialModel trial = TrialModel.getInstance(CURRENT_ACTIVITY);
    			TrialModel.TrialState state = trial.getTrialState();
    			if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
    				SubscribedPlaylists.this.showDialog(SUBSCRIPTION_REQUIRED_DIALOG);
    			} else SubscribedPlaylists.this.showDialog(3);

    		} else {
    			if (playlist.isOutOfDate() || !(playlist.hasSongs())) {
    				if (loadSongsForMenuTask != null) loadSongsForMenuTask.cancel(true);
	    			loadSongsForMenuTask = new LoadSongsForMenuTask(item, isOffline);
	        		loadSongsForMenuTask.execute(playlist);
	    		} else {
	    			playPlaylistNext(playlist);
	    		}
    		}
    		used = true;
    		break;
    		
    	case 2: // Play last

    		if (ApplicationState.Mode.FREE.equals(mode)) {
    			TrialModel trial = TrialModel.getInstance(CURRENT_ACTIVITY);
    			TrialModel.TrialState state = trial.getTrialState();
    			if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
    				SubscribedPlaylists.this.showDialog(SUBSCRIPTION_REQUIRED_DIALOG);
    			} else SubscribedPlaylists.this.showDialog(3);

    		} else {
    			if (playlist.isOutOfDate() || !(playlist.hasSongs())) {
	    			if (loadSongsForMenuTask != null) loadSongsForMenuTask.cancel(true);
	    			loadSongsForMenuTask = new LoadSongsForMenuTask(item, isOffline);
	        		loadSongsForMenuTask.execute(playlist);
	    		} else {
	    			playPlaylistLast(playlist);
	    		}
    		}
    		used = true;
    		break;
    		
    	// Share is not gated by mode or trial state.
    	case 6: // Share
            
            Intent intent = new Intent(SubscribedPlaylists.this, ShareHandler.class);
            intent.putExtra("playlist_parcel", playlist);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
    		used = true;
    		break;
    		
    	case 10: // Unsubscribe from playlist
    		
    		// NO_HISTORY keeps PlaylistTasks off the back stack; its result comes back through
    		// onActivityResult with UPDATE_FROM_CURSOR.
    		Intent intent2 = new Intent(SubscribedPlaylists.this, PlaylistTasks.class);
			intent2.putExtra("playlist_parcel", playlist);
			intent2.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.UNSUBSCRIBE_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			SubscribedPlaylists.this.startActivityForResult(intent2, UPDATE_FROM_CURSOR);
			
			used = true;
			break;
			
    	case 9: // View playlist songs
    		
    		// && binds tighter than ||, so this is (fresh and has songs) or offline; offline, the
    		// songs screen opens without loading, even for a stale playlist.
    		if (!playlist.isOutOfDate() && playlist.hasSongs() || isOffline) {
    			viewPlaylistSongs(playlist);
    		} else {
				if (loadSongsForMenuTask != null) loadSongsForMenuTask.cancel(true);
    			loadSongsForMenuTask = new LoadSongsForMenuTask(item, isOffline);
        		loadSongsForMenuTask.execute(playlist);
    		}
    		
    		used = true;
    		break;
    		
    	case 5: // Add to offline
    		
    		if (ApplicationState.Mode.FREE.equals(mode)) {
    			TrialModel trial = TrialModel.getInstance(CURRENT_ACTIVITY);
    			TrialModel.TrialState state = trial.getTrialState();
    			if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
    				SubscribedPlaylists.this.showDialog(SUBSCRIPTION_REQUIRED_DIALOG);
    			} else SubscribedPlaylists.this.showDialog(3);

    		} else {
    			// Download follows the same free-mode and stale-playlist checks as the play
    			// actions.
    			if (playlist.isOutOfDate() || !(playlist.hasSongs())) {
    				if (loadSongsForMenuTask != null) loadSongsForMenuTask.cancel(true);
	    			loadSongsForMenuTask = new LoadSongsForMenuTask(item, isOffline);
	        		loadSongsForMenuTask.execute(playlist);
	    		} else {
	    			downloadPlaylist(playlist);
	    		}
    		}
    		
    		used = true;
    		break;
        }
        // Ids not matched above return false.
        return used;
	}
	
	private void refreshPlaylists() {
		// The adapter is cleared so the list empties while SyncService runs; the receiver reloads
		// the cursor when the sync result arrives.
		PlaylistsController.getInstance().refreshSubscribedPlaylistSongs();
		setListAdapter(null);	
		
		Intent intent = new Intent(this, SyncService.class);
		intent.putExtra("syncServiceCommand", "subscribedPlaylistsSync");
		startService(intent);
	}
	
	/**
	 * Stores the sort, cancels any running SortTask and, if a SetAdapterTask has not finished,
	 * restarts it with the new sort so it cannot apply the old one; SortTask then saves and
	 * applies the sort.
	 */
	private void sort(int orderBy) {
		sortType = orderBy;
		if (sortTask != null) sortTask.cancel(true);
		if (setAdapterTask != null && setAdapterTask.getStatus() != AsyncTask.Status.FINISHED) {
			setAdapterTask.cancel(true);
			setAdapterTask = new SetAdapterTask();
			setAdapterTask.execute(sortType);
		}
		sortTask = new SortTask();
		sortTask.execute(sortType);
		// The tracked value is byDate for SORT_DATE_ADDED and byName for any other sort.
		guts.optTrackEvent(getString(R.string.guts_sort_changed), new ValuePair("sortType", orderBy == PlaylistsController.SORT_DATE_ADDED ? "byDate" : "byName"));
	}
	
	@Override
	public void onConnectionLost() {
		// Reloads only on an online-to-offline change; repeated calls while offline do nothing.
		boolean previousState = isOffline;
		isOffline = true;
		
		if (!previousState) {
			if (setAdapterTask != null) setAdapterTask.cancel(true);

			setAdapterTask = new SetAdapterTask();
			setAdapterTask.execute(sortType);
		}
	}
	
	@Override
	public void onConnectionEstablished() {
		// Reloads only on an offline-to-online change, so the online query replaces the offline
		// one.
		boolean previousState = isOffline;
		isOffline = false;
		
		if (previousState) {
			if (setAdapterTask != null) setAdapterTask.cancel(true);

			setAdapterTask = new SetAdapterTask();
			setAdapterTask.execute(sortType);
		}
	}
	
	// ========================
	// AsyncTasks
	// ========================
	
	public class SetAdapterTask extends AsyncTask<Integer, Void, Cursor> {
		
		@Override
		protected void onPreExecute() {
			// The empty view is hidden while the query runs and set again in onPostExecute.
			emptyView.setVisibility(View.GONE);		
		}
		
		@Override
		protected Cursor doInBackground(Integer... sortType) {
			// The parameter array shadows the field of the same name; element 0 is the sort passed
			// to execute.
			return PlaylistsController.getInstance().getSubscribedPlaylists(SubscribedPlaylists.this, sortType[0], isOffline);
		}
		
		/**
		 * A cancelled run never reaches onPostExecute, so its cursor is closed here.
		 */
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) cursor.close();
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {
			
			// The new cursor is managed by the activity before the old one is released.
			SubscribedPlaylists.this.startManagingCursor(cursor); 
	        
	        // With an existing CursorAdapter the old cursor stops being managed and changeCursor
	        // swaps in the new one; a new adapter is created on first load or after
	        // refreshPlaylists cleared it.
	        if (SubscribedPlaylists.this.getListAdapter() != null && SubscribedPlaylists.this.getListAdapter() instanceof CursorAdapter) {
	        	SubscribedPlaylists.this.stopManagingCursor(((CursorAdapter) SubscribedPlaylists.this.getListAdapter()).getCursor());
	        	((CursorAdapter) SubscribedPlaylists.this.getListAdapter()).changeCursor(cursor);
	        	
	        } else {
	        	SubscribedPlaylistCursorAdapter adapter = new SubscribedPlaylistCursorAdapter(SubscribedPlaylists.this, cursor);
				SubscribedPlaylists.this.setListAdapter(adapter);
	        }
	        
	        // An empty result shows the empty view with offline or online wording; a non-empty one
	        // makes it INVISIBLE.
	        if (SubscribedPlaylists.this.getListAdapter() == null || SubscribedPlaylists.this.getListAdapter().isEmpty()) {
	        	if (isOffline) {
					emptyViewTitle.setText(R.string.no_subscribed_playlists_offline);
					emptyViewMessage.setText(R.string.no_subscribed_playlists_offline_message);
				} else {
					emptyViewTitle.setText(R.string.no_subscribed_playlists);
					emptyViewMessage.setText(R.string.no_subscribed_playlists_message);
				}
	        	emptyView.setVisibility(View.VISIBLE);
	        } else {
        		emptyView.setVisibility(View.INVISIBLE);
        	}
	        // The load finished, so the pending loading-screen event is dropped.
	        gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
		}
	}
		
	/**
	 * Saves the chosen sort to prefs and re-queries with it; unlike SetAdapterTask it does not
	 * touch the empty view or the loading timer.
	 */
	private class SortTask extends AsyncTask<Integer, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Integer... params) {
			
			// Save the sort
			prefs.edit().putInt(getString(R.string.prefs_subscribed_playlists_sort), params[0]).commit();
			
			// The same query as SetAdapterTask, using isOffline as read on the background thread.
			return PlaylistsController.getInstance().getSubscribedPlaylists(SubscribedPlaylists.this, params[0], isOffline);
		}
		
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) cursor.close();
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {

			SubscribedPlaylists.this.startManagingCursor(cursor);
	        
	        // A non-null adapter is cast to CursorAdapter directly, with no instanceof check.
	        if (SubscribedPlaylists.this.getListAdapter() != null) {
	        	SubscribedPlaylists.this.stopManagingCursor(((CursorAdapter) SubscribedPlaylists.this.getListAdapter()).getCursor());
	        	((CursorAdapter) SubscribedPlaylists.this.getListAdapter()).changeCursor(cursor);
	        	
	        } else {
	        	SubscribedPlaylistCursorAdapter adapter = new SubscribedPlaylistCursorAdapter(SubscribedPlaylists.this, cursor);
				SubscribedPlaylists.this.setListAdapter(adapter);
	        }
		}
	}
	
	/**
	 * Loads a playlist's songs behind the loading dialog and then repeats the context action that
	 * started it.
	 */
	private class LoadSongsForMenuTask extends AsyncTask<Playlist, Void, Playlist> {
		
		private final MenuItem menuItem;
		/**
		 * A snapshot of the outer isOffline taken when the task is created; it shadows the
		 * activity field.
		 */
		private final boolean isOffline;
		/**
		 * Set on the background thread and read in onPostExecute to choose between an error toast
		 * and the action.
		 */
		private Exception exception;
		
		public LoadSongsForMenuTask(MenuItem menuItem, boolean isOffline) {
			this.menuItem = menuItem;
			this.isOffline = isOffline;
		}
		
		@Override
		protected void onPreExecute() {
			// 0 is LOADING_SONGS_DIALOG, whose cancel listener cancels this task.
			SubscribedPlaylists.this.showDialog(0);
		}
		
		@Override
		protected synchronized Playlist doInBackground(Playlist... params) {
			Playlist playlist = params[0];
			// Only out-of-date playlists are fetched into the database; on success the flag is
			// cleared, and on failure the exception is kept and the songs are still read below.
			if (playlist.isOutOfDate()) {
				try {
					PlaylistsController.getInstance().loadPlaylistSongsToDB(SubscribedPlaylists.this, playlist.getPlaylistId());
					playlist.setIsOutOfDate(false);
				} catch (Exception e) {
					exception = e;
				}
			}
			
			// The songs are always built from the database cursor and set on the playlist, so a
			// playlist that is not stale but has no songs just gets a re-read.
			List<Song> songs = new SongFactory().buildAll(PlaylistsController.getInstance().getPlaylistSongsCursor(SubscribedPlaylists.this, playlist.getPlaylistId(), isOffline));
			playlist.setSongs(songs);
			return playlist;
		}
		
		@Override
		protected synchronized void onPostExecute(Playlist playlist) {
			// Dismissed through CURRENT_ACTIVITY, the most recently created instance.
			CURRENT_ACTIVITY.dismissDialog(0);
			
			// Any load failure shows a toast and skips the action, even though songs were read
			// from the database.
			if (exception != null) {
				Toast.makeText(SubscribedPlaylists.this, R.string.error_loading_playlist_songs, Toast.LENGTH_SHORT).show();
				
			} else {
				// The item id from the context menu picks the follow-up; the play helpers again
				// toast when the list is still empty.
				switch (menuItem.getItemId()) {
				case 0: // Play now
					playPlaylist(playlist);
					break;
					
				case 1: // Play next
					playPlaylistNext(playlist);
					break;
					
				case 2: // Play last
					playPlaylistLast(playlist);
					break;
					
				case 9: // View playlist songs
					viewPlaylistSongs(playlist);
					break;
					
				case 5: // Add to offline
					downloadPlaylist(playlist);
					break;
				}
			}
		}
	}
}
