package com.quadetia.android.lib.offline;

/**
 * Represents a song's offline state for the purpose of blocking and state
 */
public enum OfflineState {
    /**
     * Song is in download queue
     */
    ENQUEUED,

    /**
     * Song is currently downloading
     */
    DOWNLOADING,

    /**
     * Song is offlined
     */
    OFFLINED,

    /**
     * Song was marked offline but not offlined yet
     */
    RESUMABLE,

    /**
     * Song is pending deletion
     */
    DELETED
}
