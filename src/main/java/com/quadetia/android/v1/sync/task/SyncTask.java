/*
 * Base for paged sync tasks. doWork builds a writer factory, fetches page 0, and keeps calling
 * parse followed by fetchPage for the next page until parse returns false or a fetch returns null.
 * It then hands the filled factory back. Subclasses supply the request, the parsing and the
 * factory, while this class owns the loop order and the abort flag.
 */
package com.quadetia.android.v1.sync.task;

import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncTask<F extends TaskFactory> extends Task<Long, F> {
    private static final Logger logger = Logger.getLogger(SyncTask.class.getName());
    
    /**
     * Read and written only through the synchronized abort and isAborted methods.
     */
    @GuardedBy("this")
    private boolean shouldAbortTask = false;
 
    protected SyncTask(final Long id) {
        super(id);
    }
    
    // Do not override
    @Override
    public final F doWork(final Long id) throws Exception {
        
        if (id == null) throw new NullPointerException("No input provided.");
        // The abort flag is checked only here, before any request; calling abort later does not
        // stop a running loop.
        if (this.isAborted()) return null;

        final F factory = instantiateFactory();
        JSONObject current = fetchPage(0, id);
        
        int currentPage = 0;
        
        pagingLoop:
        while (current != null) {
        	
        	// Interruption is checked once per page, so a cancelled thread stops between pages
        	// rather than mid-parse.
        	if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        	
        	boolean hasMore = false;
        	
            try {
            	hasMore = parse(currentPage, current, factory);
            } catch (final JSONException e) {
                logger.log(Level.WARNING, "SyncTask: Failed to parse a JSONObject; skipping.", e);
                // Dumps the failing page with four-space indentation before rethrowing, so the
                // whole task fails.
                logger.warning(current.toString(4));
                throw e;
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "SyncTask: Encountered an unexpected error while attemptingto parse a JSONObject; aborting.", e);
                throw e;
            }
            
            // For example, if parse returns true for pages 0 and 1 and false for page 2, three
            // pages are fetched.
            if (!hasMore) {
            	break pagingLoop;
            } else {
            	currentPage++;
            	current = fetchPage(currentPage, id);
            }
        }

        // A null fetch ends the loop too, and the factory then holds whatever earlier pages
        // queued.
        return factory;
    }
 
    protected abstract JSONObject fetchPage(final int page, final long id) throws Exception;
    
    protected abstract F instantiateFactory();
    
    protected abstract boolean parse(final int page, final JSONObject data, final F factory) throws Exception;
    
    // Do not override
    protected final synchronized void abort() {
        this.shouldAbortTask = true;
    }
    
    // Do not override
    protected final synchronized boolean isAborted() {
        return this.shouldAbortTask;
    }
}
