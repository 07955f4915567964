/*
 * IOException that carries an HTTP status code; the message is "HTTP " plus the code and the
 * reason.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;

public class HttpException extends IOException {
    private final int reasonCode;

    HttpException(int code, String reason) {
        super("HTTP " + code + " " + reason);
        reasonCode = code;
    }

    public int getCode() {
        return reasonCode;
    }
}
