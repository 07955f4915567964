/*
 * Downloads one song into a partial file in the offline directory, resuming from that file's
 * length with an HTTP Range request, and renames it to the completed file when the stream ends.
 * Before downloading, run returns early if a completed file is already in the offline folder or
 * can be moved from the cache. Otherwise it fetches a StreamKey, streams the bytes through a
 * fixed-size buffer into a ReadBlockingChannel, and reports progress through the song's
 * ProgressPool and the callback manager. On an IOException, a static network state shared by all
 * tasks and guarded by a read-write lock decides whether to give up, wait briefly or retry. Each
 * exit path that follows start() sets a state, fires a callback and calls finish.
 */
package com.quadetia.android.v1.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.GetStreamKey;
import com.quadetia.android.lib.api.MarkSongDownloaded;
import com.quadetia.android.lib.api.StreamKey;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.player.datasource.ReadBlockingChannel;
import com.quadetia.android.lib.util.TranslateOutputStream;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.util.scheduler.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadTask extends Task {
    private static final Logger     logger                  = Logger.getLogger(DownloadTask.class.getName());

    /**
     * Timeouts are in milliseconds, the unit HttpURLConnection and Object.wait both take.
     */
    private static final int        CONNECT_TIMEOUT         = 60000;
    private static final int        READ_TIMEOUT            = 30000;
    private static final int        RECONNECT_TIMEOUT       = 6000;
    private static final int        BUFFER_SIZE             = 4096;
    /**
     * These are attempts at a StreamKey within one pass of the download loop; if a pass gets no
     * key, the task fails without another pass.
     */
    private static final int        STREAM_INFO_RETRIES     = 3;
    /**
     * The outer loop continues while numRetries <= MAX_RETRIES, so with a value of 3 a download
     * gets at most four passes before the last IOException is rethrown.
     */
    private static final int        MAX_RETRIES             = 3;

    private final Context           context;

    private final Song              song;

    private enum                    NetworkState {
        CONNECTED, DISCONNECTED, RECONNECTING
    }

    /**
     * Shared by all tasks: setNetworkState writes under the write lock and getNetworkState reads
     * under the read lock, so a reader waits while an update is in progress.
     */
    public static final ReentrantReadWriteLock  networkWaitBarrier  = new ReentrantReadWriteLock();

    /**
     * Static, so a connectivity check made by any task is seen by every other task.
     */
    private static NetworkState     networkState            = NetworkState.CONNECTED;

    /**
     * Assigned anew on each pass of the download loop and closed in that pass's finally block.
     */
    private ReadBlockingChannel     outChannel;


    public static NetworkState getNetworkState() {
        // if we are reconnecting, make sure to block until we know what to do
        networkWaitBarrier.readLock().lock();
        NetworkState netState = networkState;
        networkWaitBarrier.readLock().unlock();
        return netState;
    }

    private static void setNetworkState(NetworkState netState) {
        networkWaitBarrier.writeLock().lock();
        networkState = netState;
        networkWaitBarrier.writeLock().unlock();
    }

    /**
     * Maps the active network to a state: a connected network gives CONNECTED, a connecting one
     * gives RECONNECTING, and anything else, including no active network, gives DISCONNECTED.
     */
    public static void refreshNetworkState(Context context) {
        ConnectivityManager conService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conService.getActiveNetworkInfo();

        if (info != null) {
            if (info.isConnected()) {
                setNetworkState(NetworkState.CONNECTED);
            } else if (info.isConnectedOrConnecting()) {
                // This is in order to distinguish between momentary
                // blips and sustained loss of connection
                setNetworkState(NetworkState.RECONNECTING);
            } else {
                setNetworkState(NetworkState.DISCONNECTED);
            }
        } else {
            setNetworkState(NetworkState.DISCONNECTED);
        }
    }

    public DownloadTask(Context context, Song song) {
        super();
        this.context = context;
        this.song = song;
    }

    /**
     * Attempts to gracefully stop the Download.
     * 
     * In this case it is safe to gracefully stop, as we can easily restart from
     * the offset specified in the partial file.
     */
    @Override
    public boolean cancel(boolean mayInterrupt) {
        // The song is marked resumable only when super.cancel returned true, so the partial file
        // left on disk can be continued later from its length.
        if (super.cancel(mayInterrupt)) {
            song.markResumable();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void start() {
        super.start();

        logger.info("DownloadTask [" + getID() + "]: Started.");

        // Start the progress pool entry for this song
        if (!song.getProgressPool().startProgress(getID())) {
            // A failed startProgress is only logged; the download still proceeds.
            logger.warning("DownloadTask [" + getID() + "]: Unable to create progress object!");
        }
    }

    @Override
    public void run() {
        InputStream inStream = null;

        // An interrupt before the task starts ends it without calling start(). A CANCELLED state
        // gives the CANCELLED callback and any other state gives FAILED, but the state itself is
        // left unchanged.
        if (Thread.currentThread().isInterrupted()) {
            logger.info("DownloadTask [" + getID() + "]: Interrupted; finishing.");
            if (getState().equals(State.CANCELLED)) {
                callbackManager.call(Callbacks.CANCELLED);
            } else
                callbackManager.call(Callbacks.FAILED);
            finish();
            return;
        }

        start();
        setState(State.RUNNING);
        callbackManager.call(Callbacks.STARTED);

        try {
            // Check to see if a completed file is already present in our music folder
            File newOutFile = DownloadManager.fileManager.getDatFile(getID(), false);
            if (newOutFile.exists()) {
                logger.info("DownloadTask [" + getID() + "]: Found completed file in offline; finishing.");

                setState(State.COMPLETED);
                callbackManager.call(Callbacks.COMPLETED);
                finish();
                return;
            }

            // Check to see if a completed file is already present in our cache folder
            if (CachingDataSource.moveHighBitrateFile(context, getID(), newOutFile, new DBOpenHelper())) {
                logger.info("DownloadTask [" + getID() + "]: Found completed file in cache; finishing.");

                setState(State.COMPLETED);
                callbackManager.call(Callbacks.COMPLETED);
                finish();
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // With exists false, the path is returned whether or not the file is on disk; the
            // file's length becomes the resume point.
            File partFile = DownloadManager.fileManager.getPartFile(getID(), false);

            long offset = 0;
            if (partFile.exists()) {
                if (!partFile.canWrite()) {
                    logger.log(Level.WARNING, "DownloadTask [" + getID()
                                            + "]: Partial file exists, but is not writable; aborting.");

                    setState(State.FAILED);
                    callbackManager.call(Callbacks.FAILED, FailureReason.CANT_WRITE_FILE);
                    finish();
                    return;
                }

                // The bytes already on disk become the resume offset; for example, a 12288-byte
                // part file leads to a Range header of bytes=12288-.
                offset = partFile.length();
            }    
            else 
            {
                partFile.createNewFile();
            }

            int numRetries = 0;
            Exception tempException;
            StreamKey sk;

            // Each pass fetches a new StreamKey and opens a new connection from the current
            // offset, which the copy loop advances as it writes, so a retry continues where the
            // last full write ended.
            do {
                tempException = null;
                sk = null;

                // Attempt to get a StreamKey object
                for (int retries = 0; retries < STREAM_INFO_RETRIES; retries++) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    try {
                        // An IOException here is only logged before the next attempt; any other
                        // exception escapes to the outer catch and fails the task.
                        long userId = UserManager.getInstance().getLoggedInUser(context).getUserId();
                        APIRequestHandler<StreamKey> requestHandler = new APIRequestHandler<StreamKey>();
                        sk = requestHandler.execute(context, new GetStreamKey(getID(), userId, Bitrate.HIGH, false));

                        if (sk != null) {
                            // Records the server's file ID for the song as soon as a key is
                            // obtained, before any bytes are fetched.
                            OfflineDatabaseHelper.updateFileId(song.songId, sk.fileId);
                            break;
                        }
                    } catch (IOException e) {
                        logger.log(
                            Level.INFO,
                            "DownloadTask [" + getID() + "]: Failed to get StreamKey object, attempt [" + retries + "].",
                            e
                        );
                    }
                }

                if (sk == null) {
                    logger.warning("DownloadTask [" + getID() + "]: Could not retrieve StreamKey object; aborting.");

                    setState(State.FAILED);
                    callbackManager.call(Callbacks.FAILED, FailureReason.STREAM_KEY_FAILED);
                    finish();
                    return;
                }

                Log.d("DownloadTask", "stream server URL is " + sk.getStreamServerUrl());
                // Get the byte input stream
                HttpURLConnection conn = (HttpURLConnection) new URL(sk.getStreamServerUrl()).openConnection();
                conn.setInstanceFollowRedirects(true);

                // A resumed download asks only for the bytes after those already written; a fresh
                // download sends no Range header.
                if (offset > 0) {
                    conn.setRequestProperty("Range", String.format("bytes=%d-", offset));
    
                    logger.fine("DownloadTask [" + getID() + "]: Starting file from byte [" + offset + "].");
                }

                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                conn.connect();

                // With a Range header this is the remaining length, not the full size, so the
                // free-space check covers only what is still to be fetched.
                int length = conn.getContentLength();
                if (length == -1) {
                    logger.warning("Stream request did not provide us with a content-length property, what do?!");
                } else {
                    if (length > DownloadManager.fileManager.getFreeSpace()) {
                        conn.disconnect();
                        setState(State.FAILED);
                        callbackManager.call(Callbacks.FAILED, FailureReason.NO_SPACE);
                        finish();
                        return;
                    }
                }

                inStream = null;

                // Create the the BufferedInputStream
                try {
                    inStream = new BufferedInputStream(conn.getInputStream());
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // The buffer fills across several reads and is written only when full, so
                    // every write except the last is exactly BUFFER_SIZE bytes.
                    int bufferFiller = 0;

                    // Set up the outputchannel
                    RandomAccessFile raf = new RandomAccessFile(partFile, "rw");
                    // Positioning the channel at offset makes new bytes land after the partial
                    // data instead of overwriting it.
                    outChannel = new ReadBlockingChannel(raf.getChannel());
                    outChannel.position(offset);

                    int read = -1;

                    // Get a reference to this songs progress pool entry
                    final long totalSize = offset + length;

                    // Progress is measured against totalSize, which is the resumed offset plus the
                    // remaining content length; for example, 4096 bytes on disk and a content
                    // length of 8192 give 12288.
                    final ProgressPool songProgressPool = song.getProgressPool();

                    while ((read = inStream.read(buffer, bufferFiller, (buffer.length - bufferFiller))) != -1) {
                        bufferFiller += read;

                        // Each full buffer goes through translateBuffer with the same constant
                        // byte before it is written, and offset grows by exactly the bytes handed
                        // to the channel.
                        if (bufferFiller == buffer.length) {
                            TranslateOutputStream.translateBuffer(buffer, (byte) 0x25);
                            outChannel.write(ByteBuffer.wrap(buffer, 0, bufferFiller));

                            offset = offset + bufferFiller;

                            bufferFiller = 0;

                            // UPDATED fires only when updateProgress returns true.
                            if (songProgressPool.updateProgress(getID(), offset, totalSize)) {
                                callbackManager.call(Callbacks.UPDATED);
                            }
                        }

                        // The interrupt check runs after every read, so a cancel stops the copy
                        // within one read; bytes still in the buffer are dropped, and the part
                        // file ends at the last full write.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                    }

                    // Flushes the tail left when the stream ends partway through a buffer; for
                    // example, 10000 bytes arrive as two 4096-byte writes and a final 1808-byte
                    // write.
                    if (bufferFiller != 0) {
                        TranslateOutputStream.translateBuffer(buffer, (byte) 0x25);
                        outChannel.write(ByteBuffer.wrap(buffer, 0, bufferFiller));
                        offset = offset + bufferFiller;
                        if (songProgressPool.updateProgress(getID(), offset, totalSize)) {
                            callbackManager.call(Callbacks.UPDATED);
                        }
                    }

                    // If the song has finished downloading, we need to rename the file
                    partFile.renameTo(newOutFile);
                } catch (FileNotFoundException fnfEx) {
                    // This can come from opening the HTTP input stream or the RandomAccessFile,
                    // and it fails the task at once without a retry.
                    logger.log(Level.WARNING, "DownloadTask [" + getID()
                                + "]: Could not get a file for writing, or the stream key was invalid; aborting.", fnfEx);

                    setState(State.FAILED);
                    callbackManager.call(Callbacks.FAILED, FailureReason.CANT_WRITE_FILE);
                    finish();
                    return;
                } catch (IOException ioEx) {
                    // check to see if we are disconnected or reconnecting
                    refreshNetworkState(context);

                    // The network state is refreshed just before the switch so the decision
                    // reflects connectivity at the moment the read failed.
                    switch (getNetworkState()) {
                        case DISCONNECTED:
                            // on disconnect, give up without retrying
                            tempException = ioEx;
                            // Rethrowing leaves the do-while, and the outer Exception handler
                            // fails the task with no further pass.
                            throw ioEx;
                        case RECONNECTING:
                            // in reconnect cases, we want to block for a small
                            // amount of time seeing if we reconnected,
                            // if we didn't, then we want to throw the ioException
                            try {
                                synchronized (this) {
                                    // Pauses for up to RECONNECT_TIMEOUT milliseconds before the
                                    // finally block rechecks the network.
                                    wait(RECONNECT_TIMEOUT);
                                }
                            } finally {
                                refreshNetworkState(context);
                                // If the network came back, control falls through into the default
                                // case, so the failed pass counts toward the retry limit.
                                if (getNetworkState().equals(NetworkState.CONNECTED)) {
                                    // do the regular ioException handling below
                                } else {
                                    // re-throw the ioException
                                    tempException = ioEx;

                                    throw ioEx;
                                }
                            }
                        default:
                            // if we have remained connected after an ioException, add to the retry count
                            tempException = ioEx;
                    }
                } finally {
                    // Runs on every pass, whether it succeeds or fails, so each pass closes its
                    // own channel, input stream and connection before the next pass opens new
                    // ones.
                    if (outChannel != null) {
                        outChannel.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                    conn.disconnect();
                }

                // Increase the retry count
                ++numRetries;

                // If we are under our maximum number of retries, try again
            } while (tempException != null && numRetries <= MAX_RETRIES);

            // The last retry failed too
            if (tempException != null) {
                // Reached only when the last allowed pass also failed while still connected.
                throw tempException;
            }

            try {
                // Uses the key from the last successful pass; marking the song as downloaded is
                // best effort, and any failure is only logged before the task completes.
                new APIRequestHandler<Boolean>().execute(context, new MarkSongDownloaded(sk.songId, sk.streamKey, sk.streamServerId));
            } catch (Exception e) {
                logger.log(Level.WARNING, "DownloadTask [" + getID() + "]: Could not mark the song downloaded.", e);
            }

        } catch (InterruptedException iEx) {
            // Interrupts raised anywhere in the download end up here; the callback depends on
            // whether cancel set the state to CANCELLED.
            logger.log(Level.INFO, "DownloadTask [" + getID() + "]: Interrupted.");

            if (getState().equals(State.CANCELLED)) {
                callbackManager.call(Callbacks.CANCELLED);
            } else
                callbackManager.call(Callbacks.FAILED);
            finish();
            return;
        } catch (Exception ex) {
            // Any other failure, including an IOException rethrown on disconnect or after the last
            // retry, fails the task.
            logger.log(Level.WARNING, "DownloadTask [" + getID() + "]: Unexpected exception encountered; aborting.", ex);

            setState(State.FAILED);
            callbackManager.call(Callbacks.FAILED);
            finish();
            return;
        }

        setState(State.COMPLETED);
        callbackManager.call(Callbacks.COMPLETED);
        finish();
    }

    /**
     * Closes this song's progress entry on every exit from run, including the early interrupt exit
     * in which start() was never called.
     */
    @Override
    protected void finish() {
        // Update the progress pools entry for this download
        song.getProgressPool().finishProgress(getID());

        logger.info("DownloadTask [" + getID() + "]: Finished.");

        super.finish();
    }

}
