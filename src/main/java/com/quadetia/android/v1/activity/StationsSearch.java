/*
 * Lets the user type an artist query, runs it against the server on a background task behind a
 * cancelable progress dialog, and lists the matching artist names. The task and the instance to
 * update are held in static fields, so a task started before a configuration change updates the
 * recreated screen. A tap reads the Artist at the same position from the artists list, which is
 * replaced together with the adapter, and returns it with RESULT_OK.
 */
package com.quadetia.android.v1.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.SearchArtists;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Artist;
import com.quadetia.android.v1.model.ArtistFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Searches artists for a new station. Choosing one returns its "artistId", and its name as the
 * "stationName", to the screen that started this one.
 */
public class StationsSearch extends GSListActivity {

    private static final Logger logger = Logger.getLogger(StationsSearch.class.getName());

    private static final int SEARCHING_DIALOG = 0;

    /**
     * The search reports to the newest instance, since the managed dialog moves to the one
     * recreated after a configuration change. The task is static so that dialog can cancel it.
     */
    private static StationsSearch CURRENT_ACTIVITY;

    private EditText searchBar;
    /**
     * Shared across instances; the search button cancels the previous task before starting a new
     * one, so only the newest search can fill the list.
     */
    private static SearchTask searchTask;
    /**
     * Kept in the same order as the adapter's names, so a list position indexes the matching
     * Artist.
     */
    private List<Artist> artists = new ArrayList<Artist>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each new instance takes over as the target of any search already in flight.
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_search);
        setupViews();
    }

    @Override
    protected void setupViews() {
        searchBar = (EditText) findViewById(R.id.search_bar);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a query of only spaces counts as empty and shows the no-term toast
                // instead of searching.
                final String query = searchBar.getText().toString().trim();
                if (query.length() == 0) {
                    Toast.makeText(StationsSearch.this, R.string.no_search_term, Toast.LENGTH_SHORT).show();
                } else {
                    if (searchTask != null) {
                        // cancel(true) interrupts the older search; a cancelled AsyncTask skips
                        // onPostExecute, so its result never replaces the newer one.
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask();
                    searchTask.execute(query);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != SEARCHING_DIALOG) {
            return super.onCreateDialog(id);
        }
        final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Cancelable: backing out of the dialog cancels the running search through the static task
        // field.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                searchTask.cancel(true);
            }
        });
        return progressDialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position matches because the adapter was built from this same list, in order.
        final Artist artist = artists.get(position);
        final Intent data = new Intent();
        data.putExtra("artistId", artist.getArtistId());
        data.putExtra("stationName", artist.getArtistName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onConnectionEstablished() {
    }

    private class SearchTask extends AsyncTask<String, Void, List<Artist>> {

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request starts; onPostExecute dismisses it through
            // the current instance, which owns the managed dialog after a recreation.
            showDialog(SEARCHING_DIALOG);
        }

        @Override
        protected List<Artist> doInBackground(String... query) {
            try {
                return new APIRequestHandler<List<Artist>>().execute(StationsSearch.this,
                        new SearchArtists<Artist>(query[0], new ArtistFactory()));
            } catch (Exception e) {
                logger.warning(e.getClass().getSimpleName() + " caught searching artists: " + e.getMessage());
                // Null marks a failure and leads to the error toast; an empty list is a valid
                // answer and simply shows no rows.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Artist> result) {
            CURRENT_ACTIVITY.dismissDialog(SEARCHING_DIALOG);
            if (result == null) {
                Toast.makeText(StationsSearch.this, R.string.stations_search_error, Toast.LENGTH_LONG).show();
                return;
            }
            // The artists and the adapter are swapped together, so positions stay aligned for
            // onListItemClick.
            CURRENT_ACTIVITY.artists = result;
            final List<String> names = new ArrayList<String>();
            // For example, results [A, B] give the rows [A's name, B's name], and tapping row 1
            // returns B's id and name.
            for (Artist artist : result) {
                names.add(artist.getArtistName());
            }
            CURRENT_ACTIVITY.setListAdapter(new ArrayAdapter<String>(CURRENT_ACTIVITY,
                    android.R.layout.simple_list_item_1, names));
        }
    }
}
