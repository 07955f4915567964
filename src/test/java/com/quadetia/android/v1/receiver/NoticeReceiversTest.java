/*
 * Checks the notifications that the app's receivers post, and where each one leads, by driving
 * playback through `PlaybackRig` against a reset stub server and then reading the posted notices
 * through the Robolectric notification shadow. Each test signs in a subscribed user first, then
 * causes a fault: an ended or missing subscription, an offline queue with only one saved song, a
 * stream with repeated buffer underruns, or a failed file migration. The assertions check the
 * title and text joined by `text` and, through `target`, the component, action and extras of the
 * intent each notice opens. The stalling-stream test also follows that intent into its activity
 * and clicks the prompt.
 */
package com.quadetia.android.v1.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.activity.NowPlaying;
import com.quadetia.android.v1.activity.PlayerInterruptedActivity;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.offline.OfflineRig;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;
import stubserver.Store;

/** The notices the app's broadcasts put up: notifications and their targets. */
public class NoticeReceiversTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final PlaybackRig rig = new PlaybackRig();
    private Store store;

    @Before
    public void signIn() throws Exception {
        // Resetting the stub server before each test keeps users, subscriptions and recorded
        // requests from leaking between tests.
        store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret");
    }

    private static Intent target(Notification notification) {
        // The content intent is a PendingIntent, so the intent it wraps is read back from its
        // shadow rather than from the notification.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String text(Notification notification) {
        // Joins title and text as "title: text"; an absent extra becomes the word "null" through
        // string concatenation, so a missing title fails the comparison instead of throwing.
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void accountFaultsPutUpNoticesThatOpenTheirScreens() throws Exception {
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        // The subscription is ended after the song is fetched, so playback starts with a valid
        // song and the expiry is met when the service plays it.
        store.endSubscription("ann");
        rig.start(play);
        Notification notice = shadowOf(notifications).getNotification(3);
        assertEquals("Your subscription has expired: Touch to renew your subscription.", text(notice));
        assertEquals(NowPlaying.class.getName(), target(notice).getComponent().getClassName());
        assertTrue(target(notice).getBooleanExtra("subExpired", false));

        // A second user who is never subscribed replays the same intent; that notice replaces the
        // first under the same id, 3, and opens the sign-in screen with `startTrial` instead.
        store.addUser("bob", "secret", "bob@example.com");
        UserManager.getInstance().login(app, "bob", "secret");
        rig.start(play);
        notice = shadowOf(notifications).getNotification(3);
        assertEquals(app.getString(R.string.notif_trial_required_title) + ": "
                + app.getString(R.string.notif_trial_required_message), text(notice));
        assertEquals(LoginActivity.class.getName(), target(notice).getComponent().getClassName());
        assertTrue(target(notice).getBooleanExtra("startTrial", false));
    }

    /**
     * Offline, the queue runs out of saved songs: the notice opens Now Playing at the queue's end,
     * and it goes once the app is back online.
     */
    @Test
    public void theEndOfTheSavedSongsIsNoticedUntilTheAppIsOnline() throws Exception {
        final ArrayList<Song> songs = PlaybackRig.songs(store, 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the first of the two songs gets a saved file, and storage is mounted so it can be
        // found; once that song has played for `SONG_MILLIS`, no saved song is left.
        OfflineRig.write(OfflineRig.offlineFile(songs.get(0).songId, ".dat"), new byte[4096]);
        ApplicationState.getInstance().switchOffline(true);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", songs);
        rig.start(play);
        rig.play(PlaybackRig.SONG_MILLIS);

        // The end-of-queue notice is posted under the string resource id of its title, so that id
        // is also how it is looked up and cancelled.
        final Notification notice = shadowOf(notifications).getNotification(R.string.end_of_queue_dialog_title);
        assertEquals("End of Queue: There are no more saved songs to play in your queue.", text(notice));
        assertEquals(NowPlaying.class.getName(), target(notice).getComponent().getClassName());
        assertEquals(QueueService.SHOWS_OVER, target(notice).getAction());
        assertTrue(target(notice).getBooleanExtra("queueEnd", false));

        ApplicationState.getInstance().switchOffline(false);
        // Switching online is followed by idling the main looper so the receiver that cancels the
        // notice has run before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(R.string.end_of_queue_dialog_title));
    }

    /**
     * A stream that keeps stalling puts up the slow-connection notice; the prompt it opens lowers
     * the bitrate in place. An update notice, which once shared its id, stays up.
     */
    @Test
    public void aStallingStreamOffersALowerBitrate() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefs_high_quality_option), "always").commit();
        final ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(PlaybackRig.SONG_MILLIS, 0);
        // Schedules underruns at 2000, 5000, 8000 and 11000 ms, each 1500 ms long; the 20-second
        // play below passes all four, which is what "keeps stalling" takes here.
        for (int at = 2000; at <= 11000; at += 3000) {
            stalling.scheduleBufferUnderrunAtOffset(at, 1500);
        }
        // Every data source gets the same stalling media, including the lower-bitrate stream
        // started after the prompt.
        ShadowMediaPlayer.setMediaInfoProvider(source -> stalling);
        final Notification update = new Notification();
        // Posted before playback so the test can check that posting and clearing the
        // slow-connection notice leave it untouched.
        notifications.notify(UpdateAvailableReceiver.NOTIFICATION_ID, update);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        final QueueService service = rig.start(play);
        rig.play(20000);

        final Notification notice = shadowOf(notifications).getNotification(PlayerInterruptedNotificationReceiver.NOTIFICATION_ID);
        assertEquals("Slow connection: " + app.getString(R.string.notif_lower_bitrate_message), text(notice));
        final Intent prompt = target(notice);
        assertEquals(PlayerInterruptedActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(PlayerInterruptedActivity.class, prompt).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.play(1000);
        // Request 0 is the first stream-key fetch at start; request 1, made after the positive
        // click, must ask for the low bitrate while the player keeps playing.
        assertTrue(store.received("songGetStreamKeys").get(1).getBoolean("isLowBitrate"));
        assertEquals(State.PLAYING, service.getPlayerState());
        assertNull(shadowOf(notifications).getNotification(PlayerInterruptedNotificationReceiver.NOTIFICATION_ID));
        assertEquals(update, shadowOf(notifications).getNotification(UpdateAvailableReceiver.NOTIFICATION_ID));
    }

    /** The offline service's failed move of the old files, as it reports it. */
    @Test
    public void aFailedFileMigrationIsNoticed() throws Exception {
        // Sent ordered, with a null permission, as the offline service reports it; the failure
        // extra picks the failure notice.
        app.sendOrderedBroadcast(new Intent(DownloadService.ACTION_MIGRATION_COMPLETE)
                .putExtra(DownloadService.EXTRA_MIGRATION_FAILURE, true), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File Migration Problem: There was a problem moving files.",
                text(shadowOf(notifications).getNotification(456880)));
    }
}
