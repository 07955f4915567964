package com.quadetia.android.v1.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.lib.util.scheduler.TaskScheduler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Abstract base type for all SyncControllers.
 */
public abstract class SyncController<T> {
    /**
     * Named after this base class, so subclasses share one logger; the messages prefix the
     * concrete subclass name instead.
     */
    private static final Logger logger = Logger.getLogger(SyncController.class.getName());

    /**
     * Cached last-update time; 0 means not loaded or reset, and getLastUpdatedTime reloads from
     * preferences while it is at or below 0.
     */
    @GuardedBy("this") private long dbLastUpdatedTimeMillis = 0L;
    /**
     * Names the preference entry read and written for the last-update time, so setPrefsKey must
     * run before the time is stored or read.
     */
    private String prefsKey = "";
    /**
     * Null until the first resetSyncLatch and again after clearSyncLatch; awaitSyncLatch throws in
     * that state, while countDownSyncLatch does nothing and returns false.
     */
    @GuardedBy("this") private CountDownLatch syncLatch = null;

    /**
     * One scheduler per controller, named after the concrete subclass, e.g.
     * "UserSyncController.parseScheduler".
     */
    protected final TaskScheduler<T> parseScheduler
            = TaskScheduler.newCachedScheduler(this.getClass().getSimpleName() + ".parseScheduler");

    /**
     * Resets the current {@link CountDownLatch}, if any, to have the specified count.
     *
     * <p>Since {@link CountDownLatch} instances are not reusable, the controller will remove any references to an old
     * latch and create a new one. Supresent callers will continue having access to the old latch via thread-stack
     * references, and should not be adversely affected during the reset of the controller's instance.
     *
     * @param count The number of times {@link #countDownSyncLatch()} must be invoked before {@link #awaitSyncLatch(long, TimeUnit)}.
     */
    protected final synchronized void resetSyncLatch(int count) {
        // A thread already blocked on the old latch keeps waiting on it; only later callers see
        // this count. A count of 0 gives a latch that is already open, so isSyncLatchActive
        // reports false.
        syncLatch = new CountDownLatch(count);

        logger.log(Level.FINE, this.getClass().getSimpleName()
                + ": resetSyncLatch() called for count [" + count
                + "], syncLatch count is now: [" + syncLatch.getCount() + "]");
    }

    /**
     * Clears the current {@link CountDownLatch}, if any, by removing the reference for {@code syncLatch}.
     *
     * <p>Since {@link CountDownLatch} instances are not reusable, the controller will remove any references to an old
     * latch and set {@code syncLatch} to {@code null}. Supresent callers will continue having access to the old latch
     * via thread-stack references, and should not be adversely affected during the reset of the controller's instance.
     */
    protected final synchronized void clearSyncLatch() {
        // Threads already blocked in awaitSyncLatch are not released by this; later countdowns
        // find null, so those threads return only when their timeout runs out.
        syncLatch = null;

        logger.log(Level.FINE, this.getClass().getSimpleName()
                + ": clearSyncLatch() called; expect old syncLatch references to expire!");

    }

    /**
     * Awaits the completion of {@link #countDownSyncLatch()} during the sync process.
     *
     * <p>Callers must obtain access to the current latch instance before entering a blocking invocation. This will
     * ensure that the caller gains a reference to the latch; also striving to avoid adverse effects of any reset
     * operations, which remove the reference of {@code syncLatch} allowing for a new {@link CountDownLatch} instance to
     * be created.
     *
     * @param timeout The maximum amount of {@code units} to await for blocking operations on the latch.
     * @param timeUnit The {@link TimeUnit} for {@code timeout}.
     * @return {@code true} if the latch reached zero in {@code timeout}, {@code false} if the operation timed out.
     * @throws IllegalStateException If invoked while {@code syncLatch} is {@code null}
     * @throws InterruptedException If the  thread invoking this method is interrupted.
     * @see #resetSyncLatch(int)
     * @see #countDownSyncLatch()
     * @see #clearSyncLatch()
     */
    public final boolean awaitSyncLatch(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        // ensures that we have a reference to the same instance for the operation
        final CountDownLatch syncLatch;
        // Only the read is locked; awaiting outside the monitor lets countDownSyncLatch, which
        // needs the same lock, run while this thread blocks.
        synchronized (this) {
            syncLatch = this.syncLatch;
        }

        if (syncLatch == null) {
            throw new IllegalStateException(this.getClass().getSimpleName()
                    + ": awaitSyncLatch() was called, but syncLatch is null; a sync operation has not occurred yet.");
        }

        logger.log(Level.FINE, this.getClass().getSimpleName()
                + ": awaitSyncLatch() called with a valid latch, current syncLatch count is: [" + syncLatch.getCount()
                + "]");

        // Waits on the snapshot, so a reset after the read above is not seen by this call.
        return syncLatch.await(timeout, timeUnit);
    }

    /**
     * Decrements the latch used to make blocking operations on {@link #awaitSyncLatch(long, TimeUnit)} possible.
     *
     * @return {@code true} if the latch was decremented, {@code false} if the latch was already {@code null}.
     */
    public final synchronized boolean countDownSyncLatch() {
        boolean counted = false;

        // Counting down a latch that is already at zero still returns true.
        if (syncLatch != null) {
            final long oldCount = syncLatch.getCount();

            syncLatch.countDown();
            counted = true;

            logger.log(Level.FINE, this.getClass().getSimpleName()
                    + ": countDownSyncLatch() was called with a valid latch,"
                    + " syncLatch count was [" + oldCount + "] and is now: [" + syncLatch.getCount() + "]");
        }

        return counted;
    }

    /**
     * Determines if the current {@link CountDownLatch} is active.
     *
     * <p> The latch is only considered active if the count is greater than zero!
     *
     * @return {@code true} if the latch is currently active, false otherwise.
     */
    public final synchronized boolean isSyncLatchActive() {
        // A latch that has reached zero counts as inactive, the same as no latch.
        return (syncLatch != null) && (syncLatch.getCount() > 0L);
    }

    /**
     * Sets the {@link String} key used to map shared preference values used in the {@link SyncController} implementation.
     *
     * @param prefsKey The {@link String} key used for storing last update information.
     */
    public synchronized void setPrefsKey(String prefsKey) {
        this.prefsKey = prefsKey;

        final Context context = ApplicationState.getInstance();
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);

        try {
            // A missing entry yields 0, which getLastUpdatedTime treats as not loaded.
            dbLastUpdatedTimeMillis = prefs.getLong(this.prefsKey, 0L);
        } catch (ClassCastException e) {
            logger.log(Level.WARNING, this.getClass().getSimpleName()
                    + ": Encountered a ClassCastException while attempting to set the prefsKey for the first time;"
                    + " removing old prefsKey.", e);

            // The entry held a non-long value; removing it lets later getLong calls fall back to
            // 0. The cached time keeps its previous value.
            prefs.edit().remove(prefsKey).commit();
        }
    }

    /**
     * Sets the time of the last update in relation to {@code dbLastUpdatedTimeMillis}.
     */
    public synchronized void setLastUpdatedTime(long lastUpdatedSeconds) {
        // Written with commit, which blocks until stored, so the value survives a process restart
        // and is read back by getLastUpdatedTime.
        dbLastUpdatedTimeMillis = lastUpdatedSeconds;

        final Context context = ApplicationState.getInstance();
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefsKey, dbLastUpdatedTimeMillis);
        editor.commit();
    }

    /**
     * Gets the the last update time.
     * @return last update time
     */
    public synchronized long getLastUpdatedTime() {
        // this value may have been destroyed when the application was killed, check to see if there's any pref values.
        if (dbLastUpdatedTimeMillis <= 0L) {
            final Context context = ApplicationState.getInstance();
            final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);

            // A stored 0 leaves the cache at 0, so every later call reads preferences again.
            dbLastUpdatedTimeMillis = prefs.getLong(prefsKey, 0L);
        }

        return dbLastUpdatedTimeMillis;
    }

    /**
     * Starts this controller's sync tasks.
     */
    public abstract void sync();

    protected void startSync(final long jobId, final TaskFactory<T> factory) {
        // Results come back through callbacks registered on parseScheduler by the subclass.
        this.parseScheduler.addTask(jobId, factory);
    }

}
