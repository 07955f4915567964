package com.quadetia.android.lib.player.proxyserver;

import com.quadetia.android.lib.player.datasource.ChannelDataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ProxyThread extends Thread {
    private final static Logger logger = Logger.getLogger(ProxyThread.class.getName());

    /**
     * run counts this down once, in its finally block, whether or not the bind succeeded, so
     * getAddress cannot wait forever on a failed bind.
     */
    final private CountDownLatch readyLatch = new CountDownLatch(1);
    final private ExecutorService executor;
    private ChannelDataSource dataSource;
    /**
     * Volatile so that the write in shutdown, made from another thread, is seen by the accept loop
     * without locking.
     */
    private volatile boolean isRunning;
    private OnExceptionCallback onExceptionCallback;
    private OnRequestHandledCallback onRequestHandledCallback;
    private String address;
    /**
     * Set only when binding fails; every later getAddress call rethrows it.
     */
    private IOException bindException;
    
    public ProxyThread() {
        super("ProxyThread");
        executor = Executors.newCachedThreadPool();
        isRunning = true;
    }

    public String getAddress() throws IOException {
        try {
            // wait until the server socket is bound (or binding failed)
            readyLatch.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, then falls through and may return null if binding had
            // not finished.
            Thread.currentThread().interrupt();
        }
        
        synchronized (this) {
            if (bindException != null) {
                throw bindException;
            }
            
            return address;
        }
    }

    private synchronized void setAddress(ServerSocket serverSocket) {
        // Binding to port 0 lets the system choose the port, so the URL has to be built from the
        // bound local port.
        address = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/music.mp3";
    }

    public synchronized void setDataSource(ChannelDataSource dataSource, OnExceptionCallback onExceptionCallback, OnRequestHandledCallback onRequestHandledCallback) {
        this.dataSource = dataSource;
        this.onExceptionCallback = onExceptionCallback;
        this.onRequestHandledCallback = onRequestHandledCallback;
    }

    /**
     * Whether requests are now served from this data source.
     */
    public synchronized boolean isServing(ChannelDataSource dataSource) {
        return this.dataSource == dataSource;
    }
    
    public void shutdown() {
        logger.info("shutdown()");
        isRunning = false;
        // A thread blocked in accept on this interruptible channel is woken with
        // ClosedByInterruptException. The loop's catch handles it, and the cleared isRunning flag
        // then ends the loop.
        interrupt();
        executor.shutdown();
        try {
            // Gives running requests up to two seconds to finish; an interrupt during the wait is
            // ignored.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {}
    }

    public void run() {
        ServerSocketChannel acceptChannel;
        SocketChannel requestChannel;
 
        try {
            acceptChannel = ServerSocketChannel.open();
            ServerSocket serverSocket = acceptChannel.socket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            setAddress(acceptChannel.socket());
        } catch (IOException ioe) {
            logger.severe(ioe.getClass().getSimpleName() + " caught binding to port on localhost!: " + ioe.getMessage());
            synchronized (this) {
                bindException = ioe;
            }
            // The finally block still releases readyLatch, so getAddress waiters see
            // bindException.
            return;
        } finally {
            readyLatch.countDown();
        }
        
        while (isRunning) {
            try {
                logger.info("waiting for requests...");
                requestChannel = acceptChannel.accept();
                logger.info("request received...");
                
                final OnExceptionCallback onException;
                final OnRequestHandledCallback onRequestHandled;
                final ChannelDataSource source;
                
                // Snapshot under the lock that setDataSource uses, so a source and its callbacks
                // are never mixed across calls.
                synchronized (this) {
                    source = dataSource;
                    onException = onExceptionCallback;
                    onRequestHandled = onRequestHandledCallback;
                }
                
                executor.execute(new ServerRunnable(source, requestChannel, onException, onRequestHandled));
            } catch (IOException ioe) {
                logger.warning(ioe.getClass().getSimpleName() + " caught proxying: " + ioe.getMessage() + "; invoking callback...");
                final OnExceptionCallback callback;
                synchronized (this) {
                    callback = onExceptionCallback;
                }
                // Callbacks may still be unset if no data source was ever assigned.
                if (callback != null) {
                    callback.onIOException(ioe);
                }
            }
        }
        logger.warning("proxy server shutdown");
    }

    public interface OnExceptionCallback {
        public void onIOException(IOException ioe);
    }
    
    public interface OnRequestHandledCallback {
        public void onRequestHandled(int requestedByteStart, int numBytes, long contentLength);
    }
}
