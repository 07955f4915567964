package com.quadetia.android.v1.offline;

/**
 * Lists the possible offline states of a song.
 */
public enum OfflineState {
    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    ENQUEUED,
    DOWNLOADING,
    OFFLINED,
    RESUMABLE,
    DELETED
}
