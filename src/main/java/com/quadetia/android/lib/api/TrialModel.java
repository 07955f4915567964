package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;

import java.util.logging.Logger;

/**
 * Process-wide singleton mirroring trial state into default shared preferences. Every read and
 * write of that state is synchronized on the instance.
 */
public class TrialModel {
    private static final Logger logger = Logger.getLogger(TrialModel.class.getName());

    public static final String EXTRA_TRIAL_STATE = "trialState";

    /**
     * While the trial is unexpired, a count at or above 50 gives PLAYS_EXCEEDED. Expiry is checked
     * first.
     */
    public static final int NUM_PLAYS_ALLOWED_IN_TRIAL = 50;

    public enum TrialState {
        IN_TRIAL("inTrial"), EXPIRED("expired"), PLAYS_EXCEEDED("playsExceeded"), NOT_STARTED("notStarted");

        /**
         * Returned by toString and used as the Guts trial status value, e.g. IN_TRIAL gives
         * "inTrial".
         */
        private String name;

        private TrialState(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    private SharedPreferences prefs;
    private final GutsTracker guts;

    /**
     * Singleton Instance
     */
    private static TrialModel instance;

    /**
     * True if the user has started a trial false otherwise.
     */
    private boolean hasTrialStarted;

    /**
     * The time in seconds since the 'Unix epoch' that the trial expires, or 0
     * if a trial hasn't been started. Use System.currentTimeMillis() / 1000 for
     * 'Unix epoch'.
     */
    private int trialExpiresTime;

    /**
     * If trial has not started see hasTrialStarted If trial has started but has
     * not expired -> false If trial has expired -> true
     */
    private boolean hasTrialExpired;

    /**
     * Number of plays of the trial
     */
    private int trialNumPlays;

    /**
     * Null until recalcTrialState or updateNewTrial runs. The constructor does not set it, so
     * getTrialState can return null.
     */
    private TrialState trialState;

    /**
     * Missing preferences default to not started, expiry 0, not expired and 0 plays.
     */
    private TrialModel(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.guts = GutsTracker.getInstance(context);

        this.hasTrialStarted = prefs.getBoolean(context.getString(R.string.prefs_name_has_trial_started), false);
        this.trialExpiresTime = prefs.getInt(context.getString(R.string.prefs_name_expires_time), 0);
        this.hasTrialExpired = prefs.getBoolean(context.getString(R.string.prefs_name_has_expired), false);
        this.trialNumPlays = prefs.getInt(context.getString(R.string.prefs_name_num_plays), 0);

        logger.info("hasTrialStarted: " + hasTrialStarted + "\ntrialExpiresTime: " + trialExpiresTime
                + "\nhasTrialExpired: " + hasTrialExpired + "\ntrialNumPlays: " + trialNumPlays);
    }

    /**
     * Only the first caller's context supplies preferences and the tracker. Later contexts are
     * ignored.
     */
    public static synchronized TrialModel getInstance(Context context) {
        if (instance == null) {
            instance = new TrialModel(context);
        }
        return instance;
    }

    synchronized void updateTrialValues(Context context, boolean hasTrialStarted, int trialExpiresTime,
            boolean hasTrialExpired, int serverNumPlays) {
        logger.fine("updating trial values");

        SharedPreferences.Editor editor = prefs.edit();

        // Necessasrry in case the user reinstalls, and thus we lose local
        // numPlays
        final int prefsNumPlays = prefs.getInt(context.getString(R.string.prefs_name_num_plays), 0);

        /*
         * If the server num plays is larger than the local num plays, or the
         * trial is no longer started, then we update the local value to the
         * server value
         */
        if (serverNumPlays > prefsNumPlays || (this.hasTrialStarted && !hasTrialStarted)) {
            // The stored count only rises from server values, so plays counted offline survive.
            // The one exception is a trial going from started to not started, where the server
            // value wins even if lower. Example: stored 12, server 8, keeps 12; server 20 gives
            // 20.
            editor.putInt(context.getString(R.string.prefs_name_num_plays), serverNumPlays);
            this.trialNumPlays = serverNumPlays;
        }

        // Assigned only after the check above, because that check compares the old hasTrialStarted
        // with the new one.
        this.hasTrialStarted = hasTrialStarted;
        this.trialExpiresTime = trialExpiresTime;
        this.hasTrialExpired = hasTrialExpired;

        editor.putBoolean(context.getString(R.string.prefs_name_has_trial_started), hasTrialStarted);
        editor.putBoolean(context.getString(R.string.prefs_name_has_expired), hasTrialExpired);
        editor.putInt(context.getString(R.string.prefs_name_expires_time), trialExpiresTime);
        editor.commit();

        // Runs after the commit. It recomputes hasTrialExpired from the clock, so a server "not
        // expired" becomes expired once the expiry time has passed.
        recalcTrialState(context);
    }

    /**
     * Updates the trial to reflect a newly started trial (plays are 0 and not
     * expired)
     * 
     * @param trialExpiresTime
     *        The time trial expires in seconds since the 'Unix epoch', UTC.
     *        Use System.currentTimeMillis() / 1000 for 'Unix epoch'.
     */
    synchronized void updateNewTrial(Context context, int trialExpiresTime) {
        // Sets IN_TRIAL directly without recalcTrialState and without updating the Guts context.
        // The zero play count stays in memory, and the stored count is rewritten by the next
        // optIncrementTrialNumPlays.
        this.hasTrialStarted = true;
        this.trialExpiresTime = trialExpiresTime;
        this.hasTrialExpired = false;
        this.trialNumPlays = 0;
        this.trialState = TrialState.IN_TRIAL;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(context.getString(R.string.prefs_name_has_trial_started), hasTrialStarted);
        editor.putBoolean(context.getString(R.string.prefs_name_has_expired), hasTrialExpired);
        editor.putInt(context.getString(R.string.prefs_name_expires_time), trialExpiresTime);

        editor.commit();
    }

    public synchronized int getNumPlays() {
        return trialNumPlays;
    }

    public synchronized boolean hasTrialStarted() {
        return hasTrialStarted;
    }

    public synchronized TrialState getTrialState() {
        return trialState;
    }

    public synchronized int getExpiresTime() {
        return trialExpiresTime;
    }

    public synchronized void recalcTrialState(Context context) {
        if (hasTrialStarted) {
            // Expired only when the expiry second is strictly before now. At the exact second the
            // trial still counts as running.
            hasTrialExpired = trialExpiresTime < (int) (System.currentTimeMillis() / 1000) ? true : false;

            if (hasTrialExpired) {
                this.trialState = TrialState.EXPIRED;
                // Only the expired outcome is written to preferences. A non-expired result leaves
                // the stored flag unchanged.
                prefs.edit().putBoolean(context.getString(R.string.prefs_name_has_expired), true).commit();
            } else if (trialNumPlays >= NUM_PLAYS_ALLOWED_IN_TRIAL) {
                this.trialState = TrialState.PLAYS_EXCEEDED;
            } else {
                this.trialState = TrialState.IN_TRIAL;
            }
        } else {
            this.trialState = TrialState.NOT_STARTED;
        }
        guts.addContextValue(new ValuePair(context.getString(R.string.guts_trial_status), trialState.toString()));
    }

    public synchronized void optIncrementTrialNumPlays(Context context) {
        // A play counts unless the user is both premium and has a current anywhere subscription.
        // It is counted even when no trial has started.
        LoggedInUser user = UserManager.getInstance().getLoggedInUser(context);
        /*
         * If the user is not premium or does not have current anywhere sub,
         * increment numPlays
         */
        if (!user.isPremium() || !user.hasCurrentAnywhereSub()) {
            trialNumPlays++;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(context.getString(R.string.prefs_name_num_plays), trialNumPlays).commit();
        }
    }

}
