/*
 * Inflates artist_view into this layout and keeps its one label. The constructor ends by calling
 * convert, so a new row shows its artist at once, and a recycled row is switched by calling
 * convert again.
 */
package com.quadetia.android.v1.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Artist;

/**
 * A row of an artist list: the artist's name.
 */
public class ArtistView extends LinearLayout {

    private final TextView artistNameLabel;
    private Artist artist;

    public ArtistView(Context context, Artist artist) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.artist_view, this, true);
        artistNameLabel = (TextView) findViewById(R.id.artist_name_label);
        convert(artist);
    }

    /**
     * Points this row, possibly recycled, at another artist.
     */
    public void convert(Artist artist) {
        // Stored so that getArtist returns the artist whose name the label shows.
        this.artist = artist;
        artistNameLabel.setText(artist.getArtistName());
    }

    public Artist getArtist() {
        return artist;
    }
}
