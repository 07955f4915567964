package com.quadetia.android.v1.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Option;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.PlaylistView;
import com.quadetia.android.v1.util.scheduler.TaskScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Runs the offline jobs for the tests as the user and the platform do: a subscriber "ann" signed
 * in with a mounted card, AsyncTasks run where they are started, playlists saved from their info screen, DownloadService started with
 * the commands the app sends it, and the downloads let run to their end.
 */
public final class OfflineRig {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Store store;
    private ServiceController<DownloadService> service;
    private int startId;

    public OfflineRig() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs DownloadService on the commands the app sent it. */
    public void deliverCommands() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Lets the downloads run until none is left and the download threads are idle. */
    public void awaitDownloads() throws Exception {
        for (int i = 0; i < 1200 && (Song.getNumActiveDownloads() > 0 || isDownloading()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isDownloading() throws Exception {
        final Field manager = DownloadService.class.getDeclaredField("downloadManager");
        manager.setAccessible(true);
        final Field scheduler = DownloadManager.class.getDeclaredField("downloadScheduler");
        scheduler.setAccessible(true);
        return manager.get(null) != null
                && ((TaskScheduler) scheduler.get(manager.get(null))).getState() == TaskScheduler.State.RUNNING;
    }

    /** Hands the broadcast to the app's receivers that the manifest matches with it. */
    public void receive(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
    }

    /**
     * From the app's start, opens ann's playlist from My Playlists and picks its info screen's
     * option to save it offline. Returns Home.
     */
    public Activity saveForOffline(Store.Playlist held) throws Exception {
        final Activity home = Screens.click(Screens.launch(), R.id.terms_continue_button);
        Screens.runStarted(SyncService.class);
        Screens.click(home, R.id.playlists_button);
        final ListActivity playlists = (ListActivity) Screens.next();
        for (int i = 0; i < playlists.getListAdapter().getCount(); i++) {
            final View row = playlists.getListAdapter().getView(i, null, playlists.getListView());
            if (((PlaylistView) row).getPlaylist().getPlaylistId() == held.id) {
                playlists.getListView().performItemClick(row, i, i);
            }
        }
        final ListActivity info = (ListActivity) Screens.next();
        for (int i = 0; i < info.getListAdapter().getCount(); i++) {
            if (((Option) info.getListAdapter().getItem(i)).getText().equals(info.getString(R.string.add_all_songs_to_offline))) {
                info.getListView().performItemClick(null, i, i);
            }
        }
        return home;
    }

    /** Saves a playlist of these songs offline and lets the downloads end. Returns Home. */
    public Activity saveOffline(long... songIds) throws Exception {
        final Activity home = saveForOffline(store.addPlaylist("ann", "Road Trip", songIds));
        deliverCommands();
        awaitDownloads();
        return home;
    }

    /** Picks the item of the screen's options menu that has this title. */
    public static void pickMenu(Activity activity, int title) {
        final Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    public static File offlineFile(long songId, String extension) {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quadetia.android.v1/files/offline/" + songId + extension);
    }

    public static byte[] read(File file) throws Exception {
        final byte[] bytes = new byte[(int) file.length()];
        final FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return bytes;
    }

    public static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** The song's bytes as the app keeps them: each byte xor 0x25. */
    public byte[] encoded(long songId) {
        final byte[] bytes = store.songs.get(songId).bytes.clone();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x25;
        }
        return bytes;
    }
}
