package com.quadetia.android.lib.player.proxyserver;

import com.quadetia.android.lib.util.TranslateInputStream;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

/**
 * Streams a byte range of a file channel as an HTTP response body. Each chunk goes through
 * translateBuffer before it is written.
 */
public class GetResponse extends Response {
    private static final Logger logger = Logger.getLogger(GetResponse.class.getName());

    /**
     * 0x3000 is 12288 bytes, the most read from the file per loop pass.
     */
    private static final short BUFFER_SIZE = 0x3000; // 12kb
    private final FileChannel fileChannel;
    private final int rangeStart;
    private final int rangeEnd;
    private final long contentLength;
    private int bytesTransferred;

    public GetResponse(FileChannel fileChannel, int rangeStart, int rangeEnd, long contentLength) {
        if (fileChannel == null)
            throw new NullPointerException("fileChannel cannot be null!");
        
        this.fileChannel = fileChannel;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.contentLength = contentLength;
    }
    
    private void sendHeader(SocketChannel channel) throws IOException {
        StringBuilder sb = new StringBuilder();
        
        // A positive rangeStart or rangeEnd gives 206 with Content-Range. A rangeEnd of 0 means
        // the range is open-ended and runs to the last byte. Example: start 100, end 199 gives
        // Content-Length 100. Start 100 with no end and contentLength 1000 gives
        // "bytes 100-999/1000" and Content-Length 900.
        if (rangeStart > 0 || rangeEnd > 0) {
            sb.append("HTTP/1.1 206 Partial Content\r\n");
            sb.append("Content-Range: bytes ").append(rangeStart).append("-");
            
            if (rangeEnd > 0) {
                sb.append(rangeEnd).append("/").append(contentLength).append("\r\n")
                  .append("Content-Length: ").append((rangeEnd - rangeStart) + 1);
            } else {
                sb.append(contentLength - 1).append("/").append(contentLength).append("\r\n")
                  .append("Content-Length: ").append(contentLength - rangeStart);
            }
            
            sb.append("\r\n");
        } else {
            sb.append("HTTP/1.1 200 OK\r\n");
            sb.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        
        sb.append("Accept-Ranges: bytes\r\n")
          .append("Content-Type: audio/mpeg\r\n")
          .append("Connection: close\r\n")
          .append("\r\n");
        
        final String header = sb.toString();
        logger.info(header);
        
        channel.write(encodeString(header));
    }
    
    /**
     * Counts bytes the socket accepted, not bytes read from the file. Meaningful after respond
     * returns or throws.
     */
    int getBytesTransferred() {
        return bytesTransferred;
    }
    
    @Override
    void respond(SocketChannel channel) throws IOException {
        sendHeader(channel);

        logger.info("sending content...");
        
        byte[] b;
        int pos = rangeStart;
        int numRead = 0;
        
        ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
        // The loop ends when read returns -1 at end of file or the read passes rangeEnd.
        while (numRead >= 0 && (rangeEnd <= 0 || pos <= rangeEnd)) {
            // Read bytes from the file into a byte buffer, starting at pos
            numRead = fileChannel.read(buf, pos);
           
            // Move pos to the next chunk of bytes to read
            pos += numRead;
            
            // Check for reading too much if we know the stopping point
            if (rangeEnd > 0 && pos > rangeEnd + 1) {
                // The copy is shortened by over so that bytes read past rangeEnd are not written.
                int over = pos - (rangeEnd + 1);
                logger.fine("overread from channel by " + over + " bytes");
                b = new byte[buf.position() - over];
            } else {
                b = new byte[buf.position()];
            }
            
            // Flip the buffer to ready the buffer for getting bytes
            ((Buffer) buf).flip();
            
            // Read the bytes out of the buffer into the byte array
            buf.get(b);
            
            // Translate the bytes with the '%' key
            TranslateInputStream.translateBuffer(b, (byte) '%');
            
            // Write the bytes to the socket channel
            int numWritten = channel.write(ByteBuffer.wrap(b));
            
            // Position should hold bytes written
            ((Buffer) buf).position(numWritten);
            
            // Increment bytesTransferred to track data written
            bytesTransferred += numWritten;
            
            // Compact the buffer
            buf.compact();
        }
        
        logger.info("content sent!");
    }
}
