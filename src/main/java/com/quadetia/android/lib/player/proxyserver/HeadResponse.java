/*
 * Answers a HEAD request with the headers a full-content GET would send, including the total
 * length and byte-range support, but writes no body.
 */
package com.quadetia.android.lib.player.proxyserver;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class HeadResponse extends Response {

    private final long contentLength;
    
    public HeadResponse(long contentLength) {
        this.contentLength = contentLength;
    }
    
    @Override
    void respond(SocketChannel channel) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 200 OK\r\n");
        sb.append("Content-Length: ").append(contentLength).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n")
          .append("Content-Type: audio/mpeg\r\n")
          .append("Connection: close\r\n")
          .append("\r\n");
        
        // A single write sends the whole header; ServerRunnable closes the socket afterwards.
        channel.write(encodeString(sb.toString()));
    }
    
}
