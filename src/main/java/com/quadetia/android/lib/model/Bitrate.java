package com.quadetia.android.lib.model;

/**
 * A simple enum to keep bitrate types consistent.
 */
public enum Bitrate {
    /**
     * LOW maps to true and HIGH to false, so bitrateValue(b.booleanValue()) returns b for either
     * constant.
     */
    LOW(true),
    HIGH(false);

    private final boolean isLowBitrate;

    private Bitrate(final boolean isLowBitrate) {
        this.isLowBitrate = isLowBitrate;
    }

    /**
     * @return a boolean value representing this Bitrate. This value is not useful
     * to callers.
     */
    public boolean booleanValue() {
        return isLowBitrate;
    }

    /**
     * Returns a Bitrate enum from a boolean. This value -should- be used to
     * convert booleanValue()s back into Bitrates.
     * @param isLowBitrate a boolean value denoting whether or not some resource
     * should be retrieved as a low bitrate stream.
     * @return Returns HIGH if !isLowBitrate, otherwise LOW
     */
    public static Bitrate bitrateValue(final boolean isLowBitrate) {
        return isLowBitrate ? LOW : HIGH;
    }
}
