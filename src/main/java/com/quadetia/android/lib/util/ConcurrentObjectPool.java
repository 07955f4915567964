package com.quadetia.android.lib.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread safe object pooling class.  Idle objects are kept in a bounded FIFO queue.
 *
 * @param <K> Classtype of the keys that active objects are assigned to
 * @param <V> Classtype of the object that will be used in the pool
 */
public class ConcurrentObjectPool<K, V> {
    
    Logger logger = Logger.getLogger(ConcurrentObjectPool.class.getName());
    
    /**
     * Keys and pooled objects must be non-null; both ConcurrentHashMap and ArrayBlockingQueue
     * throw NullPointerException on null.
     */
    final ArrayBlockingQueue<V> idleQueue;
    final ConcurrentHashMap<K, V> activeMap = new ConcurrentHashMap<K, V>();

    public ConcurrentObjectPool(int maxIdleObjects) {
        // ArrayBlockingQueue rejects a capacity below 1, so 0 or a negative size becomes 1.
        maxIdleObjects = MathUtil.clamp(maxIdleObjects, 1, Integer.MAX_VALUE);
        idleQueue = new ArrayBlockingQueue<V>(maxIdleObjects);
    }
    
    
    /**
     * Returns an object that is already assigned to the specified key.
     * 
     * If there is no object assigned to the key.  It will provide one of itself that
     * has been pooled and return it for the caller to use.
     * 
     * Will return null if there is no current pooled object that is already assigned to a key
     * or there are no currently pooled entries.
     * 
     * @param key
     * @return the object assigned to the key, or null
     */
    public synchronized V get(K key) {
        /* If the active map contains the key just return it */
        if (activeMap.containsKey(key)) {
            // A key keeps its object until released, so repeated get calls take nothing more from
            // the idle queue.
            return activeMap.get(key);
        }
            
        /*
         * If there is not an active object get one from the queue.
         * And put it in the active map under the passed key
         */
        V v = idleQueue.poll();
        // An empty idle queue gives null and leaves the key unassigned.
        if (v != null) {
            activeMap.put(key, v);
        }
        
        return v;
    }
    
    
    /**
     * in this instance, polling will look to see if there is an object already available for the key
     * 
     * @param key
     * @return the object assigned to the key, or null
     */
    public synchronized V poll(K key) {
        // Unlike get, this never takes an object from the idle queue.
        return activeMap.get(key);
    }
    
    /**
     * Adds a new object to the pool.
     * 
     * If no more objects can be added this method will return false.
     * 
     * @param object
     * @return whether the object was added
     */
    public synchronized boolean addToPool(V object) {
        boolean result = false;
        try {
            // add throws IllegalStateException once the queue is at capacity; that case is logged
            // and reported as false.
            result = idleQueue.add(object);
        } catch(IllegalStateException e) {
            logger.log(Level.WARNING, "ConcurrentObjectPool was full, could not add new object.", e);
        }
        
        return result;
    }
    
    /**
     * Release the object from the active map and add it back to the pool to be used again
     * 
     * @param key
     * @return the released object, or null
     */
    public synchronized V release(K key) {
        V v = null;
        if (activeMap.containsKey(key)) {
            v = activeMap.remove(key);
            // If the idle queue is full, the object leaves the pool but is still returned to the
            // caller.
            addToPool(v);
        }
        return v;
    }

}
