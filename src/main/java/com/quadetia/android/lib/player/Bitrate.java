package com.quadetia.android.lib.player;

/**
 * Bit rate on which a stream will be played.
 */
public enum Bitrate {
    /**
     * LOW is built with true and HIGH with false, so bitrateValue(b).booleanValue() always gives
     * back b.
     */
    LOW(true),
    HIGH(false);

    private final boolean isLowBitrate;

    Bitrate(final boolean isLowBitrate) {
        this.isLowBitrate = isLowBitrate;
    }

    /**
     * @return whether or not this Bitrate is low.
     */
    public boolean booleanValue() {
        return isLowBitrate;
    }

    /**
     * Convert a boolean to a Bitrate.
     * @param isLowBitrate whether or not the desired Bitrate is low
     * @return LOW if LOW bitrate is specified, HIGH otherwise
     */
    public static Bitrate bitrateValue(final boolean isLowBitrate) {
        return isLowBitrate ? LOW : HIGH;
    }

}
