/*
 * Lists the app's radio tags and starts a station for the tapped one. Each row is a StationView
 * that shows the tag's name. A tap first opens StartingStationActivity with the loading prompt. It
 * then sends QueueService the startTagStation command with the tag, so the loading screen is
 * already up while the service starts the station.
 */
package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.radio.RadioTag;
import com.quadetia.android.v1.view.StationView;

/**
 * The featured stations tab: one row per radio tag, each starting that tag's station.
 */
public class FeaturedStations extends GSListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void setupViews() {
        // Resource id 0 is never inflated, because getView builds every row itself and never calls
        // the base implementation.
        setListAdapter(new ArrayAdapter<RadioTag>(this, 0, RadioTag.RADIO_TAGS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final String name = getItem(position).getTagName(getContext());
                // A recycled StationView is renamed rather than replaced, so scrolling creates no
                // new views.
                if (convertView == null) {
                    return new StationView(getContext(), name);
                }
                ((StationView) convertView).convert(name);
                return convertView;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(this, StartingStationActivity.class);
        intent.setAction(StartingStationActivity.PROMPT_STATION_LOADING);
        startActivity(intent);
        final Intent serviceIntent = new Intent(this, QueueService.class);
        serviceIntent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        serviceIntent.putExtra("command", "startTagStation");
        // The position indexes RADIO_TAGS directly, the same list the adapter was built on, so the
        // tapped row and the sent tag match.
        serviceIntent.putExtra(RadioTag.RADIO_TAG_EXTRA, RadioTag.RADIO_TAGS.get(position));
        startService(serviceIntent);
    }

    /**
     * The tags are the app's own; a tag station asks the server for its artists when it starts.
     */
    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onConnectionEstablished() {
    }
}
