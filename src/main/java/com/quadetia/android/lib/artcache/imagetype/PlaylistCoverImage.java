/*
 * Provides two playlist cover sizes, 360 and 1280, as the only instances of category
 * "playlistcovers", with SMALL and LARGE aliasing them.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class PlaylistCoverImage extends ImageType {
	private final String type = "playlistcovers";
	
	public static final PlaylistCoverImage s360 = new PlaylistCoverImage("360");
	public static final PlaylistCoverImage s1280 = new PlaylistCoverImage("1280");
	
	public static final PlaylistCoverImage SMALL = s360;
	public static final PlaylistCoverImage LARGE = s1280;
	
	private String size;
	private String defaultImageUrl;
	
	private PlaylistCoverImage(final String size) {
		this.size = size;
		// The size plays no part here, so both instances share one fixed placeholder URL.
		this.defaultImageUrl = "http://t4.a.gs-cdn.net/webincludes/images/default/cover/broadcast.png";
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
