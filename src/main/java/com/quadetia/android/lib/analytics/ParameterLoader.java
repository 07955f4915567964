package com.quadetia.android.lib.analytics;

/**
 * Interface for loading Google Analytics parameters
 * 
 */

interface ParameterLoader {
    public boolean getBoolean(String key);

    /**
     * Only this getter takes a fallback value for a key.
     */
    public int getInt(String key, int defaultValue);

    public String getString(String key);
}
