/*
 * Checks that platform and app broadcasts control a running `QueueService`: media keys, the
 * becoming-noisy and headset-unplug intents, call-state changes, Bluetooth connections, and
 * sign-out. Before each test a subscribed user starts playing three songs through `PlaybackRig`,
 * and each test then sends a broadcast, idles the rig so the receivers and the service's handlers
 * run, and checks the player state or current song. The Bluetooth test swaps in a `peekService`
 * shadow that returns the service's own binder. That way a receiver that asks for the running
 * service gets it without a real bind.
 */
package com.quadetia.android.v1.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.lib.util.ServiceIntents;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import stubserver.StubServer;
import stubserver.Store;

/** The platform's and the app's broadcasts that control a playing QueueService. */
public class PlaybackControlReceiversTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaybackRig rig = new PlaybackRig();
    private List<Song> songs;
    private QueueService service;

    /** A subscriber plays three songs. */
    @Before
    public void playAList() throws Exception {
        // Resetting the stub server and signing in again before each test gives every test a fresh
        // account, queue and player.
        final Store store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret");
        songs = PlaybackRig.songs(store, 3);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 3));
        service = rig.start(play);
        assertEquals(State.PLAYING, service.getPlayerState());
    }

    /** One press of a media key, as the platform hands it to the receiver QueueService registered. */
    private void press(int keyCode) throws Exception {
        // A press is a down event and then an up event, each sent to the media-button receiver by
        // explicit component and idled before the next, so a receiver that acts on only one of
        // them still sees both.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app, CustomMediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
            rig.idle();
        }
        // Two seconds of playback let a skip or resume settle before the caller reads the state.
        rig.play(2000);
    }

    @Test
    public void mediaKeysAndBecomingNoisyControlThePlayer() throws Exception {
        // The headset hook pauses a playing song and play/pause resumes it; next and previous then
        // move between the first two songs, and playback stays on.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(State.PAUSED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.PLAYING, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(songs.get(1), service.getCurrentQueueSong().getSong());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(songs.get(0), service.getCurrentQueueSong().getSong());
        assertEquals(State.PLAYING, service.getPlayerState());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
    }

    @Test
    public void unpluggingTheHeadsetPauses() throws Exception {
        // Sent sticky, with state 0 meaning unplugged, as the platform sends it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
    }

    @Test
    public void aCallPausesUntilItEnds() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses, going off-hook keeps the pause, and only a return to idle resumes;
        // idling the rig after each change lets the call-state handling run before the check.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        rig.idle();
        assertEquals(State.PLAYING, service.getPlayerState());
    }

    /** The platform's peekService: the binder of the running service, which has been bound. */
    @Implements(BroadcastReceiver.class)
    public static class RunningServices extends ShadowBroadcastReceiver {
        /**
         * Static because Robolectric creates the shadow instances itself; the test assigns it
         * before any broadcast that calls `peekService`.
         */
        static IBinder queueService;

        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return queueService;
        }
    }

    /** A recognised car kit's connection starts the app; losing an audio device pauses. */
    @Test
    @Config(shadows = RunningServices.class)
    public void aBondedKitStartsTheAppAndAnAudioDeviceLeavingPauses() throws Exception {
        // The binder from `onBind` is what `peekService` returns, so the Bluetooth receiver
        // reaches the playing service.
        RunningServices.queueService = service.onBind(PlaybackRig.command(QueueService.CMDPLAY));
        final BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:0A:3A:2B:3C:4D");
        shadowOf(kit).setName("LVC03G-1");
        shadowOf(kit).setBondState(BluetoothDevice.BOND_BONDED);
        final Parcel audio = Parcel.obtain();
        audio.writeInt(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        // Rewinding to position 0 makes `createFromParcel` read the hands-free class just written;
        // without it the read would start past the written int.
        audio.setDataPosition(0);
        shadowOf(kit).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(audio));

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        rig.idle();
        // The bonded kit's connection starts the sign-in activity and records the pairing, while
        // the player keeps playing; the disconnect that follows pauses it.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BluetoothReceiver.hasPairedWithWellefen(app, PreferenceManager.getDefaultSharedPreferences(app)));
        assertEquals(State.PLAYING, service.getPlayerState());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
    }

    /** Signing out empties the queue, and the car kit hears of the queue's change. */
    @Test
    public void signingOutClearsTheQueue() throws Exception {
        // Broadcasts sent during setup are cleared, so the refresh found below must have come from
        // signing out.
        shadowOf(app).clearBroadcastIntents();
        UserManager.getInstance().logout(app);
        rig.idle();
        assertEquals(0, service.getQueue().size());
        assertEquals(State.IDLE, service.getPlayerState());
        boolean refreshed = false;
        // Checks every broadcast sent since the clear; one queue-refresh action anywhere in the
        // list is enough.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= ServiceIntents.ACTION_QUEUE_REFRESH.equals(sent.getAction());
        }
        assertTrue(refreshed);
    }
}
