/*
 * Holds only public static final strings that name analytics events, grouped by prefix into
 * categories, actions and labels; the class has no methods, so callers pick one of each kind and
 * pass the strings on. Because each is a compile-time constant, Java copies its value into every
 * class that reads it, so editing a value means recompiling those classes too.
 */
package com.quadetia.android.lib.analytics;

/**
 * Google Analytics constants
 * 
 */
public class GA {
    // Categories
    public static final String CATEGORY_TERMS = "Terms";
    public static final String CATEGORY_ACTION_BAR = "Action Bar";
    public static final String CATEGORY_SEARCH = "Search";
    public static final String CATEGORY_SETTINGS = "Settings";
    public static final String CATEGORY_NOWPLAYING = "Now Playing";
    public static final String CATEGORY_QUEUE = "Queue";
    public static final String CATEGORY_STATIONS = "Stations";
    public static final String CATEGORY_ERRORS = "Errors";
    /**
     * The same text, "Login", is also LABEL_LOGIN, so only the slot a caller puts it in tells the
     * category and the label apart.
     */
    public static final String CATEGORY_LOGIN = "Login";
    public static final String CATEGORY_REGISTRATION = "Registration";
    public static final String CATEGORY_DIALOGS = "Dialogs";
    public static final String CATEGORY_CONFIG = "Configuration";
    public static final String CATEGORY_TOASTS = "Toasts";
    public static final String CATEGORY_TAKEDOWNS = "Takedowns";
    
    // Actions
    public static final String ACTION_IS_HONEYCOMB_TABLET = "isHoneycombTablet";
    public static final String ACTION_NETWORK_TYPE = "Network Type";
    public static final String ACTION_QUEUE_SIZE = "Queue Size";
    /**
     * The string value, not the constant's name, is the text callers receive, so its spelling here
     * is exactly what they get.
     */
    public static final String ACTION_APP_VERSION = "Appliction Version";
    public static final String ACTION_PHONE_MODEL = "Phone Model";
    public static final String ACTION_PLAYER_ERROR = "Player Errors";
    public static final String ACTION_SDK = "SDK";
    public static final String ACTION_OPERATOR_NAME = "Operator Name";
    public static final String ACTION_CLICKED = "Clicked";
    public static final String ACTION_DISPLAYED = "Displayed";
    public static final String ACTION_ADOPT_TAG = "Adopt Tag Station";
    public static final String ACTION_SEARCHED = "Searched";
    public static final String ACTION_TUNE_STATION = "Tune Station";
    /**
     * Both takedown actions begin with "Takedowns", the same text as the CATEGORY_TAKEDOWNS value.
     */
    public static final String ACTION_FILE_HASH_CHECK = "Takedowns FileHash Check";
    public static final String ACTION_FILE_ID_CHECK = "Takedowns FileID Check";
    
    // Labels
    public static final String LABEL_SHARE = "Share";
    public static final String LABEL_NEXT = "Next";
    public static final String LABEL_ADD_TO_PLAYLIST = "Add To Playlist";
    public static final String LABEL_SMILE = "Smile";
    public static final String LABEL_FROWN = "Frown";
    public static final String LABEL_PLAY = "Play";
    public static final String LABEL_PAUSE = "Pause";
    public static final String LABEL_LOGIN = "Login";
    /**
     * Labels come in present and past forms, such as "Add Favorite" and "Added Favorite", and each
     * form is a distinct string. Each pair therefore yields two separate labels rather than one.
     */
    public static final String LABEL_ADD_FAVORITE = "Add Favorite";
    public static final String LABEL_ADDED_FAVORITE = "Added Favorite";
    public static final String LABEL_REMOVE_FAVORITE = "Remove Favorite";
    public static final String LABEL_REMOVED_FAVORITE = "Removed Favorite";
    public static final String LABEL_ADD_MY_MUSIC = "Add My Music";
    public static final String LABEL_ADDED_MY_MUSIC = "Added My Music";
    public static final String LABEL_REMOVE_MY_MUSIC = "Remove My Music";
    public static final String LABEL_REMOVED_MY_MUSIC = "Removed My Music";
    public static final String LABEL_NO_RECOMMENDATIONS = "No Recommendations";
    public static final String LABEL_REACHED_SKIP_LIMIT = "Reached Skip Limit";
    public static final String LABEL_FAILED_STARTING_RADIO = "Failed Starting Radio";
}
