/*
 * Drives DownloadService through the app's own paths and inspects the results. Each test gets a
 * new OfflineRig, with subscriber "ann" signed in, the card mounted and AsyncTasks run inline.
 * Tests save playlists offline through the screens, deliver boot and mount broadcasts, send alarms
 * and menu picks, then call deliverCommands to run the service on the intents sent to it. Checks
 * look at the offline .dat and .part files, compared with rig.encoded bytes, at the offline
 * database, and at the API calls the stub server recorded.
 */
package com.quadetia.android.v1.offline;

import static com.quadetia.android.v1.offline.OfflineRig.offlineFile;
import static com.quadetia.android.v1.offline.OfflineRig.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.R;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.activity.OfflineActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class DownloadServiceTest extends AppTestCase {

    private OfflineRig rig;

    @Before
    public void signIn() throws Exception {
        rig = new OfflineRig();
    }

    @Test
    public void savesAPlaylistForOfflineUse() throws Exception {
        // saveOffline goes through the screens, runs the service and waits until both downloads
        // have ended. It returns Home, whose offline button opens the screen whose text is
        // checked.
        final Activity home = rig.saveOffline(1001, 1002);

        assertArrayEquals(rig.encoded(1001), read(offlineFile(1001, ".dat")));
        assertArrayEquals(rig.encoded(1002), read(offlineFile(1002, ".dat")));
        // Each finished song is reported to the server once, so two songs give two reports.
        assertEquals(2, rig.store.received("markSongDownloadedFromServer").size());
        Screens.click(home, R.id.offline_button);
        final String shown = Screens.text(Screens.next());
        assertTrue(shown, shown.contains("First Light"));
        assertTrue(shown, shown.contains("Mile Marker"));
    }

    /**
     * Paused while both songs are half-way through their streams (the stand-in holds them there),
     * the downloads stop and wait as resumable; resumed, they finish.
     */
    @Test
    public void downloadsPauseAndResume() throws Exception {
        rig.saveForOffline(rig.store.addPlaylist("ann", "Road Trip", 1001, 1002));
        // Streams are held before the commands run, and awaitHeldStreams(2) blocks until both
        // downloads sit mid-stream. This way the pause arrives while both are still in progress.
        rig.store.holdStreams();
        rig.deliverCommands();
        rig.store.awaitHeldStreams(2);
        final OfflineActivity offline = (OfflineActivity) Screens.start(new Intent(rig.app, OfflineActivity.class));
        // Picking the menu item only sends a command. deliverCommands is what makes
        // DownloadService act on it.
        OfflineRig.pickMenu(offline, R.string.pause_all_downloads);
        rig.deliverCommands();
        // The streams are released only after the pause has been delivered. Paused downloads must
        // then leave no .dat file and count as two inactive downloads.
        rig.store.releaseStreams();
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
        // The boot broadcast goes to the app's matching receivers. The commands they send are then
        // run, and this is expected to set the weekly alarm found below.
        rig.receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        rig.deliverCommands();
        // The subscription ends only after the alarm is set, so it is the alarm's check that finds
        // it ended.
        rig.store.endSubscription("ann");

        weeklyAccountCheck().send();
        rig.deliverCommands();
        assertFalse(offlineFile(1001, ".dat").exists());
        assertFalse(offlineFile(1002, ".dat").exists());
        assertEquals(0, OfflineDatabaseHelper.getOfflineSongs(0).getCount());
    }

    /**
     * Returns the PendingIntent of the first scheduled alarm that repeats every
     * DateUtils.WEEK_IN_MILLIS. It fails with an AssertionError if no alarm has that interval.
     */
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
        // Song 1002 is taken down after both songs were saved, so only the startup check run on
        // mount can find it.
        rig.store.takeDown(1002);

        mountCard();
        assertTrue(offlineFile(1001, ".dat").exists());
        assertFalse(offlineFile(1002, ".dat").exists());
        final String shown = Screens.text(Screens.start(new Intent(rig.app, OfflineActivity.class)));
        assertTrue(shown, shown.contains("First Light"));
        assertFalse(shown, shown.contains("Mile Marker"));
        assertTrue(shown, shown.contains(rig.app.getString(R.string.offline_songs_takedown_message)));
    }

    /**
     * Sends the media-mounted broadcast for the external storage directory, runs the commands it
     * caused, and waits for downloads the startup check may start.
     */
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
        // The file is placed where the older layout kept it, under Quadetia/.offline, and no
        // database row is written for it. The song name shown later can only come from details
        // restored from the server.
        OfflineRig.write(new File(Environment.getExternalStorageDirectory(), "Quadetia/.offline/1003.dat"), rig.encoded(1003));

        mountCard();
        assertArrayEquals(rig.encoded(1003), read(offlineFile(1003, ".dat")));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Quadetia").exists());
        final String shown = Screens.text(Screens.start(new Intent(rig.app, OfflineActivity.class)));
        assertTrue(shown, shown.contains("Engine Hum"));
    }

    /** A user in a trial keeps the offline songs when the account check finds no subscription. */
    @Test
    public void theAccountCheckKeepsTheSongsOfAUserInTrial() throws Exception {
        rig.saveOffline(1001);
        rig.store.endSubscription("ann");
        // The trial is started through the API before the check, and it runs inline because of the
        // rig's executor.
        new APIRequestHandler<StartTrial.Result>().execute(rig.app, new StartTrial(TrialModel.getInstance(rig.app)));

        // The account check is started directly, without boot or alarm. One subscription query is
        // expected, and the file and its database row must survive it.
        rig.app.startService(new Intent(rig.app, DownloadService.class)
                .putExtra(DownloadService.EXTRA_CMD, DownloadService.CMD_CHECK_ACCOUNT_STATUS));
        rig.deliverCommands();
        assertEquals(1, rig.store.received("userGetSubscriptionInfo").size());
        assertTrue(offlineFile(1001, ".dat").exists());
        assertTrue(OfflineDatabaseHelper.hasOfflineSongs());
    }

    /** A download resumes from the bytes its .part file holds. */
    @Test
    public void aDownloadResumesFromItsPartFile() throws Exception {
        // The .part file holds the first 1000 encoded bytes. A complete .dat equal to the full
        // encoding, with the .part gone, means the download went on from there.
        OfflineRig.write(offlineFile(1001, ".part"), Arrays.copyOf(rig.encoded(1001), 1000));

        rig.saveOffline(1001);
        assertArrayEquals(rig.encoded(1001), read(offlineFile(1001, ".dat")));
        assertFalse(offlineFile(1001, ".part").exists());
    }

    /**
     * A download whose every try fails (a .part as long as the song: the stand-in refuses the
     * range) is a failure, to be resumed, not an offline song.
     */
    @Test
    public void aDownloadWhoseLastTryFailsIsNotOffline() throws Exception {
        // The .part file is already as long as the whole song. The expected four stream-key
        // requests count one for each try made before the download is given up.
        OfflineRig.write(offlineFile(1001, ".part"), rig.encoded(1001));

        rig.saveOffline(1001);
        assertEquals(4, rig.store.received("songGetStreamKeys").size());
        assertFalse(offlineFile(1001, ".dat").exists());
        assertFalse(OfflineDatabaseHelper.hasOfflineSongs());
        // The failed download stays as one inactive download, and it is neither listed offline nor
        // reported as downloaded.
        assertEquals(1, Song.getNumInactiveDownloads());
        assertTrue(rig.store.received("markSongDownloadedFromServer").isEmpty());
    }

    /**
     * The takedown check runs at most every 44 hours. Files with no file id (here restored by the
     * startup check) are checked by their hash: a song taken down is removed, the other keeps its
     * file and gets its file id.
     */
    @Test
    public void theTakedownCheckFindsFilesWithoutFileIdByTheirHash() throws Exception {
        // Two .dat files are written with no database rows, so the startup check on the first
        // mount restores them without file ids.
        OfflineRig.write(offlineFile(1003, ".dat"), rig.encoded(1003));
        OfflineRig.write(offlineFile(1004, ".dat"), rig.encoded(1004));
        // A check time of now keeps the first mount from running the takedown check. Song 1003 is
        // taken down only after that mount.
        lastTakedownCheck(System.currentTimeMillis());
        mountCard();
        rig.store.takeDown(1003);

        // 45 hours ago is past the 44-hour spacing, so this mount runs the takedown check. Its
        // first hash lookup is expected to carry both files' hashes.
        lastTakedownCheck(System.currentTimeMillis() - 45 * DateUtils.HOUR_IN_MILLIS);
        mountCard();
        assertEquals(2, rig.store.received("getFileIDsFromMD5Hashes").get(0).getJSONArray("md5Hashes").length());
        assertFalse(offlineFile(1003, ".dat").exists());
        assertTrue(offlineFile(1004, ".dat").exists());
        // Queries the table directly: the single row left must be 1004, and its fileId must be the
        // one the stub server has for that song.
        final Cursor row = new DBOpenHelper().getDBConnection().rawQuery("SELECT songId, fileId FROM offline_songs", null);
        assertTrue(row.moveToFirst());
        assertEquals(1004, row.getLong(0));
        assertEquals(rig.store.songs.get(1004L).fileId, row.getLong(1));
        assertFalse(row.moveToNext());
        row.close();
    }

    /**
     * Writes the time into the app's preference file under the key the app uses. commit() writes
     * it before the next mount reads it.
     */
    private void lastTakedownCheck(long time) {
        rig.app.getSharedPreferences(rig.app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putLong(rig.app.getString(R.string.prefs_last_takedown_check_time), time).commit();
    }
}
