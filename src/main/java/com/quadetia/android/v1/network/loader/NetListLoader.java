package com.quadetia.android.v1.network.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.quadetia.android.v1.util.Searchable;

import java.util.List;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Base loader that keeps the last non-null list it produced and starts a new load whenever the
 * trimmed search constraint changes.
 */
public abstract class NetListLoader<T> extends AsyncTaskLoader<List<T>> implements Searchable {
	private static final Logger logger = Logger.getLogger(NetListLoader.class.getName());
	
	private List<T> currentResult = null;
	
	@GuardedBy("this") private String constraint = "";
	
	protected NetListLoader(Context ctx) {
		super(ctx);
	}
	
	@Override
	public synchronized void setSearchConstraint(String constraint) {
		if (constraint == null) {
			this.constraint = "";
		} else if (!this.constraint.equals(constraint.trim())) {
			this.constraint = constraint.trim();
			forceLoad();
		}
	}
	
	protected synchronized String getSearchConstraint() {
		return constraint;
	}
	
	@Override
	public void deliverResult(List<T> result) {
		// Results that arrive after a reset are dropped. A null result is never cached or
		// delivered, so the previous list stays.
		if(isReset() && result != null) {
			logger.fine(getClass().getSimpleName()+": Loader has recently been reset; discarding stale results.");
            return;
		} else if(result == null) {
			return;
		}
        currentResult = result;

        if(isStarted()) {
        	/*
        	 * If the Loader has been started, result can be given.
        	 */
            super.deliverResult(result);
        }
	}
	
	@Override protected void onStartLoading() {
		// The cached list is delivered first so the caller sees data at once. A load runs only if
		// content changed or nothing is cached yet.
		if(currentResult != null) {
			deliverResult(currentResult);
		}
		
		if(takeContentChanged() || currentResult == null) {
			forceLoad();
		}
	}
	
	@Override protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	@Override protected void onReset() {
		onStopLoading();
		currentResult = null;
	}
	
	/**
	 * Invoked when the Loader has been canceled.<p>
	 * 
	 * This might occur if the Loader has been stopped, reset, or if an 
	 * outsider has yanked the rug out from under us.<p>
	 * 
	 * When this occurs the Loader will reset currentResult to null to avoid
	 * leaking data. Subclasses should override this method to invalidate 
	 * and release the data object before deallocating it.
	 */
	@Override public void onCanceled(List<T> data) {
		super.onCanceled(data);
		
		currentResult = null;
	}
}
