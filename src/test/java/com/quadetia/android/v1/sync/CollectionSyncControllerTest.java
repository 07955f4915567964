/*
 * Signs a user in on the stub server, asks CollectionSyncController for album 202's and artist
 * 104's songs, and polls both latches through SyncServiceTest.await until they are released. It
 * then checks the rows that the two fetches wrote to the songs and albums tables.
 */
package com.quadetia.android.v1.sync;

import static com.quadetia.android.v1.sync.SyncServiceTest.PASSWORD;
import static com.quadetia.android.v1.sync.SyncServiceTest.USER;
import static com.quadetia.android.v1.sync.SyncServiceTest.await;
import static com.quadetia.android.v1.sync.SyncServiceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubserver.StubServer;

/** An album's and an artist's songs, fetched into the songs table. */
public class CollectionSyncControllerTest extends AppTestCase {

    @Test
    public void anAlbumsAndAnArtistsSongsAreFetched() throws Exception {
        StubServer.start().addUser(USER, PASSWORD, "syncer@example.com");
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), USER, PASSWORD));
        final CollectionSyncController collection = CollectionSyncController.getInstance();

        collection.fetchAlbumSongs(202);
        collection.fetchArtistSongs(104);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each latch is waited on for only 10 ms per poll, so await keeps idling the main
                // looper between tries.
                return collection.awaitAlbumSongsLatch(10, TimeUnit.MILLISECONDS)
                        && collection.awaitArtistSongsLatch(10, TimeUnit.MILLISECONDS);
            }
        });
        // Album 202's fetch gives songs 1005 to 1007; the artist fetch adds 1015 to 1017, all on
        // album 205.
        assertEquals("1005 202,1006 202,1007 202,1015 205,1016 205,1017 205",
                rows("SELECT songId, albumId FROM songs ORDER BY songId"));
        assertEquals("Harbor Lights,Blue Hours", rows("SELECT albumName FROM albums ORDER BY albumId"));
    }
}
