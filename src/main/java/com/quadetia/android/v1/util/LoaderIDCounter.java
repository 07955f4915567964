package com.quadetia.android.v1.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Management class used to keep all the LoaderIDs separate.
 */
public class LoaderIDCounter {
    /**
     * Starts at 1, and getAndIncrement keeps IDs distinct across threads.
     */
    private static final AtomicInteger loaderIdCounter = new AtomicInteger(1);
    
    public static int getNewLoaderID() {
        return loaderIdCounter.getAndIncrement();
    }

}
