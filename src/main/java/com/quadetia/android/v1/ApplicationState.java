/*
 * Sets up process-wide services at start and answers questions about connectivity and about what
 * the user may play. onCreate publishes the object through getInstance, reaches the database,
 * starts tracking connectivity and restores the stored offline mode for NetworkState, the API
 * handler and the tracker; it then starts a status sync. switchOffline applies the same offline
 * steps at run time and saves the choice. getMode derives the user's Mode from the logged-in user
 * and the trial state.
 */
package com.quadetia.android.v1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.logging.LoggerControl;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.util.ConnectionStatus;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.v1.service.SyncService;

/**
 * The application: holds the process-wide state (connectivity, offline mode, the user's mode).
 */
public class ApplicationState extends ConnectionStatus {

    /**
     * Read once, when the class loads.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /** Values of getNetworkState(). */
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_OFFLINE_MODE = 2;
    private static final int NETWORK_MOBILE = 3;
    private static final int NETWORK_DISCONNECTED = 4;

    /**
     * What the user may do: NORMAL plays on demand, FREE and ANONYMOUS get radio only.
     */
    public enum Mode { NORMAL, FREE, ANONYMOUS }

    private static ApplicationState instance;

    public static ApplicationState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first. Until onCreate runs, getInstance() returns null, and getMode() passes this
        // object on to the user and trial lookups.
        instance = this;
        super.onCreate();
        // The connection returned here is discarded.
        new DBOpenHelper().getDBConnection(this);
        registerReceiver(NetworkState.netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver is registered before forceUpdate, so a change that arrives after the forced
        // read still reaches it.
        NetworkState.forceUpdate(this);
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        // Offline mode defaults to off when no choice has been stored.
        final boolean offline = prefs.getBoolean(getString(R.string.prefs_offline_mode_is_enabled), false);
        NetworkState.setOffline(offline, this);
        APIRequestHandler.setoffline(offline);
        GutsTracker.getInstance(this).setOfflineOrDisconnected(isOfflineOrDisconnected());
        LoggerControl.getInstance(this).initializeLogging(this);
        TrialModel.getInstance(this).recalcTrialState(this);
        // The trial is this device's: its state on the server is fetched at each start.
        startService(new Intent(this, SyncService.class).putExtra(SyncService.CMDNAME, SyncService.CMDMOBILE_STATUS_SYNC));
    }

    /**
     * NORMAL for a user with a current subscription or in a trial, ANONYMOUS for an anonymous
     * or signed-out user, FREE for everyone else.
     */
    public static Mode getMode() {
        final LoggedInUser user = UserManager.getInstance().getLoggedInUser(instance);
        // A user id of zero or below counts as signed out, whatever isAnonymous says.
        if (user.isAnonymous() || user.getUserId() <= 0) {
            return Mode.ANONYMOUS;
        }
        // Both conditions are needed: a premium user without a current Anywhere subscription falls
        // through to the trial check.
        if (user.isPremium() && user.hasCurrentAnywhereSub()) {
            return Mode.NORMAL;
        }
        final TrialModel trial = TrialModel.getInstance(instance);
        // The trial state is recalculated on every call before it is read, so a trial that has
        // just ended gives FREE at once.
        trial.recalcTrialState(instance);
        return trial.getTrialState() == TrialModel.TrialState.IN_TRIAL ? Mode.NORMAL : Mode.FREE;
    }

    @Override
    public boolean isOfflineOrDisconnected() {
        return !NetworkState.isConnectedOrConnecting();
    }

    public int getNetworkState() {
        // Order matters: offline mode is reported even while a network is up, and disconnected is
        // reported before the network type is looked up.
        if (NetworkState.isOffline()) {
            return NETWORK_OFFLINE_MODE;
        }
        if (!NetworkState.isConnectedOrConnecting()) {
            return NETWORK_DISCONNECTED;
        }
        final ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = mgr.getActiveNetworkInfo();
        // Any active network other than Wi-Fi, or no network info at all, gives NETWORK_MOBILE;
        // Ethernet, for example, counts as mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /**
     * Turns the user's offline mode on or off and stores the choice.
     */
    public void switchOffline(final boolean offline) {
        // commit() writes the choice synchronously, before the in-memory state changes.
        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.prefs_offline_mode_is_enabled), offline).commit();
        NetworkState.setOffline(offline, this);
        APIRequestHandler.setoffline(offline);
        GutsTracker.getInstance(this).setOfflineOrDisconnected(isOfflineOrDisconnected());
        // DrawableManager is told only once it has been initialized; before that, this step is
        // skipped.
        if (DrawableManager.isInitialized()) {
            DrawableManager.getInstance(this).setOffline(offline);
        }
    }

    public AuthManager getAuthManager() {
        return AuthManager.getCowbellAuthManager();
    }

    public boolean isManifestDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package info cannot be found.
            return "";
        }
    }
}
