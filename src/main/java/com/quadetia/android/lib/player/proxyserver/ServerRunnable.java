/*
 * Serves one accepted client connection. It opens the data source, reads the content length,
 * parses the request and writes a HEAD, GET or error response, then closes the request stream and
 * socket in finally. Unsatisfiable ranges get a 416 and other errors a 500, while closed sockets
 * and disconnects are only logged. IOExceptions reaching the general handler, and range request
 * failures, go to the exception callback. Byte counts of any GET, finished or not, go to the
 * request-handled callback.
 */
package com.quadetia.android.lib.player.proxyserver;

import com.quadetia.android.lib.player.datasource.ChannelDataSource;
import com.quadetia.android.lib.player.datasource.RangeNotSatisfiableException;
import com.quadetia.android.lib.player.datasource.RangeRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

class ServerRunnable implements Runnable {
    private final static Logger logger = Logger.getLogger(ServerRunnable.class.getName());
    private final ChannelDataSource dataSource;
    private final SocketChannel clientChannel;
    private final ProxyThread.OnExceptionCallback onExceptionCallback;
    private final ProxyThread.OnRequestHandledCallback onRequestHandledCallback;
    private final RequestReader reader;
    private InputStream request;

    public ServerRunnable(ChannelDataSource dataSource, SocketChannel clientChannel, ProxyThread.OnExceptionCallback onExceptionCallback, ProxyThread.OnRequestHandledCallback onRequestHandledCallback) {
        reader = new RequestReader();
        this.dataSource = dataSource;
        this.clientChannel = clientChannel;
        this.onExceptionCallback = onExceptionCallback;
        this.onRequestHandledCallback = onRequestHandledCallback;
    }

    private void onIOException(IOException ioe) {
        onExceptionCallback.onIOException(ioe);
    }

    @Override
    public void run() {
        boolean hasOpenedDatasource = false;
        long contentLength = 0;
        int rangeStart = 0;
        GetResponse getResponse = null;
        
        try {
            if (dataSource != null) {
                // The result records whether this call opened the source; a non-positive length is
                // an error only in that case.
                hasOpenedDatasource = dataSource.open();
                
                logger.info("getting content length...");
                contentLength = dataSource.getContentLength();
                
                if (contentLength > 0) {
                    logger.info("contentLength: " + contentLength);
                } else {
                    // Example: a length of 0 with open returning true throws NoContentException,
                    // which becomes a 500 plus a callback. If open returned false, the request is
                    // dropped and finally only closes the socket.
                    if (hasOpenedDatasource) {
                        throw new NoContentException("ContentLength: " + contentLength);
                    } else {
                        logger.warning("NoContentException... ignoring because this thread didn't open dataSource.");
                        return;
                    }
                }
                
                request = clientChannel.socket().getInputStream();
                
                /* RequestReader keeps its state in static fields, so reads are serialized */
                synchronized(ServerRunnable.class) {
                    reader.read(request);
                }
                
                // Both stay 0 unless a GET carried a Range header with a start. A plain GET
                // therefore passes 0 and 0, which GetResponse answers with a 200 for the whole
                // content.
                rangeStart = reader.getRangeStart();
                final int rangeEnd = reader.getRangeEnd();
                
                // Create a Response object and have it process the HTTP Request.
                // Two Response objects are implemented, HeadResponse and GetResponse.
                if (RequestReader.Verb.HEAD.equals(reader.getVerb())) {
                    new HeadResponse(contentLength).respond(clientChannel);
                    logger.info("sent HEAD response");
                } else if (RequestReader.Verb.GET.equals(reader.getVerb())) {
                    // Gets the file channel starting at this thread's assigned rangeStart
                    final FileChannel fc = dataSource.getChannel(rangeStart, rangeEnd);
                    // Assigned before respond so that, if writing fails partway, finally still
                    // reports the bytes already sent.
                    getResponse = new GetResponse(fc, rangeStart, rangeEnd, contentLength);
                    // So it can be logged later (byte position is needed)
                    getResponse.respond(clientChannel);
                } else {
                    // HTTP501 etc.
                    new ErrorResponse(ErrorResponse.HttpError.HTTP_501).respond(clientChannel);
                    // Reached when the request was empty or its line did not match, leaving the
                    // verb null; finally still closes the socket.
                    return;
                }
            } else {
                // Without a data source the request is never read; the client gets a 500 straight
                // away.
                new ErrorResponse(ErrorResponse.HttpError.HTTP_500).respond(clientChannel);
                logger.warning("no data source");
            }
        } catch (RangeNotSatisfiableException rnse) {
            logger.warning("RangeNotSatisfiableException caught proxying: " + rnse.getMessage());
            // A stream server that mishandled the range is the player's error, not MediaPlayer's.
            if (rnse instanceof RangeRequestException) {
                onIOException(rnse);
            }
            try {
                // A failure writing the 416 is swallowed, because finally closes the socket
                // regardless.
                new ErrorResponse(ErrorResponse.HttpError.HTTP_416).respond(clientChannel);
            } catch (IOException ioe) { }
        } catch (ClosedChannelException cce) {
            // Caught ahead of the general handler so that a client hang-up is only logged, with no
            // callback and no 500.
            logger.warning("socket closed");
        } catch (SocketException se) {
            logger.warning("MediaPlayer disconnected: " + se.getMessage());
        } catch (Exception e) {
            logger.warning(e.getClass().getSimpleName() + " caught proxying: " + e.getMessage());
            // Runtime failures, such as a NumberFormatException from an unparsable Range value,
            // still get a 500 but no callback.
            if (e instanceof IOException) {
                onIOException((IOException)e);
            }
            if (clientChannel != null) {
                // give HTTP500 error
                try {
                    new ErrorResponse(ErrorResponse.HttpError.HTTP_500).respond(clientChannel);
                    logger.warning("sent HTTP 500 error response");
                } catch (IOException ioe) { }
            }
        } finally {
            // Report the number of bytes sent for GET requests
            if (getResponse != null) {
                // Reports the parsed start, so a range from 100 that sent 900 bytes reports (100,
                // 900, contentLength).
                onRequestHandledCallback.onRequestHandled(rangeStart, getResponse.getBytesTransferred(), contentLength);
            }
            
            // close input stream
            if (request != null) {
                try {
                    request.close();
                } catch (IOException ioe) { }
            }
            
            // close channels socket
            if (clientChannel != null) {
                try {
                    // Closing the socket ends the response, matching the Connection: close header
                    // each response sends.
                    clientChannel.close();
                } catch (IOException ioe) { }
            }
        }
    }
}
