package com.quadetia.android.v1.util;

import java.util.EnumMap;

public class CallbackManager<E extends Enum<E>> {

    /**
     * Holds at most one callback per event. EnumMap.put throws NullPointerException for a null
     * key, but get returns null for one.
     */
    private EnumMap<E, Callback> callbackMap;

    public CallbackManager(Class<E> cl) {
        callbackMap = new EnumMap<E, CallbackManager.Callback>(cl);
    }

    public interface Callback {
        public void call(Object... params);
    }

    /**
     * Register a callback with this CallbackManager. This will replace any
     * existing callback for the provided eventName.
     * 
     * @param eventName
     * @param callback
     */
    public synchronized void registerCallback(E eventName, Callback callback) {
        callbackMap.put(eventName, callback);
    }

    public synchronized void unregisterCallback(E eventName) {
        callbackMap.remove(eventName);
    }

    /**
     * Calls the Callback registered under eventName, if such a callback has
     * been registered. As long as eventName is not null, this call is
     * synchronous with registerCallback. If eventName is null, this is a NOP.
     * 
     * @param eventName
     * @param params
     */
    public void call(E eventName, Object... params) {
        Callback cb = null;

        // Only the lookup is locked and the callback runs outside the lock. A callback can
        // therefore register or unregister callbacks without blocking, and one removed just after
        // the lookup still runs once.
        synchronized (this) {
            cb = callbackMap.get(eventName);
        }

        if (cb != null) {
            cb.call(params);
        }
    }
}
