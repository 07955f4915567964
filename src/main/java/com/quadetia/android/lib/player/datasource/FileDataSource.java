/*
 * Plays a song from a file already on the device by delegating every DataSource operation to a
 * RangedFileChannel over that file. Because the whole file is local, a successful open() reports
 * the buffer as 100 percent at once. Play reporting goes through a FileReporter keyed by the song
 * id.
 */
package com.quadetia.android.lib.player.datasource;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.player.callbacks.OnBufferUpdateCallback;
import com.quadetia.android.lib.player.reporter.FileReporter;
import com.quadetia.android.lib.player.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

public class FileDataSource extends ChannelDataSource {
    private static final Logger LOGGER = Logger.getLogger(FileDataSource.class.getName());

    private final long songId;
    
    private final RangedFileChannel rangedChannel;

    /**
     * Package-private, so these sources are built through FileDataSourceFactoryImpl, which passes
     * only a file it has found.
     */
    FileDataSource(Context context, long songId, File fd, OnBufferUpdateCallback bufferCallback) throws FaultCode {
        super(bufferCallback);

        checkAccount(context);
        
        this.songId = songId;
        this.rangedChannel = new RangedFileChannel(fd);
    }
    
    private void checkAccount(Context context) throws FaultCode {
    }

    @Override
    public Reporter getReporter() {
        return new FileReporter(this.songId);
    }

    @Override
    public boolean open() throws IOException {
        boolean opened = rangedChannel.open();
        // Only the first successful open reports progress; a repeat open() returns false and sends
        // nothing.
        if (opened) bufferCallback.onBufferUpdate(100);
        return opened;
    }

    @Override
    public long getContentLength() {
        return this.rangedChannel.getContentLength();
    }

    @Override
    public FileChannel getChannel(int firstBytePos, int lastBytePost) throws IOException {
        return this.rangedChannel.getChannel(firstBytePos, lastBytePost);
    }

    @Override
    public void close() {
        rangedChannel.close();
    }

    @Override
    public void release() {
        // Release and close are identical here, because RangedFileChannel.release() just calls
        // close().
        rangedChannel.release();
    }

    @Override
    public void setComplete(boolean isComplete) {
        this.rangedChannel.setComplete(isComplete);
    }
}
