/*
 * IOException subtype that ServerRunnable throws when the content length is not positive.
 */
package com.quadetia.android.lib.player.proxyserver;

import java.io.IOException;

public class NoContentException extends IOException {
    public NoContentException(String message) {
        super(message);
    }
}
