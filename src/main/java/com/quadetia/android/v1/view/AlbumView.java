package com.quadetia.android.v1.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.lib.util.image.AlbumArt;
import com.quadetia.android.lib.util.image.ArtHolder;
import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Album;

/**
 * A row of an album list: the album's small cover art, its name and its artist. The art is
 * fetched in the background, and not at all while the list is flinging.
 */
public class AlbumView extends LinearLayout implements ArtHolder {

    private final ImageView albumArt;
    private final TextView albumNameLabel;
    private final TextView artistNameLabel;
    private Album album;

    public AlbumView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.album_view, this, true);
        albumArt = (ImageView) findViewById(R.id.album_art);
        albumNameLabel = (TextView) findViewById(R.id.album_name_label);
        artistNameLabel = (TextView) findViewById(R.id.artist_name_label);
    }

    /**
     * Points this row, possibly recycled, at another album, and asks for its art.
     */
    public AlbumView convert(Album album, boolean isFling) {
        this.album = album;
        albumNameLabel.setText(album.getAlbumName());
        artistNameLabel.setText(album.getArtistName());
        albumArt.setImageResource(R.drawable.album_default);
        DrawableManager.getInstance(ApplicationState.getInstance()).fetchDrawableOnThread(
                AlbumArt.SMALL_FILE + album.getCoverArtFilename(),
                AlbumArt.SMALL_URL + album.getCoverArtFilename(), this, isFling);
        return this;
    }

    public Album getAlbum() {
        return album;
    }

    /**
     * Shows the art if it is still this row's album's.
     */
    public void changeAlbumArt(Bitmap bm, String filename, boolean postSwap) {
        if (bm != null && filename.equals(AlbumArt.SMALL_FILE + album.getCoverArtFilename())) {
            albumArt.setImageBitmap(bm);
        }
    }
}
