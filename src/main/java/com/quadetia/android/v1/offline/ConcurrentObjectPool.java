package com.quadetia.android.v1.offline;

import com.quadetia.android.v1.util.MathUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each object is either active under an id or idle in a bounded queue. Every method is
 * synchronized, so the check-then-act steps in get and release run as one step.
 */
public class ConcurrentObjectPool<K, V> {
	
	/**
	 * The logger for this class.
	 */
	Logger logger = Logger.getLogger(ConcurrentObjectPool.class.getName());
	
	/**
	 * Stores active objects.
	 */
    final ConcurrentHashMap<K, V> activeMap;
    /**
     * Stores pooled objects.
     */
    final ArrayBlockingQueue<V> idleQueue;
    
    /**
     * Construct object pool of the specified size.
     * 
     * @param maxIdle maximum number of idle objects to keep in the pool
     */
    public ConcurrentObjectPool(final int maxIdle) {
    	activeMap = new ConcurrentHashMap<K, V>();
    	// ArrayBlockingQueue rejects a capacity below 1, so maxIdle is raised to at least 1. For
    	// example, maxIdle 0 still lets one idle object be pooled.
    	final int clampedIdle = MathUtil.clamp(maxIdle, 1, Integer.MAX_VALUE);
    	idleQueue = new ArrayBlockingQueue<V>(clampedIdle);
    }
    
    /**
     * Supplies an already active or idle object out of the pool.
     * If no object exists corresponding to the supplied key and no idle 
     * object is available, null will be returned and internal state will 
     * not change.
     * 
     * @param id the Object's id
     * 
     * @return an already active or idle object, else null
     */
    public synchronized V get(final K id) {
    	V obj = null;
    	
    	// An active id always gets its same object back. A null id throws, since ConcurrentHashMap
    	// rejects null keys.
    	if(activeMap.containsKey(id)) {
    		obj = activeMap.get(id);
    	} else {
    		obj = idleQueue.poll();
    		
    		if(obj != null) {
    			activeMap.put(id, obj);
    		}
    	}
    	
    	return obj;
    }
    
    /**
     * Supplies an already active object out of the pool.
     * If no object exists corresponding to the supplied key null will be 
     * returned and internal state will not change.
     * 
     * @param id the Object's id
     * 
     * @return an already active object, else null
     */
    public synchronized V poll(final K id) {
    	// Unlike get, this never takes an object from the idle queue.
    	V obj = activeMap.get(id);
    	
    	return obj;
    }

    /**
     * Return an idle object to the pool.
     * 
     * @param obj the object to add to the pool
     *
     * @return true if the object was successfully added to the pool
     */
    public synchronized boolean addToPool(final V obj) {
    	boolean result = false;
    	
    	try {
    		// add throws IllegalStateException when the queue is full, and that becomes false. A
    		// null obj throws NullPointerException, which is not caught.
    		result = idleQueue.add(obj);
    	} catch(IllegalStateException e) {
    		logger.log(Level.WARNING, "ConcurrentObjectPool was full, could not add new object.", e);
    		result = false;
    	}
        
        return result;
    }

    /**
     * Moves the active object for the given id back into the idle pool.
     * 
     * @param id the Object's id
     *
     * @return the released object, else null if no object was active for the id
     */
    public synchronized V release(final K id) {
    	V obj = null;
    	
    	if(activeMap.containsKey(id)) {
    		obj = activeMap.remove(id);
    		// If the idle queue is full, the object leaves the pool but is still returned.
    		addToPool(obj);
    	}
        
        return obj;
    }
}
