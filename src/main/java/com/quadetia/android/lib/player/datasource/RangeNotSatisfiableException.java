/*
 * Signals that a requested byte range cannot be served from the data currently available.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;

public class RangeNotSatisfiableException extends IOException {
    RangeNotSatisfiableException(String detailMessage) {
        super(detailMessage);
    }
}
