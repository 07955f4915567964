package com.quadetia.android.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is able to post Runnables and place them into the message queue at a predetermined
 * rate.  Subsequent posts extend the queue so that there is at least some number of milliseconds
 * elapsed between the runtime of two runnables.
 *
 */
public class RateLimitHandler extends Handler {
    private final AtomicLong pendingTime = new AtomicLong(0L);

    public RateLimitHandler() {
        super();
    }

    public RateLimitHandler(Callback callback) {
        super(callback);
    }

    public RateLimitHandler(Looper looper) {
        super(looper);
    }

    public RateLimitHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    /**
     * @param runnable - The event to be posted.
     * @param frequencyMillis - How many milliseconds to wait between executions.
     * @return true if post was successful.
     */
    public final boolean postRateLimited(Runnable runnable, final long frequencyMillis) {
        final long currentTime = SystemClock.uptimeMillis();
        final long currentPendingTime = pendingTime.get();

        boolean isSuccess;
        // While a slot beyond now is already scheduled, the runnable is dropped but true is still
        // returned. A slot at now may have run already, so it gets a later one.
        if (currentPendingTime <= currentTime) {
            // Example with frequency 100: a last slot at 800 and now 1000 runs at once and records
            // 1000. A last slot at 950 schedules the runnable at 1050.
            if (currentPendingTime + frequencyMillis < currentTime) {
                pendingTime.set(currentTime);
                isSuccess = post(runnable);
            } else {
                pendingTime.getAndAdd(frequencyMillis);
                isSuccess = postAtTime(runnable, pendingTime.get());
            }
        } else {
            isSuccess = true;
        }

        return isSuccess;
    }
}
