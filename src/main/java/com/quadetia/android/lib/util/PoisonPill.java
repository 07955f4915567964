package com.quadetia.android.lib.util;

import android.os.Handler;

import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * This class enables a runnable to be posted a set delay from the current time, and subsequently be
 * cancelled before it is executed if needed.
 *
 */
public final class PoisonPill {

    private static final Logger logger = Logger.getLogger(PoisonPill.class.getName());

    public static enum Callbacks {
        POSTED, SWALLOWED, CANCELLED, RESET;
    }

    /**
     * Bound to the looper of the thread that constructs the pill, so every callback runs on that
     * thread.
     */
    private final Handler pillHandler  = new Handler();
    private final PillEvent pillEvent  = new PillEvent();
    private final CallbackManager<Callbacks, Void> callbackManager =
    		new CallbackManager<Callbacks, Void>(Callbacks.class);
    private final String pillName;
    private final long delay;
    
    /**
     * Create the pill.
     *
     * @param delay - How long to wait before granting a grace period and swallowing pill.
     */
    public PoisonPill(final String name, final long delay) {
    	this.pillName = name;
        this.delay = delay;
    }

    /**
     * Send the pill after the initialized delay.
     */
    public synchronized void post() {
        // Cancelling first fires CANCELLED for any pill still pending. reset(false) then clears
        // the flag without a RESET callback, so the new post can be swallowed.
        pillEvent.cancel();
        pillHandler.removeCallbacks(pillEvent);
        pillEvent.reset(false);
        pillHandler.postDelayed(pillEvent, delay);
        
        // Post the callback after the pill has been posted.
        pillHandler.postAtFrontOfQueue(new Runnable() {
        	@Override 
        	public void run() {
        		try {
					callbackManager.call(Callbacks.POSTED, null);
				} catch (InterruptedException e) {
					// Should never happen.
				}
        	}
        });
    }

    /**
     * Cancel the pill.  This will prevent it from being swallowed.  The pill may still be
     * re-posted afterward.
     */
    public synchronized void cancel() {
        // The flag is set before removal, so an event that was already dequeued still finds itself
        // cancelled when it runs.
        pillEvent.cancel();
        pillHandler.removeCallbacks(pillEvent);
    }

    /**
     * Kill the pill, this is the same as cancelling it but it goes further to remove all messages
     * from the handler and posting callbacks.  Use this when permanently stopping a pill once you
     * are done using it or know you won't be reusing it later.
     */
    public synchronized void kill() {
        // A null token removes every pending callback and message, including queued POSTED or
        // CANCELLED callbacks. isCanceled is left unchanged.
        pillHandler.removeCallbacksAndMessages(null);
        logger.finer(pillName + " was killed; all messages were removed.");
    }
    
    /**
     * Register an optional callback to be notified of when a certain pill event takes place.  The
     * callback action will be run from the same thread the PoisonPill is instantiated with.
     */
    public synchronized void registerCallback(Callbacks eventType, CallbackManager.Callback action) {
    	this.callbackManager.registerCallback(eventType, action);
    }

    /**
     * isCanceled is guarded by this object's monitor; run, cancel and reset all synchronize on it.
     */
    private class PillEvent implements Runnable {
        @GuardedBy("this")
        private boolean isCanceled = false;

        public synchronized void cancel() {
            isCanceled = true;
            logger.finest(pillName + " was cancelled; posting callback.");
            pillHandler.postAtFrontOfQueue(new Runnable() {
            	@Override public synchronized void run() {
            		try {
    					callbackManager.call(Callbacks.CANCELLED, null);
    				} catch (InterruptedException e) {
    					// Should never happen.
    				}
            	}
            });
        }

        public synchronized void reset(boolean postCallback) {
            isCanceled = false;
            if(postCallback) {
                logger.finest(pillName + " was reset; posting callback.");
                pillHandler.postAtFrontOfQueue(new Runnable() {
                	@Override public synchronized void run() {
                		try {
                			callbackManager.call(Callbacks.RESET, null);
            			} catch (InterruptedException e) {
            				// Should never happen.
            			}
                	}
                });
            } else {
                logger.finest(pillName + " was reset; skipping callback post.");
            }
        }

        @Override
        public synchronized void run() {
            logger.finer(pillName + " is being swallowed, isCanceled status: [" + this.isCanceled + "]");
            // A cancelled pill still runs but does nothing and fires no callback.
            if (!isCanceled) {
                logger.info(pillName + " was swallowed; posting callback.");
                try {
					callbackManager.call(Callbacks.SWALLOWED, null);
				} catch (InterruptedException e) {
					// Should never happen.
				}
            }
        }
    }
}
