/*
 * Lazily creates one QuadetiaStandardClient on the first request. Every factory object then
 * returns that same instance, since the field is static.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

/**
 * Always returns the same client implementation
 */
public class QuadetiaClientFactory {

    private static QuadetiaClient instance = null;

    public QuadetiaClient getQuadetiaClient(Context context) {
        // All factory instances share the class lock, so two threads cannot build two clients. The
        // Context from the first call is the one used, and later contexts are ignored.
        synchronized (getClass()) {
            if (instance == null) {
                instance = new QuadetiaStandardClient(context);
            }
            return instance;
        }
    }
}
