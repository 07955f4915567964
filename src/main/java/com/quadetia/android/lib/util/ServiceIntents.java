package com.quadetia.android.lib.util;

/**
 * This interface defines the actions and extras used by service intents.
 */
public interface ServiceIntents {

    // STICKY BROADCAST INTENTS ---------------------------------------------------------------//
    
    /** Broadcast whenever a new song is playing. (sticky) */
    public static final String ACTION_NOW_PLAYING = 
            "com.quadetia.action.NOW_PLAYING";
    
    /** Broadcast whenever the player state changes. (sticky) */
    public static final String ACTION_PLAYER_STATE_CHANGED =
            "com.quadetia.action.PLAYER_STATE_CHANGED";

    /** Broadcast when the current queue has changed. (sticky) */
    public static final String ACTION_QUEUE_REFRESH = 
           "com.quadetia.action.QUEUE_REFRESH";
    
    // REGULAR BROADCAST INTENTS --------------------------------------------------------------//
    
    /**
     * The player intent fired when adding a favorite.
     */
    public static final String ACTION_ADD_FAVORITE =
            "com.quadetia.action.ADD_FAVORITE";

    /**
     * The player intent fired when toggling a favorite.
     */
    public static final String ACTION_TOGGLE_FAVORITE = 
            "com.quadetia.action.TOGGLE_FAVORITE";

    /**
     * The player intent fired when toggling a my music tag.
     */
    public static final String ACTION_TOGGLE_MY_MUSIC = 
            "com.quadetia.action.TOGGLE_MY_MUSIC";

    /** 
     * The player intent fired when removing a favorite.
     */
    public static final String ACTION_REMOVE_FAVORITE = 
            "com.quadetia.action.REMOVE_FAVORITE";
    
    /**
     * The player intent fired when adding a my music tag.
     */
    public static final String ACTION_ADD_MY_MUSIC = 
            "com.quadetia.action.ADD_MY_MUSIC";

    /** 
     * The player intent fired when removing a my music tag.
     */
    public static final String ACTION_REMOVE_MY_MUSIC = 
            "com.quadetia.action.REMOVE_MY_MUSIC";

    /**
     * Intent that is fired when the service has been idle for a while and will be shutting down.
     */
    public static final String ACTION_IDLE_TIMEOUT =
            "com.quadetia.action.SERVICE_IDLE_TIMEOUT";

    /** Fired when the radio fails. */
    public static final String ACTION_RADIO_FAILED =
            "com.quadetia.action.RADIO_FAILED";

    /** Toggles the default radio. */
    public static final String  ACTION_TOGGLE_DEFAULT_RADIO =
            "com.quadetia.action.TOGGLE_DEFAULT_RADIO";

    /** Toggles whether or not the player is in shuffle mode */
    public static final String  ACTION_TOGGLE_SHUFFLE =
            "com.quadetia.action.TOGGLE_SHUFFLE";

    // INTENT EXTRAS --------------------------------------------------------------------------//

    /** Extra flag for skipping recommendations. */
    public static final String  EXTRA_NO_RECOMMENDATIONS =
            "noRecommendations";

    /** Extra containing a string describing songs to play OR a single song object */
    public static final String  EXTRA_TAG_ID = 
            "tagIdExtra";
    
    /** Extra identifying a radio station. */
    public static final String  EXTRA_STATION_ID =
            "stationExtra";
}
