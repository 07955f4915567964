/*
 * Bundles one album-art request (the holder to notify, the remote URL and the cache filename),
 * which DrawableManager queues to its worker thread and whose holder it nulls after posting the
 * bitmap.
 */
package com.quadetia.android.lib.util.image;

public class AlbumArt {
    
    public static final String LARGE_URL  = "http://images.example/static/albums/500_";
    public static final String LARGE_FILE = "l";
    
    public static final String MEDIUM_URL  = "http://images.example/static/albums/200_";
    public static final String MEDIUM_FILE = "m";
    
    public static final String SMALL_URL  = "http://images.example/static/albums/90_";
    public static final String SMALL_FILE = "s";
    
    public ArtHolder holder;
    public String url;
    public String filename;
    
    public AlbumArt(ArtHolder holder, String url, String filename) {
        this.holder = holder;
        this.url = url;
        this.filename = filename;
    }
}
