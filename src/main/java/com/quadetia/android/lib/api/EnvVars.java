package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.api.util.DeviceIdentifier;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;

import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Simple class for persisting environment variables, such as the mobileID and sessionID, that are
 * used frequently during requests.
 */
public class EnvVars {
    /**
     * Set by every setter, even when the value is unchanged, and cleared only by commit().
     */
    private boolean hasChanges;

    private long mobileId;
    private String sessionId;
    private Country country;

    /**
     * Creates a standard EnvVars object, all changes to this object will be persisted upon calling
     * {@link #commit(Context)}
     *
     * @param ctx Context Used for the read/write of relevant shared preferences
     */
    public EnvVars(Context ctx) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // "" and 0 are the defaults when nothing is stored. APIRequestHandler treats them as "no
        // session" and "not registered".
        sessionId = prefs.getString(ctx.getString(R.string.prefs_sessionId),
                "");
        mobileId = prefs.getLong(ctx.getString(R.string.prefs_mobileId), 0);
        // The tracker gets the IDs as loaded, so reports carry them even before the first commit.
        final GutsTracker guts = GutsTracker.getInstance(ctx);
        guts.addContextValue(new ValuePair(
            ctx.getString(R.string.guts_session_id), sessionId)
        );
        guts.addContextValue(new ValuePair(
            ctx.getString(R.string.guts_mobile_id), mobileId)
        );

        // The device ID is added only once a mobile ID exists.
        if (mobileId > 0) {
            guts.addContextValue(new ValuePair(
                ctx.getString(R.string.guts_uuid), DeviceIdentifier.getDeviceId(ctx))
            );
        }

        final String countryInfo = prefs.getString(ctx.getString(R.string.prefs_country), "");
        // Any parse failure or missing field leaves country null. APIRequestHandler then fills it
        // from registration or an IP lookup.
        try {
            country = new Country(countryInfo);
        } catch (JSONException e) {
            Logger.getLogger(getClass().getName()).warning("Failed to load country from prefs.");
            country = null;
        }
    }

    /**
     * Saves these environment variables to the shared preferences of the application. If no
     * changes have been made (i.e. no set methods called) since last commit, this is a no-op.
     *
     * @param ctx Context Used for the read/write of relevant shared preferences
     */
    public synchronized void commit(Context ctx) {
        // The tracker values are refreshed only when something was actually written.
        if (hasChanges) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(ctx).edit();
            editor.putString(ctx.getString(R.string.prefs_sessionId), sessionId);
            editor.putLong(ctx.getString(R.string.prefs_mobileId), mobileId);
            editor.putString(ctx.getString(R.string.prefs_country), country.toString());
            // Writes the preferences synchronously before hasChanges is cleared.
            editor.commit();
            hasChanges = false;

            final GutsTracker guts = GutsTracker.getInstance(ctx);
            guts.addContextValue(new ValuePair(
                ctx.getString(R.string.guts_session_id), sessionId)
            );
            guts.addContextValue(new ValuePair(
                ctx.getString(R.string.guts_mobile_id), mobileId)
            );

            if (mobileId > 0) {
                guts.addContextValue(new ValuePair(
                    ctx.getString(R.string.guts_uuid), DeviceIdentifier.getDeviceId(ctx))
                );
            }

            Logger.getLogger(getClass().getName()).config(
                    "saved sessionId/mobileId for mobileId " + mobileId);
        }
    }

    public synchronized void setMobileId(long mobileId) {
        this.mobileId = mobileId;
        hasChanges = true;
    }

    public synchronized long getMobileId() {
        return mobileId;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        hasChanges = true;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }
    
    public synchronized void setCountry(Country country) {
        this.country = country;
        hasChanges = true;
    }
    
    public synchronized Country getCountry() {
        return country;
    }

    /**
     * Information about these environment variables, but this instance cannot be changed - used
     * for consumers of this class that cannot break variables being used by the communication
     * layer.
     */
    public static class Info {
        public final long mobileId;
        public final String sessionId;
        public final Country country;

        Info(long mobileId, String sessionId, Country country) {
            this.mobileId = mobileId;
            this.sessionId = sessionId;
            this.country = country;
        }
    }
}
