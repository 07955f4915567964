/*
 * Lets the user add the song from the launching intent's "songExtra" extra to a playlist, either
 * an existing one or a new one they name, through managed dialogs keyed by int ids. The chooser
 * dialog leads either to the select dialog or to the name-entry dialog. Each time the select
 * dialog is shown, onPrepareDialog starts a background load of the user's playlists into its
 * spinner. The name-entry dialog's save button starts a create task. Three AsyncTask subclasses
 * run the controller calls off the main thread; each shows a progress dialog whose cancel stops
 * that task and finishes the activity, and their completion callbacks act on the static
 * CURRENT_ACTIVITY.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Add the given song to either a new or existing playlist.
 */
public class AddToPlaylist extends TrackedActivity {

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds one dialog for each id and
     * returns null for any other value.
     */
    private static final int ADD_TO_CHOOSER_DIALOG = 0, SAVING_PROGRESS_DIALOG = 1,
                             LOADING_PLAYLISTS_DIALOG = 2, SELECT_PLAYLIST_DIALOG = 3,
                             ADD_TO_NEW_DIALOG = 4, CREATING_NEW_DIALOG = 5;

    /**
     * Saved-state key. When it reads true after a restore, onCreate skips the chooser, because the
     * managed dialog that was open is restored by the framework instead.
     */
    private static final String CHOOSER_SHOWN = "chooserShown";
    
    /**
     * Last position picked in the playlist spinner. It is static, so it survives a recreated
     * activity: the save button reads it to place the cursor, and a fresh load reapplies it to the
     * spinner.
     */
    private static int spinnerIndex;
    /**
     * Set to the newest instance in onCreate. Task callbacks use it, so a task started by an
     * earlier instance reports to whichever instance exists when the task completes.
     */
    private static Activity CURRENT_ACTIVITY;
    /**
     * Task references are static and assigned just before execute, so each progress dialog's
     * cancel listener reaches the task that opened that dialog.
     */
    private static AppendSongTask appendSongTask;
    private static CreateAndAddTask createAndAddTask;
    private static PrepareAddDialogTask prepareAddDialogTask;
    /**
     * Read under a lock on the activity from background threads. It is null if the intent carried
     * no "songExtra".
     */
    private Song selectedSong;
    /**
     * Stays null until the playlist load succeeds, so until then the save button in the select
     * dialog does nothing.
     */
    private Cursor userPlaylistsCursor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Assigned before anything else, so tasks still running from a previous instance deliver
        // their dialogs and toasts here.
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        selectedSong = getIntent().getParcelableExtra("songExtra");

        // savedInstanceState is null on first launch, which always shows the chooser.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(CHOOSER_SHOWN, false)) {
            // Show the chooser unless it was already shown before a restore
            showDialog(ADD_TO_CHOOSER_DIALOG);
        }

        // Paired with unregisterReceiver in onDestroy. A logout broadcast finishes the activity at
        // any dialog stage.
        registerReceiver(logoutReceiver, new IntentFilter("com.quadetia.android.action.LOGGED_OUT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Mark the chooser as shown so it is not shown again on restore
        super.onSaveInstanceState(outState);
        // Set after super so the flag lands in the same bundle that onCreate checks.
        outState.putBoolean(CHOOSER_SHOWN, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attach here is matched by detach in onStop, so tracking covers only the visible period.
        GutsTracker.getInstance(this).attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GutsTracker.getInstance(this).detach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Chooser. Its positive button leads to the existing-playlist dialog and its neutral
        // button to the name-entry dialog; cancelling it finishes the activity, since nothing else
        // is on screen.
        if (id == ADD_TO_CHOOSER_DIALOG) {
            final Dialog ftcDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.how_to_save_playlist))
                    .setCancelable(true)
                    .setOnCancelListener(new OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setPositiveButton(getString(R.string.existing_playlist),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    showDialog(SELECT_PLAYLIST_DIALOG);
                                }
                            }).setNeutralButton(getString(R.string.new_playlist),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    showDialog(ADD_TO_NEW_DIALOG);
                                }
                            }).create();

            ftcDialog.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            return ftcDialog;

        } else if (id == SAVING_PROGRESS_DIALOG) {
            // Shown by AppendSongTask.onPreExecute. Cancelling it stops the append and closes the
            // activity without a result toast.
            final FixedProgressDialog pd1 = new FixedProgressDialog(this);
            pd1.setIndeterminate(true);
            pd1.setCancelable(true);
            pd1.setMessage(getString(R.string.saving_playlist));

            pd1.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    // The field is non-null here, because this dialog is only shown from the task
                    // stored in it.
                    appendSongTask.cancel(true);
                    finish();
                }
            });
            return pd1;

        } else if (id == LOADING_PLAYLISTS_DIALOG) {
            // Shown while playlists load. Cancelling it cancels the load, which sends any cursor
            // it produced to onCancelled.
            final FixedProgressDialog pd2 = new FixedProgressDialog(this);
            pd2.setIndeterminate(true);
            pd2.setCancelable(true);
            pd2.setMessage(getString(R.string.loading_playlists));

            pd2.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    prepareAddDialogTask.cancel(true);
                    finish();
                }
            });
            return pd2;

        } else if (id == CREATING_NEW_DIALOG) {
            // Shown while a new playlist is created. Cancelling it cancels createAndAddTask and
            // finishes the activity.
            final FixedProgressDialog pd3 = new FixedProgressDialog(this);
            pd3.setMessage(getString(R.string.creating_playlist));
            pd3.setCancelable(true);

            pd3.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    createAndAddTask.cancel(true);
                    finish();
                }
            });
            return pd3;

        } else if (id == SELECT_PLAYLIST_DIALOG) {
            // Dialog for choosing an existing playlist. Its dismiss is overridden to take the
            // spinner out of its parent layout before closing.
            final Dialog pd4 = new Dialog(this) {
                @Override
                public void dismiss() {
                    // Detach the spinner from the layout before dismissing
                    final Spinner s = (Spinner) this.findViewById(R.id.selection_spinner);
                    final RelativeLayout sl = (RelativeLayout) findViewById(R.id.playlist_dialog);
                    sl.removeView(s);
                    super.dismiss();
                }
            };

            // The layout must provide selection_spinner, save_playlist, cancel_playlist and
            // playlist_dialog, because each is cast and used without a null check.
            pd4.setContentView(R.layout.select_playlist_dialog);
            pd4.setTitle(R.string.select_playlist);
            final Spinner s = (Spinner) pd4.findViewById(R.id.selection_spinner);
            // Each pick is copied into the static spinnerIndex, which is the only link between the
            // spinner and the save button.
            s.setOnItemSelectedListener(new OnItemSelectedListener() {

                public void onItemSelected(final AdapterView<?> parentView,
                        final View selectedItemView, final int position, final long id) {
                    spinnerIndex = position;
                }

                public void onNothingSelected(final AdapterView<?> parentView) {

                }
            });
            final Button saveButton = (Button) pd4.findViewById(R.id.save_playlist);
            final Button cancelButton = (Button) pd4.findViewById(R.id.cancel_playlist);

            saveButton.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    // If the load found no playlists, PrepareAddDialogTask replaces this listener
                    // with one that only shows a toast.
                    if (userPlaylistsCursor != null) {
                        // The adapter shows rows in cursor order, so position 2 in the spinner
                        // moves the cursor to its third row, the same playlist the user picked.
                        userPlaylistsCursor.moveToPosition(spinnerIndex);
                        appendSongTask = new AppendSongTask();
                        // Column 1 holds the playlist id
                        appendSongTask.execute(userPlaylistsCursor.getLong(1));

                        // Closing is safe for the task because execute has already taken the id as
                        // a Long. execute also runs onPreExecute first, which removes this dialog.
                        userPlaylistsCursor.close();
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    // removeDialog discards the built dialog, so a later showDialog rebuilds it
                    // from scratch.
                    removeDialog(SELECT_PLAYLIST_DIALOG);
                    finish();
                }
            });

            pd4.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            return pd4;

        } else if (id == ADD_TO_NEW_DIALOG) {
            // Name-entry dialog for a new playlist. It reuses the rename layout, whose
            // playlist_name field holds the new name.
            final Dialog d = new Dialog(this);
            d.setContentView(R.layout.rename_playlist_dialog);
            d.setTitle(R.string.new_playlist_name);
            final EditText et = (EditText) d.findViewById(R.id.playlist_name);
            final Button cancelButton = (Button) d.findViewById(R.id.cancel_playlist);
            final Button saveButton = (Button) d.findViewById(R.id.save_playlist);

            // Show the keyboard after a short delay
            et.postDelayed(new Runnable() {
                public void run() {
                    // Runs 100 ms after posting and requests the soft keyboard for the name field.
                    final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(et, 0); // Show the soft keyboard
                }
            }, /* delay */100);

            saveButton.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    final String name = et.getText().toString();
                    // Only an empty name is rejected, with a toast; the dialog stays open. A name
                    // of spaces passes the check.
                    if (name.length() == 0) {
                        Toast.makeText(AddToPlaylist.this, getString(R.string.error_no_playlist_name), Toast.LENGTH_SHORT).show();
                    } else {
                        final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null); // Hide the soft keyboard
                        // Removed before the task starts, so that after a duplicate-name failure
                        // showDialog(ADD_TO_NEW_DIALOG) builds a fresh dialog with an empty field.
                        removeDialog(ADD_TO_NEW_DIALOG);

                        createAndAddTask = new CreateAndAddTask();
                        createAndAddTask.execute(name);
                    }
                }
            });

            cancelButton.setOnClickListener(new OnClickListener() {

                public void onClick(final View v) {
                    final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null); // Hide the soft keyboard
                    removeDialog(ADD_TO_NEW_DIALOG);
                    finish();
                }
            });

            d.setOnCancelListener(new OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            return d;

        } else {
            return null;
        }
    }

    /**
     * Runs on every show of a dialog, not just the first, so each time the select dialog appears
     * it starts a new playlist load.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (id == SELECT_PLAYLIST_DIALOG) {
            prepareAddDialogTask = new PrepareAddDialogTask();
            prepareAddDialogTask.execute(dialog);
        }
    }

    /**
     * Appends the song to the playlist whose id is input[0]. It returns TRUE only when the
     * controller call returns without throwing.
     */
    private class AppendSongTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // execute is called from the save click on the main thread, so the dialog swap happens
            // before the background work starts.
            removeDialog(SELECT_PLAYLIST_DIALOG);
            showDialog(SAVING_PROGRESS_DIALOG);
        }

        @Override
        protected Boolean doInBackground(final Long... input) {
            final Song song;
            synchronized (AddToPlaylist.this) {
                song = selectedSong;
            }

            Boolean success = Boolean.FALSE;
            try {
                // Any exception, including one raised while looking up the logged-in user, is
                // logged and turns into a false result.
                PlaylistsController.getInstance().appendSongToPlaylist(AddToPlaylist.this,
                        song, input[0], UserManager.getInstance().getLoggedInUser(
                                getApplicationContext()).getUserId());
                success = Boolean.TRUE;
            } catch (final Exception e) {
                Logger.getLogger(getClass().getName()).warning("caught appending song to playlist: " + e.getMessage());
            }

            // Tracked only on success. It uses CURRENT_ACTIVITY as the context because the task
            // can outlive the instance that started it.
            if (success) {
                GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
                        getString(R.string.guts_song_added_to_playlist),
                                new ValuePair("playlistID", input[0].longValue()),
                                new ValuePair("songID", song.songId));
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Both outcomes end the activity after a long toast; there is no retry path here.
            CURRENT_ACTIVITY.removeDialog(SAVING_PROGRESS_DIALOG);
            if (success) {
                Toast.makeText(CURRENT_ACTIVITY, R.string.success_adding_to_playlist, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CURRENT_ACTIVITY, R.string.error_adding_to_playlist, Toast.LENGTH_LONG).show();
            }
            CURRENT_ACTIVITY.finish();
        }
    }

    /**
     * Loads the user's playlists for the dialog passed to execute and fills its spinner.
     */
    private class PrepareAddDialogTask extends AsyncTask<Dialog, Void, Cursor> {

        private Dialog dialog;
        private boolean hasDBPlaylists;

        @Override
        protected void onPreExecute() {
            showDialog(LOADING_PLAYLISTS_DIALOG);
        }

        @Override
        protected Cursor doInBackground(final Dialog... input) {
            Cursor retCursor = null;
            // Kept for onPostExecute, which looks up the spinner and save button in this dialog.
            this.dialog = input[0];

            // When the controller reports no stored playlists, no query is made and a null cursor
            // is returned.
            if (PlaylistsController.getInstance().hasDBPlaylists()) {
                hasDBPlaylists = true;
                retCursor = PlaylistsController.getInstance().getUserPlaylists(AddToPlaylist.this, PlaylistsController.SORT_PLAYLIST_NAME, false);
            }
            return retCursor;
        }

        /**
         * After cancel, the framework calls this instead of onPostExecute. This is where a cursor
         * loaded before the cancel gets closed.
         */
        @Override
        protected void onCancelled(final Cursor result) {
            if (result != null) {
                result.close();
            }
        }

        @Override
        protected synchronized void onPostExecute(final Cursor result) {
            CURRENT_ACTIVITY.dismissDialog(LOADING_PLAYLISTS_DIALOG);

            final Spinner s = (Spinner) dialog.findViewById(R.id.selection_spinner);
            // Either case disables the spinner and makes save only repeat the "no playlists"
            // toast; the cursor field stays null.
            if (result == null || !hasDBPlaylists) {
                Toast.makeText(CURRENT_ACTIVITY, getString(R.string.no_playlists_found), Toast.LENGTH_SHORT).show();
                s.setEnabled(false);
                final Button saveButton = (Button) dialog.findViewById(R.id.save_playlist);

                saveButton.setOnClickListener(new OnClickListener() {
                    public void onClick(final View v) {
                        Toast.makeText(CURRENT_ACTIVITY, getString(R.string.no_playlists_found), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // From here on, this cursor is the one the save button reads. startManagingCursor
                // ties its lifecycle to the activity.
                userPlaylistsCursor = result;
                startManagingCursor(userPlaylistsCursor);
                // Each spinner row shows the playlistName column in the platform text1 view.
                final String[] colNames = {"playlistName"};
                final int[] views = {android.R.id.text1};
                final SimpleCursorAdapter sca = new SimpleCursorAdapter(CURRENT_ACTIVITY,
                        android.R.layout.simple_spinner_item, userPlaylistsCursor, colNames, views);

                sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                s.setAdapter(sca);
                // Restores the earlier pick, for example index 2 after a rotation, since
                // spinnerIndex is static.
                s.setSelection(spinnerIndex);
            }
        }
    }

    /**
     * Creates a playlist named input[0] that holds only the selected song. A duplicate name is
     * reported separately, so the user can try again.
     */
    private class CreateAndAddTask extends AsyncTask<String, Void, Boolean> {

        private boolean nameNotUnique;
        private String name;

        @Override
        protected void onPreExecute() {
            showDialog(CREATING_NEW_DIALOG);
        }

        @Override
        protected Boolean doInBackground(final String... input) {
            final List<Song> songs = new ArrayList<Song>();
            final Song s;
            synchronized (AddToPlaylist.this) {
                s = selectedSong;
            }

            songs.add(s);
            // Stays 0 unless createNewPlaylist returns. It is only tracked when success is TRUE.
            long playlistId = 0;

            Boolean success = Boolean.FALSE;
            try {
                playlistId = PlaylistsController.getInstance().createNewPlaylist(AddToPlaylist.this,
                        input[0], songs, UserManager.getInstance().getLoggedInUser(getApplicationContext()).getUserId());
                success = Boolean.TRUE;
            } catch (final FaultCode fc) {
                // Only the duplicate-name fault is recorded, together with the rejected name for
                // the toast; other fault codes are just logged.
                if (fc.getCode() == QuadetiaStandardClient.FAULT_DUPE_PLAYLIST_NAME) {
                    // Locks the task itself, the same monitor that the synchronized onPostExecute
                    // takes, so both flags are read as a pair.
                    synchronized (this) {
                        nameNotUnique = true;
                        name = input[0];
                    }
                } else {
                    Logger.getLogger(getClass().getName()).warning("received unhandled fault code when creating a new playlist: " + fc.getCode());
                }
            } catch (final Exception e) {
                Logger.getLogger(getClass().getName()).severe(e.getClass().getSimpleName()
                        + " caught while creating new playlist: " + e.getMessage());
            }

            if (success) {
                GutsTracker.getInstance(CURRENT_ACTIVITY).optTrackEvent(
                        getString(R.string.guts_playlist_created_with_songs),
                        new ValuePair("playlistID", playlistId));
            }

            return success;
        }

        @Override
        public synchronized void onPostExecute(final Boolean success) {
            CURRENT_ACTIVITY.removeDialog(CREATING_NEW_DIALOG);
            // Three outcomes: success finishes; a duplicate name reopens the name dialog with a
            // toast naming it; any other failure finishes after a toast.
            if (success) {
                Toast.makeText(CURRENT_ACTIVITY, getString(R.string.save_playlist_success), Toast.LENGTH_SHORT).show();
                finish();
            } else if (nameNotUnique) {
                Toast.makeText(CURRENT_ACTIVITY, getString(R.string.error_playlist_name_not_unique, name), Toast.LENGTH_LONG).show();
                CURRENT_ACTIVITY.showDialog(ADD_TO_NEW_DIALOG);
            } else {
                Toast.makeText(CURRENT_ACTIVITY, getString(R.string.save_playlist_failed), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Finishes on the logged-out broadcast. Any dialogs still showing go with the activity.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };
}
