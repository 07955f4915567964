/*
 * Wraps a FileChannel that another party is still writing, so that readers wait for data instead
 * of seeing end of stream too early. Each read variant retries every 500 ms while the backing
 * channel returns -1, until doneWriting() has been called. Writes, position, size, locking and
 * mapping go straight to the backing channel, so readers and writers share one position. Transfers
 * are rejected.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class ReadBlockingChannel extends FileChannel {
    /**
     * Volatile so a doneWriting() call from the writer thread is seen by readers that are looping
     * in another thread.
     */
    private volatile boolean isDoneWriting;
    private final FileChannel backingChannel;

    public ReadBlockingChannel(FileChannel backingChannel) {
        this.backingChannel = backingChannel;
    }

    /**
     * After this, a read that hits the end returns -1 to the caller instead of waiting.
     */
    public void doneWriting() {
        isDoneWriting = true;
    }
    
    @Override
    public void force(boolean metaData) throws IOException {
        this.backingChannel.force(metaData);
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        return this.backingChannel.lock(position, size, shared);
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        return this.backingChannel.map(mode, position, size);
    }

    @Override
    public long position() throws IOException {
        return this.backingChannel.position();
    }

    @Override
    public FileChannel position(long newPosition) throws IOException {
        return this.backingChannel.position(newPosition);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // A read of 0 bytes counts as success and returns immediately; only -1 causes a wait.
        do {
            final int numBytes = backingChannel.read(buffer);   
            if (numBytes != -1 || this.isDoneWriting) {
                return numBytes;
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt status is restored but does not end the wait: the loop continues
                // until data arrives or writing is finished.
                Thread.currentThread().interrupt();
            }
        } while (true);
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
        // Positional variant: the same wait for the same position, without moving the shared
        // position.
        do {
            final int numBytes = this.backingChannel.read(buffer, position);
            if (numBytes != -1 || this.isDoneWriting) {
                return numBytes;
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (true);
    }

    @Override
    public long read(ByteBuffer[] buffers, int offset, int length) throws IOException {
        do {
            // Scattering variant, which stops waiting on the same conditions.
            final long numBytes = this.backingChannel.read(buffers, offset, length);
            if (numBytes != -1 || this.isDoneWriting) {
                return numBytes;
            }
            
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (true);
    }

    @Override
    public long size() throws IOException {
        return this.backingChannel.size();
    }

    @Override
    public long transferFrom(ReadableByteChannel source, long position, long count) throws IOException {
        // Both transfer methods throw so that no copy can bypass the waiting reads.
        throw new UnsupportedOperationException("transferFrom() not supported by " + this.getClass().getSimpleName());
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        throw new UnsupportedOperationException("transferTo() not supported by " + this.getClass().getSimpleName());
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        return this.backingChannel.truncate(size);
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        return this.backingChannel.tryLock(position, size, shared);
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        // Writes advance the same position that read(ByteBuffer) uses, because both go to one
        // backing channel.
        return this.backingChannel.write(buffer);
    }

    @Override
    public int write(ByteBuffer buffer, long position) throws IOException {
        return this.backingChannel.write(buffer, position);
    }

    @Override
    public long write(ByteBuffer[] buffers, int offset, int length) throws IOException {
        return this.backingChannel.write(buffers, offset, length);
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // Closing the wrapper closes the backing channel too. A reader still waiting then gets the
        // backing channel's exception on its next attempt.
        backingChannel.close();
    }
}
