/*
 * Checks the broadcasts the player sends to the Last.fm app once scrobbling is on.
 * turnScrobblingOn installs a package named fm.last.android in the shadow package manager, signs
 * in subscriber ann, opens the scrobble settings and switches scrobbling on. Each test drives
 * QueueService through PlaybackRig, or sends a favorite through SyncService. sent then counts
 * recorded broadcasts by action.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Store;

public class SettingsScrobbleActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaybackRig rig = new PlaybackRig();
    private Store store;
    private SettingsScrobbleActivity screen;

    /** A subscriber with the Last.fm app installed turns scrobbling on. */
    @Before
    public void turnScrobblingOn() throws Exception {
        final PackageInfo lastFm = new PackageInfo();
        lastFm.packageName = "fm.last.android";
        lastFm.applicationInfo = new ApplicationInfo();
        lastFm.applicationInfo.packageName = lastFm.packageName;
        // The package is installed before the settings screen is started.
        shadowOf(app.getPackageManager()).installPackage(lastFm);
        store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret");

        screen = (SettingsScrobbleActivity) Screens.start(new Intent(app, SettingsScrobbleActivity.class));
        SettingsTest.click(screen, "lastFmScrobbleEnabled");
        // Confirms the click stored scrobbling as enabled before any test runs.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.prefs_isLastFmScrobbleEnabled), false));
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The shadow application keeps every broadcast sent during the test, so counts are
            // cumulative.
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void whileASongPlaysEachLastFmEventGoesOutOnce() throws Exception {
        final Song song = PlaybackRig.songs(store, 1).get(0);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        final QueueService service = rig.start(play);
        assertEquals(1, sent("fm.last.android.metachanged"));
        // The latest broadcast is the one for the song that started, carrying its name under
        // "track".
        final Intent started = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(song.songName, started.getStringExtra("track"));

        rig.start(PlaybackRig.command(QueueService.CMDPAUSE));
        assertEquals(1, sent("fm.last.android.playbackpaused"));
        // Toggling out of pause resumes playback and sends metachanged again, making two.
        rig.start(PlaybackRig.command(QueueService.CMDTOGGLE_PAUSE));
        assertEquals(2, sent("fm.last.android.metachanged"));

        // Playing for SONG_MILLIS runs the song to COMPLETE: one playbackcomplete goes out and no
        // further metachanged.
        rig.play(PlaybackRig.SONG_MILLIS);
        assertEquals(State.COMPLETE, service.getPlayerState());
        assertEquals(1, sent("fm.last.android.playbackcomplete"));
        assertEquals(2, sent("fm.last.android.metachanged"));
    }

    @Test
    public void favoritingTheSongLovesItOnceLovingIsOn() throws Exception {
        final Song song = PlaybackRig.songs(store, 1).get(0);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", song);
        rig.start(play);
        // Loving is switched on only after playback has started.
        SettingsTest.click(screen, "lastFmScrobbleFavoriteEnabled");

        app.startService(new Intent(app, SyncService.class).putExtra(SyncService.CMDNAME, SyncService.CMDADD_FAVORITE)
                .putExtra("songExtra", song));
        // Running the started SyncService performs the favorite, which must send exactly one LOVE
        // broadcast.
        Screens.runStarted(SyncService.class);
        assertEquals(1, sent("fm.last.android.LOVE"));
    }
}
