/*
 * Base for the proxy's HTTP responses: each subclass writes its bytes to a client channel in
 * respond, using encodeString for header text.
 */
package com.quadetia.android.lib.player.proxyserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/*
   This is the abstract base class for all HTTP Responses
*/

abstract class Response {
    private final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();

    /**
     * The encoder is per instance because CharsetEncoder is not thread-safe; the returned buffer
     * is ready to write.
     */
    protected ByteBuffer encodeString(String s) throws CharacterCodingException {
        return encoder.encode(CharBuffer.wrap(s));
    }
    
    abstract void respond(SocketChannel channel) throws IOException; 
}
