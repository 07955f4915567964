package com.quadetia.android.v1.offline;

import android.content.Context;

/**
 * Keeps one Progress per download id in a ConcurrentObjectPool, with at most five idle objects.
 */
public class ProgressPool {

    /**
     * The maximum number of objects allowed to be idle in this pool.
     */
    private static final int MAX_IDLE_OBJECTS = 5;

    /** The {@link ConcurrentObjectPool} holding the {@link Progress} objects */
    private ConcurrentObjectPool<Long, Progress> objPool;
    
    private Context context;

    /**
     * Creates a new {@link ProgressPool}.
     * @param context the context used by the Progress objects
     */
    public ProgressPool(Context context) {
        objPool = new ConcurrentObjectPool<Long, Progress>(MAX_IDLE_OBJECTS);
        this.context = context;
    }

    /**
     * Get a new {@link Progress} from the pool.
     * 
     * @param id
     *            The id to associate the progress with.
     * @return True when the progress object has been created.
     */
    public boolean startProgress(final long id) {
        boolean success = false;

        // With no object yet for this id, new ones are added until get(id) returns one. The first
        // failed add returns false.
        if (objPool.get(id) == null) {
            // keep adding objects until the pool hands one out for this id
            do {
                success = objPool.addToPool(new Progress(context));
                if (!success) {
                    return false;
                }
            } while (objPool.get(id) == null);
        }
        success = true;

        return success;
    }

    /**
     * Update the progress associated with the given id. Note: Progress must be
     * started before updating.
     * 
     * @param id
     *            The id for the progress.
     * @param progress
     *            The current percent completed in the form of a float.
     * @return True when the {@link Progress} has been updated.
     */
    public boolean updateProgress(final long id, final float progress) {
        boolean success = false;
        Progress updateProg = objPool.get(id);
        if (updateProg != null) {
            // False also means the change stayed within the update delta, not only that the id was
            // never started.
            success = updateProg.setProgressPercent(progress);
        }

        return success;
    }

    public boolean updateProgress(final long id, final float current,
            final float maxProgress) {
        boolean success = false;
        Progress updateProg = objPool.get(id);
        if (updateProg != null) {
            // False also means the change stayed within the update delta, not only that the id was
            // never started.
            success = updateProg.setProgressPercent(current, maxProgress);
        }

        return success;
    }

    public boolean finishProgress(final long id) {
        boolean success = false;
        Progress finishedProgress = objPool.release(id);
        if (finishedProgress != null) {
            // The released object is reset to 0 so whoever gets it next starts empty.
            finishedProgress.setProgressPercent(0.0f);
            success = true;
        }

        return success;
    }

    /**
     * @param id
     *            The id associated with the Progress object.
     * @return The progress associated with the given id.
     */
    public Progress getProgress(final long id) {
        return objPool.poll(id);
    }
}
