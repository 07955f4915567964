/*
 * IOException subtype for failures about a stream's content length.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;

public class ContentLengthException extends IOException {
    public ContentLengthException(String reason) {
        super(reason);
    }
}
