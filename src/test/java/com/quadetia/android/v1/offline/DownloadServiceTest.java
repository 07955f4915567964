package com.quadetia.android.v1.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.activity.OfflineActivity;
import com.quadetia.android.v1.activity.UserPlaylistInfoActivity;
import com.quadetia.android.v1.adapter.OptionsAdapter;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.model.PlaylistFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;
import stubserver.Store;

public class DownloadServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void signIn() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs DownloadService on the commands the app sent it, as the platform does. */
    private void deliverCommands() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, started).create();
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the downloads run until none is left. */
    private void awaitDownloads() throws Exception {
        for (int i = 0; i < 200 && Song.getNumActiveDownloads() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File offlineFile(long songId, String extension) {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quadetia.android.v1/files/offline/" + songId + extension);
    }

    private static byte[] read(File file) throws Exception {
        final byte[] bytes = new byte[(int) file.length()];
        final FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return bytes;
    }

    /** The song bytes as the app keeps them: each byte xor 0x25. */
    private byte[] encoded(long songId) {
        final byte[] bytes = store.songs.get(songId).bytes.clone();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x25;
        }
        return bytes;
    }

    /** Saves the user's playlist for offline use from its info screen, as the user does. */
    private void saveForOffline(Store.Playlist held) throws Exception {
        PlaylistsController.getInstance().loadUserPlaylists(app, store.user("ann").id);
        final List<Playlist> playlists = new PlaylistFactory().buildAll(
                PlaylistsController.getInstance().getUserPlaylists(app, 0, false));
        final Activity info = Screens.start(new Intent(app, UserPlaylistInfoActivity.class)
                .putExtra("playlist_parcel", playlists.get(0)));
        final ListView options = ((UserPlaylistInfoActivity) info).getListView();
        final OptionsAdapter adapter = (OptionsAdapter) options.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getType() == 7) {
                options.performItemClick(null, i, i);
            }
        }
        deliverCommands();
        awaitDownloads();
    }

    @Test
    public void savesAPlaylistForOfflineUse() throws Exception {
        saveForOffline(store.addPlaylist("ann", "Road Trip", 1001, 1002));

        assertArrayEquals(encoded(1001), read(offlineFile(1001, ".dat")));
        assertArrayEquals(encoded(1002), read(offlineFile(1002, ".dat")));
        assertEquals(2, store.received("markSongDownloadedFromServer").size());
        final OfflineActivity offline = (OfflineActivity) Screens.start(new Intent(app, OfflineActivity.class));
        final String shown = Screens.text(offline);
        assertTrue(shown, shown.contains(store.songs.get(1001L).name));
        assertTrue(shown, shown.contains(store.songs.get(1002L).name));
    }
}
