package com.quadetia.android.v1.offline;

import static com.quadetia.android.v1.offline.OfflineRig.offlineFile;
import static com.quadetia.android.v1.offline.OfflineRig.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.activity.OfflineActivity;
import com.quadetia.android.v1.controller.PlaylistsController;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.Store;

public class DownloadServiceTest extends AppTestCase {

    private OfflineRig rig;

    @Before
    public void signIn() throws Exception {
        rig = new OfflineRig();
    }

    @Test
    public void savesAPlaylistForOfflineUse() throws Exception {
        rig.saveOffline(1001, 1002);

        assertArrayEquals(rig.encoded(1001), read(offlineFile(1001, ".dat")));
        assertArrayEquals(rig.encoded(1002), read(offlineFile(1002, ".dat")));
        assertEquals(2, rig.store.received("markSongDownloadedFromServer").size());
        final String shown = Screens.text(Screens.start(new Intent(rig.app, OfflineActivity.class)));
        assertTrue(shown, shown.contains("First Light"));
        assertTrue(shown, shown.contains("Mile Marker"));
    }

    /**
     * Paused while both songs wait on the stand-in (its lock held here), the downloads stop and
     * wait as resumable; resumed, they finish.
     */
    @Test
    public void downloadsPauseAndResume() throws Exception {
        final Store.Playlist held = rig.store.addPlaylist("ann", "Road Trip", 1001, 1002);
        PlaylistsController.getInstance().loadUserPlaylists(rig.app, rig.store.user("ann").id);
        PlaylistsController.getInstance().loadPlaylistSongsToDB(rig.app, held.id);
        rig.saveForOffline(held);
        final OfflineActivity offline;
        synchronized (rig.store) {
            rig.deliverCommands();
            while (!offlineFile(1001, ".part").exists() || !offlineFile(1002, ".part").exists()) {
                Thread.sleep(20);
            }
            offline = (OfflineActivity) Screens.start(new Intent(rig.app, OfflineActivity.class));
            OfflineRig.pickMenu(offline, R.string.pause_all_downloads);
            rig.deliverCommands();
        }
        rig.awaitDownloads();
        assertFalse(offlineFile(1001, ".dat").exists());
        assertFalse(offlineFile(1002, ".dat").exists());
        assertEquals(2, Song.getNumInactiveDownloads());

        OfflineRig.pickMenu(offline, R.string.resume_all_downloads);
        rig.deliverCommands();
        rig.awaitDownloads();
        assertArrayEquals(rig.encoded(1001), read(offlineFile(1001, ".dat")));
        assertArrayEquals(rig.encoded(1002), read(offlineFile(1002, ".dat")));
        assertEquals(0, Song.getNumInactiveDownloads());
    }

    /** The weekly account check, set at boot, removes the songs once the subscription ended. */
    @Test
    public void theAccountCheckRemovesTheSongsOfAnEndedSubscription() throws Exception {
        rig.saveOffline(1001, 1002);
        rig.receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        rig.deliverCommands();
        rig.store.endSubscription("ann");

        weeklyAccountCheck().send();
        rig.deliverCommands();
        assertFalse(offlineFile(1001, ".dat").exists());
        assertFalse(offlineFile(1002, ".dat").exists());
        assertEquals(0, OfflineDatabaseHelper.getOfflineSongs(0).getCount());
    }

    private PendingIntent weeklyAccountCheck() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.interval == DateUtils.WEEK_IN_MILLIS) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no weekly alarm");
    }

    /** Mounting the card runs the startup check, whose takedown check removes a song taken down. */
    @Test
    public void theTakedownCheckRemovesASongTakenDown() throws Exception {
        rig.saveOffline(1001, 1002);
        rig.store.takeDown(1002);

        mountCard();
        assertTrue(offlineFile(1001, ".dat").exists());
        assertFalse(offlineFile(1002, ".dat").exists());
        final String shown = Screens.text(Screens.start(new Intent(rig.app, OfflineActivity.class)));
        assertTrue(shown, shown.contains("First Light"));
        assertFalse(shown, shown.contains("Mile Marker"));
        assertTrue(shown, shown.contains(rig.app.getString(R.string.offline_songs_takedown_message)));
    }

    private void mountCard() throws Exception {
        rig.receive(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        rig.deliverCommands();
        rig.awaitDownloads();
    }

    /**
     * The startup check moves the files an older version kept in /Quadetia/ and restores their
     * songs' details from the stand-in.
     */
    @Test
    public void theStartupCheckRestoresTheDetailsOfOfflineFiles() throws Exception {
        OfflineRig.write(new File(Environment.getExternalStorageDirectory(), "Quadetia/.offline/1003.dat"), rig.encoded(1003));

        mountCard();
        assertArrayEquals(rig.encoded(1003), read(offlineFile(1003, ".dat")));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Quadetia").exists());
        final String shown = Screens.text(Screens.start(new Intent(rig.app, OfflineActivity.class)));
        assertTrue(shown, shown.contains("Engine Hum"));
    }
}
