package com.quadetia.android.lib.player.datasource;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.database.DBConnectionFactory;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheClearedCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheSizeDeterminedCallback;
import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.ThreadBarrier;
import com.quadetia.android.lib.util.TranslateOutputStream;
import com.quadetia.android.lib.util.XperiaDeviceClassification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Centralized class to manage all work connecting with download servers and caching
 * files. There should only be one of these created and maintained by any calling
 * Service.
 * 
 */
class CacheWorker implements ConnectivityReceiver.OnConnectivityChangeCallback {

    private static final Logger logger = Logger.getLogger(CacheWorker.class.getName());
    private static final int BUFFER_SIZE = 12288; // 3 * 2^12
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * 180000 ms is three minutes, the longest a retry waits for the network after the first
     * 5-second check.
     */
    private static final int CONNECTIVITY_WAIT_TIMEOUT = 180000;

    /**
     * A barrier that blocks on all methods that access the cache files, while
     * the initial scanFiles() runs.
     */
    private final ThreadBarrier filesBarrier = new ThreadBarrier("filesBarrier");
    private final Cache cache;
    private final HandlerThread workerThread;
    private final WorkerHandler handler;
    private final Context context;

    /* the length in bytes of the current stream being requested from a server */
    private long contentLength;
    private boolean isReceiverRegistered;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Guarded by connectivityLock, while isReceiverRegistered, contentLength and exception are
     * guarded by this.
     */
    private boolean isNetworkUp;
    private final Object connectivityLock = new Object();
    /**
     * reference to the IOException thrown while downloading a stream, so it can
     * be thrown to the caller.
     */
    private IOException exception;

    CacheWorker(Application context, DBConnectionFactory database) {
        this.context = context.getApplicationContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isCacheEnabled = prefs.getBoolean(
                context.getString(R.string.prefs_is_song_cache_enabled), true);

        // Xperia devices always start with the cache off, whatever the preference says.
        if(XperiaDeviceClassification.isXperiaDevice()) {
        	isCacheEnabled = false; // force off on Xperia devices
        }
        
        this.cache = new Cache(
                context,
                isCacheEnabled,
                prefs.getLong(
                        context.getString(R.string.prefs_song_cache_max_bytes),
                        -1), //if no cache max has been defined, this will be set
                        database);

        final HttpParams params = new BasicHttpParams();
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, READ_TIMEOUT);

        workerThread = new HandlerThread("CacheWorker[workerThread]");
        // The thread must be started before getLooper(), which has no looper to return for a
        // thread that is not running.
        workerThread.start();
        handler = new WorkerHandler(workerThread.getLooper());

        // The scan is queued before any other message can be sent, so it is the first work the
        // worker does.
        final Message msg = handler.obtainMessage(WorkerHandler.SCAN_FILES, context);
        handler.sendMessage(msg);
    }

    /**
     * Append file to end of .tmp file at path
     * 
     * @throws IOException
     * @throws InterruptedException
     * @throws StorageException
     */
    FileChannel download(LibSong song, StreamKey resp,
            OnBufferUpdateCallback bufferCallback,
            OnDownloadCompleteCallback downloadCompleteCallback)
            throws IOException, StorageException, InterruptedException {
        // wait on the filesBarrier before getting the cache file for writing
        try {
            filesBarrier.await();
        } catch (InterruptedException e) {
            // An interrupt is re-flagged but does not stop the download. The call goes on without
            // waiting for the barrier.
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            // Resets the values shared with the worker so that a previous download's length or
            // error is not reported for this one.
            this.contentLength = -1;
            this.exception = null;

            // The receiver is registered once, on the first download, and unregistered only in
            // shutdown(). Both steps hold this lock.
            if (!isReceiverRegistered) {
                connectivityReceiver = new ConnectivityReceiver(this);
                context.registerReceiver(connectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
                isReceiverRegistered = true;
            }
        }

        File tmp = cache.getFileForWriting(context, song, resp,
                10485760L);
        ReadBlockingChannel channel = null;

        channel = new ReadBlockingChannel(new RandomAccessFile(tmp, "rw")
                .getChannel());

        final Task t = new Task(resp.songId, resp.bitrate,
                resp.getStreamServerUrl(), bufferCallback, channel, tmp,
                downloadCompleteCallback);

        final Message msg = handler.obtainMessage(WorkerHandler.DOWNLOAD, t);
        handler.sendMessage(msg);

        /*
         * block until we have the content length -- if the caller does not know
         * the length of the stream, it cannot position the buffer to the end of
         * the written data
         */
        try {
            // The worker releases this barrier either after setting contentLength or in
            // consume()'s finally block, so a failed request still unblocks the caller.
            t.contentLengthBarrier.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            // The exception is set under this lock before the barrier is released in finally, so
            // an error from the request is seen here.
            if (exception != null) {
                throw exception;
            } else {
                return channel;
            }
        }
    }

    File getFileFromCache(long songId, final Bitrate bitrate) {
        // ensure that scanFiles() is done running, so all relevant data will be
        // available
        try {
            filesBarrier.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return cache.getFileFromCache(context, songId, bitrate);
    }

    void addObserver(Observer observer) {
        cache.addObserver(observer);
    }

    void deleteObserver(Observer observer) {
        cache.deleteObserver(observer);
    }

    List<Long> getCachedSongIds() throws InterruptedException {
        // Unlike the other accessors, this one passes the interrupt to the caller.
        filesBarrier.await();
        return cache.getCachedSongIds();
    }

    /**
     * Moves the collected file to the target directory. ONLY the
     * {@link com.quadetia.android.lib.player.Player Player} should call this
     * method.
     * 
     * @param songId
     * @param newDir
     * @return
     */
    boolean moveHighBitrateFile(long songId, File newDir) {
        try {
            filesBarrier.await();
            return cache.moveHighBitrateFile(songId, newDir);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean deleteFile(long songId) {
        try {
            filesBarrier.await();
            return cache.deleteFile(context, songId);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean deleteFiles(List<Long> songIds) {
        try {
            filesBarrier.await();
            return cache.deleteFiles(context, songIds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    long minimumCacheSize() {
        return cache.minimumCacheSize();
    }

    boolean isCacheEnabled() {
        return cache.isCacheEnabled();
    }

    void setCacheEnabled(boolean isCacheEnabled) {
        final boolean wasCacheEnabled = cache.isCacheEnabled();
        cache.setCacheEnabled(context, isCacheEnabled);

        // clear the song cache if it was previously enabled and is now disabled
        if (wasCacheEnabled && !isCacheEnabled) {
            clearCache(null);
        }
    }

    synchronized long getCacheMaxBytes() {
        return cache.getCacheMaxBytes();
    }

    long setCacheMaxBytes(final long cacheMaxBytes) {
        return cache.setCacheMaxBytes(context, cacheMaxBytes);
    }

    void getBytesInCache(OnSongCacheSizeDeterminedCallback callback) {
        Message msg = handler.obtainMessage(WorkerHandler.GET_BYTES_IN_CACHE,
                callback);
        handler.sendMessage(msg);
    }

    /**
     * Clears all cache files asynchronously.
     * 
     * @param callback
     */
    void clearCache(OnSongCacheClearedCallback callback) {
        Message msg = handler.obtainMessage(WorkerHandler.CLEAR_CACHE, callback);
        handler.sendMessage(msg);
    }

    /**
     * Blocks to delete all of the files in the cache.
     * 
     * @return
     */
    boolean clearCache() {
        return cache.clearCache(context);
    }

    /**
     * @warning only synchronize on this internal method. synchronizing on class
     *          methods while the Worker could be in the middle of a
     *          filesBarrier.await() call can cause deadlock in the application.
     * @return
     */
    synchronized long getContentLength() {
        return contentLength;
    }

    /**
     * @param url
     *            url to access stream from
     * @param rangeStart
     *            start attempting to download file range from this value.
     *            rangeStart is ignored if value is less than 1
     * @return
     * @throws HttpException
     * @throws IOException
     */
    private InputStreamResponseEntity getStream(final String url,
            final long rangeStart) throws HttpException, IOException {
        final HttpRequestBase method = new HttpGet(url);
        if (rangeStart > 0) {
            // For example, rangeStart 4096 sends "bytes=4096-", an open-ended range that runs to
            // the end of the stream.
            method.addHeader("Range", "bytes=" + rangeStart + "-");
            logger.info("appended Range header: bytes=" + rangeStart + "-");
        }

        HttpResponse resp;
        try {
            final HttpClient client = new HttpClientFactory().getHttpClient();
            resp = client.execute(method);
        } catch (final UnknownHostException e) {
            // The original exception is replaced so that its message names the URL that failed to
            // resolve.
            throw new UnknownHostException(url);
        }

        if (logger.isLoggable(Level.INFO)) {
            final Header[] headers = resp.getAllHeaders();
            final StringBuilder log = new StringBuilder(
                    "stream server response headers:");
            for (final Header element : headers) {
                log.append("\n").append(element.getName() + ": " + element.getValue());
            }
            logger.info(log.toString());
        }

        // Any status of 300 or above is treated as a failure, and redirects are not followed here.
        if (resp.getStatusLine().getStatusCode() >= 300) {
            // throw this exception for ALL non-2xx response codes
            // nb: redirect codes can be 300 or 302
            throw new HttpException(resp.getStatusLine().getStatusCode(), resp
                    .getStatusLine().getReasonPhrase()
                    + " (" + getStreamServerName(url) + ")");
        } else {
            final Header header = resp.getFirstHeader("Content-Length");
            if(header == null) {
            	throw new ContentLengthException("Response did not include a Content-Length header");
            }
            final long contentLength = Long.parseLong(header.getValue()
                    .toString());

            // A server that ignores the Range header may return the whole body. Writing that at
            // rangeStart would corrupt the file, so the echoed Content-Range must start at the
            // requested byte.
            if (rangeStart > 0) {
                final Header range = resp.getFirstHeader("Content-Range");
                if (range == null
                        || !range.getValue().contains("bytes " + rangeStart + "-")) {
                    throw new RangeRequestException(getStreamServerName(url));
                }
            }

            final HttpEntity httpEntity = resp.getEntity();
            if (httpEntity == null) {
                throw new IOException("response entity is null");
            }

            return new InputStreamResponseEntity(httpEntity.getContent(),
                    contentLength);
        }
    }

    /**
     * Captures the ctrw domain from a url in order to make what stream server
     * the library encounters more transparent. (stream00... -> stream00 etc.)
     * 
     * @param url
     *            to parse
     * @return the ctrw where the stream is coming from (stream00 etc) or the
     *         full url if it did not match
     */
    private String getStreamServerName(final String url) {
        // TODO FIXME
        // The library "shouldn't" know anything about url, but only one place
        // uses this method..
        final Matcher m = Pattern.compile("^http://(.+)\\.grooveshark.+$")
                .matcher(url);

        return m.find() ? m.group(1) : url;
    }

    /**
     * MUST be called to properly quit the worker.
     */
    void shutdown() {
        // Quitting the looper drops queued messages. The interrupt wakes a worker blocked in a
        // barrier or connectivity wait.
        handler.getLooper().quit();
        workerThread.interrupt();

        synchronized (this) {
            if (isReceiverRegistered) {
                logger.fine("connectivityReceiver is registered: unregistering");
                context.unregisterReceiver(connectivityReceiver);
                isReceiverRegistered = false;
            }
        }
    }

    private class Task {
        public final ThreadBarrier contentLengthBarrier;
        public final long songId;
        public final Bitrate bitrate;
        public final String url;
        public final OnBufferUpdateCallback bufferCallback;
        public final ReadBlockingChannel writeChannel;
        public final File tmpFile;
        public final OnDownloadCompleteCallback downloadCompleteCallback;
        /**
         * Changed only on the worker thread. isCancelled is also read by retryStream().
         */
        public long bytesTransferred;
        public boolean isCancelled;

        public Task(long songId, Bitrate bitrate, String url,
                OnBufferUpdateCallback bufferCallback, ReadBlockingChannel writeChannel,
                File tmpFile, OnDownloadCompleteCallback downloadCompleteCallback) {
            this.contentLengthBarrier = new ThreadBarrier(
                    "contentLengthBarrier for songId " + songId);
            this.songId = songId;
            this.bitrate = bitrate;
            this.url = url;
            this.bufferCallback = bufferCallback;
            this.writeChannel = writeChannel;
            this.tmpFile = tmpFile;
            this.downloadCompleteCallback = downloadCompleteCallback;
        }
    }

    /**
     * Messages run one at a time on workerThread, so downloads, clears and size queries never
     * overlap.
     */
    private class WorkerHandler extends Handler {
        static final int SCAN_FILES = 0;
        static final int DOWNLOAD = 1;
        static final int CLEAR_CACHE = 2;
        static final int GET_BYTES_IN_CACHE = 3;

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SCAN_FILES) {
                try {
                    // The barrier is released in finally, so a failing scan still unblocks waiting
                    // callers.
                    filesBarrier.reset();
                    logger.fine("scanning cache...");
                    cache.scanFiles();
                } finally {
                    filesBarrier.release();
                }
            } else if (msg.what == DOWNLOAD) {
                consume((Task) msg.obj);
            } else if (msg.what == CLEAR_CACHE) {
                // While the clear runs, methods that await filesBarrier block until it is
                // released.
                filesBarrier.reset();

                if (msg.obj != null) {
                    cache.clearCache(context, (OnSongCacheClearedCallback) msg.obj);
                } else {
                    cache.clearCache(context);
                }

                filesBarrier.release();
            } else if (msg.what == GET_BYTES_IN_CACHE) {
                logger.fine("getting bytes in cache..");
                try {
                    // If interrupted here, the callback is never invoked.
                    filesBarrier.await();
                    cache.getBytesInCache((OnSongCacheSizeDeterminedCallback) msg.obj);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * A value class that contains the InputStream and Content-Length of a
     * {@link HttpResponse}
     * 
     */
    private class InputStreamResponseEntity {
        public final InputStream in;
        public final long contentLength;

        public InputStreamResponseEntity(InputStream in, long contentLength) {
            super();
            this.in = in;
            this.contentLength = contentLength;
        }
    }

    /**
     * Downloads the task's stream, resuming from the length of the temp file,
     * translates the bytes read and writes them to the task's channel. Socket
     * errors schedule a retry once the network is up again.
     * 
     * @param task
     *            the download to run
     */
    private void consume(Task task) {
        InputStreamResponseEntity response = null;
        long contentLength = 0L;
        // Resumes from whatever the temp file already holds. An empty or new file gives 0, which
        // sends no Range header.
        long rangeStart = task.tmpFile.length();
        long progress = 0L;

        try {
            response = getStream(task.url, rangeStart);
            // The server's Content-Length covers only the bytes after rangeStart, so the start
            // offset is added back to get the full file length. For example, 1,000,000 bytes
            // already in the temp file plus a reported 3,000,000 gives 4,000,000.
            contentLength = response.contentLength + rangeStart;

            synchronized (this) {
                this.contentLength = contentLength;
                logger.info("contentLength set to: " + this.contentLength);
            }

            // Released only after contentLength is published under the lock, so download() reads
            // the final value once it is unblocked.
            task.contentLengthBarrier.release();

            task.bytesTransferred = rangeStart;
            task.writeChannel.position(rangeStart);
            int percDownloaded = 0;
            int read = 0;

            byte[] buffer = new byte[BUFFER_SIZE];
            while ((read = response.in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                // The whole buffer is translated, but only the first read bytes are written.
                TranslateOutputStream.translateBuffer(buffer,
                        (byte) 37);
                task.writeChannel.write(ByteBuffer.wrap(buffer, 0, read));
                
                task.bytesTransferred += read;
                // Float percent of the full length. For example, 2,000,000 of 4,000,000 gives 50.
                // The callback fires only when the whole percent rises, so it fires at most about
                // 100 times per attempt.
                progress = (long) (((float) task.bytesTransferred / (float) contentLength) * 100);
                if (progress > percDownloaded) {
                    percDownloaded = (int) progress;
                    task.bufferCallback.onBufferUpdate(percDownloaded);
                }
            }
            
            logger.info("sent content");
        } catch (SocketException e) {
            // SocketException, SocketTimeoutException and ClosedChannelException are all
            // IOException subclasses, so they must stay ahead of the general IOException clause or
            // they would never be reached.
            logger.warning("caught " + e.getClass().getSimpleName()
                    + " downloading file, will retry...");
            // The retry runs on this same worker thread, so the queue is blocked for up to 185
            // seconds while it waits for the network.
            retryStream(task, contentLength);
        } catch (SocketTimeoutException e) {
            logger.warning("caught " + e.getClass().getSimpleName()
                    + " downloading file, will retry...");
            retryStream(task, contentLength);
        } catch (ClosedChannelException e) {
            logger.warning("caught ClosedChannelException while downloading: " + e.getMessage());
            // A closed channel marks the task cancelled, which stops any later retry and lets the
            // finally block call doneWriting().
            task.isCancelled = true;
        } catch (IOException e) {
            logger.warning("caught " + e.getClass().getSimpleName()
                    + " downloading... setting exception reference" + e.getMessage());
            task.isCancelled = true;

            // Only a failure before the length is published is reported to the waiting caller.
            if (contentLength == 0) {
                synchronized (this) {
                    exception = e;
                }
            }
        } finally {
        	
            // if exception is thrown, make sure contentLength is not
            // still -1,
            // which could cause an infinite await()
            task.contentLengthBarrier.release();

            try {
                // force(false) flushes the file content but not its metadata.
                task.writeChannel.force(false);

                // doneWriting() is skipped when the download is incomplete and not cancelled, so
                // the channel stays open for the queued retry to keep appending.
                if (task.bytesTransferred >= contentLength || task.isCancelled) {
                    task.writeChannel.doneWriting();
                    synchronized (connectivityLock) {
                        connectivityLock.notify();
                    }
                }

                if (response != null) {
                    response.in.close();
                }
            } catch (final IOException e) {
                // dont care!
            }

            // only write file size if content length or range start were set
            if (contentLength > 0) {
                cache.closeFile(task.tmpFile, task.songId, task.bitrate,
                		(task.bytesTransferred >= contentLength));
            }
            
        }

        try {
            // Only a whole download is reported. Any exception it throws is logged and dropped.
            if (contentLength > 0 && task.bytesTransferred >= contentLength) {
                task.downloadCompleteCallback.onDownloadComplete();
            }
        } catch (Exception e) {
            logger.warning("caught " + e.getClass().getSimpleName()
                    + " marking download complete");
        }
    }

    private void retryStream(final Task task, final long contentLength) {
        logger.info("retryStream -- bytes transferred: "
                + task.bytesTransferred + " content length: " + contentLength);
        // When getStream() failed, contentLength is 0 and no retry is scheduled.
        if (task.bytesTransferred < contentLength) {
            try {
                synchronized (connectivityLock) {
                    // Optimization in case the network is actually down and the
                    // receiver
                    // does not send a connectivity change broadcast. If we wait
                    // for the
                    // duration (esp on WIFI) TCP will take longer to realize
                    // the connection
                    // timed out in the background, and this will only slow
                    // recovery.
                    logger.info("waiting to detect if network is down...");
                    // This first 5-second wait can end early if onConnectivityChange() sends a
                    // notify.
                    connectivityLock.wait(5000);
                    // isNetworkUp starts false and changes only when onConnectivityChange()
                    // reports, so until a broadcast arrives this branch waits up to the full 180
                    // seconds.
                    if (!isNetworkUp) {
                        logger.warning("waiting on connectivity lock...");
                        connectivityLock.wait(CONNECTIVITY_WAIT_TIMEOUT);
                        // asymmetry is intentional. don't want to init an
                        // infinite loop.
                        logger.info("lock released! is the network up? "
                                + isNetworkUp + "; is the task cancelled? "
                                + task.isCancelled);
                    } else {
                        logger.info("network is actually up! not waiting!");
                    }

                    // After the timeout nothing is requeued unless the network has been reported
                    // up, so a failed retry does not loop on its own.
                    if (!task.isCancelled && isNetworkUp) {
                        final Message msg = handler.obtainMessage(
                                WorkerHandler.DOWNLOAD, task);
                        // Placed at the front so the resumed download runs before any other queued
                        // work. It resumes from the temp file's new length.
                        handler.sendMessageAtFrontOfQueue(msg);
                    }
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onConnectivityChange(final boolean isNetworkUp) {
        logger.warning("connectivity change; is network up? " + isNetworkUp);

        synchronized (connectivityLock) {
            this.isNetworkUp = isNetworkUp;
            // A "down" report is only recorded. Only an "up" report wakes a waiting retry.
            if (isNetworkUp) {
                connectivityLock.notify();
            }
        }
    }

    /**
     * A callback to be called when the CacheWorker finishes downloading a
     * stream.
     * 
     */
    interface OnDownloadCompleteCallback{
        public void onDownloadComplete() throws Exception;
    }
}
