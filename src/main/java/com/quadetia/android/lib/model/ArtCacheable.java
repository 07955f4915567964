package com.quadetia.android.lib.model;

/**
 * An object whose cover art can be cached
 */
public interface ArtCacheable
{
	/**
	 * Get the name of the cover art image file
	 * @return the filename of the cover art image
	 */
	public String getCoverArtFilename();
	/**
	 * Get the album ID of the object
	 * @return the album id
	 */
	public long getAlbumId();
}
