package com.quadetia.android.lib.model;

import android.os.Parcelable;

import java.util.List;

/**
 * Contains a list of songs of type T. An album can only hold songs of a single
 * type. It is not expected that library entities will be mixed and matched.
 *
 * @param <T> the return type when getSongs() is invoked.
 */
public interface LibAlbum<T extends LibSong> extends Parcelable {
    public String getAlbumName();
    public long getAlbumId();
    public String getCoverArtFilename();
    public long getArtistId();
    public String getArtistName();
    public List<T> getSongs();
    /**
     * Songs are settable, so the list an album returns can change after construction.
     */
    public void setSongs(List<T> songs);
    public boolean hasSongs();
    public int getNumSongs();
    /**
     * The count has its own setter, and nothing here ties it to getSongs().size().
     */
    public void setNumSongs(int numSongs);
}
