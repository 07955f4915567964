package com.quadetia.android.v1.radio;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Limits skips to 6 within any sliding hour, counted from the stored skip times.
 */
class SkipControl {

    private static final Logger LOGGER = Logger.getLogger(SkipControl.class.getName());

    /** The maximum number of skips per hour. */
    private final static int SKIPS_PER_HOUR = 6;

    /**
     * A queue of the times the user skipped tracks.
     */
    private final LinkedList<Long> skipTimes;

    /**
     * The list is kept as given, not copied. Times must run oldest first, because trimList only
     * removes from the head.
     */
    public SkipControl(LinkedList<Long> skipTimes) {
        this.skipTimes = skipTimes;
    }

    public SkipControl() {
        this(new LinkedList<Long>());
    }

    /**
     * Gets whether or not the user is allowed to skip right now.
     *
     * @return true if the user is allowed to skip.
     */
    boolean canSkip() {
        this.trimList();
        return skipTimes.size() < SKIPS_PER_HOUR;
    }

    /**
     * Removes times from the skip time queue if they're older than
     * an hour.
     */
    void trimList() {
        long currentTime = System.currentTimeMillis();
        while (!skipTimes.isEmpty()) {
            long timeStamp = skipTimes.peek();
            // 3600000 ms is one hour. The test is strict, so a skip made at time t stops counting
            // only at t + 3600001.
            if (timeStamp + 3600000L < currentTime) {
                skipTimes.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Adds a skip to the list if it's under the limit.
     *
     * @return true if the skip was added, false if skips are blocked.
     */
    boolean addSkip() {
        boolean allowed;

        // canSkip also removes old skip times from the list
        if (this.canSkip()) {
            allowed = true;
            skipTimes.add(System.currentTimeMillis());
            LOGGER.info("Skipped. Skips remaining this hour: " + (SKIPS_PER_HOUR - skipTimes.size()));
        } else {
            allowed = false;
            LOGGER.info("Skip not allowed.");
        }

        return allowed;
    }

    /**
     * Removes all skip times in the list.
     */
    void clearSkips() {
        this.skipTimes.clear();
    }

    /**
     * Returns the live list. Changes to it change this instance's skip count.
     */
    public LinkedList<Long> getSkipTimes() {
        return this.skipTimes;
    }


}
