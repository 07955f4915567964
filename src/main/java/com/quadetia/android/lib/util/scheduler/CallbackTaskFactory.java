package com.quadetia.android.lib.util.scheduler;

import com.quadetia.android.lib.util.CallbackManager;

import java.util.EnumMap;

/**
 * This abstract {@link TaskFactory} implements a {@link TaskFactory} whose
 * instances may register for the onStart and onDone callbacks of any
 * {@link CallbackTask} they produce.
 * 
 * @param <O> Class object representing the return type of the
 *            {@link CallbackTask} instances this factory produces
 *            
 * @see CallbackTask
 */
public abstract class CallbackTaskFactory<O> implements TaskFactory<O> {
    private final EnumMap<CallbackTask.Callbacks, CallbackManager.Callback> callbackMap =
            new EnumMap<CallbackTask.Callbacks, CallbackManager.Callback>(CallbackTask.Callbacks.class);
    
    /**
     * Only one callback is kept per event, so registering again for the same event replaces the
     * earlier one.
     */
    public final void registerCallback(CallbackTask.Callbacks eventId, CallbackManager.Callback callback) {
        callbackMap.put(eventId, callback);
    }
    
    /**
     * Copies the stored callbacks onto a task. A task that was already set up does not get
     * callbacks registered later.
     */
    protected final void setTaskCallbacks(CallbackTask task) {
        CallbackManager.Callback callback;
        for(CallbackTask.Callbacks eventId : callbackMap.keySet()) {
            callback = callbackMap.get(eventId);
            task.registerCallback(eventId, callback);
        }
    }

}
