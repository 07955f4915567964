package com.quadetia.android.lib.model;

import android.os.Parcelable;

/**
 * Basic interface definition for a song returned by Quadetia's Library APIs.
 */
public interface LibSong extends Parcelable {

    /**
     * Flag denoting whether or not a song is explicit. Is bitwise-comparable to
     * getFlags().
     */
    public static final int FLAG_EXPLICIT = 1;

    /** A constant which is required for song objects to be placed into an intent. */
    public static final String EXTRA_SONG = "songExtra";

    public long getSongId();
    public long getArtistId();
    public long getAlbumId();
    public String getSongName();
    public String getArtistName();
    public String getAlbumName();
    public String getCoverArtFilename();
    public boolean isLowBitrateAvailable();
    /**
     * Test flags with a bitwise AND, for example (getFlags() & FLAG_EXPLICIT) != 0, rather than
     * with equality, since other bits may be set.
     */
    public int getFlags();
    public boolean isMyMusic();
    public void setMyMusic(boolean myMusic);
    public boolean isFavorite();
    public void setFavorite(boolean isFavorite);
}
