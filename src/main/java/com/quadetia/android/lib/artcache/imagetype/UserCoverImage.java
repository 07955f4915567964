/*
 * Provides two user cover sizes, 360 and 1280, as the only instances of category "usercovers",
 * with SMALL and LARGE aliasing them.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class UserCoverImage extends ImageType {
	private final String type = "usercovers";
	
	public static final UserCoverImage s360 = new UserCoverImage("360");
	public static final UserCoverImage s1280 = new UserCoverImage("1280");
	
	public static final UserCoverImage SMALL = s360;
	public static final UserCoverImage LARGE = s1280;
	
	private String size;
	private String defaultImageUrl;
	
	private UserCoverImage(final String size) {
		this.size = size;
		// Only the leading part of the file name varies with size. The rest of the name is a fixed
		// literal split across two lines.
		this.defaultImageUrl = "http://images.gs-cdn.net/static/usercovers/"+size+"_27382142-20140507164822."
				+ "jpg";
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
