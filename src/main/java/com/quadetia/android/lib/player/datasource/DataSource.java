/*
 * Contract shared by the playback sources: open once, read through a FileChannel for a byte range,
 * mark complete, then close or release.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;
import java.nio.channels.FileChannel;

public interface DataSource {
    boolean open() throws IOException;

    void close();

    void release();

    long getContentLength();

    FileChannel getChannel(int firstBytePos, int lastBytePos) throws RangeNotSatisfiableException, IOException;

    void setComplete(boolean isComplete);
}
