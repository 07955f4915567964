/*
 * Tests QueueService end to end through PlaybackRig. Before each test, a reset stub server holds
 * subscriber "ann", who is signed in. Tests start the service with intents built as the screens
 * build them, and rig.play moves the main looper's clock in half-second steps while the players'
 * thread keeps up. Assertions read the player state, the queue, notifications and broadcasts, and
 * the API calls the stub server recorded. Some tests pause the players' looper and call
 * onStartCommand directly, so commands queue up in a chosen order before any of them run.
 */
package com.quadetia.android.v1.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.offline.OfflineRig;
import com.quadetia.android.v1.player.reporter.FileReporter;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class QueueServiceTest extends AppTestCase {

    private Store store;
    /**
     * The rig is made when the test instance is made, before signIn. Its constructor makes
     * AsyncTasks run inline and gives every media file a length of SONG_MILLIS.
     */
    private final PlaybackRig rig = new PlaybackRig();

    @Before
    public void signIn() throws Exception {
        // reset gives each test an empty recorded-request log and a new catalogue, so request
        // counts start from zero.
        store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
    }

    /**
     * Reads the first entry of the songIDs array from a recorded stream-key request.
     */
    private static long songId(JSONObject streamKeyRequest) throws Exception {
        return streamKeyRequest.getJSONArray("songIDs").getLong(0);
    }

    @Test
    public void playsASongListAndReportsEachPlay() throws Exception {
        final List<Song> songs = PlaybackRig.songs(store, 3);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 3));
        final QueueService service = rig.start(play);

        assertEquals(State.PLAYING, service.getPlayerState());
        assertEquals(songs.get(0).songId, songId(store.received("songGetStreamKeys").get(0)));
        // The player is given a loopback HTTP address on some port, not the server's URL, so
        // playback goes through the app's local proxy.
        assertTrue(PlaybackRig.dataSource(service).matches("http://127\\.0\\.0\\.1:\\d+/music\\.mp3"));
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(songs.get(0).songName + " by " + songs.get(0).artistName,
                notification.extras.getString(Notification.EXTRA_TITLE));

        // Playing one song's length carries playback past the end of song 0. Its over-30-seconds
        // report and its complete report must use the same stream key, and song 1 must then have
        // asked for its key and be the current song.
        rig.play(PlaybackRig.SONG_MILLIS);
        final String key = store.received("songMarkStreamKeyOver30Seconds").get(0).getString("streamKey");
        assertEquals(key, store.received("songMarkComplete").get(0).getString("streamKey"));
        assertEquals(songs.get(1).songId, songId(store.received("songGetStreamKeys").get(1)));
        assertEquals(songs.get(1), service.getCurrentQueueSong().getSong());
        assertEquals(State.PLAYING, service.getPlayerState());
    }

    /** Songs taken down between songs that play: each is skipped, however many there are. */
    @Test
    public void everySongTakenDownBetweenPlayedSongsIsSkipped() throws Exception {
        // Songs at indices 1, 3, 5 and 7 are taken down, leaving 0, 2, 4, 6 and 8. Four song
        // lengths (160000 ms) end songs 0, 2, 4 and 6 at 40, 80, 120 and 160 seconds, so song 8 is
        // current and still playing.
        final List<Song> songs = PlaybackRig.songs(store, 9);
        for (int i = 1; i < 9; i += 2) {
            store.takeDown(songs.get(i).songId);
        }
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 9));
        final QueueService service = rig.start(play);
        rig.play(4 * PlaybackRig.SONG_MILLIS);

        assertEquals(songs.get(8), service.getCurrentQueueSong().getSong());
        assertEquals(State.PLAYING, service.getPlayerState());
    }

    /** A stop that comes before the player's queued resume and start run leaves the player stopped. */
    @Test
    public void stopBeforeQueuedPlayerWorkRunsStopsThePlayer() throws Exception {
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        final QueueService service = rig.start(play);
        // With the players' looper paused, the lower-bitrate resume and the play below only queue
        // their player work. The stop is sent after them, and once the work is let run, the player
        // must end IDLE.
        shadowOf(PlaybackRig.players()).pause();
        service.onStartCommand(PlaybackRig.command(QueueService.CMDLOWER_BITRATE_IN_PLACE), 0, 0);
        service.onStartCommand(PlaybackRig.command(QueueService.CMDPLAY), 0, 0);
        service.onStartCommand(PlaybackRig.command(QueueService.CMDSTOP), 0, 0);
        rig.idle();
        assertEquals(State.IDLE, service.getPlayerState());
    }

    /**
     * A resume in place whose prepare fails is reported once, with the media player reporting calls
     * made in the wrong state as a device's does.
     */
    @Test
    public void failedResumeInPlaceIsReportedOnce() throws Exception {
        // Each new MediaPlayer emulates a device's reaction to calls made in the wrong state,
        // rather than the shadow's default.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        final Song song = PlaybackRig.songs(store, 1).get(0);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        rig.start(play);
        // The song is taken down after it started, so the resume in place cannot prepare it again.
        // Over four half-second steps, just one toast may be shown.
        store.takeDown(song.songId);
        rig.start(PlaybackRig.command(QueueService.CMDLOWER_BITRATE_IN_PLACE));
        rig.play(2000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A play still queued for the players' thread when the service is destroyed never starts. */
    @Test
    public void playQueuedAtDestroyNeverStarts() throws Exception {
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        // A widget update creates the service without playing anything. The play then sits queued
        // on the paused players' looper until the service has been destroyed.
        final QueueService service = rig.start(PlaybackRig.command(QueueService.CMDWIDGET_UPDATE));
        shadowOf(PlaybackRig.players()).pause();
        service.onStartCommand(play, 0, 0);
        rig.destroy();
        rig.idle();
        assertEquals(State.IDLE, service.getPlayerState());
        assertTrue(store.received("songGetStreamKeys").isEmpty());
    }

    @Test
    public void proxyServesTheStreamAndTheCacheKeepsIt() throws Exception {
        // Registering block counts for external storage gives the song cache free space to keep
        // the streamed song.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final Song song = PlaybackRig.songs(store, 1).get(0);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        final QueueService service = rig.start(play);

        // fetch reads the whole proxied stream and waits up to five seconds (100 × 50 ms) for the
        // download report.
        final byte[] bytes = PlaybackRig.fetch(store, PlaybackRig.dataSource(service));
        assertArrayEquals(store.songs.get(song.songId).bytes, bytes);
        assertEquals(1, store.received("markSongDownloadedFromServer").size());

        // Playing the same song again must not ask for a second stream key: the total stays one,
        // so the cached copy is used.
        rig.start(play);
        assertEquals(State.PLAYING, service.getPlayerState());
        assertEquals(1, store.received("songGetStreamKeys").size());
    }

    /** A request for a closed byte range, as a player sends when it seeks, gets those bytes alone. */
    @Test
    public void proxyServesARequestedRange() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final Song song = PlaybackRig.songs(store, 1).get(0);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        final HttpURLConnection range = (HttpURLConnection) new URL(PlaybackRig.dataSource(rig.start(play))).openConnection();
        // A request for bytes 0-99 must get 206 Partial Content with a length of 100 and exactly
        // the song's first 100 bytes.
        range.setRequestProperty("Range", "bytes=0-99");
        assertEquals(206, range.getResponseCode());
        final byte[] bytes = new byte[range.getContentLength()];
        new DataInputStream(range.getInputStream()).readFully(bytes);
        assertArrayEquals(Arrays.copyOf(store.songs.get(song.songId).bytes, 100), bytes);
        // Waits up to five seconds for the download report, without asserting that it came.
        for (int i = 0; i < 100 && store.received("markSongDownloadedFromServer").isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void queueComesBackAfterTheServiceRestarts() throws Exception {
        final List<Song> songs = PlaybackRig.songs(store, 3);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 3));
        // skipNext makes song 1 current. After three seconds of play the service is destroyed, and
        // a widget update then brings it back without playing.
        rig.start(play).skipNext();
        rig.play(3000);
        rig.destroy();

        final QueueService service = rig.start(PlaybackRig.command(QueueService.CMDWIDGET_UPDATE));
        assertTrue(service.isQueueReady());
        assertEquals(3, service.getQueue().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(songs.get(i), service.getQueue().getItemAtIndex(i).getSong());
        }
        assertEquals(songs.get(1), service.getCurrentQueueSong().getSong());
    }

    /**
     * getMode() rules what a free user's requests play: an artist's station is free radio, whose
     * songs come with their own stream keys, and a play command with nothing loaded fetches the
     * next free radio song where a subscriber would replay the queue's song on demand.
     */
    @Test
    public void freeUsersPlayRequestsTurnIntoFreeRadio() throws Exception {
        // bob has no subscription, so signing in as bob switches the app to FREE mode.
        store.addUser("bob", "secret", "bob@example.com");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "bob", "secret");
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
        final Intent station = PlaybackRig.command(QueueService.CMDSTART_NEW_STATION);
        station.putExtra("artistId", PlaybackRig.songs(store, 1).get(0).artistId);
        final QueueService service = rig.start(station);
        // Starting the station made two free-radio fetches: the song that plays and the one after
        // it.
        assertEquals(2, store.received("autoplayGetNextFreeStreamUrl").size());
        assertEquals(State.PLAYING, service.getPlayerState());

        rig.start(PlaybackRig.command(QueueService.CMDSTOP));
        rig.start(PlaybackRig.command(QueueService.CMDPLAY));
        // the new song plays, and radio fetches the one after it to keep a song ahead
        assertEquals(4, store.received("autoplayGetNextFreeStreamUrl").size());
        // After stop and play, the current song is queue item 2, the newly fetched song, rather
        // than a replay of the song played before.
        assertEquals(service.getQueue().getItemAtIndex(2), service.getCurrentQueueSong());
        assertEquals(State.PLAYING, service.getPlayerState());
        // Free radio songs come with their own stream URLs, so no stream key is ever requested.
        assertTrue(store.received("songGetStreamKeys").isEmpty());
    }

    /** The stand-in's account faults on a stream key reach the user as account notices. */
    @Test
    public void streamKeyFaultsBecomeAccountNotices() throws Exception {
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        // The subscription is ended before the play, so the stream key request fails and the
        // subscription-expired notice is sent.
        store.endSubscription("ann");
        rig.start(play);
        assertEquals(QueueService.ACTION_SUBSCRIPTION_EXPIRED, lastBroadcast());

        store.addUser("bob", "secret", "bob@example.com");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "bob", "secret");
        rig.start(play);
        assertEquals(QueueService.ACTION_TRIAL_REQUIRED, lastBroadcast());

        // the offline file's own account check refuses it before any stream key is asked for
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        offlineFile(PlaybackRig.songs(store, 1).get(0));
        final int keyRequests = store.received("songGetStreamKeys").size();
        rig.start(play);
        assertEquals(QueueService.ACTION_TRIAL_REQUIRED, lastBroadcast());
        // The request count is unchanged, so the offline path refused the play without asking for
        // a key.
        assertEquals(keyRequests, store.received("songGetStreamKeys").size());
    }

    /**
     * Marks the card as mounted and writes a 4096-byte .dat file in the offline folder, enough for
     * the app to treat the song as saved offline.
     */
    private static void offlineFile(Song song) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OfflineRig.write(OfflineRig.offlineFile(song.songId, ".dat"), new byte[4096]);
    }

    /** An offline file plays with no stream key; a play made offline is kept and sent once online. */
    @Test
    public void offlineSongsPlayIsUploadedOnceOnline() throws Exception {
        final Song song = PlaybackRig.songs(store, 1).get(0);
        offlineFile(song);
        // Plays made while switched offline are kept locally. Neither stream keys nor play uploads
        // reach the server until the app is back online.
        ApplicationState.getInstance().switchOffline(true);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        final QueueService service = rig.start(play);
        assertEquals(State.PLAYING, service.getPlayerState());
        rig.play(PlaybackRig.SONG_MILLIS);
        assertTrue(store.received("songGetStreamKeys").isEmpty());
        assertTrue(store.received("recordOfflineSongPlaysEx").isEmpty());

        ApplicationState.getInstance().switchOffline(false);
        // Uploading the saved plays sends one entry with the song, ann's user id and both flags
        // set, because the whole song played. The offline_plays table must be empty afterwards.
        FileReporter.reportSavedLocalPlays(ApplicationState.getInstance());
        final JSONObject sent = store.received("recordOfflineSongPlaysEx").get(0).getJSONArray("offlinePlays").getJSONObject(0);
        assertEquals(song.songId, sent.getLong("songID"));
        assertEquals(store.user("ann").id, sent.getLong("userID"));
        assertTrue(sent.getBoolean("over30Secs"));
        assertTrue(sent.getBoolean("isCompleted"));
        final Cursor left = new DBOpenHelper().getDBConnection().rawQuery("SELECT id FROM offline_plays", null);
        assertEquals(0, left.getCount());
        left.close();
    }

    /**
     * Walks the recorded broadcasts from newest to oldest. It returns the action of the first one
     * that starts with the trial action prefix or equals the subscription-expired action, or null
     * if none does.
     */
    private static String lastBroadcast() {
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith("com.quadetia.android.action.TRIAL_")
                    || sent.get(i).getAction().equals(QueueService.ACTION_SUBSCRIPTION_EXPIRED)) {
                return sent.get(i).getAction();
            }
        }
        return null;
    }
}
