/*
 * Saves the current play queue either by replacing one of the user's existing playlists or by
 * creating a new playlist. onCreate opens a chooser dialog. "Replace" opens a selection dialog,
 * and preparing it starts PrepareAddDialogTask, which loads the user's playlists into a static
 * cursor. Confirming a choice then runs ReplacePlaylistTask, which sends the queue's song ids to
 * the server and updates the local playlist store. "New" asks for a name and runs
 * CreateAndAddTask, which reopens the name dialog when the name is already taken. Both save tasks
 * read the queue from QueueService, which is bound in onResume, and their UI callbacks act through
 * the static CURRENT_ACTIVITY.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.lib.api.ReplacePlaylist;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.queue.Queue;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.queue.QueueSong;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class QueueToPlaylistActivity extends TrackedActivity implements ServiceConnection {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds one dialog for each id and
     * returns null for any other value.
     */
    private static final int ADD_TO_CHOOSER_DIALOG = 0;
    private static final int SAVING_PROGRESS_DIALOG = 1;
    private static final int LOADING_PLAYLISTS_DIALOG = 2;
    private static final int SELECT_PLAYLIST_DIALOG = 3;
    private static final int ADD_TO_NEW_DIALOG = 4;
    private static final int CREATING_NEW_DIALOG = 5;
    private static final int ARE_YOU_SURE_DIALOG = 6;

    /**
     * Saved-state flag, always written as true, so that a re-created activity does not open the
     * chooser a second time on top of the managed dialogs the framework restores.
     */
    private static final String CHOOSER_SHOWN = "chooserShown";

    /**
     * Static cursor of the user's playlists, filled by PrepareAddDialogTask and read by the
     * replace flow. The save button moves it to spinnerIndex, and the confirmation dialog then
     * reads column 1 (playlist id) and column 2 (name) from that row. The cancel and confirm paths
     * close it.
     */
    private static Cursor userPlaylistsCursor;
    /**
     * Last spinner position picked by the user; being static, it is reapplied as the selection
     * each time the spinner is refilled.
     */
    private static int spinnerIndex;

    /**
     * Newest instance, set on every onCreate; the task callbacks dismiss dialogs, show toasts and
     * finish through it rather than through the instance that started the task.
     */
    private static Activity CURRENT_ACTIVITY;
    /**
     * At most one of each task is tracked: starting a new one cancels the previous one, and each
     * progress dialog's cancel listener cancels its own task.
     */
    private static CreateAndAddTask createAndAddTask;
    private static ReplacePlaylistTask appendSongTask;
    private static PrepareAddDialogTask prepareAddDialogTask;
    
    /**
     * Set in onServiceConnected and cleared on disconnect; the save tasks dereference it on their
     * worker thread, so the service must be connected before a save runs.
     */
    private QueueService mQueueService;
    
    // finish this activity when it receives an intent to log the user out.
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(final Bundle inState) {
        // Recorded before anything else, so task callbacks started by an earlier instance reach
        // this one.
        CURRENT_ACTIVITY = this;
        super.onCreate(inState);

        // Only the title feature is requested and no content view is set here; everything the user
        // sees is a dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fresh start has a null bundle and a restored one has the flag defaulting to false, so
        // the chooser opens only when this activity has not saved state before.
        if (inState == null || !inState.getBoolean(CHOOSER_SHOWN, false)) {
            showDialog(ADD_TO_CHOOSER_DIALOG);
        }
        
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as this
        // instance.
        registerReceiver(logoutReceiver, new IntentFilter("com.quadetia.android.action.LOGGED_OUT"));
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHOOSER_SHOWN, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // attach here and detach in onStop keep the tracker bound only while the activity is
        // visible.
        GutsTracker.getInstance(this).attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GutsTracker.getInstance(this).detach(this);
    }
    
    @Override
    public void onResume()
    {
        // Bound on every resume and unbound on every pause; the binding is asynchronous, so
        // mQueueService stays null until onServiceConnected runs.
        bindService(new Intent(this, QueueService.class), this, BIND_AUTO_CREATE);
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        unbindService(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d = null;
        if (id == ADD_TO_CHOOSER_DIALOG) {
            // Cancel finishes the activity, the positive button leads to the replace flow and the
            // neutral button leads to the new-playlist flow.
            d = new AlertDialog.Builder(QueueToPlaylistActivity.this)
                    .setMessage(getString(R.string.how_to_save_queue))
                    .setCancelable(true)
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            dialog.dismiss();
                            QueueToPlaylistActivity.this.finish();
                        }})
                    .setPositiveButton(getString(R.string.replace_playlist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            QueueToPlaylistActivity.this.showDialog(SELECT_PLAYLIST_DIALOG);
                        }})
                    .setNeutralButton(getString(R.string.new_playlist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            QueueToPlaylistActivity.this.showDialog(ADD_TO_NEW_DIALOG);
                        }})
                    .create();
        } else if (id == SAVING_PROGRESS_DIALOG) {
            d = new FixedProgressDialog(this);
            final FixedProgressDialog pd = (FixedProgressDialog) d;
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setMessage(getString(R.string.saving_playlist));
            pd.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // cancel(true) may interrupt the worker thread, and onPostExecute then never
                    // runs, so the activity is finished here instead.
                    appendSongTask.cancel(true);
                    QueueToPlaylistActivity.this.finish();
                }
            });
        } else if (id == ARE_YOU_SURE_DIALOG) {
            // The message formats the playlist name from the cursor row that the save button moved
            // to spinnerIndex just before showing this dialog.
            final Dialog dialog = new AlertDialog.Builder(QueueToPlaylistActivity.this)
                    .setMessage(getString(R.string.are_you_sure_replace_playlist,
                            userPlaylistsCursor.getString(2)))
                    .setCancelable(true)
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            dialog.dismiss();
                            userPlaylistsCursor.close();
                            QueueToPlaylistActivity.this.finish();
                        }})
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {                            
                            // Any earlier replace is cancelled, and the new task is given the
                            // playlist id from column 1. The id is read before the cursor is
                            // closed, because a closed cursor can no longer be read. The task's
                            // onPreExecute shows the saving dialog.
                            if (appendSongTask != null) {
                                appendSongTask.cancel(true);
                            }
                            appendSongTask = new ReplacePlaylistTask();
                            appendSongTask.execute(userPlaylistsCursor.getLong(1));
                            userPlaylistsCursor.close();
                        }})
                    .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            userPlaylistsCursor.close();
                            QueueToPlaylistActivity.this.finish();
                        }})
                        .create();
            // Dialog.setOnCancelListener keeps a single listener, so this one replaces the
            // listener the builder installed: it closes the cursor and finishes without calling
            // dismiss.
            dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        userPlaylistsCursor.close();
                        QueueToPlaylistActivity.this.finish();
                    }
                });
            d = dialog;
        } else if (id == LOADING_PLAYLISTS_DIALOG) {
            d = new FixedProgressDialog(this);
            final FixedProgressDialog pd = (FixedProgressDialog) d;
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setMessage(getString(R.string.loading_playlists));
            pd.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
                    // onCancelled closes any cursor already loaded.
                    prepareAddDialogTask.cancel(true);
                    QueueToPlaylistActivity.this.finish();
                }
            });
        } else if (id == CREATING_NEW_DIALOG) {
            d = new FixedProgressDialog(this);
            final FixedProgressDialog pd = (FixedProgressDialog) d;
            pd.setMessage(getString(R.string.creating_playlist));
            pd.setCancelable(true);
            pd.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancels the create task, then finishes the activity, because the task's
                    // onPostExecute will not run after a cancel.
                    createAndAddTask.cancel(true);
                    QueueToPlaylistActivity.this.finish();
                }
            });
        } else if (id == SELECT_PLAYLIST_DIALOG) {
            // findViewById inside this anonymous Dialog searches the dialog's own content. The
            // override detaches the spinner from its layout before the normal dismiss runs.
            final Dialog dialog = new Dialog(this) {
                @Override
                public void dismiss() {
                    final Spinner spinner = (Spinner) findViewById(R.id.selection_spinner);
                    final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.playlist_dialog);
                    relativeLayout.removeView(spinner);
                    super.dismiss();
                }
            };
            dialog.setContentView(R.layout.select_playlist_dialog);

            dialog.setTitle(R.string.select_playlist);

            // The spinner starts with no adapter; PrepareAddDialogTask, started from
            // onPrepareDialog every time this dialog is shown, fills it.
            final Spinner spinner = (Spinner) dialog.findViewById(R.id.selection_spinner);
            spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView,
                        final int position, final long id) {
                    // Only the position is stored here; the cursor itself is moved when Replace is
                    // pressed.
                    spinnerIndex = position;
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {
                }
            });

            final Button saveButton = (Button) dialog.findViewById(R.id.save_playlist);
            final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_playlist);
            
            saveButton.setText(R.string.replace);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // While no cursor has been loaded the button does nothing. Otherwise the
                    // cursor is moved to the chosen row, the confirmation dialog is shown, and
                    // this dialog is removed so the next showDialog builds it again.
                    if (userPlaylistsCursor != null) {
                        userPlaylistsCursor.moveToPosition(spinnerIndex);
                        showDialog(ARE_YOU_SURE_DIALOG);
                        removeDialog(SELECT_PLAYLIST_DIALOG);
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The dialog is removed before finishing, and the cursor is closed only if one
                    // was ever loaded.
                    removeDialog(SELECT_PLAYLIST_DIALOG);
                    if (userPlaylistsCursor != null) {
                        userPlaylistsCursor.close();
                    }
                    QueueToPlaylistActivity.this.finish();
                }
            });
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // A back press closes the same cursor as the Cancel button and finishes the
                    // activity.
                    if (userPlaylistsCursor != null) {
                        userPlaylistsCursor.close();
                    }
                    QueueToPlaylistActivity.this.finish();
                }
            });
            d = dialog;
        } else if (id == ADD_TO_NEW_DIALOG) {
            d = new Dialog(QueueToPlaylistActivity.this);
            d.setContentView(R.layout.rename_playlist_dialog);

            d.setTitle(R.string.new_playlist_name);

            // The EditText and both buttons come from the dialog's layout, so they are looked up
            // on d rather than on the activity.
            final EditText nameEditText = (EditText) d.findViewById(R.id.playlist_name);
            final Button saveButton = (Button) d.findViewById(R.id.save_playlist);
            final Button cancelButton = (Button) d.findViewById(R.id.cancel_playlist);

            // Asks the input method to show the keyboard for the name field 100 ms after the
            // dialog is built, running on the view's handler.
            nameEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final InputMethodManager keyboard = (InputMethodManager) QueueToPlaylistActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(nameEditText, 0);
                    }
            }, 100);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final String name = nameEditText.getText().toString();
                    // Only an empty string is rejected, with a toast, and the dialog stays open. A
                    // name made of spaces has nonzero length, so it passes.
                    if (name.length() == 0) {
                        Toast.makeText(QueueToPlaylistActivity.this,
                                getString(R.string.error_no_playlist_name),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ((InputMethodManager) QueueToPlaylistActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(nameEditText.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS, null);
                        // Removing the dialog, not just dismissing it, means a later
                        // showDialog(ADD_TO_NEW_DIALOG) after a duplicate-name error builds a new
                        // dialog with an empty field.
                        QueueToPlaylistActivity.this.removeDialog(ADD_TO_NEW_DIALOG);
                        if (createAndAddTask != null) {
                            createAndAddTask.cancel(true);
                        }
                        createAndAddTask = new CreateAndAddTask();
                        createAndAddTask.execute(name);
                    }
                }
            });

            // Cancel hides the keyboard, removes the name dialog and finishes the activity.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ((InputMethodManager) QueueToPlaylistActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS, null);
                    QueueToPlaylistActivity.this.removeDialog(ADD_TO_NEW_DIALOG);
                    QueueToPlaylistActivity.this.finish();
                }
            });
            // A back press in the name dialog finishes the activity directly, without hiding the
            // keyboard first.
            d.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    QueueToPlaylistActivity.this.finish();
                }
            });
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(final int which, final Dialog dialog) {
        // Runs on every show of the selection dialog, so the playlists are reloaded each time; any
        // load still in flight is cancelled first.
        if (which == SELECT_PLAYLIST_DIALOG) {
            if (prepareAddDialogTask != null) {
                prepareAddDialogTask.cancel(true);
            }
            prepareAddDialogTask = new PrepareAddDialogTask();
            prepareAddDialogTask.execute(dialog);
        }
    }
    
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        mQueueService = ((QueueService.LocalBinder)service).getService();
    }
    
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        mQueueService = null;
    }

    /**
     * Loads the user's playlists off the main thread and binds them to the selection dialog's
     * spinner, showing the loading dialog in the meantime.
     */
    private class PrepareAddDialogTask extends AsyncTask<Dialog, Void, Cursor> {
        private Dialog dialog;
        private boolean hasDBPlaylists;

        @Override
        protected void onPreExecute() {
            QueueToPlaylistActivity.this.showDialog(LOADING_PLAYLISTS_DIALOG);
        }

        @Override
        protected Cursor doInBackground(final Dialog... params) {
            // The target dialog is stored on the worker thread and read again in onPostExecute.
            dialog = params[0];
            Cursor result = null;
            // When the controller reports no stored playlists, the result stays null and
            // onPostExecute takes the no-playlists branch.
            if (PlaylistsController.getInstance().hasDBPlaylists()) {
                hasDBPlaylists = true;
                result = PlaylistsController.getInstance().getUserPlaylists(QueueToPlaylistActivity.this, PlaylistsController.SORT_PLAYLIST_NAME, false);
            }
            return result;
        }

        @Override
        protected void onCancelled(final Cursor result) {
            if (result != null) {
                result.close();
            }
        }
        
        @Override
        protected synchronized void onPostExecute(final Cursor result) {
            // Goes through CURRENT_ACTIVITY so the loading dialog is dismissed on the live
            // instance.
            QueueToPlaylistActivity.CURRENT_ACTIVITY.dismissDialog(LOADING_PLAYLISTS_DIALOG);
            final Spinner spinner = (Spinner) dialog.findViewById(R.id.selection_spinner);
            if (result != null && hasDBPlaylists) {
                // The previous static cursor is closed before it is overwritten, unless it is the
                // same object as the new one.
                if (QueueToPlaylistActivity.userPlaylistsCursor != null
                        && QueueToPlaylistActivity.userPlaylistsCursor != result) {
                    QueueToPlaylistActivity.userPlaylistsCursor.close();
                }
                QueueToPlaylistActivity.userPlaylistsCursor = result;
                // Binds the playlistName column to the text view of the platform's simple spinner
                // row layouts.
                final String[] colNames = { "playlistName" };
                final int[] views = { android.R.id.text1 };
                final SimpleCursorAdapter adapter = new SimpleCursorAdapter(CURRENT_ACTIVITY,
                        android.R.layout.simple_spinner_item, userPlaylistsCursor, colNames, views);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(spinnerIndex);
            } else {
                Toast.makeText(CURRENT_ACTIVITY, QueueToPlaylistActivity.this.getString(R.string.no_playlists_found),
                        Toast.LENGTH_SHORT).show();
                // No-playlists branch: the spinner is disabled and the save button's listener is
                // replaced by one that only repeats the toast, so the confirmation dialog can
                // never open without a cursor.
                spinner.setEnabled(false);

                final Button saveButton = (Button) dialog.findViewById(R.id.save_playlist);
                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        Toast.makeText(CURRENT_ACTIVITY, QueueToPlaylistActivity.this.getString(R.string.no_playlists_found),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Takes a playlist id. It replaces that playlist on the server and in local storage with the
     * queue's songs, then reports the result and finishes the activity.
     */
    private class ReplacePlaylistTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Removes the selection dialog in case it is still present, then shows the cancellable
            // saving dialog.
            QueueToPlaylistActivity.this.removeDialog(SELECT_PLAYLIST_DIALOG);
            QueueToPlaylistActivity.this.showDialog(SAVING_PROGRESS_DIALOG);
        }

        @Override
        protected Boolean doInBackground(final Long... params) {
            final Queue queue = mQueueService.getQueue();
            final List<QueueSong> queueSongs = queue.getItems();
            final List<Song> songs = new ArrayList<Song>();
            final List<Long> songIds = new ArrayList<Long>();
            // Builds both lists in queue order: the Song objects go to the local store, and their
            // songIds go to the server request.
            for (final QueueSong queueSong : queueSongs) {
                songs.add(queueSong.getSong());
                songIds.add(queueSong.getSong().songId);
            }
            Boolean success = false;
            try {
                // The server call returns a modified time, which is passed to the local
                // replacement. The local update therefore runs only after the server call returns,
                // and an exception from either step leaves success false.
                final int modifiedTime = new APIRequestHandler<Integer>().execute(getApplicationContext(), new ReplacePlaylist(params[0], songIds));
                PlaylistsController.getInstance().replacePlaylist(QueueToPlaylistActivity.this, params[0],
                        UserManager.getInstance().getLoggedInUser(getApplicationContext()).getUserId(), songs, modifiedTime);
                success = true;
            } catch (final Exception e) {
                Logger.getLogger(getClass().getName()).warning("caught appending song to playlist: " + e.getMessage());
            }

            // The tracking event, carrying the playlist id, is sent only after both steps succeed.
            if (success) {
                GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
                        QueueToPlaylistActivity.this.getString(R.string.guts_playlist_replaced_from_queue),
                        new ValuePair("playlistID", params[0].longValue()));
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Whatever the outcome, the saving dialog is removed, a toast reports the result and
            // the activity finishes.
            QueueToPlaylistActivity.CURRENT_ACTIVITY.removeDialog(SAVING_PROGRESS_DIALOG);

            if (success) {
                Toast.makeText(CURRENT_ACTIVITY, R.string.success_replace_playlist, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(QueueToPlaylistActivity.CURRENT_ACTIVITY, R.string.error_adding_to_playlist,
                        Toast.LENGTH_LONG).show();
            }

            QueueToPlaylistActivity.CURRENT_ACTIVITY.finish();
        }
    }

    /**
     * Takes a playlist name and creates a playlist from the queue's songs. On success or an
     * unknown failure it finishes the activity; on a duplicate name it asks for another name.
     */
    private class CreateAndAddTask extends AsyncTask<String, Void, Boolean> {
        private String name;
        private boolean nameNotUnique;

        @Override
        protected void onPreExecute() {
            QueueToPlaylistActivity.this.showDialog(CREATING_NEW_DIALOG);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            final Queue queue = mQueueService.getQueue();
            final List<QueueSong> queueSongs = queue.getItems();
            final List<Song> songs = new ArrayList<Song>();
            for (final QueueSong queueSong : queueSongs) {
                songs.add(queueSong.getSong());
            }

            // Stays 0 if creation throws; it is only used in the success event.
            long playlistId = 0;

            name = params[0];
            Boolean success = false;
            try {
                playlistId = PlaylistsController.getInstance().createNewPlaylist(QueueToPlaylistActivity.this,
                        params[0], songs, UserManager.getInstance().getLoggedInUser(getApplicationContext()).getUserId());
                success = true;
            } catch (final FaultCode fc) {
                // A duplicate-name fault sets the flags under the task's lock, and the
                // synchronized onPostExecute reads them under the same lock.
                if (fc.getCode() == QuadetiaStandardClient.FAULT_DUPE_PLAYLIST_NAME) {
                    synchronized (this) {
                        nameNotUnique = true;
                        name = params[0];
                    }
                } else {
                    // Any other fault code is logged and falls through to the generic failure
                    // path.
                    Logger.getLogger(getClass().getName()).warning("received unhandled fault code when creating a new playlist: "
                            + fc.getCode());
                }
            } catch (final Exception e) {
                Logger.getLogger(getClass().getName()).severe(
                        e.getClass().getSimpleName() + " caught while creating new playlist: " + e.getMessage());
            }
            if (success) {
                GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
                        QueueToPlaylistActivity.this.getString(R.string.guts_playlist_created_from_queue),
                        new ValuePair("playlistID", playlistId));
            }
            return success;
        }

        @Override
        public synchronized void onPostExecute(final Boolean success) {
            QueueToPlaylistActivity.CURRENT_ACTIVITY.removeDialog(CREATING_NEW_DIALOG);

            if (success) {
                Toast.makeText(CURRENT_ACTIVITY, QueueToPlaylistActivity.this.getString(R.string.save_playlist_success),
                        Toast.LENGTH_SHORT).show();
                QueueToPlaylistActivity.CURRENT_ACTIVITY.finish();
            } else if (nameNotUnique) {
                Toast.makeText(CURRENT_ACTIVITY,
                        QueueToPlaylistActivity.this.getString(R.string.error_playlist_name_not_unique, name),
                        Toast.LENGTH_LONG).show();
                QueueToPlaylistActivity.CURRENT_ACTIVITY.showDialog(ADD_TO_NEW_DIALOG);
            } else {
                Toast.makeText(CURRENT_ACTIVITY, QueueToPlaylistActivity.this.getString(R.string.save_playlist_failed),
                        Toast.LENGTH_LONG).show();
                QueueToPlaylistActivity.CURRENT_ACTIVITY.finish();
            }
        }
    }
}
