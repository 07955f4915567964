/*
 * Writes a bare HTTP/1.1 error status to the proxy server's client.
 */
package com.quadetia.android.lib.player.proxyserver;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Answers with an HTTP error status and no body.
 */
class ErrorResponse extends Response {

    enum HttpError {
        HTTP_416("416 Requested Range Not Satisfiable"),
        HTTP_500("500 Internal Server Error"),
        HTTP_501("501 Not Implemented");

        private final String status;

        HttpError(String status) {
            this.status = status;
        }
    }

    private final HttpError error;

    public ErrorResponse(HttpError error) {
        this.error = error;
    }

    @Override
    void respond(SocketChannel channel) throws IOException {
        // Example: HTTP_416 writes HTTP/1.1 416 Requested Range Not Satisfiable, then Connection:
        // close and the blank line that ends the headers.
        channel.write(encodeString("HTTP/1.1 " + error.status + "\r\nConnection: close\r\n\r\n"));
    }
}
