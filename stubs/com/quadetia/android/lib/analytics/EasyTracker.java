package com.quadetia.android.lib.analytics;

import android.app.Activity;

import java.util.logging.Logger;

/**
 * Stand-in for EasyTracker, the helper of the Google Analytics SDK. The analytics service is not
 * rebuilt: this only logs the screens and events that the app reports.
 */
public class EasyTracker {

    private static final Logger logger = Logger.getLogger(EasyTracker.class.getName());

    private static final EasyTracker tracker = new EasyTracker();

    public static EasyTracker getTracker() {
        return tracker;
    }

    public void trackActivityStart(Activity activity) {
        logger.fine("screen started: " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        logger.fine("screen stopped: " + activity.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action, String label, int value) {
        logger.fine("event: " + category + ", " + action + ", " + label + ", " + value);
    }
}
