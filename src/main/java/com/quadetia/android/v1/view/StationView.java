package com.quadetia.android.v1.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.v1.R;

/**
 * A row of a station list: the station's name, and a delete button that the list shows while it
 * is being edited.
 */
public class StationView extends LinearLayout {

    private final TextView nameLabel;
    private String stationName;

    public StationView(Context context, String stationName) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.radio_tag_view, this, true);
        nameLabel = (TextView) findViewById(R.id.tag_name_label);
        convert(stationName);
    }

    /**
     * Points this row, possibly recycled, at another station.
     */
    public void convert(String stationName) {
        this.stationName = stationName;
        nameLabel.setText(stationName);
    }

    public String getStationName() {
        return stationName;
    }
}
