package com.quadetia.android.v1.queue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.v1.model.SongFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

/**
 * Runs QueueService as the platform does for the tests: starts it with the intents that screens
 * send, delivers the start commands the app sends it, binds screens to it, and moves the clock on
 * while the players' thread keeps up. Songs play for SONG_MILLIS in Robolectric's media player.
 */
public final class PlaybackRig {

    public static final int SONG_MILLIS = 40000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<QueueService> controller;
    /** The start intents the app sent to its other services, in order. */
    public final ArrayList<Intent> otherStarts = new ArrayList<Intent>();
    private int startId;

    public PlaybackRig() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
    }

    /** A song of the stand-in's catalogue, as the app builds it from the API. */
    public static Song song(Store store, long id) throws Exception {
        final Store.Song s = store.songs.get(id);
        return new SongFactory().build(new JSONObject().put("songID", s.id).put("songName", s.name)
                .put("artistID", s.album.artist.id).put("artistName", s.album.artist.name)
                .put("albumID", s.album.id).put("albumName", s.album.name)
                .put("coverArtFilename", s.album.cover).put("isLowBitrateAvailable", true).put("flags", 0));
    }

    /** The first n songs of the stand-in's catalogue, as the app builds them from the API. */
    public static ArrayList<Song> songs(Store store, int n) throws Exception {
        final ArrayList<Song> songs = new ArrayList<Song>();
        for (Store.Song s : store.songs.values()) {
            if (songs.size() < n) {
                songs.add(song(store, s.id));
            }
        }
        return songs;
    }

    /** A start intent as the screens send it. */
    public static Intent command(String command) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueueService.class);
        intent.setAction(QueueService.SERVICECMD);
        intent.putExtra(QueueService.CMDNAME, command);
        return intent;
    }

    /** Starts the service (creating it first if need be) and lets it work. */
    public QueueService start(Intent intent) throws Exception {
        if (controller == null) {
            controller = Robolectric.buildService(QueueService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, QueueService.class), controller.get().onBind(intent));
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
        return controller.get();
    }

    /** Destroys the service, as the platform does once it has stopped. */
    public void destroy() {
        controller.destroy();
        controller = null;
    }

    /** Runs what is due on the main looper and the players' thread, delivering start commands. */
    public void idle() throws Exception {
        final Field field = AsyncPlayer.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        final Looper players = ((HandlerThread) field.get(null)).getLooper();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(players).idle();
            Intent started;
            while (controller != null && (started = shadowOf(app).getNextStartedService()) != null) {
                if (QueueService.class.getName().equals(started.getComponent().getClassName())) {
                    controller.withIntent(started).startCommand(0, ++startId);
                } else {
                    otherStarts.add(started);
                }
            }
        }
    }

    /** The looper of the players' thread, which a test may pause to keep queued work waiting. */
    public static Looper players() throws Exception {
        final Field field = AsyncPlayer.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        return ((HandlerThread) field.get(null)).getLooper();
    }

    /** The address that the current player gave its MediaPlayer. */
    public static String dataSource(QueueService service) throws Exception {
        final Field player = QueueService.class.getDeclaredField("currentPlayer");
        player.setAccessible(true);
        return dataSource((AsyncPlayer) player.get(service));
    }

    /** The address that the player gave its MediaPlayer. */
    public static String dataSource(AsyncPlayer player) throws Exception {
        final Field mp = AsyncPlayer.class.getDeclaredField("mp");
        mp.setAccessible(true);
        final MediaPlayer mediaPlayer = (MediaPlayer) mp.get(player);
        final Field address = mediaPlayer.getClass().getDeclaredField("dataSourceAddress");
        address.setAccessible(true);
        if (!DataSource.toDataSource((String) address.get(mediaPlayer)).equals(shadowOf(mediaPlayer).getDataSource())) {
            throw new AssertionError("MediaPlayer was given another source");
        }
        return (String) address.get(mediaPlayer);
    }

    /**
     * Reads the whole stream at the address, as MediaPlayer does, and waits for the song cache's
     * worker to report the download to the stand-in.
     */
    public static byte[] fetch(Store store, String address) throws Exception {
        final int reported = store.received("markSongDownloadedFromServer").size();
        final InputStream in = new URL(address).openStream();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        for (int i = 0; i < 100 && store.received("markSongDownloadedFromServer").size() == reported; i++) {
            Thread.sleep(50);
        }
        return bytes.toByteArray();
    }

    /** Moves the clock on in the half-second steps of the players' polls. */
    public void play(long millis) throws Exception {
        for (long played = 0; played < millis; played += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            idle();
        }
    }
}
