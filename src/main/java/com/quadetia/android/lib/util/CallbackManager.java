/*
 * Maps each enum event to at most one callback and calls it with an argument; registering an event
 * again replaces its callback. The lookup runs under the instance lock, but the callback runs
 * outside it, so a slow callback does not block registration.
 */
package com.quadetia.android.lib.util;

import java.util.EnumMap;

public class CallbackManager<E extends Enum<E>, T> {
    
    public interface Callback <T> {
        public void call(T arg) throws InterruptedException;
    }
    
    private EnumMap<E, Callback<T>> callbackMap;
    
    public CallbackManager(Class<E> classType) {
        callbackMap  = new EnumMap<E, Callback<T>>(classType);
    }
    
    public synchronized void registerCallback(E eventName, Callback<T> callback) {
        callbackMap.put(eventName, callback);
    }
    
    public synchronized void unregisterCallback(E eventName) {
        callbackMap.remove(eventName);
    }
    
    public void call(E eventName, T arg) throws InterruptedException {
        Callback<T> cb;
        
        synchronized(this) {
            cb = callbackMap.get(eventName);
        }
        
        // An event with no registered callback is ignored without error.
        if (cb != null) {
            cb.call(arg);
        }
        
    }

}
