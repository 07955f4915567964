/*
 * Provides two broadcast image sizes, 120 and 200, as the only instances of category "broadcasts",
 * with SMALL and LARGE aliasing them.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class BroadcastImage extends ImageType {

	private final String type = "broadcasts";
	
	public static final BroadcastImage s120 = new BroadcastImage("120");
	public static final BroadcastImage s200 = new BroadcastImage("200");

	public static final BroadcastImage SMALL = s120;
	public static final BroadcastImage LARGE = s200;
	
	private String size;
	private String defaultImageUrl;
	
	private BroadcastImage(final String size) {
		this.size = size;
		// The placeholder URL does not depend on size, so s120 and s200 return the same string.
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
