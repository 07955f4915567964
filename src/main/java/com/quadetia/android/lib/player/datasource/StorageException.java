/*
 * IOException subtype for storage-related failures.
 */
package com.quadetia.android.lib.player.datasource;

import java.io.IOException;

public class StorageException extends IOException {
    public StorageException(String reason) {
        super(reason);
    }
}
