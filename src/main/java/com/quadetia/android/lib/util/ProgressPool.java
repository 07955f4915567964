package com.quadetia.android.lib.util;

import android.content.Context;

/**
 * A utility class that pools/reuses Progresses instead of instantiating them all the time.
 * <p>
 * This class is usable on any thread except those that host Android UI.
 */
public class ProgressPool {

    private ConcurrentObjectPool<Long, Progress> objPool;
    private static final int MAX_IDLE_OBJECTS = 5;
    private Context context;

    /**
     * Create the ProgressPool
     *
     * @param context - app Context used to generate progress UI.
     */
    public ProgressPool(final Context context) {
        // The limit of 5 is passed to the pool constructor.
        objPool = new ConcurrentObjectPool<Long, Progress>(MAX_IDLE_OBJECTS);
        this.context = context;
    }

    /**
     * Get a progress for use.
     *
     * @param id File id of the transport associated with the progress.
     * @return true if a progress exists for the id, false if one could not be added to the pool.
     */
    public boolean startProgress(final long id) {
        // Keeps adding new Progress objects until get(id) finds one. Stops with false as soon as
        // addToPool refuses.
        if(objPool.get(id) == null) {
            do {
                if(!objPool.addToPool(new Progress(context))) {
                    return false;
                }
            } while(objPool.get(id) == null);
        }
        return true;
    }

    /**
     * Update an active progress bar.
     *
     * @param id - File id of the transport to which this Progress corresponds.
     * @param progress - The current progress in percent. (0<=buffer<=100)
     * @return true if that Progress was updated, false otherwise.
     */
    public boolean updateProgress(final long id, final float progress) {
        final Progress obj = objPool.get(id);
        // An id with no progress returns false; no progress is created for it.
        return (obj != null) ? obj.setProgressPercent(progress) : false;
    }

    /**
     * Update an active progress bar.
     *
     * @param id - File id of the transport to which this Progress corresponds.
     * @param value - The amount of progress so far.
     * @param maximumValue - The numerical maximum for the progress.
     * @return true if that Progress was updated, false otherwise.
     */
    public boolean updateProgress(final long id, final float value, final float maximumValue) {
        final Progress obj = objPool.get(id);
        return (obj != null) ? obj.setProgressPercent(value, maximumValue) : false;
    }

    /**
     * Release a no longer used progress.  Future references to this Progress should be avoided
     * after calling this method.
     *
     * @param id - File id of the transport to which the Progress corresponds.
     * @return true if a progress was released.
     */
    public boolean finishProgress(final long id) {
        Progress finishedProgress = objPool.release(id);
        if(finishedProgress != null) {
            // Reset to 0 before reuse. This may itself send a handler message if the drop exceeds
            // the update delta.
            finishedProgress.setProgressPercent(0f);
            return true;
        }
        return false;
    }

    /**
     * Get the Progress corresponding to the given File ID.
     *
     * @param id - File id of the Transport to which the Progress corresponds.
     * @return Progress corresponding to the comparitor object, null otherwise.
     */
    public Progress getProgress(final long id) {
        // Uses poll, unlike the update methods, which use get.
        return objPool.poll(id);
    }
}
