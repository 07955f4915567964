package com.quadetia.android.lib.util.scheduler;

/**
 * When build() returns null, the scheduler logs it and skips that entry. Any other exception from
 * build() stops the scheduler.
 */
public interface TaskFactory<O> {
    /**
     * This method should return a new {@link Task} instance each time it is called.
     * 
     * This method should:
     *      1.  Return a new Task, or
     *      2.  throw an exception, or
     *      3.  return null.
     *  Refer to TaskScheduler javadocs for methods of handling the case where
     *  a factory fails to build()
     */
    public Task<?, O> build();
}
