/*
 * Shows the logged-in user's saved stations in a list backed by a database cursor, and lets the
 * user start, delete or create a station, or hand one to the Wellefen service. Stations are loaded
 * off the main thread by UpdateStationsTask (on resume, after a delete and on connectivity
 * changes) or by SortTask (when the sort changes), and both swap the new cursor into the single
 * MyStationCursorAdapter. Creation and deletion run in CreateStationTask and DeleteStationTask,
 * which show progress dialogs and then either start the station through QueueService or reload the
 * list. The field sortType is shared by all reloads, so a reload keeps the order the user last
 * picked. The static CURRENT_ACTIVITY and newStationTask let a task started by one instance of
 * this screen dismiss its dialog on, or be cancelled by, a newer instance.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.wellefen.WellefenService;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.lib.util.BuildVersion;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.radio.SavedStation;
import com.quadetia.android.v1.radio.SavedStation.OrderBy;
import com.quadetia.android.v1.radio.StationFactory;
import com.quadetia.android.v1.receiver.BluetoothReceiver;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.view.StationView;

import java.util.logging.Logger;

/**
 * Lists the logged-in user's saved stations, sorted by creation date or by name, and lets the user
 * start, delete or create a station and pick one for the Wellefen.
 */
public class MyStationsActivity extends GSListActivity {

    private static final Logger logger = Logger.getLogger(MyStationsActivity.class.getName());

    /**
     * Context menu item ids are 2 here and 0 and 1 below, so the three ids differ and
     * onContextItemSelected can tell them apart in one switch.
     */
    private static final int CONTEXT_MENU_SET_WELLEFEN = 2;

    private static final int MENU_START_STATION_ID = 0;
    private static final int MENU_DELETE_STATION_ID = MENU_START_STATION_ID + 1;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog, and Android
     * keeps it for that id after it is first built.
     */
    private static final int CREATING_STATION_DIALOG = 0;
    private static final int DELETING_STATION_DIALOG = 2;
    private static final int CONFIRM_DELETE_STATION_DIALOG = 3;

    /**
     * Static so it outlives this activity instance: a new instance cancels a creation still
     * running from an older one before starting its own.
     */
    private static CreateStationTask newStationTask;
    private UpdateStationsTask updateStationsTask;
    private DeleteStationTask deleteStationTask;

    /**
     * Set in onCreate, so it always points at the newest instance; tasks dismiss their dialogs
     * through it even if the instance that started them has since been replaced.
     */
    private static Activity CURRENT_ACTIVITY;

    private Button dateSortButton;
    private Button nameSortButton;
    private ImageButton addButton;
    private ImageButton editButton;
    private View emptyView;
    private TextView emptyViewTitle;
    private TextView emptyViewMessage;

    /**
     * Station chosen for deletion from the context menu or a row's delete button; the confirm
     * dialog reads it when Yes is clicked, and 0 means none.
     */
    private long selectedStationId;

    /**
     * Refreshed from the logged-in user in each onResume before any load is started.
     */
    private long userId;

    /**
     * Picks the empty-list text and blocks station creation; kept current by onConnectionLost and
     * onConnectionEstablished.
     */
    private boolean isOffline;

    /**
     * Id of the dialog CreateStationTask has shown.
     */
    private int currentDialogId;

    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

    /**
     * Order used by every reload; starts as date created, matching the date sort button that
     * setupViews marks selected.
     */
    private OrderBy sortType = OrderBy.DATE_CREATED;
    private SortTask sortTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before anything else so tasks finishing from here on dismiss dialogs on this
        // instance.
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_stations_activity);

        // Read once here; later changes arrive through the connection callbacks at the end of this
        // class.
        isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();

        setupViews();

        getListView().setOnItemClickListener(new StationOnClickListener());
        registerForContextMenu(getListView());

        // A creation request carried in the launch intent runs only on a fresh start; when the
        // activity is recreated with saved state the request is not run again, so one request
        // makes only one station.
        if (savedInstanceState == null && getIntent().hasExtra("artistId")) {
            if (newStationTask != null) {
                newStationTask.cancel(true);
            }
            newStationTask = new CreateStationTask(getIntent().getLongExtra(
                "artistId", -1), getIntent().getStringExtra(
                "stationName"));
            newStationTask.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        guts.attach(this);

        //set context values
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type),
            "userStations"));
    }

    @Override
    public void onStop() {
        super.onStop();

        guts.removeContextValue(getString(R.string.guts_current_page_type));

        guts.detach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the screen comes back, cancelling any earlier load so only
        // the newest result is installed.
        userId = UserManager.getInstance().getLoggedInUser(getApplicationContext()).getUserId();
        if (updateStationsTask != null) {
            updateStationsTask.cancel(true);
        }
        updateStationsTask = new UpdateStationsTask(sortType);
        updateStationsTask.execute(userId);
    }

    /**
     * Builds the three dialogs of this screen by id and leaves any other id to the superclass.
     * Because Android reuses the built dialog for an id, listeners here read fields such as
     * selectedStationId when they fire, not when the dialog is built.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        FixedProgressDialog progressDialog = null;

        if (id == CREATING_STATION_DIALOG) {
            dialog = progressDialog = new FixedProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.creating_station));
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {

                    // Cancelling the progress dialog cancels newStationTask and stops the radio
                    // in QueueService.
                    if (newStationTask != null) {
                        newStationTask.cancel(true);
                    }
                    // The stop command is sent even if the task had already finished, since by
                    // then it may have started the new station.
                    final Intent serviceIntent = new Intent(MyStationsActivity.this,
                        QueueService.class);
                    serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");

                    // Stop our existing station
                    serviceIntent.putExtra("command", "stopRadio");
                    startService(serviceIntent);
                }
            });
        } else if (id == CONFIRM_DELETE_STATION_DIALOG) {
            dialog = new AlertDialog.Builder(this).create();

            ((AlertDialog) dialog).setTitle(null);
            ((AlertDialog) dialog).setMessage(getString(R.string.confirm_delete_station));
            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, final int i) {
                        // Guards against a click when no station id was ever stored; any delete
                        // still running is cancelled so only one runs at a time.
                        if (selectedStationId > 0) {
                            if (deleteStationTask != null) {
                                deleteStationTask.cancel(true);
                            }
                            deleteStationTask = new DeleteStationTask();
                            deleteStationTask.execute(selectedStationId);
                        }
                        dlg.dismiss();
                    }
                });
            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, final int i) {
                        dlg.dismiss();
                    }
                });

        } else if (id == DELETING_STATION_DIALOG) {
            dialog = progressDialog = new FixedProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.deleting_station));
            // Cancelling the progress dialog cancels the delete task, so its onPostExecute does
            // not run and the list is not reloaded.
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    deleteStationTask.cancel(true);
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    /*************************************
     * Override GSListActivity functions *
     *************************************/

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
        final ContextMenuInfo menuInfo) {

        // The header title and the station id in onContextItemSelected both come from the row view
        // that was long-pressed, via AdapterContextMenuInfo.targetView.
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(((UserStationView) info.targetView).getStationName());
        menu.add(0, MENU_START_STATION_ID, 0, R.string.station_menu_start);
        menu.add(0, MENU_DELETE_STATION_ID, 0, R.string.station_menu_delete);

        // If the device is running Android 2.0 and has previously paired with
        // the Wellefen
        if (BuildVersion.SDK_INT >= 5
            && BluetoothReceiver.hasPairedWithWellefen(ApplicationState.getInstance())) {
            menu.add(0, CONTEXT_MENU_SET_WELLEFEN, 0, getString(R.string.set_as_default_wellefen_station));
        }

        // track that the context menu is open
        guts.addContextValue(new ValuePair(getString(R.string.guts_context_menu_is_open), true));
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        super.onContextMenuClosed(menu);

        // track that the context menu is closed
        guts.removeContextValue(getString(R.string.guts_context_menu_is_open));
    }

    /**
     * Reads the station id from the long-pressed row, then acts on it: start the station, ask to
     * confirm a delete, or send it to WellefenService. Returns false for an item id it does not
     * know, so other handlers can take it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        boolean consumed = true;
        final long stationId = ((UserStationView) info.targetView).getStationId();
        switch (item.getItemId()) {
            // Opens StartingStationActivity and at the same time asks QueueService to start the
            // station; row clicks and successful creation do the same two steps.
            case MENU_START_STATION_ID: {
                final Intent intent = new Intent(this, StartingStationActivity.class);
                intent.setAction("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
                startActivity(intent);
                final Intent serviceIntent = new Intent(this, QueueService.class);
                serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                serviceIntent.putExtra("command", "startStation");
                serviceIntent.putExtra("stationId", stationId);
                startService(serviceIntent);
            } break;

            case MENU_DELETE_STATION_ID: {
                // Deletion waits for the confirm dialog; the id is kept in the field because the
                // dialog's Yes listener reads it from there.
                selectedStationId = stationId;
                showDialog(CONFIRM_DELETE_STATION_DIALOG);
            } break;
            case CONTEXT_MENU_SET_WELLEFEN:
                final Intent wellefenIntent = new Intent(this, WellefenService.class);
                wellefenIntent.putExtra("command", "setStation");
                wellefenIntent.putExtra("tagIdExtra", new Long(0));
                wellefenIntent.putExtra("stationExtra", stationId);
                startService(wellefenIntent);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Cancelling the loads stops their onPostExecute from touching this activity's list after it
     * is destroyed; their onCancelled closes any cursor already opened.
     */
    @Override
    public void onDestroy() {
        if (sortTask != null) {
            sortTask.cancel(true);
        }
        if (updateStationsTask != null) {
            updateStationsTask.cancel(true);
        }
        super.onDestroy();
    }

    /*************************
     * MyStationsActivity-specific functions *
     *************************/

    @Override
    protected void setupViews() {
        // Finds the views of the layout and wires the sort, add and edit buttons; the sort buttons
        // act as a pair where exactly one is selected.
        emptyView = findViewById(R.id.empty_view);
        emptyViewTitle = (TextView) findViewById(R.id.empty_title);
        emptyViewMessage = (TextView) findViewById(R.id.empty_message);

        dateSortButton = (Button) findViewById(R.id.date_sort_button);
        dateSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicking the sort already in use does nothing, so no second query is run for the
                // same order.
                if (!dateSortButton.isSelected()) {
                    sort(OrderBy.DATE_CREATED);
                    dateSortButton.setSelected(true);
                    nameSortButton.setSelected(false);
                }
            }
        });

        nameSortButton = (Button) findViewById(R.id.name_sort_button);
        nameSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!nameSortButton.isSelected()) {
                    sort(OrderBy.STATION_NAME);
                    dateSortButton.setSelected(false);
                    nameSortButton.setSelected(true);
                }
            }
        });

        addButton = (ImageButton) findViewById(R.id.new_playlist_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // New stations are chosen in StationsSearch, whose result comes back in
                // onActivityResult.
                if (!isOffline) {
                    final Intent i = new Intent(MyStationsActivity.this, StationsSearch.class);
                    startActivityForResult(i, 1);
                } else {
                    // TODO use resources file
                    Toast.makeText(MyStationsActivity.this, "Can't create a station in offline mode",
                        Toast.LENGTH_SHORT).show();
                }
            }
        });

        editButton = (ImageButton) findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Edit mode is only toggled when the list has rows. Turning it on shows each row's
                // delete button and removes the row click listener; turning it off hides them and
                // puts back a new StationOnClickListener.
                if (getListAdapter().getCount() > 0) {
                    ((MyStationCursorAdapter) getListAdapter()).toggleEditable();
                    if (editButton.isSelected()) {
                        editButton.setSelected(false);
                        editButton.setImageResource(R.drawable.list_edit_icon);
                        getListView().setOnItemClickListener(new StationOnClickListener());
                    } else {
                        editButton.setSelected(true);
                        editButton.setImageResource(R.drawable.list_done_icon);
                        // The item click listener is cleared, so row clicks do not start stations
                        // while editing.
                        getListView().setOnItemClickListener(null);
                    }
                }
            }
        });

        // Date order is the default, matching the initial value of sortType.
        dateSortButton.setSelected(true);
    }

    /**
     * Starts station creation for any returned data that carries an artistId, whatever the request
     * or result code; as in onCreate, a creation still running is cancelled first.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data != null && data.hasExtra("artistId")) {
            if (newStationTask != null) {
                newStationTask.cancel(true);
            }
            newStationTask = new CreateStationTask(data.getLongExtra(
                "artistId", -1), data.getStringExtra(
                "stationName"));
            newStationTask.execute();
        }
    }

    /**
     * Cursor-backed adapter for the station rows; isEditable controls whether each row's delete
     * button is visible.
     */
    public class MyStationCursorAdapter extends CursorAdapter {

        private boolean isEditable;

        public MyStationCursorAdapter(final Context context, final Cursor c) {
            // The third argument turns on auto-requery, so the adapter refreshes when the cursor's
            // data changes.
            super(context, c, true);
        }


        /**
         * Rows are reused as the list scrolls, so each bind rewrites the name, station id and
         * delete button visibility from the current cursor row.
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            ((UserStationView) view).convert(new SavedStation(cursor), isEditable);
        }

        /**
         * CursorAdapter calls bindView right after newView, so the visibility given here is
         * replaced by the adapter's real edit state.
         */
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            return new UserStationView(context, new SavedStation(cursor), true);
        }

        /**
         * notifyDataSetChanged rebinds the visible rows, which shows or hides their delete
         * buttons.
         */
        public void toggleEditable() {
            isEditable = !isEditable;
            notifyDataSetChanged();
        }
    }

    /**
     * Starts the clicked station: opens StartingStationActivity and sends QueueService a
     * startStation command with the row's station id.
     */
    private class StationOnClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {

            final Intent intent = new Intent(MyStationsActivity.this, StartingStationActivity.class);
            intent.setAction("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
            startActivity(intent);
            final Intent serviceIntent = new Intent(MyStationsActivity.this, QueueService.class);
            serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
            serviceIntent.putExtra("command", "startStation");
            serviceIntent.putExtra("stationId", ((UserStationView) view)
                .getStationId());
            startService(serviceIntent);
        }
    }

    /**
     * One list row: the station name shown by StationView, plus a delete button that opens the
     * confirm dialog for this row's station.
     */
    private class UserStationView extends StationView {

        public long stationId;
        private final ImageButton deleteButton;

        public UserStationView(final Context context, final SavedStation station, final boolean isEditable) {
            super(context, station.stationName);

            // Kept in a field because the delete button's listener reads it at click time, after
            // convert may have moved this view to another station.
            stationId = station.stationId;

            deleteButton = (ImageButton) findViewById(R.id.station_delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    selectedStationId = stationId;
                    showDialog(CONFIRM_DELETE_STATION_DIALOG);
                }
            });

            if (isEditable) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        public long getStationId() {
            return stationId;
        }

        /**
         * Points a reused row at another station and sets the delete button for the current edit
         * state; returns this view.
         */
        public UserStationView convert(final SavedStation station, final boolean isEditable) {
            super.convert(station.stationName);
            stationId = station.stationId;
            if (isEditable) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            return this;
        }
    }

    /**
     * Deletes one station in the background while the deleting dialog is shown, then reloads the
     * list or shows an error toast.
     */
    public class DeleteStationTask extends AsyncTask<Long, Void, Void> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            showDialog(DELETING_STATION_DIALOG);
        }

        @Override
        protected Void doInBackground(final Long... stationId) {
            long startTime;
            // After deleting, the thread sleeps as long as the delete took, up to one second: a
            // 300 ms delete sleeps 300 ms more, a 1500 ms delete sleeps 1000 ms.
            startTime = System.currentTimeMillis();
            try {
                SavedStation.delete(stationId[0]);
                Thread.sleep(Math.min(1000, System.currentTimeMillis() - startTime));
            } catch (final InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, as happens when cancel(true)
                // interrupts this thread; the delete itself has already run by then.
                Thread.currentThread().interrupt();
            } catch (final Exception e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog is dismissed before the outcome is checked, so it closes on success and
            // on failure.
            CURRENT_ACTIVITY.dismissDialog(DELETING_STATION_DIALOG);
            if (exception != null) {
                Toast.makeText(MyStationsActivity.this, R.string.error_delete_station,
                    Toast.LENGTH_LONG).show();
            } else {
                // On success the list is reloaded in the current sort order, replacing any load
                // still running.
                if (updateStationsTask != null) {
                    updateStationsTask.cancel(true);
                }
                updateStationsTask = new UpdateStationsTask(sortType);
                updateStationsTask.execute(userId);
            }
        }
    }

    /**
     * Loads the stations in a new order and installs the result. It keeps its own copy of the user
     * id, taken when the task is built.
     */
    private class SortTask extends AsyncTask<OrderBy, Void, Cursor> {
        private final long userId;
        private Cursor cursor;

        public SortTask(final long userId) {
            this.userId = userId;
        }

        @Override
        protected Cursor doInBackground(final OrderBy... sortType) {
            // Stored in the field as well as returned, so onCancelled can close it if the task is
            // cancelled after the query ran.
            cursor = SavedStation.getStationsCursor(MyStationsActivity.this, userId, sortType[0]);
            return cursor;
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            // The new cursor is handed to the activity to manage before the old one is released;
            // changeCursor closes the old cursor.
            startManagingCursor(result);
            if (getListAdapter() != null) {
                stopManagingCursor(((CursorAdapter) getListAdapter()).getCursor());
                ((CursorAdapter) getListAdapter()).changeCursor(result);
            } else {
                setListAdapter(new MyStationCursorAdapter(MyStationsActivity.this, result));
            }
        }

        @Override
        protected void onCancelled() {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Records the new order so later reloads keep it, replaces any sort still running, and logs
     * the choice as byDate or byName.
     */
    private void sort(final OrderBy order) {
        sortType = order;
        if (sortTask != null) {
            sortTask.cancel(true);
        }
        sortTask = new SortTask(userId);
        sortTask.execute(order);
        guts.optTrackEvent(getString(R.string.guts_sort_changed), new ValuePair("sortType",
            (OrderBy.DATE_CREATED.equals(order) ? "byDate" : "byName")));
    }

    /**
     * Reloads the stations for the activity's current userId in the order given at construction,
     * installs the cursor, and sets the empty view for the result.
     */
    private class UpdateStationsTask extends AsyncTask<Long, Void, Cursor> {

        /**
         * Id of a dialog to dismiss when loading ends, or -1 for none; this field hides the
         * activity field of the same name.
         */
        private final int currentDialogId;

        private final OrderBy sort;

        private Cursor cursor;

        /**
         * Lets a caller name a dialog to dismiss once the list has loaded.
         */
        public UpdateStationsTask(final int currentDialogId, final OrderBy sort) {
            this.currentDialogId = currentDialogId;
            this.sort = sort;
        }

        /**
         * Used by every reload in this class: no dialog is dismissed.
         */
        private UpdateStationsTask(final OrderBy sort) {
            this.currentDialogId = -1;
            this.sort = sort;
        }

        @Override
        protected Cursor doInBackground(final Long... args) {
            cursor = SavedStation.getStationsCursor(MyStationsActivity.this, userId, sort);
            return cursor;
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so a cursor already opened is closed
            // here.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            // IllegalArgumentException from dismissDialog is caught and logged, so loading still
            // goes on to install the cursor.
            if (currentDialogId > -1) {
                try {
                    CURRENT_ACTIVITY.dismissDialog(currentDialogId);
                } catch (final IllegalArgumentException e) {
                    logger.warning("IllegalArgumentException caught dismissing dialog: "
                        + e.getMessage());
                }
            }

            // The adapter is built and installed on the first load; later loads hand it the new
            // cursor, so it keeps its edit state.
            final MyStationCursorAdapter adapter;

            startManagingCursor(result);

            if (getListAdapter() != null) {
                adapter = (MyStationCursorAdapter) getListAdapter();
                stopManagingCursor(adapter.getCursor());
                adapter.changeCursor(result);
            } else {
                adapter = new MyStationCursorAdapter(MyStationsActivity.this, result);
                setListAdapter(adapter);
            }

            // An empty list shows the empty view, with offline or online text picked from
            // isOffline. If edit mode was on it is turned off, so the adapter and the edit button
            // stay in the same state.
            if (adapter != null && adapter.isEmpty()) {
                if (isOffline) {
                    emptyViewTitle.setText(R.string.no_stations_offline);
                    emptyViewMessage.setText(R.string.no_stations_offline_message);
                } else {
                    emptyViewTitle.setText(R.string.no_stations);
                    emptyViewMessage.setText(R.string.no_stations_message);
                }
                emptyView.setVisibility(View.VISIBLE);
                if (editButton.isSelected()) {
                    adapter.toggleEditable();
                    editButton.setSelected(false);
                    editButton.setImageResource(R.drawable.list_edit_icon);
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a station from an artist id and name in the background with the creating dialog
     * shown, then starts the new station or shows a failure toast.
     */
    private class CreateStationTask extends AsyncTask<Void, Void, Long> {

        private Exception exception;
        private final long artistId;
        private final String stationName;

        public CreateStationTask(final long artistId, final String stationName) {
            this.artistId = artistId;
            this.stationName = stationName;
        }

        @Override
        public void onPreExecute() {
            // Stored in the activity field as well as used here.
            currentDialogId = CREATING_STATION_DIALOG;
            showDialog(currentDialogId);
        }

        @Override
        public Long doInBackground(final Void... param) {
            // 0 stands for failure: it is returned unchanged when makeStation throws, and
            // onPostExecute treats 0 like an exception.
            long stationId = 0;
            final StationFactory sf = new StationFactory();
            try {
                final SavedStation station = sf.makeStation(stationName, artistId, UserManager
                    .getInstance().getLoggedInUser(getApplicationContext()));

                stationId = station.stationId;
            } catch (final Exception e) {
                exception = e;
                Logger.getLogger(getClass().getName()).warning(
                    e.getClass().getSimpleName() + " caught creating a user station: "
                        + e.getMessage());
            }
            return stationId;
        }

        @Override
        public void onPostExecute(final Long stationId) {
            // Dismissed on CURRENT_ACTIVITY, the newest instance of this screen, which is not
            // necessarily the activity that created this task.
            CURRENT_ACTIVITY.dismissDialog(CREATING_STATION_DIALOG);

            // Either a caught exception or a station id of 0 counts as failure; otherwise the
            // station starts the same way as a row click.
            if (exception != null || stationId == 0) {
                Toast.makeText(MyStationsActivity.this, R.string.station_fail, Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(MyStationsActivity.this, StartingStationActivity.class);
                intent.setAction("com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED");
                startActivity(intent);
                final Intent serviceIntent = new Intent(MyStationsActivity.this, QueueService.class);
                serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
                serviceIntent.putExtra("command", "startStation");
                serviceIntent.putExtra("stationId", stationId);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Reloads only when the state changes from online to offline, so an empty list shows the
     * offline text; repeated calls while offline do nothing.
     */
    @Override
    public void onConnectionLost() {
        final boolean wasOffline = isOffline;
        isOffline = true;
        if (!wasOffline) {
            if (updateStationsTask != null) {
                updateStationsTask.cancel(true);
            }
            updateStationsTask = new UpdateStationsTask(sortType);
            updateStationsTask.execute(userId);
        }
    }

    /**
     * Reloads only when going from offline back to online, so the list and its empty text are
     * refreshed once.
     */
    @Override
    public void onConnectionEstablished() {
        final boolean wasOffline = isOffline;
        isOffline = false;
        if (wasOffline) {
            if (updateStationsTask != null) {
                updateStationsTask.cancel(true);
            }
            updateStationsTask = new UpdateStationsTask(sortType);
            updateStationsTask.execute(userId);
        }
    }
}
