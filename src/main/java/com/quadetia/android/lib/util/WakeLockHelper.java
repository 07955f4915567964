package com.quadetia.android.lib.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

/**
 * This class helps to deal with the android PowerManger system.
 */
public final class WakeLockHelper {

    private PowerManager powerManager;
    
    /**
     * Create and return a new WakeLock with the given tag.  The keep screen on flag is set to
     * false.
     * 
     * @param context - Application context needed to access the PowerManager.
     * @param tag - a tag for the wake lock.
     * @param wl - Use the given, pre-existing wake lock.  No new wake lock instance will be made.
     * @return the held WakeLock, a new one of type PARTIAL_WAKE_LOCK if none was given.
     */
    public WakeLock acquireWakeLock(final Context context, final String tag,
    		final WakeLock wl) {
    	
        if (powerManager == null) {
            powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        }
        
        WakeLock out;
        if (wl != null) {
        	// Acquiring only when not held keeps a reference-counted lock at a single count. When
        	// a lock is given, the tag is ignored.
        	if (!wl.isHeld()) {
        		wl.acquire();
        	}
        	out = wl;
        } else {
        	// A partial wake lock keeps the CPU running while the screen may turn off.
        	out = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            out.acquire();
        }
        
        return out;
    }
    
    /**
     * Release the given WakeLock if it s held.
     * 
     * @param wl - WakeLock to release.
     */
    public void releaseWakeLock(final WakeLock wl) {
        // Null and unheld locks are skipped, so repeated calls do nothing further.
        if (wl != null && wl.isHeld()) {
        	wl.release();
        }
    }
}
