package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.artcache.DrawableManager;
import com.quadetia.android.lib.artcache.TargetImageSwitcher;
import com.quadetia.android.lib.artcache.imagetype.UserImage;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.auth.cowbell.CowbellAuthProtocol;
import com.quadetia.android.lib.util.CustomTypefaceSpan;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base activity for activities that have a left navigation drawer.
 */
public class NavActivity extends ActionBarActivity {
    private static final Logger logger = Logger.getLogger(NavActivity.class.getName());

    /**
     * Created in onCreate and used by the later lifecycle and menu callbacks, which assume
     * onCreate has run.
     */
    private ActionBarDrawerToggle drawerToggle;
    private SpannableString title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_activity);

        if (title == null) {
            title = new SpannableString("Quadetia");
            title.setSpan(new CustomTypefaceSpan(this, "OpenSans-BoldItalic.ttf"),
                    0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size is 25 in density-independent units, so it scales with screen density. Both
            // spans cover the whole title.
            title.setSpan(new AbsoluteSizeSpan(25, true), 0, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set action bar title and background
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nav_action_bar)));

		// Get current user
		final AuthManager authManager = ApplicationState.getInstance().getAuthManager();
		// Null for an anonymous user, whose drawer has no user info, and for a user signed in
		// automatically with the stored token, whom the relogin form asks for the password.
		final User currentUser = authManager.getCurrentUser();
		if (currentUser == null && UserManager.getInstance().getLoggedInUser(this).getUserId() > 0) {
			startActivity(new Intent(this, LoginActivity.class).putExtra(LoginActivity.EXTRA_RELOGIN, true));
			finish();
		} else if (currentUser == null) {
			// The lists need only the Cowbell session. Tasks run one at a time, so it is ready
			// before the screen's sync runs.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						CowbellAuthProtocol.instance().prepare(ApplicationState.getInstance());
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Could not prepare a Cowbell session", e);
					}
					return null;
				}
			}.execute();
		}

		// Add user info
		TextView userNameText = (TextView) findViewById(R.id.userName);
		// The user info views are optional in the layout, and missing ones are skipped. The nav
		// buttons and drawer layout are not checked, so the layout must contain them.
		if (userNameText != null && currentUser != null) {
			userNameText.setText(currentUser.getUsername());
		}
		TextView userLocationText = (TextView) findViewById(R.id.userLocation);
		if (userLocationText != null && currentUser != null) {
			// For example, city "Springfield" and state "IL" give "Springfield, IL". A null part
			// shows as the text "null".
			userLocationText.setText(currentUser.getCity() + ", " + currentUser.getState());
		}
		TargetImageSwitcher userImageTarget = (TargetImageSwitcher) findViewById(R.id.userImage);
		if (userImageTarget != null && currentUser != null) {
	        // The switcher is its own view factory. It is set before the fetch so the switcher has
	        // its child views before an image arrives.
	        userImageTarget.setFactory(userImageTarget);
			DrawableManager.fetchDrawable(this, UserImage.MEDIUM, currentUser.getCoverImageFilename(), userImageTarget, TargetImageSwitcher.FADE.FADE_IF_NOT_CACHED, DrawableManager.FLAG.CIRCLE);
		}

        // Handle nav drawer opening/closing
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Handle nav clicks
        View broadcastsNavView = (View) findViewById(R.id.btn_broadcasts);
        broadcastsNavView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavActivity.this, BroadcastListActivity.class);
                startActivity(intent);
            }
        });

        View popularNavView = (View) findViewById(R.id.btn_popular);
        popularNavView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavActivity.this, Popular.class);
                startActivity(intent);
            }
        });
        View searchNavView = (View) findViewById(R.id.btn_search);
        searchNavView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavActivity.this, Search.class);
                startActivity(intent);
            }
        });
        View collectionNavView = (View) findViewById(R.id.btn_collection);
        collectionNavView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NavActivity.this, Collection.class);
                startActivity(intent);
            }
        });

        // Set up the drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.form_secondary_button_up, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The drawer shows the same title whether it is open or closed.
                getSupportActionBar().setTitle(title);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(android.view.View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(title);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the fragments it
        // already holds, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            // If necessary, add the bottom tray fragment to the activity.
            FrameLayout bottomTray = (FrameLayout) findViewById(R.id.bottom_tray_fragment_container);
            if (bottomTray != null) {// bottom tray should be instantiated
                // Extras may be null when the launching intent carries none.
                Fragment btFrag = instantiateBottomTrayFragment(getIntent().getExtras());

                if (btFrag != null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.bottom_tray_fragment_container, btFrag).commit();
                }
            }

            // If necessary, add the content fragment to the activity.
            FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_fragment);
            if (contentFrame != null) {// contentFrame should point to our content fragment container in this layout
                Fragment contentFragment = instantiateContentFragment(getIntent().getExtras());

                if (contentFragment != null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, contentFragment).commit();
                }
            }
        }
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle's indicator is synced here, after saved state is restored, so it matches
        // whether the drawer came back open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must also receive configuration changes so its indicator adjusts to the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on first creation when the layout has a content fragment container. The extras of the launching intent
     * get passed to this method so an instance of a class extending fragment can be instantiated if necessary.
     *
     * @param data
     *            the args for the fragment to be instantiated, may be null
     * @return the Fragment instantiated using the given args. Return null to not instantiate a new fragment
     */
    protected Fragment instantiateContentFragment(Bundle data) {
        // Default adds no content fragment. Subclasses override this to supply one.
        return null;
    }

    /**
     * Called on first creation when the layout has a bottom tray container.
     *
     * @param data
     *            args for fragment to be instantiated, may be null
     * @return the Fragment instantiated using the given args. Return null to not instantiate a new fragment
     */
    protected Fragment instantiateBottomTrayFragment(Bundle data) {
        // Default adds no bottom tray fragment. Subclasses override this to supply one.
        return null;
    }
}
