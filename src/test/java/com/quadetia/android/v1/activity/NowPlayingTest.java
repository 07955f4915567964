/*
 * Drives the NowPlaying screen under Robolectric against a QueueService that PlaybackRig starts
 * with a three-song play command, for a subscribed, signed-in user on a freshly reset stub server.
 * Each test opens the screen through open and taps through click, and both helpers idle the rig
 * afterwards so posted work settles before any assertion. Most checks read both the service and
 * the views, so a tap must change the player and the screen must show the change. The tests cover
 * the transport buttons, shuffle, repeat, seeking and the notice dialogs that intent extras bring
 * up.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class NowPlayingTest extends AppTestCase {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rig and its own
     * started service.
     */
    private final PlaybackRig rig = new PlaybackRig();
    private Store store;
    private List<Song> songs;
    private QueueService service;

    /** A subscriber plays three songs from a list, and the screen that the list opens shows them. */
    @Before
    public void playAList() throws Exception {
        // The reset comes first so users, subscriptions and songs left by earlier tests are gone
        // before the account is added.
        store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
        // The tests compare the screen and the queue against these entries by index: 0 is the
        // opening song and 1 is the one next skips to.
        songs = PlaybackRig.songs(store, 3);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 3));
        // The started service is kept so the tests can read player state, shuffle, repeat mode and
        // position directly instead of only through views.
        service = rig.start(play);
    }

    private NowPlaying open(Intent intent) throws Exception {
        // setClass fills in the component, so callers can pass a bare Intent that carries only
        // extras.
        intent.setClass(RuntimeEnvironment.getApplication(), NowPlaying.class);
        // setup() takes the activity through create, start and resume, so its views and any dialog
        // exist when this returns.
        final NowPlaying screen = Robolectric.buildActivity(NowPlaying.class, intent).setup().get();
        // Idling here lets work posted by the screen or the service run before the caller asserts.
        rig.idle();
        return screen;
    }

    private void click(NowPlaying screen, int id) throws Exception {
        // performClick runs the listener at once; the idle after it flushes whatever that listener
        // posted.
        screen.findViewById(id).performClick();
        rig.idle();
    }

    private static String text(NowPlaying screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSongAndItsButtonsDriveTheQueue() throws Exception {
        // songExtra gives the screen the song it opens on, here the first of the three queued.
        final NowPlaying screen = open(new Intent().putExtra("songExtra", songs.get(0)));
        assertEquals(songs.get(0).songName, text(screen, R.id.now_playing_song_name));
        assertEquals(songs.get(0).artistName, text(screen, R.id.now_playing_artist_name));

        // Pause must both stop the player and reveal the play button; pressing play then hides
        // that button again with GONE.
        click(screen, R.id.queue_pause_button);
        assertEquals(State.PAUSED, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.queue_play_button).getVisibility());
        click(screen, R.id.queue_play_button);
        assertEquals(State.PLAYING, service.getPlayerState());
        assertEquals(View.GONE, screen.findViewById(R.id.queue_play_button).getVisibility());

        click(screen, R.id.queue_next_button);
        // rig.play(2000) runs playback before the checks, so they see the queue after the skip has
        // taken effect.
        rig.play(2000);
        assertEquals(State.PLAYING, service.getPlayerState());
        assertEquals(songs.get(1).songName, text(screen, R.id.now_playing_song_name));
        click(screen, R.id.queue_prev_button);
        rig.play(2000);
        assertEquals(songs.get(0).songName, text(screen, R.id.now_playing_song_name));
        // The service's current song must match as well, not just the label on screen.
        assertEquals(songs.get(0), service.getCurrentQueueSong().getSong());
    }

    @Test
    public void shuffleRepeatAndSeek() throws Exception {
        final NowPlaying screen = open(new Intent());
        // Shuffle is a toggle; once it is on, the button's label becomes the disable-shuffle text.
        click(screen, R.id.shuffle_button);
        assertTrue(service.isShuffleOn());
        assertEquals(screen.getString(R.string.queue_button_disable_shuffle), text(screen, R.id.shuffle_button));

        // Menu item 1 sets repeat: one click moves the mode to ALL, stores the string ALL under
        // the repeat preference key and shows the repeat-all toast.
        shadowOf(screen).clickMenuItem(1);
        assertEquals(QueueService.RepeatMode.ALL, service.getRepeatMode());
        assertEquals("ALL", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(screen.getString(R.string.prefs_repeat_mode), null));
        assertEquals(screen.getString(R.string.toast_repeat_all), ShadowToast.getTextOfLatestToast());

        // the player seeks within what has been buffered: MediaPlayer reads the whole stream
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // fetch reads the current stream from the store, and the StatFs stats registered above
        // report free space on external storage.
        PlaybackRig.fetch(store, PlaybackRig.dataSource(service));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener comes from the shadow so the test can replay a drag: start tracking, set
        // progress, stop tracking.
        final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // The expected SONG_MILLIS / 2 means progress 50 lands at half the song, e.g. 30000 ms for
        // a 60000 ms song.
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(PlaybackRig.SONG_MILLIS / 2, service.getCurrentPosition());
    }

    @Test
    public void noticesOpenTheirDialogs() throws Exception {
        // Each notice opens in a screen of its own, and getLatestAlertDialog reads the dialog
        // shown last.
        final NowPlaying expired = open(new Intent().putExtra("trialExpired", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_trial_expired_title),
                shadowOf(dialog).getTitle().toString());
        // The trial-expired dialog's neutral button leads to Home.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        rig.idle();
        assertEquals(Home.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());

        final NowPlaying screen = open(new Intent().putExtra("subExpired", true));
        // For an expired subscription, the dialog's positive button leads to
        // PaymentSelectActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.idle();
        assertEquals(PaymentSelectActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The queue-end notice is checked by its message rather than by its title.
        open(new Intent().putExtra("queueEnd", true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.queue_end_connected_without_cached_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
