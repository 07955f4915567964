package com.quadetia.android.lib.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.quadetia.android.lib.player.callbacks.BufferListenerAdapter;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.datasource.ChannelDataSource;
import com.quadetia.android.lib.player.proxyserver.ProxyThread;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MediaPlayer that plays either a ChannelDataSource through one shared local proxy thread or a URL
 * directly. It handles its own error and completion events so it can close the data source first.
 */
class StreamingMediaPlayer extends MediaPlayer implements
    ProxyThread.OnExceptionCallback, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, ProxyThread.OnRequestHandledCallback {

    private static final Logger logger = Logger.getLogger(StreamingMediaPlayer.class.getName());

    /**
     * proxy server for use with ChannelDataSources
     */
    private static ProxyThread proxyThread;

    /**
     * When a data source is set with {@link #setDataSource(ChannelDataSource)},
     * that data source is stored as a member here.
     */
    private ChannelDataSource dataSource;

    /**
     * the address set as data source on this player; it is set again
     * when the player is reset during a retried prepare
     */
    private String dataSourceAddress;

    /**
     * Register if the player is streaming directly from the web and no proxy server is used.
     */
    private boolean isStreamingDirect;

    /**
     * Wraps the player's onError listener
     */
    private OnErrorListener onErrorListener;

    /**
     * saves any IOException thrown by the {@link #proxyThread} so that it can
     * be rethrown from {@link #prepare()} immediately on the client thread
     */
    private IOException proxyIOException;

    private OnCompleteCallback onCompleteCallback;

    private long contentLength;
    private int maxBytesTransferred;

    /**
     * Constructs a StreamingMediaPlayer and sets itself
     * as its own OnErrorListener and OnCompletionListener
     */
    public StreamingMediaPlayer() {
        super();
        // These go to super because this class overrides both setters: setOnErrorListener only
        // stores the outer listener, and setOnCompletionListener always throws.
        super.setOnErrorListener(this);
        super.setOnCompletionListener(this);
    }

    /**
     * Set the data source of the StreamingMediaPlayer.
     * Includes setup of a proxy server thread for the source if necessary,
     * and clears all assets of previous data sources.
     *
     * @param dataSource ChannelDataSource set as source
     * @throws IOException
     */
    public synchronized void setDataSource(final ChannelDataSource dataSource) throws IOException {
        this.dataSource = dataSource;
        isStreamingDirect = false;
        maxBytesTransferred = 0;
        // Removes any buffer adapter left from an earlier direct source; proxied playback reports
        // no buffer percent here.
        setOnBufferingUpdateListener(null);
        final ProxyThread proxy = getProxyThread();
        proxy.setDataSource(dataSource, this, this);
        // Kept so prepare() can set the same proxy address again after resetting during a retry.
        dataSourceAddress = proxy.getAddress();
        setDataSource(dataSourceAddress);
    }

    /**
     * Set the data source of the StreamingMediaPlayer.
     * Clears all assets of previous data source and sets
     * the MediaPlayer to stream directly from the network.
     *
     * @param dataSource String url of the directly streamed stream
     * @throws IOException
     */
    public synchronized void setDataSource(final String dataSource, final OnBufferUpdateCallback bufferCallback) throws IOException {
        // If this throws, dataSourceAddress and isStreamingDirect keep the values of the previous
        // source.
        setDataSource(dataSource);
        dataSourceAddress = dataSource;
        isStreamingDirect = true;
        setOnBufferingUpdateListener(new BufferListenerAdapter(bufferCallback));
    }

    @Override
    @Deprecated
    public void setDataSource(final FileDescriptor fd, final long offset, final long length) {
        // Only ChannelDataSource and URL sources are supported; both FileDescriptor overloads
        // always throw.
        throw new UnsupportedOperationException(getClass() + " does not support FileDescriptor DataSources.");
    }

    @Override
    @Deprecated
    public void setDataSource(final FileDescriptor fd) {
        throw new UnsupportedOperationException(getClass() + " does not support FileDescriptor DataSources.");
    }

    @Override
    @Deprecated
    public void setDataSource(final Context context, final Uri uri) throws IOException {
        // Building this message throws NullPointerException if context or uri is null, before
        // super is reached.
        logger.log(Level.WARNING, getClass()
                + ".setDataSource(Context, Uri) has been called with params ["
                + context.getPackageName() + ", " + uri.toString()
                + "]; attempting to proceed using super.setDataSource()(this is expected on HTC One/Evo devices)"
        );
        super.setDataSource(context, uri);
    }

    @Override
    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        // Not passed to super; onError forwards to this listener after closing a proxied data
        // source.
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        // Always throws; completion goes through setOnCompleteCallback so onCompletion can report
        // whether the whole transfer finished.
        throw new IllegalArgumentException("do not use this\u2014use setOnCompleteCallback instead");
    }

    public void setOnCompleteCallback(OnCompleteCallback onCompleteCallback) {
        this.onCompleteCallback = onCompleteCallback;
    }

    /**
     * Keeps the furthest byte any proxy request reached. For example, a request starting at 1000
     * that moves 500 bytes raises the max to 1500, unless an earlier request went further.
     */
    @Override
    public synchronized void onRequestHandled(final int rangeStart, final int bytesTransferred, final long contentLength) {
        this.contentLength = contentLength;
        final int transferTotal = rangeStart + bytesTransferred;
        if (transferTotal > maxBytesTransferred) {
            maxBytesTransferred = transferTotal;
        }

        logger.info("request transferred " + bytesTransferred + " from range start " + rangeStart
                + " out of " + contentLength + " for max transferred " + maxBytesTransferred);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Only proxied sources hold a ChannelDataSource to close. With no listener this returns
        // false, and MediaPlayer then calls onCompletion.
        if (!isStreamingDirect && dataSource != null) {
            dataSource.close();
        }
        return onErrorListener != null ? onErrorListener.onError(mp, what, extra) : false;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        final boolean isComplete;
        synchronized (this) {
            if (!isStreamingDirect && dataSource != null) {
                // A proxied transfer is complete only if the furthest byte reached the last
                // reported content length. Direct streams always count as complete.
                isComplete = maxBytesTransferred >= contentLength;
                dataSource.setComplete(isComplete);
            } else {
                isComplete = true;
            }
            // Reset so the next song's completion is measured from zero.
            maxBytesTransferred = 0;
        }
        logger.info("player complete! is complete? " + isComplete);
        // Runs outside the lock, so the callback does not hold this player's monitor.
        if (onCompleteCallback != null) {
            onCompleteCallback.onComplete(mp, isComplete);
        }
    }

    /**
     * Get the singleton proxy thread, instantiating it if necessary.
     *
     * @return {@link ProxyThread}
     */
    private static synchronized ProxyThread getProxyThread() {
        // One proxy thread is shared by all instances. It is created and started on the first
        // proxied source, under the class lock.
        if (proxyThread == null) {
            proxyThread = new ProxyThread();
            logger.info("starting proxy server");
            proxyThread.start();
        }
        return proxyThread;
    }

    @Override
    public synchronized void onIOException(final IOException e) {
        // Stored for prepare(), which runs on the client thread and rethrows it in place of
        // MediaPlayer's own exception.
        proxyIOException = e;
    }

    /**
     * {@inheritDoc}
     * This implementation attempts to check for {@link IOException}s
     * thrown by the {@link #proxyThread}, rethrowing those so that code
     * in the client library can distinguish between IOExceptions thrown
     * by the local proxy server and the remote stream servers
     */
    @Override
    public void prepare() throws IOException, NullPointerException {
        final int maxRetries = 3;
        int numRetries = 0;
        synchronized (this) {
            if (!isStreamingDirect && dataSource == null) {
                throw new NullPointerException("data source (ChannelDataSource) not set!");
            }
            // Cleared before preparing so an exception from an earlier source is not rethrown for
            // this one.
            proxyIOException = null;
        }
        while (true) {
            try {
                super.prepare();
                break;
            } catch (final IOException e) {
                logger.warning("caught " + e.getClass().getSimpleName() + " preparing: " + e.getMessage());
                final IOException caughtException;
                synchronized (this) {
                    caughtException = proxyIOException;
                }

                // A proxy failure is rethrown at once, with no retry.
                if (caughtException != null) {
                    logger.warning("rethrowing proxy server exception! ("
                            + caughtException.getClass().getSimpleName() + "): "
                            + caughtException.getMessage());
                    throw caughtException;
                }

                // reset the player and set the same address again before retrying
                reset();
                setDataSource(dataSourceAddress);

                try {
                    logger.warning("prepare failed; sleeping before automatic retry # " + (numRetries + 1));
                    // Waits 500 ms between attempts. An interrupt restores the interrupt flag and
                    // throws the IOException from the failed attempt.
                    Thread.sleep(500);
                } catch (final InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                numRetries++;

                // With maxRetries at 3, super.prepare() runs at most three times. After the third
                // failure the IOException from that attempt is thrown.
                if (numRetries == maxRetries) {
                    logger.warning("numRetries exceeded; rethrowing exception");
                    throw e;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * This implementation cleans up and shuts down the proxy server if it serves
     * this player's data source, and attempts to release the data source
     */
    @Override
    public void release() {
        // Clears the shared proxy for every instance, but only while it serves this player's
        // source, so another player's stream goes on; the next proxied setDataSource starts a new
        // one.
        super.release();
        synchronized (getClass()) {
            if (proxyThread != null && proxyThread.isServing(dataSource)) {
                proxyThread.shutdown();
                proxyThread = null;
            }
        }
        synchronized (this) {
            if (!isStreamingDirect && dataSource != null) {
                dataSource.release();
            }
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (!isStreamingDirect && dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * Ignore any exceptions thrown by super.reset()
     */
    @Override
    public synchronized void reset() {
        // Exceptions here are only logged, so the data source is still closed and prepare() can go
        // on retrying.
        try {
            super.reset();
        } catch (final Exception e) {
            logger.warning(e.getClass().getSimpleName() + " caught resetting: " + e.getMessage());
        }
        if (!isStreamingDirect && dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * transferComplete is false only when a proxied transfer ended before reaching the content
     * length.
     */
    interface OnCompleteCallback {
        void onComplete(MediaPlayer mp, boolean transferComplete);
    }
}
