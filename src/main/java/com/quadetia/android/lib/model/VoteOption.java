/*
 * Interface exposing artist, album and song ids plus smile and frown flags.
 */
package com.quadetia.android.lib.model;

public interface VoteOption {

	public long getArtistId();

    public long getAlbumId();

    public long getSongId();

    public boolean isSmile();

    public boolean isFrown();

}
