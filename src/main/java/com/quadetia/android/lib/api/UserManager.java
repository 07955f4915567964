package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * A singleton class which manages the current user.
 *
 */
public class UserManager {

    /**
     * The current user. Should never be null, see {@link #getLoggedInUser(Context)}.
     */
    private LoggedInUser user;
    /**
     * The current userTrackingId.
     */
    private long userTrackingId;

    /**
     * Lazily created by getInstance, and every caller shares this one object's user state.
     */
    private static UserManager instance;

    /**
     * Synchronized on the class so that two concurrent first calls cannot create two managers.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Logs in the current user.
     *
     * @param context Current context.
     * @param username User's username or email.
     * @param password User's password.
     * @return Returns a LoggedInUser if the call to {@link com.quadetia.android.lib.api.Login} is successful.
     * @throws FaultCode a FaultCode if the call to Login results in an exception.
     * @throws JSONException if there is a problem with the response.
     * @throws IOException if the connection fails or normal internet reasons.
     */
    public LoggedInUser login(Context context, String username, String password) throws FaultCode, JSONException, IOException {
        // The server call runs first, so if it throws, the prefs, tracker context and in-memory
        // user all stay as they were.
        Login.Result res = new APIRequestHandler<Login.Result>().execute(context, new Login(username, Login.genToken(username, password)));
        // The token and userTrackingId are stored so that reloginUsingToken and loginFromPrefs can
        // restore this session later.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.prefs_login_token), res.token);
        editor.putLong(context.getString(R.string.prefs_userTrackingId), res.userTrackingId);
        editor.commit();
        GutsTracker guts = GutsTracker.getInstance(context);
        guts.addContextValue(new ValuePair(context.getString(R.string.guts_user_id), res.user.getUserId()));
        guts.addContextValue(new ValuePair(context.getString(R.string.guts_is_premium), res.user.isPremium()));
        guts.addContextValue(new ValuePair(context.getString(R.string.guts_user_tracking_id), res.userTrackingId));
        guts.trackEvent(context.getString(R.string.guts_user_login));
        // Both fields are replaced under the monitor, so a synchronized reader never sees the new
        // tracking id paired with the old user.
        synchronized (this) {
            this.userTrackingId = res.userTrackingId;
            setLoggedInUser(context, res.user);
        }
        // LOGGED_IN is sent only after the in-memory user is set, so receivers calling
        // getLoggedInUser get the new user.
        context.sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_IN"));
        return res.user;
    }

    /**
     * Sets an anonymous logged in user.
     * @param context Current context.
     */
    public void setAnonymousLoggedInUser(Context context) {
        // The last argument marks the user anonymous, which makes syncLoggedInUser skip the server
        // fetch for it. The user id is 0, so loginFromPrefs will not broadcast LOGGED_IN for it.
        LoggedInUser user = new LoggedInUser(0, "", "", false, 0, false, 0, false, 0, false, 0, null, 0, true);
        setLoggedInUser(context, user);
    }

    /**
     * Clears the current users preferences.
     * @param context Current context.
     */
    public void clearLoggedInUser(Context context) {
        // Stores a default-constructed user over every user pref; the login token is not touched
        // here.
        LoggedInUser user = new LoggedInUser();
        setLoggedInUser(context, user);
    }

    /**
     * Checks LoggedInUser object's viability and anonymity. Fetches an updated LoggedInUser object
     * if it either does not exist or is not anonymous.
     *
     * @param context Current context.
     * @throws com.quadetia.android.lib.api.FaultCode a FaultCode object when the call to GetLoggedInUser results in an exception.
     * @throws JSONException if there is a problem with the response.
     * @throws IOException if the connection fails or normal internet reasons.
     */
    public void syncLoggedInUser(Context context) throws FaultCode, JSONException, IOException {
        // A null user, which has never been loaded, or a non-anonymous user triggers a server
        // fetch. An anonymous user is kept as is.
        if (user == null || !user.isAnonymous) {
            LoggedInUser user = new APIRequestHandler<LoggedInUser>().execute(context, new GetLoggedInUser());
            this.setLoggedInUser(context, user);
        }
    }

    /**
     * Logs out the current logged in user.
     *
     * @param context Current context.
     * @throws FaultCode a FaultCode object when the call to Logout results in an exception.
     * @throws JSONException if there is a problem with the response.
     * @throws IOException if the connection fails or for normal Internet reasons.
     *
     * @see {@link com.quadetia.android.lib.api.Logout}
     *
     */
    public void logout(Context context) throws FaultCode, JSONException, IOException {
        // The token is removed and LOGGED_OUT is sent before the server Logout call. If that call
        // throws, the in-memory user and user prefs are left unchanged.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.prefs_login_token));
        editor.commit();
        context.sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_OUT"));
        GutsTracker guts = GutsTracker.getInstance(context);
        guts.trackEvent(context.getString(R.string.guts_user_logout));
        // The tracking id context value is kept, unlike the user id and premium flag.
        guts.removeContextValue(context.getString(R.string.guts_user_id));
        guts.removeContextValue(context.getString(R.string.guts_is_premium));
        new APIRequestHandler<Void>().execute(context, new Logout());
        // The user is set under the lock first. clearLoggedInUser then stores a fresh default user
        // and writes it to prefs.
        synchronized (this) {
            this.user = new LoggedInUser();
        }
        clearLoggedInUser(context);
        Logger.getLogger(getClass().getName()).info("logged out");
    }

    /**
     * Logs in the current logged in user using their stored login token.
     *
     * @param context Current context.
     * @return The current {@link com.quadetia.android.lib.api.LoggedInUser}.
     * @throws FaultCode a FaultCode object when the call to Login results in an exception.
     * @throws JSONException
     * @throws IOException
     *
     * @see {@link com.quadetia.android.lib.api.Login}.
     */
    public LoggedInUser reloginUsingToken(Context context) throws FaultCode, JSONException, IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty token is sent when none is stored.
        String token = prefs.getString(context.getString(R.string.prefs_login_token), "");
        try {
            // The username comes from getLoggedInUser, which loads it from prefs if no user is in
            // memory yet.
            Login.Result res = new APIRequestHandler<Login.Result>().execute(context, new Login(getLoggedInUser(context).getUsername(), token));
            GutsTracker guts = GutsTracker.getInstance(context);
            guts.addContextValue(new ValuePair(context.getString(R.string.guts_user_tracking_id), res.userTrackingId));
            // On success only the in-memory user changes. User prefs are not rewritten from this
            // result; only the tracking id is saved below.
            synchronized (this) {
                this.user = res.user;
                this.userTrackingId = res.userTrackingId;
            }
            prefs.edit().putLong(context.getString(R.string.prefs_userTrackingId), this.userTrackingId).commit();
            context.sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_IN"));
        } catch (FaultCode f) {
            // Code 32 resets the user to anonymous. Any other fault leaves the current user in
            // place and is only rethrown.
            if (f.getCode() == QuadetiaStandardClient.FAULT_AUTH_FAILED) {
                // Connected, but the provided token with the user was invalid.
                // wipe the user from our prefs so we stay anonymous
                clearLoggedInUser(context);
                synchronized (this) {
                    this.user = new LoggedInUser();
                }

                Intent i = new Intent("com.quadetia.android.action.LOGGED_OUT");
                i.putExtra("reloginFailed", true);
                // An ordered broadcast with reloginFailed set, so receivers can tell it apart from
                // the plain LOGGED_OUT sent by logout.
                context.sendOrderedBroadcast(i, null);
                GutsTracker guts = GutsTracker.getInstance(context);
                guts.removeContextValue(context.getString(R.string.guts_user_id));
                guts.removeContextValue(context.getString(R.string.guts_is_premium));
            }
            // Rethrown in every case, so callers see the fault even after the reset above.
            throw f;
        }
        return this.user;
    }

    /**
     * Return the username for the last logged in user
     *
     * @param context Current context.
     * @return String which is a user's username.
     */
    public static String getLastLoggedInUsername(Context context) {
        // setLoggedInUser copies only non-empty names into lastUsername. When the current name is
        // empty, this returns the most recent non-empty one, or "" if there never was one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String username = prefs.getString(context.getString(R.string.prefs_username), "");
        if (username.contentEquals("")) {
            username = prefs.getString(context.getString(R.string.prefs_lastUsername), "");
        }
        return username;
    }

    /**
     * Return the user id of the last logged in user
     *
     * @param context Current context.
     * @return Long for a user's id.
     */
    public static Long getLastLoggedInUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // 0 means no id is stored, so the last non-zero id is used instead. The result is 0 if
        // neither is set.
        long id = prefs.getLong(context.getString(R.string.prefs_userId), 0);
        if (id == 0) {
            id = prefs.getLong(context.getString(R.string.prefs_lastUserId), 0);
        }
        return id;
    }

    /**
     * Returns the current user, loading it from the settings first if none is set yet.
     * <b>This method should never return null!</b>
     *
     * @param context Current context.
     * @return A LoggedInUser object.
     */
    public synchronized LoggedInUser getLoggedInUser(Context context) {
        // Synchronized, so only one thread loads from prefs. loginFromPrefs always assigns a
        // non-null user, which keeps the non-null promise above.
        if (user == null) {
            loginFromPrefs(context);
        }
        return this.user;
    }

    /**
     * Updates this user and his userTrackingId from SharedPreferences.
     *
     * @param context Current context.
     */
    private void loginFromPrefs(Context context) {
        // Every absent value takes its default (0, "" or false), so empty prefs yield an empty,
        // non-anonymous user.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Put preferences into LoggedInUser
        long userId = prefs.getLong(context.getString(R.string.prefs_userId), 0);
        String username = prefs.getString(context.getString(R.string.prefs_username), "");
        String emailAddress = prefs.getString(context.getString(R.string.prefs_email_address), "");
        boolean isPremium = prefs.getBoolean(context.getString(R.string.prefs_is_premium), false);
        int subscriptionExpires = prefs.getInt(context.getString(R.string.prefs_subscription_expires), 0);
        boolean wasVip = prefs.getBoolean(context.getString(R.string.prefs_wasVip), false);
        // Mobile
        int subscriptionId = prefs.getInt(context.getString(R.string.prefs_subscription_id), 0);
        boolean isRecurring = prefs.getBoolean(context.getString(R.string.prefs_is_recurring), false);
        int dateNextCheck = prefs.getInt(context.getString(R.string.prefs_date_next_check), 0);
        boolean isPlus = prefs.getBoolean(context.getString(R.string.prefs_is_plus), false);
        long loginTime = prefs.getLong(context.getString(R.string.prefs_login_time), 0);
        String type = prefs.getString(context.getString(R.string.prefs_sex), "");
        boolean isAnonymous = prefs.getBoolean(context.getString(R.string.prefs_is_anonymous), false);
        // Sex stays null when nothing is stored. A stored string must be a Sex constant name, or
        // valueOf throws IllegalArgumentException.
        LoggedInUser.Sex sex = null;
        if (!type.contentEquals("")) {
            sex = LoggedInUser.Sex.valueOf(type);
        }
        long birthday = prefs.getLong(context.getString(R.string.prefs_birthday), 0);
        LoggedInUser user = new LoggedInUser(userId, username, emailAddress, isPremium, subscriptionExpires, wasVip, subscriptionId, isRecurring, dateNextCheck, isPlus, loginTime, sex,
                birthday, isAnonymous);
        long userTrackingId = prefs.getLong(context.getString(R.string.prefs_userTrackingId), 0);
        GutsTracker.getInstance(context).addContextValue(new ValuePair(context.getString(R.string.guts_user_tracking_id), userTrackingId));
        synchronized (this) {
            this.user = user;
            this.userTrackingId = userTrackingId;
        }
        // LOGGED_IN is sent only for a positive user id, so restoring an empty or anonymous user
        // announces nothing.
        if (user.getUserId() > 0) {
            context.sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_IN"));
        }
        Logger.getLogger(getClass().getName()).info("restored user from prefs: " + user.toString() + " userTrackingId: " + userTrackingId);
    }

    /**
     * Sets this manager's current LoggedInUser as well as preferences for this user context.
     * This function copies the current prefs_userId and prefs_username into prefs_lastUserId
     * and prefs_lastUsername. This is done so each time setLoggedInUser is called our last user prefs
     * are updated.
     *
     * @param context Current context.
     * @param user A LoggedInUser object.
     */
    public void setLoggedInUser(Context context, LoggedInUser user) {
        // The in-memory user changes before prefs are written, so a reader may briefly see the new
        // user while prefs still hold the old one.
        synchronized(this) {
            this.user = user;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Copy current username and userId to last_ preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These are read before the edit is committed, so they are the previous user's values. For
        // example, going from user 42 to a default user sets lastUserId to 42.
        long oldId = prefs.getLong(context.getString(R.string.prefs_userId), 0);
        String oldUsername = prefs.getString(context.getString(R.string.prefs_username), "");
        // Zero ids and empty names are not copied, so the last_ prefs always keep the most recent
        // real user.
        if (oldId > 0) {
            editor.putLong(context.getString(R.string.prefs_lastUserId), oldId);
        }
        if (!oldUsername.contentEquals("")) {
            editor.putString(context.getString(R.string.prefs_lastUsername), oldUsername);
        }

        // Now write the current user info, taking the new LoggedInUser.
        editor.putLong(context.getString(R.string.prefs_userId), user.getUserId());
        editor.putString(context.getString(R.string.prefs_username), user.getUsername());
        editor.putString(context.getString(R.string.prefs_email_address), user.getEmailAddress());
        editor.putBoolean(context.getString(R.string.prefs_is_premium), user.isPremium());
        editor.putInt(context.getString(R.string.prefs_subscription_expires), user.getSubscriptionExpires());
        editor.putBoolean(context.getString(R.string.prefs_wasVip), user.wasVip());
        editor.putInt(context.getString(R.string.prefs_subscription_id), user.getSubscriptionId());
        editor.putBoolean(context.getString(R.string.prefs_is_recurring), user.isRecurring());
        editor.putInt(context.getString(R.string.prefs_date_next_check), user.getDateNextCheck());
        editor.putBoolean(context.getString(R.string.prefs_is_plus), user.isPlus());
        editor.putLong(context.getString(R.string.prefs_login_time), user.getLoginTime());
        editor.putBoolean(context.getString(R.string.prefs_is_anonymous), user.isAnonymous());
        // A null sex or birthday leaves the previously stored value in place rather than removing
        // it.
        if (user.getSex() != null) {
            editor.putString(context.getString(R.string.prefs_sex), user.getSex().name());
        }
        if (user.getBirthday() != null) {
            editor.putLong(context.getString(R.string.prefs_birthday), user.getBirthday().getTime());
        }
        // commit writes synchronously, so loginFromPrefs sees these values as soon as this
        // returns.
        editor.commit();
    }

    /**
     * Registers a new user.
     *
     * @param context Current context.
     * @param username The user's username.
     * @param password The user's password.
     * @param email The user's email address.
     * @param name The user's name.
     * @param birthDate The user's birthday.
     * @param sex The user's gender.
     * @return Result of the register.
     * @throws com.quadetia.android.lib.api.FaultCode a FaultCode object when the call to RegisterUser results in an exception.
     * @throws JSONException if there is a problem with the response.
     * @throws IOException if the connection failed.
     * @see {@link com.quadetia.android.lib.api.RegisterUser}.
     */
    public RegisterUser.Result register(Context context, String username, String password, String email, String name, String birthDate, LoggedInUser.Sex sex) throws FaultCode, JSONException, IOException {
        RegisterUser method = new RegisterUser(username, password, email, name, birthDate, sex);
        RegisterUser.Result registerResult = new APIRequestHandler<RegisterUser.Result>().execute(context, method);
        // If no error happened, also log the user in
        if (registerResult.errorCode == 0) {
            // Built from the registration inputs. Premium and subscription fields start at false
            // or 0, the login time is now, and the user is not anonymous.
            LoggedInUser user = new LoggedInUser(registerResult.userId, username, email, false, 0, false, 0, false, 0, false,
                                                 System.currentTimeMillis(), null, 0, false);
            setLoggedInUser(context, user);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(context.getString(R.string.prefs_userTrackingId), registerResult.userTrackingId);
            // The same token login would generate from these credentials, so reloginUsingToken can
            // reuse it without a separate login.
            String token = Login.genToken(username, password);
            editor.putString(context.getString(R.string.prefs_login_token), token);
            editor.commit();
            context.sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_IN"));
        }
        return registerResult;
    }

}
