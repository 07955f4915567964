package com.quadetia.android.lib.logging.guts;

/**
 * This is a convenience class for using with the {@link GutsTracker} class.
 */
public class ValuePair {
    public final String key;
    public final String value;

    /**
     * Creates a new value pair to log some information about an event or to add a context.
     *
     * @param key A String.
     * @param value A String.
     * @throws IllegalArgumentException If the key is null or ""
     */
    public ValuePair(String key, String value) {
        if (key == null || "".equals(key)) {
            throw new IllegalArgumentException("cannot create a ValuePair with an empty key");
        }

        this.key = key;
        // A null value becomes the string "null".
        this.value = String.valueOf(value);
    }

    /**
     * Creates a new value pair to log some information about an event or to add to the context.
     *
     * @param key A String.
     * @param value A long.
     * @throws IllegalArgumentException If the key is null or ""
     */
    public ValuePair(String key, long value) {
        this(key, Long.toString(value));
    }

    /**
     * Creates a new value pair to log some information about an event or to add to the context.
     *
     * @param key A String.
     * @param value A boolean value.
     * @throws IllegalArgumentException If the key is null or ""
     */
    public ValuePair(String key, boolean value) {
        this(key, Boolean.toString(value));
    }

    /**
     * Returns the hashcode of key.
     *
     * @return An int.
     */
    @Override
    public int hashCode() {
        // Hash and equality use only the key, so a HashSet holds one pair per key, and a lookup or
        // removal can use any value.
        return key.hashCode();
    }

    /**
     * Compares key values to determine equivalency.
     *
     * @param object A ValuePair with strings in key and value
     * @return True if the key strings are identical.
     */
    @Override
    public boolean equals(Object object) {
        // Expects a ValuePair; the value field plays no part in the comparison.
        final ValuePair compareTo = (ValuePair) object;
        return compareTo != null && compareTo.key.equals(this.key);
    }
}
