/*
 * Hosts three tab child activities (songs, artists, albums) inside one container and keeps the
 * library cursors they display. SyncMyMusicTask and SortTask query songs, albums and artists
 * cursors through MyMusicController in the background, store them both in this activity and in the
 * static CursorController singleton, then broadcast ACTION_LIBRARY_CURSOR_READY. Broadcast
 * receivers registered in onResume and removed in onPause react to sync results, library changes,
 * library checks and connectivity changes, either reloading the cursors or asking SyncService for
 * a library sync. The selected tab and the song sort order persist in shared preferences, so
 * onCreate restores them.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.model.HomeIntent;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;

import java.util.ArrayList;
import java.util.List;

public class MyMusic extends TrackedActivityGroup {

	public static final String IS_LIBRARY_EXTRA = "isMyMusicExtra";

	/**
	 * Sent when the user picks Refresh, just before the forced sync request to SyncService.
	 */
	public static final String ACTION_LIBRARY_REFRESHING = "com.quadetia.android.action.MY_MUSIC_REFRESHING";
	/**
	 * Sent by both tasks only after all three cursors have been stored in cursorController, with
	 * EXTRA_SONG_ORDER_BY attached.
	 */
	public static final String ACTION_LIBRARY_CURSOR_READY = "com.quadetia.android.action.MY_MUSIC_CURSOR_READY";

	/**
	 * Holds the sort constant that the songs cursor just loaded was queried with.
	 */
	public static final String EXTRA_SONG_ORDER_BY = "extra_song_order_by";


	/**
	 * onOptionsItemSelected switches on the item id alone, so every menu and submenu id here must
	 * stay distinct.
	 */
	private static final int MENU_PLAY_ALL = 6;
	private static final int MENU_SORT = 3;
	private static final int MENU_SORT_SONG_NAME = 4;
	private static final int MENU_SORT_DATE_ADDED = 5;

	private static final int MENU_HOME = 0;
	private static final int MENU_NOW_PLAYING = 1;
	private static final int MENU_REFRESH = 2;

	/**
	 * Replaced in onCreate by the saved sort, or SORT_DATE_ADDED when none is saved; SortTask
	 * updates it, and SyncMyMusicTask reads it.
	 */
	private int orderSongsBy = 0;

	private static Activity CURRENT_ACTIVITY;
	private MyMusicController myMusicController;
	
	private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

	/**
	 * Ids under which the LocalActivityManager keeps each tab's child activity.
	 */
	private static final String ALBUMS_ACTIVITY = "albums_activity";
	private static final String ARTISTS_ACTIVITY = "artists_activity";
	private static final String SONGS_ACTIVITY = "songs_activity";
	
	/**
	 * These values double as the tab index saved under prefs_myMusic_tab_filter and are the only
	 * cases switchActivity handles.
	 */
	private static final int SONGS_FILTER = 0;
	private static final int ARTISTS_FILTER = 1;
	private static final int ALBUMS_FILTER = 2;

	/**
	 * Assigned in onCreate from CursorController.getInstance, so every MyMusic instance shares the
	 * same holder.
	 */
	public static CursorController cursorController;
	private int currentTab;
	private SharedPreferences prefs;
	/**
	 * The activity's own handles on the current cursors; each task replaces them and mirrors the
	 * new ones into cursorController.
	 */
	private Cursor songsCursor;
	private Cursor albumsCursor;
	private Cursor artistsCursor;
	private ViewGroup groupContainer;

	private Button artistsButton;
	private Button albumsButton;
	private Button songsButton;
	
	private View offlineHeader;
	
	private boolean isOffline;

	/**
	 * Non-null while a SyncMyMusicTask is pending or running; startSyncTask uses it to avoid a
	 * second load, and onPostExecute clears it.
	 */
	private SyncMyMusicTask syncMyMusicTask = null;

	/**
	 * Process-wide holder for the latest three library cursors. getInstance rebinds activity on
	 * every call, so that field points at the most recent caller. MyMusic also reads the private
	 * cursor fields directly in onPause and onDestroy.
	 */
	public static class CursorController {
		private static CursorController instance;
		public Activity activity;

		private Cursor songsCursor, artistsCursor, albumsCursor;

		/**
		 * Synchronized so concurrent first calls cannot create two instances.
		 */
		public static synchronized CursorController getInstance(Activity a) {
			if (instance == null)
				instance = new CursorController();
			instance.activity = a;
			return instance;
		}

		public Cursor getSongsCursor() {
			return songsCursor;
		}

		public Cursor getArtistsCursor() {
			return artistsCursor;
		}

		public Cursor getAlbumsCursor() {
			return albumsCursor;
		}

		public void setSongsCursor(Cursor c) {
			songsCursor = c;
		}

		public void setArtistsCursor(Cursor c) {
			artistsCursor = c;
		}

		public void setAlbumsCursor(Cursor c) {
			albumsCursor = c;
		}

		/**
		 * Only drops the references without closing anything; onDestroy closes the cursors before
		 * calling this.
		 */
		public void resetCursors() {
			songsCursor = null;
			artistsCursor = null;
			albumsCursor = null;
		}
	}

	/**
	 * A request made while a load is running is dropped, not queued. For example, a LibChanged
	 * broadcast that arrives during a load does not start a second load.
	 */
	private void startSyncTask() {
		if (syncMyMusicTask == null) {
			syncMyMusicTask = new SyncMyMusicTask();
			syncMyMusicTask.execute();
		}
	}
	
	/**
	 * Receives the sticky library sync result. A completed sync reloads the
	 * library cursors, an incomplete or aborted one starts the sync again.
	 */
	private BroadcastReceiver myMusicSyncedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			//Don't keep this in memory.
			removeStickyBroadcast(intent);
			// Status values other than the three handled here are ignored.
			if(intent.hasExtra("libSyncStatus")) {
				String syncStatus = intent.getStringExtra("libSyncStatus");
				// A finished sync needs no further service call, only a fresh query of the local
				// library.
				if(syncStatus.equals("libStatus.Complete")) {
					startSyncTask();
				} else if(syncStatus.equals("libStatus.Incomplete") || syncStatus.equals("libStatus.Aborted")) {
					// If we are looping and haven't finished then do so again
					Intent i = new Intent(MyMusic.this, SyncService.class);
					i.putExtra("syncServiceCommand", "libSync");
					startService(i);
				}
			}
		}
	};
	
	/**
	 * Reloads the library cursors when the library has changed.
	 */
	private final BroadcastReceiver myMusicStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			startSyncTask();
		}
	};
	
	/**
	 * This is the check status complete broadcast.  We need to look for the
	 * library out of date status so we can sync.
	 */
	private final BroadcastReceiver myMusicStatusCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removing the sticky intent stops the next registration in onResume from receiving
			// this same check result again.
			removeStickyBroadcast(intent);
			
			// Putting the constant first makes a missing or null status compare false; any status
			// other than out of date does nothing.
			if (intent.hasExtra("libCheckStatus") && "libStatus.OutOfDate".equals(intent.getStringExtra("libCheckStatus"))) {
				Intent i = new Intent(MyMusic.this, SyncService.class);
				i.putExtra("syncServiceCommand", "libSync");
				startService(i);
			}
		}
	};
	
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so an intent without it counts as connected and hides
            // the offline header.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            	onConnectionLost();
            } else {
            	onConnectionEstablished();
            }
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CURRENT_ACTIVITY = this;

		// Read before the first cursor load, because the tasks pass this flag to every
		// MyMusicController query.
		isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_music);

		
		// Rebinds the shared holder's activity to this new instance.
		cursorController = CursorController.getInstance(this);

		myMusicController = MyMusicController.getInstance();

		prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
		// With no saved sort, songs are ordered by date added.
		orderSongsBy = prefs.getInt(getString(R.string.prefs_myMusic_songs_sort), MyMusicController.SORT_DATE_ADDED);

		setupViews();

		albumsButton.setBackgroundResource(R.drawable.search_mid_adjacent_button);
		songsButton.setBackgroundResource(R.drawable.search_right_button);

		// Defaults to the songs tab the first time.
		currentTab = prefs.getInt(getString(R.string.prefs_myMusic_tab_filter), SONGS_FILTER);

		if (currentTab == SONGS_FILTER) {
			songsButton.setSelected(true);
		} else if (currentTab == ARTISTS_FILTER) {
			artistsButton.setSelected(true);
		} else if (currentTab == ALBUMS_FILTER) {
			albumsButton.setSelected(true);
		}

		// Also writes the tab back to preferences.
		switchActivity(currentTab);

	}

	@Override
	public void onResume() {
		// registerReceiver returns the current sticky SyncResult and also delivers it to
		// myMusicSyncedReceiver, so when one exists this method leaves the sync or reload decision
		// to that receiver.
		super.onResume();
		
		// The sticky sync result intent
		Intent sticky = registerReceiver(
				myMusicSyncedReceiver,
				new IntentFilter(
						"com.quadetia.android.action.SyncResult")
		);
		// No pending sync result, so sync or load the library
		if (sticky == null) {
			// Do we need to sync
			if(!prefs.getBoolean(getString(R.string.prefs_my_music_is_synced), false)) {
    			// Never synced, so the service runs a full library sync; its outcome arrives later
    			// as the sticky SyncResult.
    			Intent i = new Intent(MyMusic.this, SyncService.class);
    	        i.putExtra("syncServiceCommand", "libSync");
    	        startService(i);
			} else { 
				// We have synced before, so just load the library.
				startSyncTask();
			}
		}
		
		// Add the filter for the library changes intent.
		IntentFilter f = new IntentFilter();
		f.addAction("com.quadetia.android.action.LibChanged");
		// All four receivers live only between onResume and onPause, so broadcasts sent while
		// paused are missed, except the sticky sync result picked up on the next resume.
		registerReceiver(myMusicStateChangedReceiver, f);
	
		// This is our out of sync broadcast
		registerReceiver(
				myMusicStatusCheckReceiver,
				new IntentFilter(
						"com.quadetia.android.action.LibCheck")
		);
		
		// Register the connection receiver
		registerReceiver(
				connectionReceiver, 
				new IntentFilter("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE")
		);
	}

	@Override
	public void onPause() {
		// Each unregister must pair with a registration from onResume; unregistering a receiver
		// that isn't registered throws IllegalArgumentException.
		super.onPause();
		
		// Unregister the library sync broadcast.
		unregisterReceiver(myMusicSyncedReceiver);
		// Unregister the change state broadcast.
		unregisterReceiver(myMusicStateChangedReceiver);
		// Unregister the check state broadcast.
		unregisterReceiver(myMusicStatusCheckReceiver);
		// Unregister the connection change broadcast.
		unregisterReceiver(connectionReceiver);
		
		// After this the activity no longer deactivates, requeries or closes these cursors. They
		// stay referenced by cursorController until onDestroy closes and resets them.
		if (cursorController != null) {
			if (cursorController.albumsCursor != null)
				stopManagingCursor(cursorController.albumsCursor);
			if (cursorController.artistsCursor != null)
				stopManagingCursor(cursorController.artistsCursor);
			if (cursorController.songsCursor != null)
				stopManagingCursor(cursorController.songsCursor);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentTab;
	}

	@Override
	public void onDestroy() {
		// Closing and then resetting keeps the shared singleton from handing closed cursors to a
		// later MyMusic instance.
		super.onDestroy();

		if (cursorController != null) {
			if (cursorController.albumsCursor != null)
				cursorController.albumsCursor.close();
			if (cursorController.artistsCursor != null)
				cursorController.artistsCursor.close();
			if (cursorController.songsCursor != null)
				cursorController.songsCursor.close();
			cursorController.resetCursors();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every display so the Play All count and the sort submenu match the current
		// state.
		menu.clear();

		menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
		menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing).setIcon(R.drawable.menu_now_playing);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(R.drawable.menu_refresh);

		Cursor c = cursorController.getSongsCursor();
		if(c != null) {
			int numSongs = c.getCount();
			// For example, a songs cursor with 12 rows in NORMAL mode adds a Play All item whose
			// label is formatted with 12; an empty or unloaded cursor adds none.
			if (numSongs > 0 && ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
				menu.add(0, MENU_PLAY_ALL, 0,
					getString(R.string.play_all_num,
							numSongs)).setIcon(
									R.drawable.menu_play_all);
			}
		}
		// Sorting applies only to songs, so the submenu appears only on that tab.
		if(currentTab == SONGS_FILTER){
			SubMenu sub = menu.addSubMenu(1, MENU_SORT, 0, "Sort").setIcon(android.R.drawable.ic_menu_sort_alphabetically);
			sub.add(1, MENU_SORT_SONG_NAME, 0, "Song Name");
			sub.add(1, MENU_SORT_DATE_ADDED, 0, "Date Added");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		switch (item.getItemId()) {

		case MENU_HOME:
			startActivity(new HomeIntent(this));
			break;

		case MENU_NOW_PLAYING:
			intent = new Intent(this, NowPlaying.class);
			startActivity(intent);
			break;
		case MENU_REFRESH:
			// Unlike onResume, which syncs only when the library was never synced, Refresh always
			// requests a forced sync with libForceSync set.
			Intent i = new Intent();
			i.setAction(ACTION_LIBRARY_REFRESHING);
			sendBroadcast(i);
			
	          
	        Intent syncIntent = new Intent(MyMusic.this, SyncService.class);
	        syncIntent.putExtra("syncServiceCommand", "libSync");
	        syncIntent.putExtra("libForceSync", true);
	        startService(syncIntent);

			break;

		case MENU_PLAY_ALL:

			// The cast below throws ClassCastException unless buildAll returns an ArrayList. The
			// item is offered only when the cursor has rows, so get(0) has a song to open.
			SongFactory factory = new SongFactory();
			List<Song> selected = factory.buildAll(cursorController
					.getSongsCursor());

			if (selected != null) {
				intent = new Intent(MyMusic.this, QueueService.class);
				intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
				intent.putExtra("command", "play");
				intent.putParcelableArrayListExtra(
						"songListExtra",
						(ArrayList<? extends Parcelable>) selected);
				startService(intent);

				Intent nowPlayingIntent = new Intent(this, NowPlaying.class);
				nowPlayingIntent.putExtra("songExtra",
						selected.get(0));
				startActivity(nowPlayingIntent);
			}
			break;

		case MENU_SORT_DATE_ADDED:
			// SORT_DATE_ADDED is also the default read in onCreate, so date added is the initial
			// song order.
			new SortTask().execute(MyMusicController.SORT_DATE_ADDED);
			break;	
			
		case MENU_SORT_SONG_NAME:
			// SortTask requeries all three cursors, not only songs, and saves the new order.
			new SortTask().execute(MyMusicController.SORT_SONG_TITLE);
			break;	
		}
		
		return true;
	}

	/**
	 * Must run before onCreate touches the buttons, since it assigns them here.
	 */
	private void setupViews() {
		offlineHeader = findViewById(R.id.offline_header);

		groupContainer = (ViewGroup) findViewById(R.id.group_container);

		songsButton = (Button) findViewById(R.id.songs_button);
		artistsButton = (Button) findViewById(R.id.artists_button);
		albumsButton = (Button) findViewById(R.id.albums_button);

		songsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// Clicking the tab that is already selected does nothing, so the child activity is
				// not switched again.
				if (!songsButton.isSelected()) {
					currentTab = SONGS_FILTER;

					// Each handler sets only the albums and songs button backgrounds, choosing
					// plain or adjacent drawables to match which button is selected; the artists
					// button background is left unchanged.
					albumsButton.setBackgroundResource(R.drawable.search_mid_button);
					songsButton.setBackgroundResource(R.drawable.search_right_button);

					songsButton.setSelected(true);
					artistsButton.setSelected(false);
					albumsButton.setSelected(false);

					switchActivity(currentTab);
				}

			}
		});

		artistsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!artistsButton.isSelected()) {
					currentTab = ARTISTS_FILTER;
					albumsButton.setBackgroundResource(R.drawable.search_mid_adjacent_button);
					songsButton.setBackgroundResource(R.drawable.search_right_button);

					songsButton.setSelected(false);
					artistsButton.setSelected(true);
					albumsButton.setSelected(false);

					switchActivity(currentTab);
				}
			}
		});

		albumsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!albumsButton.isSelected()) {
					currentTab = ALBUMS_FILTER;
					albumsButton.setBackgroundResource(R.drawable.search_mid_button);
					songsButton.setBackgroundResource(R.drawable.search_right_adjacent_button);

					songsButton.setSelected(false);
					artistsButton.setSelected(false);
					albumsButton.setSelected(true);

					switchActivity(currentTab);
				}
			}
		});

	}

	private void switchActivity(int type) {

		// Clears the previous tab's view first so the container holds only one child decor view.
		groupContainer.removeAllViews();
		View v = null;

		LocalActivityManager mgr = getLocalActivityManager();
		Intent intent = null;
		String activityName = "";

		switch (type) {
		case SONGS_FILTER:
			intent = new Intent(MyMusic.this, MyMusicSongs.class);
			activityName = SONGS_ACTIVITY;

			break;
		case ARTISTS_FILTER:
			intent = new Intent(MyMusic.this, MyMusicArtists.class);
			activityName = ARTISTS_ACTIVITY;

			break;
		case ALBUMS_FILTER:
			intent = new Intent(MyMusic.this, MyMusicAlbums.class);
			activityName = ALBUMS_ACTIVITY;

			break;
		}

		// The manager keys children by activityName, so switching back to a tab goes through the
		// existing id for that tab.
		Window w = mgr.startActivity(activityName, intent);
		// With no window returned, the container stays empty.
		if (w != null)
			v = w.getDecorView();

		if (v != null) {
			groupContainer.addView(v);
		}

		currentTab = type;
		// Saved on every switch so the next onCreate reopens this tab.
		prefs.edit().putInt(getString(R.string.prefs_myMusic_tab_filter), currentTab).commit();

	}

	/**
	 * This will switch the view to online mode
	 */
	public void onConnectionEstablished() {
		// Only the flag and the header change; the current cursors are not reloaded, so the new
		// flag takes effect on the next task.
		isOffline = false;
		offlineHeader.setVisibility(View.GONE);
	}

	/**
	 * This will switch view the my music into offline mode
	 */
	public void onConnectionLost() {
		isOffline = true;
		offlineHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads songs, then albums, then artists, and broadcasts only after all three are set, so
	 * listeners see a complete set; the song order comes from orderSongsBy.
	 */
	public class SyncMyMusicTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// get all the library cursors. The tabs' adapters close the cursors replaced here, so
			// those are no longer managed.
			stopManagingCursor(songsCursor);
			songsCursor = myMusicController.getLibraryCursor(MyMusic.this,
					orderSongsBy, isOffline);
			startManagingCursor(songsCursor);

			cursorController.setSongsCursor(songsCursor);

			stopManagingCursor(albumsCursor);
			albumsCursor = myMusicController.getLibraryAlbumsCursor(
					MyMusic.this, isOffline);
			startManagingCursor(albumsCursor);
			cursorController.setAlbumsCursor(albumsCursor);

			stopManagingCursor(artistsCursor);
			artistsCursor = myMusicController.getLibraryArtistsCursor(MyMusic.this, isOffline);
			startManagingCursor(artistsCursor);
			cursorController.setArtistsCursor(artistsCursor);

			Intent intent = new Intent();
			intent.setAction(ACTION_LIBRARY_CURSOR_READY);
			// Attaches the sort order so listeners know how the songs cursor is ordered.
			intent.putExtra(EXTRA_SONG_ORDER_BY, orderSongsBy);
			sendBroadcast(intent);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and reopens startSyncTask for the next load.
			syncMyMusicTask = null;
		}

	}

	/**
	 * Works like SyncMyMusicTask but takes the sort as its argument. For example, Song Name passes
	 * SORT_SONG_TITLE, which is used for the songs query, saved to preferences and sent in the
	 * broadcast.
	 */
	private class SortTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... order) {
			stopManagingCursor(songsCursor);
			songsCursor = myMusicController.getLibraryCursor(MyMusic.this, order[0].intValue(), isOffline);
			startManagingCursor(songsCursor);

			cursorController.setSongsCursor(songsCursor);

			stopManagingCursor(albumsCursor);
			albumsCursor = myMusicController.getLibraryAlbumsCursor(MyMusic.this, isOffline);
			startManagingCursor(albumsCursor);
			cursorController.setAlbumsCursor(albumsCursor);

			stopManagingCursor(artistsCursor);
			artistsCursor = myMusicController.getLibraryArtistsCursor(MyMusic.this, isOffline);
			startManagingCursor(artistsCursor);
			cursorController.setArtistsCursor(artistsCursor);

			// Updated after the queries so that later SyncMyMusicTask runs and the next onCreate
			// keep the chosen order.
			orderSongsBy = order[0].intValue();
			prefs.edit().putInt(getString(R.string.prefs_myMusic_songs_sort), orderSongsBy).commit();

			Intent intent = new Intent();
			intent.setAction(ACTION_LIBRARY_CURSOR_READY);
			intent.putExtra(EXTRA_SONG_ORDER_BY, order[0].intValue());
			sendBroadcast(intent);

			return null;
		}

	}

}
