/*
 * Defines the fixed set of user-image sizes as static instances, each reporting the category
 * "users", its size string, and a placeholder URL derived from that size. The private constructor
 * makes these constants the only UserImage objects.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class UserImage extends ImageType {
	private final String type = "users";
	
	public static final UserImage s26 = new UserImage("26");
	public static final UserImage s30 = new UserImage("30");
	public static final UserImage s36 = new UserImage("36");
	public static final UserImage s40 = new UserImage("40");
	public static final UserImage s52 = new UserImage("52");
	public static final UserImage s60 = new UserImage("60");
	public static final UserImage s70 = new UserImage("70");
	public static final UserImage s72 = new UserImage("72");
	public static final UserImage s80 = new UserImage("80");
	public static final UserImage s120 = new UserImage("120");
	public static final UserImage s142 = new UserImage("142");
	public static final UserImage s200 = new UserImage("200");
	public static final UserImage s600 = new UserImage("600");
	
	/**
	 * Here the tiers start at 80 rather than 120, so MEDIUM and LARGE are 120 and 200. Each alias
	 * is the same object as its size constant.
	 */
	public static final UserImage SMALL = s80;
	public static final UserImage MEDIUM = s120;
	public static final UserImage LARGE = s200;

	private String size;
	private String defaultImageUrl;
	
	private UserImage(final String size) {
		this.size = size;
		// Built once from the size, for example s26 yields a URL ending in 26_user.png.
		this.defaultImageUrl = "http://images.gs-cdn.net/static/users/"+size+"_user.png";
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
