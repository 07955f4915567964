/*
 * Exercises the audio focus listener that playback registers. A subscriber signs in on the stub
 * server, QueueService starts playing one song, and the listener is taken from the last focus
 * request that Robolectric's AudioManager shadow recorded. Each focus change is followed by
 * rig.idle(), which runs the main looper and the players' thread and delivers start commands, so
 * the player state has settled before it is checked.
 */
package com.quadetia.android.v1.listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Store;

public class AudioFocusChangeListenerTest extends AppTestCase {

    /** A short loss pauses until the focus is back; a lasting one pauses for good. */
    @Test
    public void focusLossesPauseAndAShortOneResumes() throws Exception {
        final Store store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
        final PlaybackRig rig = new PlaybackRig();
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        final QueueService service = rig.start(play);
        // The last focus request is the one the started playback made, so its listener is the one
        // the service reacts to.
        final AudioManager.OnAudioFocusChangeListener listener = shadowOf((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss is expected to pause, and the gain that follows is expected to resume,
        // giving back PLAYING.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        rig.idle();
        assertEquals(State.PLAYING, service.getPlayerState());

        // After a lasting loss, a later gain must not resume: the player stays PAUSED.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        rig.idle();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
    }
}
