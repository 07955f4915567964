/*
 * Defines the fixed set of artist-image sizes as static instances, each reporting the category
 * "artists", its size string, and a placeholder URL derived from that size. With a private
 * constructor these constants are the only ArtistImage objects, and the named tiers simply alias
 * existing sizes.
 */
package com.quadetia.android.lib.artcache.imagetype;

public class ArtistImage extends ImageType {
	private final String type = "artists";
	
	public static final ArtistImage s26 = new ArtistImage("26");
	public static final ArtistImage s30 = new ArtistImage("30");
	public static final ArtistImage s36 = new ArtistImage("36");
	public static final ArtistImage s40 = new ArtistImage("40");
	public static final ArtistImage s52 = new ArtistImage("52");
	public static final ArtistImage s60 = new ArtistImage("60");
	public static final ArtistImage s70 = new ArtistImage("70");
	public static final ArtistImage s72 = new ArtistImage("72");
	public static final ArtistImage s80 = new ArtistImage("80");
	public static final ArtistImage s90 = new ArtistImage("90");
	public static final ArtistImage s120 = new ArtistImage("120");
	public static final ArtistImage s142 = new ArtistImage("142");
	public static final ArtistImage s200 = new ArtistImage("200");
	public static final ArtistImage s500 = new ArtistImage("500");
	public static final ArtistImage s600 = new ArtistImage("600");
	
	/**
	 * These aliases reuse existing objects rather than creating new ones, so LARGE == s500.
	 */
	public static final ArtistImage SMALL = s120;
	public static final ArtistImage MEDIUM = s200;
	public static final ArtistImage LARGE = s500;

	private String size;
	private String defaultImageUrl;
	
	private ArtistImage(final String size) {
		this.size = size;
		// Computed once per instance and returned as is by getDefaultImageUrl, for example s52
		// yields a URL ending in 52_artist.png.
		this.defaultImageUrl = "http://images.gs-cdn.net/static/artists/"+size+"_artist.png";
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
