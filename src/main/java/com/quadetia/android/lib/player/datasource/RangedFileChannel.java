/*
 * Serves a complete local file as a DataSource. open() creates a FileInputStream, getChannel()
 * checks the requested range against the file length and returns that stream's channel, and
 * close() closes the stream. The stream field is handed over under the file's monitor, while the
 * open and complete flags are volatile.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RangedFileChannel implements DataSource {
    private volatile boolean isOpen;
    private final File file;
    
    private FileInputStream inputStream;
    
    private volatile boolean isComplete;

    public RangedFileChannel(File file) {
        this.file = file;
    }

    @Override
    public boolean open() throws IOException {
        boolean success = true;
        if (!isOpen) {
            // The stream is created before isOpen is set, so if the file cannot be opened the
            // exception propagates and the object stays closed.
            final FileInputStream is = new FileInputStream(file);
            isOpen = true;
            synchronized (this.file) {
                this.inputStream = is;
            }
        } else {
            success = false;
        }
        return success;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }
    
    @Override
    public FileChannel getChannel(int firstBytePos, int lastBytePost) throws RangeNotSatisfiableException, IOException {
        if (isComplete) {
            throw new IOException("data source is already complete");
        }

        // Positions equal to the length are accepted. For a 5000-byte file, lastBytePost 5000
        // passes and 5001 throws. The length is read from disk on each call.
        if (firstBytePos > getContentLength() || lastBytePost > getContentLength()) {
            throw new RangeNotSatisfiableException("first byte position " + firstBytePos + " or last byte position " + lastBytePost + " exceeds the backing file\'s length which is " + getContentLength());
        }
        
        synchronized (file) {
            // The channel shares its position with the stream, and closing the stream also closes
            // this channel.
            return inputStream.getChannel();
        }
    }

    @Override
    public void close() {
        synchronized (file) {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        // Cleared after closing, so open() can be called again and creates a new stream.
        isOpen = false;
    }

    @Override
    public void release() {
        this.close();
    }

    @Override
    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }
}
