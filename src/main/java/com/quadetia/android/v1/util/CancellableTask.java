package com.quadetia.android.v1.util;

/**
 * A task that can be declared cancelled before or as it is executing.
 * 
 *         Methods that return this type are not guaranteed to have been run yet.
 *         Callers wishing to definitely cancel a task must call cancel on the
 *         returned object.
 */
public interface CancellableTask {
   /**
    * Requests that the task stop executing immediately without completeing.
    * 
    * @param mayInterruptIfRunning 
    *           {@code true} if the thread executing this task should
    *           be interrupted; otherwise, in-progress tasks are allowed to
    *           complete
    * @return
    *        false if the task could not be cancelled; otherwise, true
    */
   public boolean cancel(boolean mayInterruptIfRunning);
}
