/*
 * Defines the fixed set of album-art sizes as static instances, each reporting the category
 * "albums", its size as a string, and a placeholder image URL built from that size. The
 * constructor is private, so these constants are the only AlbumImage objects. Callers pick a size
 * by constant and read the three getters declared by ImageType.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class AlbumImage extends ImageType {
	private final String type = "albums";
	
	public static final AlbumImage s30 = new AlbumImage("30");
	public static final AlbumImage s33 = new AlbumImage("33");
	public static final AlbumImage s36 = new AlbumImage("36");
	public static final AlbumImage s40 = new AlbumImage("40");
	public static final AlbumImage s70 = new AlbumImage("70");
	public static final AlbumImage s72 = new AlbumImage("72");
	public static final AlbumImage s80 = new AlbumImage("80");
	public static final AlbumImage s90 = new AlbumImage("90");
	public static final AlbumImage s120 = new AlbumImage("120");
	public static final AlbumImage s142 = new AlbumImage("142");
	public static final AlbumImage s200 = new AlbumImage("200");
	public static final AlbumImage s340 = new AlbumImage("340");
	public static final AlbumImage s400 = new AlbumImage("400");
	public static final AlbumImage s500 = new AlbumImage("500");
	public static final AlbumImage s680 = new AlbumImage("680");
	
	/**
	 * SMALL, MEDIUM and LARGE refer to the same objects as s120, s200 and s500, so for example
	 * SMALL == s120 holds.
	 */
	public static final AlbumImage SMALL = s120;
	public static final AlbumImage MEDIUM = s200;
	public static final AlbumImage LARGE = s500;
	
	private String size;
	private String defaultImageUrl;
	
	private AlbumImage(final String size) {
		this.size = size;
		// The URL is built once per instance from the size, for example s80 yields one ending in
		// 80_album.png.
		this.defaultImageUrl = "http://images.gs-cdn.net/static/albums/"+size+"_album.png";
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
