/*
 * Hosts two tabs, one embedding FeaturedStations and one embedding MyStationsActivity, under
 * custom bold text labels, and keeps an offline header in step with connectivity broadcasts.
 * onCreate sets the layout, then setupViews builds the tabs. It swaps each default indicator for a
 * label whose click selects the matching tab index, and uses reflection to replace the widget's
 * bottom strip drawables. Between onResume and onPause a receiver shows or hides the offline
 * header. The options menu offers Home and Now Playing and records in the tracker while it is
 * open.
 */
package com.quadetia.android.v1.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.HomeIntent;

import java.lang.reflect.Field;

public class Stations extends GSTabActivity {
    /*
     * Activity IDs for starting activities for results
     */
    public static final int STATIONS_SEARCH_RESULT = 1;

    /*
     * ID used to index menu items in onPrepareOptionsMenu
     */
    private static final int MENU_HOME = 0;
    private static final int MENU_NOW_PLAYING = 1;

    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

    /**
     * Receives intents for connection status changes
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without EXTRA_NO_CONNECTIVITY reads as false, so it is treated as a
            // restored connection and hides the offline header.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Stations.this.onConnectionLost();
            } else {
                Stations.this.onConnectionEstablished();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting content view (using stations.xml for now)
        setContentView(R.layout.stations);

        // Must come after setContentView, since setupViews looks up offline_header and the TabHost
        // in the stations layout.
        setupViews();

        Intent i = getIntent();
        // The null checks cover intents with no action; the long-press hint toast appears only for
        // LAUNCH_STATIONS.
        if (i != null && i.getAction() != null
                && i.getAction().contentEquals("com.quadetia.android.action.LAUNCH_STATIONS")) {
            Toast.makeText(this, getString(R.string.long_press_station_to_set_wellefen), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up the connection receiver
        registerReceiver(connectionReceiver,
                new IntentFilter("com.quadetia.android.action.ACTION_CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the offline header is updated only while
        // the activity is in the foreground.
        unregisterReceiver(connectionReceiver);
    }

    /**
     * Sets common action listeners for views in this activity
     */
    protected void setupViews() {
        // Shown by onConnectionLost and hidden by onConnectionEstablished.
        offlineHeader = findViewById(R.id.offline_header);

        final TabHost tabHost = getTabHost();
        Intent intent; // Reusable Intent for each tab
        TabHost.TabSpec spec;

        // Resize Tab strip based on configuration
        int tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
        int tabMarginOutside = (int) getResources().getDimension(R.dimen.tab_margin_outside);
        int tabMarginInside = (int) getResources().getDimension(R.dimen.tab_margin_inside);
        int tabMarginTop = (int) getResources().getDimension(R.dimen.tab_margin_top);

        // For featured stations tab
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, tabHeight, 1.0f);
        // The outer edge gets the outside margin and the edge next to the other tab gets the
        // inside margin; params2 mirrors this, and equal weights of 1.0 split the strip width
        // evenly.
        params1.leftMargin = tabMarginOutside;
        params1.rightMargin = tabMarginInside;
        params1.topMargin = tabMarginTop;

        final TextView featuredStations = new TextView(this);
        featuredStations.setText(getString(R.string.featured_stations));
        featuredStations.setBackgroundResource(R.drawable.tab);
        featuredStations.setTypeface(Typeface.DEFAULT_BOLD);
        featuredStations.setTextColor(getResources().getColorStateList(R.color.tab_label));
        featuredStations.setLayoutParams(params1);
        featuredStations.setGravity(Gravity.CENTER);
        featuredStations.setPadding(0, tabMarginTop, 0, 0);
        featuredStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 matches the order of addTab, which adds the featured tab first.
                tabHost.setCurrentTab(0);
            }
        });

        // Create a new Intent to launch the FeaturedStations activity as
        // content for the tab
        intent = new Intent().setClass(this, FeaturedStations.class);

        // Set up the tab
        spec = tabHost.newTabSpec("artists").setIndicator("").setContent(intent);
        // The empty indicator text is only a placeholder, because the indicator view is replaced
        // below.
        tabHost.addTab(spec);

        // For my stations tab
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, tabHeight, 1.0f);
        params2.leftMargin = tabMarginInside;
        params2.rightMargin = tabMarginOutside;
        params2.topMargin = tabMarginTop;

        TextView myStations = new TextView(this);
        myStations.setText(getString(R.string.my_stations));
        myStations.setTypeface(Typeface.DEFAULT_BOLD);
        myStations.setTextColor(getResources().getColorStateList(R.color.tab_label));
        myStations.setBackgroundResource(R.drawable.tab);
        myStations.setLayoutParams(params2);
        myStations.setGravity(Gravity.CENTER);
        myStations.setPadding(0, tabMarginTop, 0, 0);
        myStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the second tab added, the one showing MyStationsActivity.
                tabHost.setCurrentTab(1);
            }
        });

        // Create a new Intent to launch the MyStations activity as content for
        // the tab
        intent = new Intent().setClass(this, MyStationsActivity.class);

        spec = tabHost.newTabSpec("albums").setIndicator("").setContent(intent);
        tabHost.addTab(spec);

        // Relies on the layout placing the TabWidget as the first child of the TabHost's first
        // child; any other structure makes this cast fail.
        TabWidget tabWidget = (TabWidget) ((ViewGroup) tabHost.getChildAt(0)).getChildAt(0);
        // With default indicators A and B, removing index 0 gives [B], adding featured at 0 gives
        // [featured, B], removing index 1 gives [featured], and adding myStations at 1 gives
        // [featured, myStations].
        tabWidget.removeViewAt(0);
        tabWidget.addView(featuredStations, 0);
        tabWidget.removeViewAt(1);
        tabWidget.addView(myStations, 1);
        tabWidget.setCurrentTab(0);
        // Marks the first label selected by hand so that its state-dependent background and text
        // color show tab 0 as current from the start.
        featuredStations.setSelected(true);

        try {
            /*
             * This is a hack to set the tab indicator strips to our own drawable through the
             * TabWidget's private fields.
             */
            Field mBottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
            Field mBottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");

            if (!mBottomLeftStrip.isAccessible()) {
                mBottomLeftStrip.setAccessible(true);
            }

            if (!mBottomRightStrip.isAccessible()) {
                mBottomRightStrip.setAccessible(true);
            }

            // Both strips get a drawable loaded from the same resource id.
            mBottomLeftStrip.set(tabWidget, getResources().getDrawable(R.drawable.row_progress_bar));
            mBottomRightStrip.set(tabWidget, getResources().getDrawable(R.drawable.row_progress_bar));
        } catch (Exception e) {
            // Any reflection failure only prints a stack trace, and the tabs keep working with
            // their default strips.
            e.printStackTrace();
        }

    }

    /**
     * Setup screen menu
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear (re-create) the menu
        menu.clear();

        // The clear above is needed because this method runs each time the menu is about to show,
        // and adding the items again would duplicate both of them.
        menu.add(0, MENU_HOME, 0, R.string.home).setIcon(R.drawable.menu_home);
        menu.add(0, MENU_NOW_PLAYING, 0, R.string.now_playing).setIcon(R.drawable.menu_now_playing);

        // Records the open menu as a tracker context value, and onOptionsMenuClosed removes the
        // same key.
        guts.addContextValue(new ValuePair(getString(R.string.guts_options_menu_is_open), true));

        // Pretty much always want to show the menu button
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        guts.removeContextValue(getString(R.string.guts_options_menu_is_open));
    }

    /**
     * Handle click events for the screen menu
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

        case MENU_NOW_PLAYING:
            // start Now Playing activity
            intent = new Intent(this, NowPlaying.class);
            startActivity(intent);
            break;

        case MENU_HOME:
            startActivity(new HomeIntent(this));
            break;
        default:

        }

        // Returns true for every item, including ids this switch does not handle.
        return true;
    }

    @Override
    public void onConnectionEstablished() {
        // Counterpart of onConnectionLost; both only toggle the header's visibility.
        offlineHeader.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionLost() {
        offlineHeader.setVisibility(View.VISIBLE);
    }

}
