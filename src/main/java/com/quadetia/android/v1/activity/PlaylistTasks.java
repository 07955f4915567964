/*
 * Runs one playlist operation chosen by the int "task" extra (rename, delete, create, or subscribe
 * and unsubscribe) inside a title-less activity that reports back to its caller. onCreate either
 * shows a name-entry or confirm dialog whose buttons start an AsyncTask, or starts the
 * subscribe/unsubscribe task at once. Each task shows its progress dialog in onPreExecute and does
 * the server and database work in doInBackground. In onPostExecute it removes that dialog, shows a
 * toast, sets RESULT_OK or RESULT_FAILED with the data intent and finishes. Running tasks and the
 * current activity live in static fields, so progress-dialog cancel handlers can reach them and a
 * new run cancels the previous one of the same kind.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.lib.api.RenamePlaylist;
import com.quadetia.android.lib.api.SubscribeToPlaylist;
import com.quadetia.android.lib.api.UnsubscribeToPlaylist;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * A logged-out broadcast finishes this activity at any stage, including while a task runs.
 */
public class PlaylistTasks extends TrackedActivity {

	/**
	 * Codes the caller puts in TASK_EXTRA; -1 is kept as the "missing" value read by onCreate.
	 */
	public static final int RENAME_TASK = 0;
	public static final int DELETE_TASK = 1;
	public static final int CREATE_NEW_TASK = 2;
	public static final int SUBSCRIBE_TASK = 3;
	public static final int UNSUBSCRIBE_TASK = 4;
	public static final int CREATE_NEW_FROM_QUEUE_TASK = 5;
	
	/**
	 * The caller's POSITION_EXTRA is echoed back unchanged in the result intent, defaulting to 0.
	 */
	public static final String TASK_EXTRA = "task";
	public static final String POSITION_EXTRA = "position";

	/**
	 * Added to the result only by RenameTask, and only when both the server rename and the local
	 * row update finish without throwing.
	 */
	public static final String NEW_PLAYLIST_NAME_EXTRA = "playlist_name";
	
	/**
	 * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0); cancel paths call finish() without
	 * setResult, so the caller then sees RESULT_CANCELED.
	 */
	public static final int RESULT_FAILED = 2;
	
	/**
	 * Dialog ids for showDialog/onCreateDialog, numbered apart from the task codes; the switch in
	 * onCreate maps one onto the other (CREATE_NEW_TASK and CREATE_NEW_DIALOG share the value 2
	 * only by chance).
	 */
	private static final int RENAME_DIALOG = 0;
	private static final int RENAMING_PROGRESS = 1;
	private static final int CREATE_NEW_DIALOG = 2;
	private static final int CREATING_PROGRESS = 3;
	private static final int CONFIRM_DELETE_DIALOG = 4;
	private static final int DELETING_PROGRESS = 5;
	private static final int SUBSCRIBE_PROGRESS = 6;
	private static final int UNSUBSCRIBE_PROGRESS = 7;
	private static final int CREATE_NEW_FROM_QUEUE_DIALOG = 8;
	/**
	 * Bundle key that marks a recreated instance, so the task switch is skipped after rotation.
	 */
	private static final String TASK_DIALOG_SHOWN = "taskDialogShown";
	
	/**
	 * Read from the "playlist_parcel" extra; it may be null for the two create tasks.
	 */
	private Playlist playlist;
	/**
	 * Result intent passed to every setResult call; RenameTask may add the new name to it.
	 */
	private Intent data;

	/**
	 * Static so a task started by an earlier instance can still be cancelled from a progress
	 * dialog built by a later one; starting a task of one kind cancels the running one of that
	 * kind first.
	 */
	private static CreateNewTask createNewTask;
	private static SubscribeTask subscribeTask;
	private static UnsubscribeTask unsubscribeTask;
	private static DeleteTask deleteTask;
	private static RenameTask renameTask;
	
	/**
	 * Tasks call removeDialog and the tracker through this rather than their outer instance, so
	 * after recreation they reach the newest activity.
	 */
	private static Activity CURRENT_ACTIVITY;

	@Override
	protected void onCreate(Bundle inState) {
		// Assigned first so tasks still running from an earlier instance act on this one from here
		// on.
		CURRENT_ACTIVITY = this;
		super.onCreate(inState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Intent intent = getIntent();
		
		// -1 means the extra is absent, which the next check turns into an exception.
		final int task = intent.getIntExtra(TASK_EXTRA, -1);
		if (task == -1) {
			throw new IllegalArgumentException("Bad TASK_EXTRA " + task
					+ " in intent");
		}
		
		playlist = intent.getParcelableExtra("playlist_parcel");
		
		// So we don't reshow dialog on rotation. 
		// But, this means you must check if playlist and other data is null on rotation
		if(inState == null || !inState.getBoolean(TASK_DIALOG_SHOWN)) {
			// Only checked on first creation, since every task except the create ones reads
			// playlist.
			if (task != CREATE_NEW_TASK && task != CREATE_NEW_FROM_QUEUE_TASK && playlist == null) {
				throw new IllegalArgumentException("PLAYLIST_EXTRA resolved null");
			}
			
			switch (task) {
			case RENAME_TASK:
				showDialog(RENAME_DIALOG);
				break;
				
			case DELETE_TASK:
				showDialog(CONFIRM_DELETE_DIALOG);
				break;
				
			case CREATE_NEW_TASK:
				showDialog(CREATE_NEW_DIALOG);
				break;
				
			case CREATE_NEW_FROM_QUEUE_TASK:
				showDialog(CREATE_NEW_FROM_QUEUE_DIALOG);
				break;
				
			// Subscribing needs no user input, so the task starts directly and its onPreExecute
			// shows the progress dialog.
			case SUBSCRIBE_TASK:
				if(subscribeTask != null)
				subscribeTask.cancel(true);
				subscribeTask = new SubscribeTask();
				subscribeTask.execute(new Playlist[] { playlist });
				break;
				
			case UNSUBSCRIBE_TASK:
				if(unsubscribeTask != null)
				unsubscribeTask.cancel(true);
				unsubscribeTask = new UnsubscribeTask();
				unsubscribeTask.execute(new Playlist[] { playlist });
				break;
				
			default:
				throw new IllegalArgumentException("TASK_EXTRA " + task
						+ " unrecognized in intent");
			}
		}
		
		// Built after the switch, yet the tasks started above read it safely: their onPostExecute
		// runs on the main thread, which is only free once onCreate returns.
		data = new Intent();
		data.putExtra(POSITION_EXTRA, 
				intent.getIntExtra(POSITION_EXTRA, 0));
		
		// Paired with unregisterReceiver in onDestroy; a logout finishes the activity whatever
		// dialog or task is showing.
		registerReceiver(logoutReceiver, new IntentFilter(
				"com.quadetia.android.action.LOGGED_OUT"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always true, so any recreation skips the switch in onCreate; tasks already running still
		// finish through CURRENT_ACTIVITY.
		outState.putBoolean(TASK_DIALOG_SHOWN, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		};
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == RENAME_DIALOG) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.rename_playlist_dialog);
			dialog.setTitle(R.string.new_playlist_name);
			
			final EditText nameEditText = (EditText) dialog.findViewById(R.id.playlist_name);
			// Prefilled before the watcher is added, so this setText does not fire
			// afterTextChanged and the save button starts disabled.
			nameEditText.setText(playlist.getPlaylistName());
			final Button saveButton = (Button) dialog
					.findViewById(R.id.save_playlist);
			saveButton.setEnabled(false);
			nameEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Enabled only when the trimmed text differs from the current name; with name
					// "Road", typing "Road " keeps save disabled while "Roads" enables it.
					saveButton.setEnabled(!s.toString().trim().equals(playlist.getPlaylistName()));
				}

				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			
			final Button cancelButton = (Button) dialog
					.findViewById(R.id.cancel_playlist);
			
			saveButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							manager.hideSoftInputFromWindow(
									nameEditText.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS,
									null);
							
							// The input dialog is removed before the task starts, so the task's
							// onPreExecute progress dialog takes its place.
							removeDialog(RENAME_DIALOG);
							if(renameTask != null)
							renameTask.cancel(true);
							renameTask = new RenameTask();
							// The raw, untrimmed text is sent; the trim above only decides whether
							// save is enabled.
							renameTask.execute(new String[] { nameEditText.getText().toString() });
						}

					});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeDialog(RENAME_DIALOG);
					finish();
				}

			});
		}
		else if(id == RENAMING_PROGRESS) {
			// Cancelling the progress dialog cancels the task, toasts and finishes without a
			// result; the same pattern repeats for delete, create, subscribe and unsubscribe.
			final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.renaming_playlist));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(renameTask != null)
					renameTask.cancel(true);
					Toast.makeText(PlaylistTasks.this, R.string.playlist_rename_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			dialog = progressDialog;
		}
		else if(id == DELETING_PROGRESS) {
			final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.deleting_playlist));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(deleteTask != null)
					deleteTask.cancel(true);
					Toast.makeText(PlaylistTasks.this, R.string.delete_playlist_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			dialog = progressDialog;
		}
		else if(id == CREATING_PROGRESS) {
			final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.creating_playlist));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(createNewTask != null)
					createNewTask.cancel(true);
					Toast.makeText(PlaylistTasks.this, R.string.create_playlist_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			dialog = progressDialog;
		}
		else if(id == SUBSCRIBE_PROGRESS) {
			final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.subscribing_to_playlist));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(subscribeTask != null)
					subscribeTask.cancel(true);
					Toast.makeText(PlaylistTasks.this, R.string.playlist_subscribe_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			dialog = progressDialog;
		}
		else if(id == UNSUBSCRIBE_PROGRESS) {
			final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
			progressDialog.setMessage(getString(R.string.unsubscribing_to_playlist));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(unsubscribeTask != null)
					unsubscribeTask.cancel(true);
					Toast.makeText(PlaylistTasks.this, R.string.playlist_unsubscribe_canceled, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			dialog = progressDialog;
		}
		else if(id == CREATE_NEW_DIALOG || id == CREATE_NEW_FROM_QUEUE_DIALOG) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.rename_playlist_dialog);
			dialog.setTitle(R.string.new_playlist_name);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			final EditText nameEditText = (EditText) dialog
			.findViewById(R.id.playlist_name);
	
			final Button saveButton = (Button) dialog
					.findViewById(R.id.save_playlist);
			final Button cancelButton = (Button) dialog
					.findViewById(R.id.cancel_playlist);
			saveButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String name = nameEditText.getText().toString();
							// An empty or whitespace-only name only shows a toast and leaves the
							// dialog open for another try.
							if(name.trim().length() == 0) {
								Toast.makeText(
										PlaylistTasks.this,
										R.string.error_no_playlist_name, Toast.LENGTH_SHORT).show();
							}
							else {
								final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								manager.hideSoftInputFromWindow(
										nameEditText.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS,
										null);
								// Removed, not just dismissed, so a later showDialog builds a
								// fresh dialog with an empty field.
								removeDialog(id);
								if(createNewTask != null)
								createNewTask.cancel(true);
								createNewTask = new CreateNewTask();
								createNewTask.execute(new String[] { name });
							}
						}

					});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(
							nameEditText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS,
							null);
					removeDialog(id);
					finish();
				}

			});
		}
		else if(id == CONFIRM_DELETE_DIALOG) {
			// Yes starts DeleteTask; No and the back key finish with no result set.
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(null);
			alert.setMessage(getString(R.string.confirm_delete_playlist));
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(deleteTask != null)
					deleteTask.cancel(true);
					deleteTask = new DeleteTask();
					deleteTask.execute(new Void[] { });
					// Only dismissed here; DeleteTask's onPreExecute has already shown
					// DELETING_PROGRESS on top.
					dialog.dismiss();
					}});


			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}});
			
			alert.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			dialog = alert;
		}
		return dialog;
	}

	/**
	 * Returns true only when deletePlaylist returns without throwing; any exception is logged and
	 * turned into false.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(DELETING_PROGRESS);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			long id;
			// Reads the id under the activity's monitor, the same lock RenameTask takes before
			// reading playlist.
			synchronized(PlaylistTasks.this) {
				id = playlist.getPlaylistId();
			}
			// The tracker event is recorded before the delete call, so it is logged even when the
			// delete then fails.
			GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
					getString(R.string.guts_playlist_deleted), new ValuePair("id", id));
			try {
				PlaylistsController.getInstance().deletePlaylist(
						PlaylistTasks.this, id, UserManager.getInstance().getLoggedInUser(getApplicationContext()).getUserId());
				return true;
			} 
			catch (Exception e) {
				Logger.getLogger(getClass().getName()).severe(
						e.getClass().getSimpleName() + " caught deleting playlist: " + e.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			CURRENT_ACTIVITY.removeDialog(DELETING_PROGRESS);
			if (result) {
				setResult(RESULT_OK, data);
				Toast.makeText(PlaylistTasks.this,
						R.string.delete_playlist_success, Toast.LENGTH_LONG).show();
			} 
			else {
				setResult(RESULT_FAILED, data);
				Toast.makeText(PlaylistTasks.this,
						R.string.delete_playlist_failed, Toast.LENGTH_LONG).show();
			}
			finish();
			
		}

	}

	/**
	 * Returns the server fault code, or 0 on success; any other exception is kept in the exception
	 * field because it also yields 0.
	 */
	private class CreateNewTask extends AsyncTask<String, Void, Integer> {

		private Exception exception;
		private String playlistName;
		
		@Override
		public void onPreExecute() {
			showDialog(CREATING_PROGRESS);
		}

		@Override
		public synchronized Integer doInBackground(String... params) {
			// Kept in a field so the duplicate-name toast in onPostExecute can include it.
			playlistName = params[0];
			int faultCode = 0;
			try {
				// The new playlist is created with an empty track list for the logged-in user; its
				// returned id is only used for tracking.
				long id = PlaylistsController
					.getInstance()
					.createNewPlaylist(
						PlaylistTasks.this,
						playlistName,
						new ArrayList<>(),
						UserManager
							.getInstance()
							.getLoggedInUser(getApplicationContext())
							.getUserId());
				GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
						getString(R.string.guts_playlist_created), new ValuePair("id", id));
			} catch (FaultCode fc) {
				faultCode = fc.getCode();
				Logger.getLogger(getClass().getName()).warning("fault code " + faultCode + " received when creating a new playlist");
			} catch(Exception e) {
				exception = e;
				Logger.getLogger(getClass().getName()).severe(
						e.getClass().getSimpleName() + " caught creating new playlist: " + e.getMessage());
			}
			// A 0 here means success only if exception is still null, which onPostExecute checks
			// first.
			return new Integer(faultCode);
		}

		@Override
		public synchronized void onPostExecute(Integer faultCode) {
			CURRENT_ACTIVITY.removeDialog(CREATING_PROGRESS);
			// When a non-FaultCode exception was caught, the failure toast is shown and
			// RESULT_FAILED is set.
			if(exception == null) {
				if(faultCode.intValue() == 0) {
					Toast.makeText(PlaylistTasks.this,
							R.string.create_playlist_success, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK, data);
				} 
				else if(faultCode.intValue() == QuadetiaStandardClient.FAULT_DUPE_PLAYLIST_NAME) {
					Toast.makeText(PlaylistTasks.this,
					        getString(R.string.error_playlist_name_not_unique, playlistName),
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_FAILED, data);
				}
				else {
					setResult(RESULT_FAILED, data);
					Toast.makeText(PlaylistTasks.this,
							R.string.create_playlist_failed, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				setResult(RESULT_FAILED, data);
				Toast.makeText(PlaylistTasks.this,
						R.string.create_playlist_failed, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}

	/**
	 * Renames on the server first, then updates the local playlists row, then records the new name
	 * in data; a throw at any step skips the ones after it.
	 */
	private class RenameTask extends AsyncTask<String, Void, Integer> {

		private Exception exception;
		
		@Override
		public void onPreExecute() {
			showDialog(RENAMING_PROGRESS);
		}

		@Override
		public synchronized Integer doInBackground(String... params) {
			long id;
			synchronized(PlaylistTasks.this) {
				id = playlist.getPlaylistId();
			}
			String newName = params[0];
			int faultCode = 0;
			try {
				new APIRequestHandler<Integer>().execute(getApplicationContext(), new RenamePlaylist(
						id, newName));
				// The local row changes only after the server request returns without throwing, so
				// a server fault leaves the stored name as it was.
				new DBOpenHelper().getDBConnection().execSQL("UPDATE playlists SET playlistName = ? WHERE playlistId = ?",
						new Object[] { newName, id });
				data.putExtra(NEW_PLAYLIST_NAME_EXTRA, newName);
				GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
						getString(R.string.guts_playlist_renamed), new ValuePair("id", id));
			} catch (FaultCode fc) {
				faultCode = fc.getCode();
				Logger.getLogger(getClass().getName()).warning("fault code " + faultCode + " caught remaing playlist");
			} catch(Exception e) {
				exception = e;
				Logger.getLogger(getClass().getName()).severe(
						e.getClass().getSimpleName() + " caught remaing playlist: " + e.getMessage());
			}
			return new Integer(faultCode);
		}

		@Override
		public synchronized void onPostExecute(Integer faultCode) {
			// A non-FaultCode exception is checked first because its returned code is 0 and would
			// otherwise read as success.
			CURRENT_ACTIVITY.removeDialog(RENAMING_PROGRESS);
			if(exception != null) {
				setResult(RESULT_FAILED, data);
				Toast.makeText(PlaylistTasks.this,
						R.string.error_renaming_playlist, Toast.LENGTH_SHORT).show();
			}
			else if(faultCode.intValue() > 0) {
				setResult(RESULT_FAILED, data);
				if(faultCode.intValue() == QuadetiaStandardClient.FAULT_DUPE_PLAYLIST_NAME) {
					Toast.makeText(PlaylistTasks.this,
							R.string.error_editing_playlist_dupe_name, Toast.LENGTH_SHORT).show();
				} 
				else {
					Toast.makeText(PlaylistTasks.this,
						R.string.error_renaming_playlist, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				setResult(RESULT_OK, data);
				Toast.makeText(PlaylistTasks.this,
						R.string.playlist_rename_success, Toast.LENGTH_SHORT).show();
			}
			finish();
			
		}
	}
	
	/**
	 * Returns the server's boolean answer; the playlist is added to the local database only when
	 * that answer is true.
	 */
	private class SubscribeTask extends AsyncTask<Playlist, Void, Boolean> {
		
		private String playlistName;

		public void onPreExecute() {
			showDialog(SUBSCRIBE_PROGRESS);
		}

		@Override
		public synchronized Boolean doInBackground(Playlist... params) {
			// Tracks the event before calling the server, so it is recorded whether or not the
			// subscription succeeds.
			GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
					getString(R.string.guts_object_favorited),
					new ValuePair("type", "playlist"), new ValuePair("id", params[0].getPlaylistId()));
			// Saved for the success toast, which formats the playlist name into its message.
			playlistName = params[0].getPlaylistName();
			boolean result = false;
			try {
				result = new APIRequestHandler<Boolean>().execute(getApplicationContext(),
						new SubscribeToPlaylist(params[0].getPlaylistId()));
				if(result) {
					PlaylistsController.getInstance().addSubscribedPlaylistToDB(PlaylistTasks.this, params[0]);
				}
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).severe(
						e.getClass().getSimpleName() + " caught subscribing to playlist: " + e.getMessage());
				// Any exception, including one from the local database insert after a true server
				// answer, reports failure.
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		public synchronized void onPostExecute(Boolean result) {
			CURRENT_ACTIVITY.removeDialog(SUBSCRIBE_PROGRESS);
			if (result) {
				Toast.makeText(
						PlaylistTasks.this,
						getString(
								R.string.playlist_subscribe_success,
								playlistName), Toast.LENGTH_LONG)
						.show();
				setResult(RESULT_OK, data);
			} else {
				Toast.makeText(
						PlaylistTasks.this,
						R.string.playlist_subscribe_fail,
						Toast.LENGTH_LONG).show();
				setResult(RESULT_FAILED, data);
			}
			finish();
		}
		
	}
	
	/**
	 * Mirrors SubscribeTask: the local subscribed row is deleted only when the server returns
	 * true.
	 */
	private class UnsubscribeTask extends AsyncTask<Playlist, Void, Boolean> {
		
		private String playlistName;

		public void onPreExecute() {
			showDialog(UNSUBSCRIBE_PROGRESS);
		}

		@Override
		public synchronized Boolean doInBackground(Playlist... params) {
			GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
					getString(R.string.guts_object_unfavorited),
					new ValuePair("type", "playlist"), new ValuePair("id", params[0].getPlaylistId()));
			playlistName = params[0].getPlaylistName();
			boolean result = false;
			try {
				result = new APIRequestHandler<Boolean>().execute(getApplicationContext(),
						new UnsubscribeToPlaylist(params[0].getPlaylistId()));
				if(result) {
					PlaylistsController.getInstance().deleteSubscribedPlaylistFromDB(PlaylistTasks.this, params[0].getPlaylistId());
				}
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).severe(
						e.getClass().getSimpleName() + " caught subscribing to playlist: " + e.getMessage());
				// Any exception, including one from the local delete after a true server answer,
				// reports failure to the caller.
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		public synchronized void onPostExecute(Boolean result) {
			CURRENT_ACTIVITY.removeDialog(UNSUBSCRIBE_PROGRESS);
			if (result) {
				setResult(RESULT_OK, data);
				Toast.makeText(
						PlaylistTasks.this,
						getString(
								R.string.playlist_unsubscribe_success,
								playlistName), Toast.LENGTH_LONG)
						.show();
			} else {
				setResult(RESULT_FAILED, data);
				Toast.makeText(
						PlaylistTasks.this,
						R.string.playlist_unsubscribe_fail,
						Toast.LENGTH_LONG).show();
			}
			finish();
		}

	}


}
