/*
 * Provides two broadcast cover sizes, 360 and 1280, as the only instances of category
 * "broadcastcovers", with SMALL and LARGE aliasing them.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class BroadcastCoverImage extends ImageType {

	private final String type = "broadcastcovers";
	
	public static final BroadcastCoverImage s360 = new BroadcastCoverImage("360");
	public static final BroadcastCoverImage s1280 = new BroadcastCoverImage("1280");
	
	public static final BroadcastCoverImage SMALL = s360;
	public static final BroadcastCoverImage LARGE = s1280;
	
	private String size;
	private String defaultImageUrl;
	
	private BroadcastCoverImage(final String size) {
		this.size = size;
		// The argument is ignored here, so both sizes return the same placeholder URL.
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
