/*
 * Shows the signed-in user's playlists in a list backed by a database cursor, lets the user sort
 * them by date added or by name, and offers per-playlist actions from a long-press menu. On start,
 * the activity checks for a stored sync-result broadcast: it either starts a sync through
 * SyncService or loads the list with SetListCursorTask, and the sync receiver reloads the list
 * when a sync succeeds. Long-press actions run at once when the playlist's songs are current;
 * otherwise LoadSongsForMenuTask fetches the songs and then resumes the chosen action by its menu
 * id. The task fields are static and shared across activity instances, and every place that starts
 * one cancels the previous instance of that task first.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.PlaylistCursorAdapter;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.listener.PlaylistViewOnClickListener;
import com.quadetia.android.v1.model.HomeIntent;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.view.PlaylistView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list activity whose prefs, guts and downloadsChangeReceiver fields are used here but come from
 * GSListActivity.
 */
public class MyPlaylists extends GSListActivity {
	/**
	 * Key for the sort type in the map built by onRetainNonConfigurationInstance and read by
	 * restoreConfigurationInstance.
	 */
	private static final String SELECTED_SORT = "selected_sort";

	/**
	 * Set in onCreate, so it always refers to the most recently created instance;
	 * LoadSongsForMenuTask dismisses its dialog through it, and the trial checks in
	 * onContextItemSelected pass it to TrialModel.
	 */
	private static Activity CURRENT_ACTIVITY;
	/**
	 * Static so that a load started before a configuration change can still be cancelled by the
	 * next instance; starting a new load replaces this reference.
	 */
	private static LoadSongsForMenuTask loadSongsForMenuTask;

	/**
	 * Request code for every PlaylistTasks launch; onActivityResult reloads the list for this code
	 * whatever the resultCode is, so a cancelled create, delete or rename still requeries.
	 */
	private static final int UPDATE_FROM_CURSOR = 1;
	private static SetListCursorTask setListCursorTask;
	private static SortTask sortTask;

	private View emptyView;
	private TextView emptyViewTitle;
	private TextView emptyViewMessage;
	private Button dateSortButton;
	private Button nameSortButton;
	private ImageButton newPlaylistButton;

	/**
	 * Holds PlaylistsController.SORT_DATE_ADDED or SORT_PLAYLIST_NAME; it is read from prefs in
	 * onCreate, changed by the sort buttons, and written back to prefs by SortTask.
	 */
	private int sortType;

	/**
	 * Dialog id handled by onCreateDialog; LoadSongsForMenuTask shows it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private static final int LOADING_SONGS_DIALOG = 0;

	/**
	 * Context menu ids; LoadSongsForMenuTask.onPostExecute switches on the same values to resume
	 * the action the user picked.
	 */
	private static final int MENU_PLAY_ID = 0;
	private static final int MENU_PLAY_NEXT_ID = 1;
	private static final int MENU_PLAY_LAST_ID = 2;
	private static final int MENU_DELETE_PLAYLIST_ID = 3;
	private static final int MENU_VIEW_SONGS_ID = 4;
	private static final int MENU_CACHE_ID = 5;
	private static final int MENU_SHARE_ID = 6;
	private static final int MENU_RENAME_PLAYLIST_ID = 7;

	/**
	 * Shares the value 3 with MENU_DELETE_PLAYLIST_ID, but options items reach
	 * onOptionsItemSelected and context items reach onContextItemSelected, so each id is read only
	 * by its own callback.
	 */
	private static final int MENU_REFRESH = 3;

	private static final int MENU_HOME = 9;
	private static final int MENU_NOW_PLAYING = 10;

	/**
	 * Seeded from ApplicationState in onCreate and flipped by onConnectionLost and
	 * onConnectionEstablished; it controls which menu items are enabled and is passed to every
	 * PlaylistsController query.
	 */
	private boolean isOffline = false;

	/** Guts variables **/
	private static final int GUTS_LOADING_SCREEN_MESSAGE = 16;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the static reference is already current during any
		// setup work in the superclass.
		CURRENT_ACTIVITY = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_playlists_activity);

		this.isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();

		// Falls back to date-added sorting when no sort preference has been saved yet.
		this.sortType = this.prefs.getInt(this.getString(R.string.prefs_my_playlists_sort), PlaylistsController.SORT_DATE_ADDED);

		// Must run after sortType is read, because it selects the matching sort button, and before
		// restoreConfigurationInstance, which uses the buttons it looks up.
		this.setupViews();

		this.getListView().setOnItemClickListener(new PlaylistViewOnClickListener(this));
		this.registerForContextMenu(this.getListView());

		// Non-null only when the activity is recreated after a configuration change; it is then
		// the map returned by onRetainNonConfigurationInstance.
		Object data = this.getLastNonConfigurationInstance();

		if (data != null) {
			this.restoreConfigurationInstance(data);
		}

		this.downloadsChangeReceiver = new DownloadsChangeReceiver();
	}

	/**
	 * Creates a dialog. Currently, the only dialog is the "loading playlist"
	 * dialog, which is displayed while the songs of a playlist are loaded for
	 * a context menu action.
	 * 
	 * @param id
	 *            int representation of the dialog - currently, always loading
	 *            playlist dialog
	 * @return the dialog cast to type Dialog
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		FixedProgressDialog progressDialog;

		switch (id) {
		case LOADING_SONGS_DIALOG:
			progressDialog = new FixedProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(this.getString(R.string.playlist_loading_songs));
			// The dialog is shown only from LoadSongsForMenuTask.onPreExecute, so the task field
			// is set whenever it can be cancelled; cancelling the task stops its onPostExecute
			// from running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					loadSongsForMenuTask.cancel(true);
				}
			});
			break;
		default:
			// Any other id, including the ones onContextItemSelected passes to showDialog, is
			// built by the superclass.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		this.guts.attach(this);
		this.guts.addContextValue(new ValuePair(this.getString(R.string.guts_current_page_type), "userPlaylists"));
		// The message fires after 1000 ms unless SetListCursorTask.onPostExecute or onStop removes
		// it first, so the loading-screen event is recorded only when loading takes longer than a
		// second.
		this.gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);

		// Check if the playlistSync has already been done
		Intent syncReceiverIntent = this.registerReceiver(this.playlistsSyncdReceiver, new IntentFilter("com.quadetia.android.action.USER_PLAYLISTS_SYNC_RESULT"));
		// For a sticky broadcast, registerReceiver returns the last one sent and also delivers it
		// to playlistsSyncdReceiver, which reloads the list on success; this branch only adds a
		// new sync when the stored result failed and the device is online.
		if (syncReceiverIntent != null) {
			// A sync has been performed in the past and here is its data
			if (!syncReceiverIntent.getBooleanExtra("success", false)) {
				if (!this.isOffline) {
					// The sync has failed and we're not offline, let's sync
					Intent intent = new Intent(this, SyncService.class);
					intent.putExtra("syncServiceCommand", "userPlaylistsSync");
					this.startService(intent);
				}
			}
		} else {
			// With no stored sync result, the list is read from the database only if the separate
			// named preferences file says the playlists were already loaded, or if the device is
			// offline; otherwise the list waits for the sync broadcast.
			if (this.getSharedPreferences(this.getString(R.string.prefs_name), Context.MODE_PRIVATE).getBoolean(this.getString(R.string.prefs_playlists_are_loaded), false) || this.isOffline) {
				if (MyPlaylists.setListCursorTask != null) {
					MyPlaylists.setListCursorTask.cancel(true);
				}
				MyPlaylists.setListCursorTask = new SetListCursorTask();
				MyPlaylists.setListCursorTask.execute(this.sortType);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Matches the registration in onStart; each visible period registers and unregisters the
		// receiver once.
		this.unregisterReceiver(this.playlistsSyncdReceiver);

		this.gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);

		this.guts.removeContextValue(this.getString(R.string.guts_current_page_type));
		this.guts.detach(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are not checked; returning from any PlaylistTasks launch
		// requeries with the current sort.
		switch (requestCode) {
		case UPDATE_FROM_CURSOR:
			if (MyPlaylists.setListCursorTask != null) {
				MyPlaylists.setListCursorTask.cancel(true);
			}
			MyPlaylists.setListCursorTask = new SetListCursorTask();
			MyPlaylists.setListCursorTask.execute(this.sortType);
			break;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Map<String, Object> data = new HashMap<String, Object>();
		// Only the sort type is carried over; the static task fields survive recreation without
		// being stored here.
		data.put(SELECTED_SORT, this.sortType);
		return data;
	}

	protected void restoreConfigurationInstance(Object data) {
		// Checks the type so that retained data of any other type is ignored; the cast below is
		// unchecked.
		if (data instanceof HashMap) {

			Map<String, Object> temp = (HashMap<String, Object>) data;

			if (temp.containsKey(SELECTED_SORT)) {
				// Unboxes the Integer that was autoboxed in onRetainNonConfigurationInstance.
				this.sortType = (Integer) temp.get(SELECTED_SORT);
				// Only SORT_DATE_ADDED and SORT_PLAYLIST_NAME update the buttons. Any other value is
				// kept in sortType, but the buttons keep their setupViews state.
				switch (this.sortType) {
				case PlaylistsController.SORT_DATE_ADDED:
					{
						this.sortType = PlaylistsController.SORT_DATE_ADDED;
						this.dateSortButton.setSelected(true);
						this.nameSortButton.setSelected(false);
						break;
					}
				case PlaylistsController.SORT_PLAYLIST_NAME:
					{
						this.sortType = PlaylistsController.SORT_PLAYLIST_NAME;
						this.dateSortButton.setSelected(false);
						this.nameSortButton.setSelected(true);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void setupViews() {
		this.emptyView = (View) this.findViewById(R.id.empty_view);
		this.emptyViewTitle = (TextView) this.findViewById(R.id.empty_title);
		this.emptyViewMessage = (TextView) this.findViewById(R.id.empty_message);
		this.dateSortButton = (Button) this.findViewById(R.id.date_sort_button);
		this.dateSortButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clicking an already selected button does nothing, so no second query runs for
				// the same order.
				if (!MyPlaylists.this.dateSortButton.isSelected()) {
					// sort assigns sortType as well; the button states are switched only after the
					// tasks have started.
					MyPlaylists.this.sortType = PlaylistsController.SORT_DATE_ADDED;
					MyPlaylists.this.sort(PlaylistsController.SORT_DATE_ADDED);
					MyPlaylists.this.dateSortButton.setSelected(true);
					MyPlaylists.this.nameSortButton.setSelected(false);
				}
			}
		});
		this.nameSortButton = (Button) this.findViewById(R.id.name_sort_button);
		this.nameSortButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!MyPlaylists.this.nameSortButton.isSelected()) {
					MyPlaylists.this.sortType = PlaylistsController.SORT_PLAYLIST_NAME;
					MyPlaylists.this.sort(PlaylistsController.SORT_PLAYLIST_NAME);
					MyPlaylists.this.dateSortButton.setSelected(false);
					MyPlaylists.this.nameSortButton.setSelected(true);
				}
			}
		});
		this.newPlaylistButton = (ImageButton) this.findViewById(R.id.new_playlist_button);
		this.newPlaylistButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Creation is refused offline with a toast; online, the PlaylistTasks result
				// triggers a reload through onActivityResult.
				if (!MyPlaylists.this.isOffline) {
					Intent intent = new Intent(MyPlaylists.this, PlaylistTasks.class);
					// CREATE_NEW_TASK is started here with no playlist. DELETE_TASK and RENAME_TASK
					// pass the playlist.
					intent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.CREATE_NEW_TASK);
					MyPlaylists.this.startActivityForResult(intent, UPDATE_FROM_CURSOR);
				} else {
					Toast.makeText(MyPlaylists.this, "Can't create a playlist in offline mode", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Any sortType other than date-added selects the name button, so an unexpected stored
		// value shows as sorting by name.
		if (this.sortType == PlaylistsController.SORT_DATE_ADDED) {
			this.dateSortButton.setSelected(true);
		} else {
			this.nameSortButton.setSelected(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown, so the refresh item appears or disappears
		// with the current isOffline value.
		menu.clear();
		MenuItem item;
		item = menu.add(Menu.NONE, MENU_HOME, 0, R.string.home);
		item.setIcon(R.drawable.menu_home);
		item = menu.add(Menu.NONE, MENU_NOW_PLAYING, 0, R.string.now_playing);
		item.setIcon(R.drawable.menu_now_playing);
		if (!this.isOffline) {
			item = menu.add(Menu.NONE, MENU_REFRESH, 0, R.string.refresh);
			item.setIcon(R.drawable.menu_refresh);
		}

		// Paired with the removal in onOptionsMenuClosed, so the context value exists only while
		// the menu is open.
		this.guts.addContextValue(new ValuePair(this.getString(R.string.guts_options_menu_is_open), true));
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

		this.guts.removeContextValue(this.getString(R.string.guts_options_menu_is_open));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result = true;
		switch (aItem.getItemId()) {
		case MENU_REFRESH:
			{
				// Refresh schedules the same delayed loading event as onStart; it is removed once
				// SetListCursorTask finishes.
				this.gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
				PlaylistsController.getInstance().refreshUserPlaylistSongs();
				// Clearing the adapter makes the next SetListCursorTask build a new
				// PlaylistCursorAdapter instead of swapping the cursor; the reload is started by
				// playlistsSyncdReceiver when the sync result arrives.
				this.setListAdapter(null);
				Intent intent = new Intent(this, SyncService.class);
				intent.putExtra("syncServiceCommand", "userPlaylistsSync");
				this.startService(intent);
				break;
			}
		case MENU_HOME:
			{
				this.startActivity(new HomeIntent(this));
				break;
			}
		case MENU_NOW_PLAYING:
			{
				Intent intent;
				intent = new Intent(this, NowPlaying.class);
				this.startActivity(intent);
				break;
			}
		}

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast relies on the menu being registered only for the list view in onCreate, where
		// each row view is a PlaylistView carrying its Playlist.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Playlist playlist = ((PlaylistView) info.targetView).getPlaylist();

		menu.setHeaderTitle(playlist.getPlaylistName());
		menu.add(Menu.NONE, MENU_PLAY_ID, 0, R.string.play_now);
		menu.add(Menu.NONE, MENU_PLAY_NEXT_ID, 0, R.string.play_next);
		menu.add(Menu.NONE, MENU_PLAY_LAST_ID, 0, R.string.play_last);
		menu.add(Menu.NONE, MENU_VIEW_SONGS_ID, 0, R.string.view_playlist_songs);
		final MenuItem delete = menu.add(Menu.NONE, MENU_DELETE_PLAYLIST_ID, 0, R.string.delete_playlist);
		final MenuItem rename = menu.add(Menu.NONE, MENU_RENAME_PLAYLIST_ID, 0, R.string.rename_playlist);
		final MenuItem share = menu.add(Menu.NONE, MENU_SHARE_ID, 0, R.string.share_playlist);

		// Delete, rename and share are disabled offline; the play and view items stay enabled.
		if (this.isOffline) {
			// Deleting, renaming and sharing are not available offline
			delete.setEnabled(false);
			rename.setEnabled(false);
			share.setEnabled(false);
		}

		final MenuItem albumCache = menu.add(Menu.NONE, MENU_CACHE_ID, 0, this.getString(R.string.add_all_songs_to_offline));
		if (this.isOffline) {
			albumCache.setEnabled(false);
		}

		// Paired with removeContextValue in onContextMenuClosed.
		this.guts.addContextValue(new ValuePair(this.getString(R.string.guts_context_menu_is_open), true));
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);

		this.guts.removeContextValue(this.getString(R.string.guts_context_menu_is_open));
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;
		// True when the application mode is FREE; each play and cache action then shows dialog 4
		// for the EXPIRED or PLAYS_EXCEEDED trial states and dialog 3 for any other state, and
		// does not run the action.
		boolean locked = ApplicationState.Mode.FREE.equals(ApplicationState.getMode());

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final Playlist playlist = ((PlaylistView) info.targetView).getPlaylist();

		switch (item.getItemId()) {
		case MENU_PLAY_ID:
			{
				if (locked) {
					TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
					if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
						showDialog(4);
					} else {
						showDialog(3);
					}
				} else {
					// Songs are fetched first when the playlist is out of date or has none; for
					// example, a playlist with isOutOfDate false and hasSongs true plays at once
					// with no dialog.
					if (playlist.isOutOfDate() || !playlist.hasSongs()) {
						// Only one song load runs at a time; a cancelled earlier load never
						// reaches onPostExecute, so its action is dropped.
						if (MyPlaylists.loadSongsForMenuTask != null) {
							MyPlaylists.loadSongsForMenuTask.cancel(true);
						}
						MyPlaylists.loadSongsForMenuTask = new LoadSongsForMenuTask(item, this.isOffline);
						MyPlaylists.loadSongsForMenuTask.execute(playlist);
					} else {
						this.playPlaylist(playlist);
					}
				}
				break;
			}
		case MENU_PLAY_NEXT_ID:
			{
				if (locked) {
					TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
					if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
						showDialog(4);
					} else {
						showDialog(3);
					}
				} else {
					if (playlist.isOutOfDate() || !playlist.hasSongs()) {
						if (MyPlaylists.loadSongsForMenuTask != null) {
							MyPlaylists.loadSongsForMenuTask.cancel(true);
						}
						MyPlaylists.loadSongsForMenuTask = new LoadSongsForMenuTask(item, this.isOffline);
						MyPlaylists.loadSongsForMenuTask.execute(playlist);
					} else {
						this.playPlaylistNext(playlist);
					}
				}
				break;
			}
		case MENU_PLAY_LAST_ID:
			{
				if (locked) {
					TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
					if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
						showDialog(4);
					} else {
						showDialog(3);
					}
				} else {
					if (playlist.isOutOfDate() || !playlist.hasSongs()) {
						if (MyPlaylists.loadSongsForMenuTask != null) {
							MyPlaylists.loadSongsForMenuTask.cancel(true);
						}
						MyPlaylists.loadSongsForMenuTask = new LoadSongsForMenuTask(item, this.isOffline);
						MyPlaylists.loadSongsForMenuTask.execute(playlist);
					} else {
						this.playPlaylistLast(playlist);
					}
				}
				break;
			}
		case MENU_DELETE_PLAYLIST_ID:
			{
				Intent intent = new Intent(this, PlaylistTasks.class);
				intent.putExtra("playlist_parcel", playlist);
				intent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.DELETE_TASK);
				this.startActivityForResult(intent, UPDATE_FROM_CURSOR);
				break;
			}
		case MENU_VIEW_SONGS_ID:
			{
				// Offline, the songs are shown as already held, even when the playlist is out of
				// date, because no fetch is attempted.
				if (this.isOffline || (!playlist.isOutOfDate() && playlist.hasSongs())) {
					this.viewPlaylistSongs(playlist);
				} else {
					if (MyPlaylists.loadSongsForMenuTask != null) {
						MyPlaylists.loadSongsForMenuTask.cancel(true);
					}
					MyPlaylists.loadSongsForMenuTask = new LoadSongsForMenuTask(item, this.isOffline);
					MyPlaylists.loadSongsForMenuTask.execute(playlist);
				}
				break;
			}
		case MENU_CACHE_ID:
			{
				if (locked) {
					TrialModel.TrialState state = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();
					if (state == TrialModel.TrialState.EXPIRED || state == TrialModel.TrialState.PLAYS_EXCEEDED) {
						showDialog(4);
					} else {
						showDialog(3);
					}
				} else {
					// Caching starts the download service directly, with no song load first.
					this.downloadPlaylistSongs(playlist);
				}
				break;
			}
		case MENU_SHARE_ID:
			{
				Intent intent = new Intent(this, ShareHandler.class);
				intent.putExtra("playlist_parcel", playlist);
				// NO_HISTORY keeps ShareHandler out of the back stack once it is left;
				// NO_ANIMATION suppresses the transition.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(intent);
				break;
			}
		case MENU_RENAME_PLAYLIST_ID:
			{
				Intent intent = new Intent(this, PlaylistTasks.class);
				intent.putExtra("playlist_parcel", playlist);
				intent.putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.RENAME_TASK);
				this.startActivityForResult(intent, UPDATE_FROM_CURSOR);
				break;
			}
		default:
			{
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Sorting is handled by performing a new query on the database, this time
	 * sorting using a different method. In order to ensure quick response time
	 * to the user, the new query is done in an AsyncTask
	 * 
	 * @param orderBy
	 *            either 0 (by date) or 1 (by playlist name) indicating what
	 *            sort type should be used
	 */
	private void sort(int orderBy) {
		// Sets sortType itself, so callers do not need to assign it first.
		this.sortType = orderBy;
		if (MyPlaylists.sortTask != null) {
			sortTask.cancel(true);
		}
		// A list load still pending or running would otherwise finish later with the old order; it
		// is restarted with the new sort. For example, tapping Name during the first date-ordered
		// load leaves both tasks querying by name.
		if (MyPlaylists.setListCursorTask != null && MyPlaylists.setListCursorTask.getStatus() != AsyncTask.Status.FINISHED) {
			MyPlaylists.setListCursorTask.cancel(true);
			MyPlaylists.setListCursorTask = new SetListCursorTask();
			MyPlaylists.setListCursorTask.execute(this.sortType);
		}
		// SortTask also saves the sort preference, which SetListCursorTask does not.
		MyPlaylists.sortTask = new SortTask();
		MyPlaylists.sortTask.execute(this.sortType);

		// Records byDate for SORT_DATE_ADDED and byName for any other value.
		this.guts.optTrackEvent(this.getString(R.string.guts_sort_changed), new ValuePair("sortType", (orderBy == PlaylistsController.SORT_DATE_ADDED) ? "byDate" : "byName"));
	}

	@Override
	public void onConnectionLost() {
		// Requeries only on the change from online to offline; repeated calls while already
		// offline do nothing.
		boolean wasOffline = this.isOffline;
		this.isOffline = true;

		if (!wasOffline) {
			if (setListCursorTask != null) {
				setListCursorTask.cancel(true);
			}
			setListCursorTask = new SetListCursorTask();
			setListCursorTask.execute(this.sortType);
		}
	}

	@Override
	public void onConnectionEstablished() {
		// Requeries only on the change from offline to online, so the list matches the online
		// query.
		boolean wasOffline = this.isOffline;
		this.isOffline = false;

		if (wasOffline) {
			if (setListCursorTask != null) {
				setListCursorTask.cancel(true);
			}
			setListCursorTask = new SetListCursorTask();
			setListCursorTask.execute(this.sortType);
		}
	}

	private void playPlaylist(Playlist playlist) {

		// A null or empty song list shows a toast and starts nothing; this also covers a load that
		// returned no rows.
		if (playlist.getSongs() == null || playlist.getSongs().size() == 0) {
			Toast.makeText(this, this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "play");
			intent.putExtra("playlist_parcel", playlist);
			// The raw cast requires getSongs to return an ArrayList at runtime; any other List
			// type would throw ClassCastException.
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList) playlist.getSongs());
			this.startService(intent);

			intent = new Intent(this, NowPlaying.class);
			intent.putExtra("playlist_parcel", playlist);
			// The size check above guarantees that index 0 exists; the first song is passed to
			// NowPlaying.
			intent.putExtra("songExtra", (Parcelable) playlist.getSongs().get(0));
			this.startActivity(intent);
		}
	}

	/**
	 * Sends the same queue command as playPlaylist but with playNext, and does not open
	 * NowPlaying.
	 */
	private void playPlaylistNext(Playlist playlist) {

		if (playlist.getSongs() == null || playlist.getSongs().size() == 0) {
			Toast.makeText(this, this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		} else {

			Intent intent = new Intent(this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "playNext");
			intent.putExtra("playlist_parcel", playlist);
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList) playlist.getSongs());
			this.startService(intent);
		}
	}

	/**
	 * Same as playPlaylistNext, but with the playLast command.
	 */
	private void playPlaylistLast(Playlist playlist) {

		if (playlist.getSongs() == null || playlist.getSongs().size() == 0) {
			Toast.makeText(this, this.getString(R.string.no_playlist_songs_to_play), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, QueueService.class);
			intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
			intent.putExtra("command", "playLast");
			intent.putExtra("playlist_parcel", playlist);
			intent.putParcelableArrayListExtra("songListExtra", (ArrayList) playlist.getSongs());
			this.startService(intent);
		}
	}

	/**
	 * Carries the chosen menu item so onPostExecute can resume that action, and the offline flag
	 * as it was when the task was created.
	 */
	private class LoadSongsForMenuTask extends AsyncTask<Playlist, Void, Playlist> {

		/**
		 * Set only when loading songs into the database fails; the local cursor read still runs
		 * afterwards.
		 */
		private Exception exception;

		private final MenuItem menuItem;
		private final boolean isOffline;

		public LoadSongsForMenuTask(MenuItem menuItem, boolean isOffline) {
			this.menuItem = menuItem;
			this.isOffline = isOffline;
		}

		@Override
		protected void onPreExecute() {
			MyPlaylists.this.showDialog(MyPlaylists.LOADING_SONGS_DIALOG);
		}

		@Override
		protected synchronized Playlist doInBackground(Playlist... params) {
			Playlist playlist = params[0];
			// Only out-of-date playlists are fetched into the database; on success the flag is
			// cleared so the next menu use skips the load, and on failure it stays set.
			if (playlist.isOutOfDate()) {
				try {
					PlaylistsController.getInstance().loadPlaylistSongsToDB(MyPlaylists.this, playlist.getPlaylistId());
					playlist.setIsOutOfDate(false);
				} catch (Exception e) {
					this.exception = e;
				}
			}
			Cursor cursor = PlaylistsController.getInstance().getPlaylistSongsCursor(MyPlaylists.this, playlist.getPlaylistId(), this.isOffline);
			// Replaces the playlist's songs with whatever the cursor holds, possibly none, in
			// which case the play helpers show their toast.
			playlist.setSongs(new SongFactory().buildAll(cursor));
			cursor.close();

			return playlist;
		}

		@Override
		protected synchronized void onPostExecute(Playlist playlist) {
			// Dismisses through CURRENT_ACTIVITY so that, after recreation, the dialog of the
			// newest instance is the one closed.
			MyPlaylists.CURRENT_ACTIVITY.dismissDialog(MyPlaylists.LOADING_SONGS_DIALOG);
			// After a failed fetch the action is dropped and only an error toast is shown, even
			// though songs were read from the database.
			if (this.exception != null) {
				Toast.makeText(MyPlaylists.this, R.string.error_loading_playlist_songs, Toast.LENGTH_SHORT).show();
			} else {
				switch (this.menuItem.getItemId()) {
				case MENU_PLAY_ID:
					{
						playPlaylist(playlist);
						break;
					}
				case MENU_PLAY_NEXT_ID:
					{
						playPlaylistNext(playlist);
						break;
					}
				case MENU_PLAY_LAST_ID:
					{
						playPlaylistLast(playlist);
						break;
					}
				case MENU_VIEW_SONGS_ID:
					{
						viewPlaylistSongs(playlist);
						break;
					}
				case MENU_CACHE_ID:
					{
						downloadPlaylistSongs(playlist);
						break;
					}
				}
			}
		}
	}

	private class SortTask extends AsyncTask<Integer, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Save new sort type
			MyPlaylists.this.prefs.edit().putInt(MyPlaylists.this.getString(R.string.prefs_my_playlists_sort), params[0]).commit();
			// params[0] is the sort constant; the preference is committed on the background thread
			// before the query runs.
			return PlaylistsController.getInstance().getUserPlaylists(MyPlaylists.this, params[0], MyPlaylists.this.isOffline);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// The new cursor is tied to the activity's lifecycle; the old one is released from
			// management before changeCursor closes it, so the activity never touches a closed
			// cursor.
			MyPlaylists.this.startManagingCursor(cursor);
			if (MyPlaylists.this.getListAdapter() != null) {
				MyPlaylists.this.stopManagingCursor(((CursorAdapter) MyPlaylists.this.getListAdapter()).getCursor());
				((CursorAdapter) MyPlaylists.this.getListAdapter()).changeCursor(cursor);
			} else {
				PlaylistCursorAdapter adapter = new PlaylistCursorAdapter(MyPlaylists.this, cursor);
				MyPlaylists.this.setListAdapter(adapter);
			}
		}
	}

	/**
	 * Main list loader, used by onStart, results, connection changes, the sync receiver and the
	 * downloads receiver; it also updates the empty view.
	 */
	public class SetListCursorTask extends AsyncTask<Integer, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			// Hides the empty view while loading so a stale empty message is not shown.
			MyPlaylists.this.emptyView.setVisibility(View.GONE);
		}

		@Override
		protected Cursor doInBackground(Integer... sortType) {
			return PlaylistsController.getInstance().getUserPlaylists(MyPlaylists.this, sortType[0], MyPlaylists.this.isOffline);
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			MyPlaylists.this.startManagingCursor(cursor);
			// The instanceof check lets a non-cursor adapter be replaced by a new
			// PlaylistCursorAdapter instead of being cast.
			if (MyPlaylists.this.getListAdapter() != null && MyPlaylists.this.getListAdapter() instanceof CursorAdapter) {
				MyPlaylists.this.stopManagingCursor(((CursorAdapter) MyPlaylists.this.getListAdapter()).getCursor());
				((CursorAdapter) MyPlaylists.this.getListAdapter()).changeCursor(cursor);
			} else {
				PlaylistCursorAdapter adapter = new PlaylistCursorAdapter(MyPlaylists.this, cursor);
				MyPlaylists.this.setListAdapter(adapter);
			}
			// With rows, the empty view becomes INVISIBLE, keeping its layout space; with no rows,
			// the offline or online empty message is chosen from isOffline.
			if (MyPlaylists.this.getListAdapter() != null && !MyPlaylists.this.getListAdapter().isEmpty()) {
				MyPlaylists.this.emptyView.setVisibility(View.INVISIBLE);
			} else {
				if (MyPlaylists.this.isOffline) {
					MyPlaylists.this.emptyViewTitle.setText(R.string.no_playlists_offline);
					MyPlaylists.this.emptyViewMessage.setText(R.string.no_playlists_offline_message);
				} else {
					MyPlaylists.this.emptyViewTitle.setText(R.string.no_playlists);
					MyPlaylists.this.emptyViewMessage.setText(R.string.no_playlists_message);
				}
				MyPlaylists.this.emptyView.setVisibility(View.VISIBLE);
			}

			// Cancels the pending loading-screen event, so it is not recorded when loading
			// finishes within one second.
			MyPlaylists.this.gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
		}
	}

	private final BroadcastReceiver playlistsSyncdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removing the sticky result means the next onStart gets null from registerReceiver
			// and follows the preference-flag path, rather than replaying this result.
			removeStickyBroadcast(intent);
			// A missing success extra counts as failure, and the empty view is shown with the
			// message for the current connection state.
			if (intent.getBooleanExtra("success", false)) {
				if (MyPlaylists.setListCursorTask != null) {
					MyPlaylists.setListCursorTask.cancel(true);
				}
				MyPlaylists.setListCursorTask = new SetListCursorTask();
				MyPlaylists.setListCursorTask.execute(MyPlaylists.this.sortType);
			} else {
				if (MyPlaylists.this.isOffline) {
					MyPlaylists.this.emptyViewTitle.setText(R.string.no_playlists_offline);
					MyPlaylists.this.emptyViewMessage.setText(R.string.no_playlists_offline_message);
				} else {
					MyPlaylists.this.emptyViewTitle.setText(R.string.no_playlists);
					MyPlaylists.this.emptyViewMessage.setText(R.string.no_playlists_message);
				}
				MyPlaylists.this.emptyView.setVisibility(View.VISIBLE);
			}
		}
	};

	// Guts Handler
	private final Handler gutsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only GUTS_LOADING_SCREEN_MESSAGE is handled; it is posted with a delay and removed
			// when loading finishes or the activity stops.
			switch (msg.what) {
			case GUTS_LOADING_SCREEN_MESSAGE:
				MyPlaylists.this.guts.optTrackEvent(MyPlaylists.this.getString(R.string.guts_loading_screen_visible));
				break;
			}
		}
	};

	/**
	 * Either requeries the whole list or only redraws the existing rows, depending on the
	 * broadcast's extras.
	 */
	private class DownloadsChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {

			// Only the presence of the extra is checked, not its value; it causes a full requery
			// with the current sort.
			if (intent.hasExtra("com.quadetia.android.action.PLAYLISTS_CHANGED")) {
				if (MyPlaylists.setListCursorTask != null) {
					MyPlaylists.setListCursorTask.cancel(true);
				}
				MyPlaylists.setListCursorTask = new SetListCursorTask();
				MyPlaylists.setListCursorTask.execute(MyPlaylists.this.sortType);
			} else if (MyPlaylists.this.getListAdapter() != null) {
				Adapter adapter = MyPlaylists.this.getListAdapter();
				// When the list adapter is wrapped, for example for header views, the inner
				// adapter is notified so the rows redraw with the current download state.
				if (adapter instanceof WrapperListAdapter) {
					((BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter()).notifyDataSetChanged();
				} else {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passes the playlist and its songs to PlaylistSongsActivity; the same ArrayList cast rule as
	 * in playPlaylist applies.
	 */
	private void viewPlaylistSongs(Playlist playlist) {
		Intent intent = new Intent(this, PlaylistSongsActivity.class);
		intent.putExtra("playlist_parcel", playlist);
		intent.putParcelableArrayListExtra("songExtra", (ArrayList) playlist.getSongs());
		this.startActivity(intent);
	}

	private void downloadPlaylistSongs(Playlist playlist) {
		Intent intent = new Intent(this, DownloadService.class);
		// Sends the start-playlist command with only the playlist parcel; the songs are not
		// attached.
		intent.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdStartPlaylist");
		intent.putExtra("playlist_parcel", playlist);
		this.startService(intent);
	}
}
