package com.quadetia.android.v1.radio;

/**
 * Represents a type of radio vote.
 */
public enum RadioVote {
    /**
     * Only two values exist: SMILE and FROWN.
     */
    SMILE,
    FROWN
}
