/*
 * Adds listener hooks to a Task: callbacks registered for ON_START and ON_DONE run around the
 * task's start and finish steps, and each receives a Pair of the input and the result, with the
 * result null at start. Any exception a listener throws is logged and dropped, so a failing
 * listener never stops the task.
 */
package com.quadetia.android.lib.util.scheduler;

import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CallbackTask<I, O> extends Task<I, O> {
    private static final Logger logger = Logger.getLogger(CallbackTask.class.getName());

    public enum Callbacks {
        ON_START,
        ON_DONE
    }

    private final CallbackManager<Callbacks, Pair<I, O>> callbackManager;
	
	public CallbackTask(I input) {
		super(input);
		this.callbackManager = new CallbackManager<Callbacks, Pair<I, O>>(Callbacks.class);
	}

	public void registerCallback(Callbacks eventId, com.quadetia.android.lib.util.CallbackManager.Callback callback) {
        callbackManager.registerCallback(eventId, callback);
    }
	
	@Override
	protected synchronized void start(I args) {
	    try {
	        callbackManager.call(Callbacks.ON_START, new Pair<I, O>(args, null));
        } catch (Exception e) {
            logger.log(Level.WARNING, "CallbackTask: ON_START callback threw an exception of type [" 
                    + e.getClass().getSimpleName() + "]; ignoring.", e);
        }
		super.start(args);
	}

	@Override
	protected synchronized void finish(I args, O result) {
		// super.finish runs before ON_DONE. Task.call invokes finish in a finally block, so
		// ON_DONE also fires when doWork throws, and then it carries a null result.
		super.finish(args, result);
		try {
            callbackManager.call(Callbacks.ON_DONE, new Pair<I, O>(args, result));
        } catch (Exception e) {
            logger.log(Level.WARNING, "CallbackTask: ON_START callback threw an exception of type [" 
                    + e.getClass().getSimpleName() + "]; ignoring.", e);
        }
	}

}
