/*
 * Provides two playlist image sizes, 70 and 200, as the only instances of category "playlists",
 * with SMALL and LARGE aliasing them.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class PlaylistImage extends ImageType {
	private final String type = "playlists";
	
	public static final PlaylistImage s70 = new PlaylistImage("70");
	public static final PlaylistImage s200 = new PlaylistImage("200");
	
	public static final PlaylistImage SMALL = s70;
	public static final PlaylistImage LARGE = s200;
	
	private String size;
	private String defaultImageUrl;
	
	private PlaylistImage(final String size) {
		this.size = size;
		// The size selects the placeholder file, for example s70 yields a URL ending in
		// 70_playlist.png.
		this.defaultImageUrl = "http://images.gs-cdn.net/static/playlists/"+size+"_playlist.png";
	}
	
	@Override
	public String getType() {
		return type;
	}
	
	@Override
	public String getSize() {
		return size;
	}

	@Override
	public String getDefaultImageUrl() {
		return defaultImageUrl;
	}
}
