package com.quadetia.android.v1.util.interfaces;

/**
 * Something that can set a Player Title, in different views
 * 
 *
 */
public interface PlayerTitleProvider {
    /**
     * Pairs with getPlayerTitle, which returns the title this provider holds.
     */
    public void setPlayerTitle(String title);
    public String getPlayerTitle();
}
