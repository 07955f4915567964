package com.quadetia.android.lib.artcache.imagetype;

/**
 * Subclasses keep fixed instances, and type and size come back as strings, e.g. "albums" and
 * "120".
 */
public abstract class ImageType {
	/**
	 * @return The type of image (eg. albums, artists, playlists, etc.)
	 */
	public abstract String getType();
	
	/**
	 * @return The dimensions of the image (eg. 80, 120, etc.)
	 */
	public abstract String getSize();
	
	/**
	 * @return The default image URL to be used for this type
	 */
	public abstract String getDefaultImageUrl();
}
