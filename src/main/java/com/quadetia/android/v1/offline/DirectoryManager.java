package com.quadetia.android.v1.offline;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * A FileManager for any directory under external storage, which also tells the space left there,
 * deletes the directory and moves its song files to another one.
 */
public class DirectoryManager extends FileManager {

    public DirectoryManager(final String path) {
        super(path);
    }

    private File getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * @return bytes free for this directory, 0 when the media isn't mounted
     */
    public long getFreeSpace() {
        return isMediaMounted() ? getDirectory().getUsableSpace() : 0;
    }

    /**
     * Deletes this directory and everything in it.
     */
    public void deleteDirectory() {
        delete(getDirectory());
    }

    private static void delete(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Moves the song files (.part and .dat) of this directory and its subdirectories into the
     * directory at newPath.
     */
    public void migrateTo(final String newPath) throws IOException {
        migrate(getDirectory(), new DirectoryManager(newPath).getDirectory());
    }

    private static void migrate(final File from, final File to) throws IOException {
        final File[] files = from.listFiles();
        if (files == null) {
            throw new IOException("Can't list " + from);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                migrate(file, to);
            } else if ((file.getName().endsWith(".part") || file.getName().endsWith(".dat"))
                    && !file.renameTo(new File(to, file.getName()))) {
                throw new IOException("Can't move " + file + " to " + to);
            }
        }
    }
}
