/*
 * Tests the SettingsCache preference screen for the song and album-art caches. mountCard reports a
 * mounted card with registered StatFs figures before each test, open starts the screen, and
 * chooseSize opens a size preference, moves its slider and confirms. waitForSummary polls the main
 * looper until the caches' worker threads update a preference summary. One test checks that every
 * choice lands in the preferences the caches read; the other caches a song through PlaybackRig and
 * clears it from the screen.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.util.StringUtil;
import com.quadetia.android.lib.util.image.ImageCache;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;
import stubserver.Store;

public class SettingsCacheTest extends AppTestCase {

    private SettingsCache screen;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's registerStats takes block count, free blocks and available blocks; here
        // all three are 100000 for the card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    private void open() {
        screen = (SettingsCache) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SettingsCache.class));
    }

    /** Waits for the caches' worker threads to answer the screen. */
    private void waitForSummary(String key, String summary) throws Exception {
        final Preference preference = screen.findPreference(key);
        // Tries up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
        // round. String.valueOf turns a null summary into "null", so the compare never throws.
        for (int i = 0; i < 500 && !summary.equals(String.valueOf(preference.getSummary())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the summary never matched, this reports the last one seen.
        assertEquals(summary, String.valueOf(preference.getSummary()));
    }

    /**
     * Depth-first search for the first SeekBar under the view; non-ViewGroup views end the loop at
     * once, and null means none was found.
     */
    private static SeekBar slider(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final SeekBar found = slider(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the size preference, moves its slider and presses OK. */
    private void chooseSize(String key, int step) {
        SettingsTest.click(screen, key);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        slider(dialog.getWindow().getDecorView()).setProgress(step);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void eachChoiceIsStoredWhereTheCachesReadIt() {
        open();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // The minimum comes from CachingDataSource itself, so the expected sizes follow it.
        final long songMinimum = CachingDataSource.minimumCacheSize(screen, new DBOpenHelper());

        chooseSize("song_cache_size_pref", 3);
        // Slider step 3 stores 4 times the song minimum and step 1 stores 2 times the art minimum,
        // so at these steps the size is step + 1 times the minimum.
        assertEquals(4 * songMinimum, prefs.getLong(screen.getString(R.string.prefs_song_cache_max_bytes), 0));
        assertEquals(4 * songMinimum, CachingDataSource.getCacheMaxBytes(screen, new DBOpenHelper()));
        chooseSize("art_cache_size_pref", 1);
        assertEquals(2 * ImageCache.CACHE_SD_MINIMUM_BYTES, prefs.getLong(screen.getString(R.string.prefs_art_cache_max_bytes), 0));

        SettingsTest.click(screen, screen.getString(R.string.prefs_is_song_cache_enabled));
        // Read with default true, so a missing key fails the assert; the click turned the enabled
        // checkbox off.
        assertFalse(prefs.getBoolean(screen.getString(R.string.prefs_is_song_cache_enabled), true));
        assertFalse(CachingDataSource.isCacheEnabled(screen, new DBOpenHelper()));
        SettingsTest.click(screen, screen.getString(R.string.prefs_is_art_cache_enabled));
        assertFalse(prefs.getBoolean(screen.getString(R.string.prefs_is_art_cache_enabled), true));
    }

    @Test
    public void clearingTheSongCacheEmptiesIt() throws Exception {
        final Store store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
        final PlaybackRig rig = new PlaybackRig();
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putExtra("songExtra", PlaybackRig.songs(store, 1).get(0));
        // Reading the song through the player's data source writes it to the song cache.
        PlaybackRig.fetch(store, PlaybackRig.dataSource(rig.start(play)));
        assertEquals(1, CachingDataSource.getCachedSongIds(RuntimeEnvironment.getApplication(), new DBOpenHelper()).size());

        // The cached file lives under the app's external files directory in cache/player; one
        // cached song gives one file.
        final File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quadetia.android.v1/files/cache/player");
        assertEquals(1, dir.list().length);
        open();
        final long cached = store.songs.values().iterator().next().bytes.length;
        // The summary must show the cached bytes, equal to the song's byte length, formatted by
        // StringUtil.formatBytes.
        waitForSummary("clear_song_cache", screen.getString(R.string.settings_clear_song_cache_summary, StringUtil.formatBytes(cached)));
        SettingsTest.click(screen, "clear_song_cache");
        // Confirms the clear dialog.
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        waitForSummary("clear_song_cache", screen.getString(R.string.settings_clear_song_cache_summary, StringUtil.formatBytes(0)));
        // With the cache empty, the clear preference is disabled, the cached id list is empty and
        // the directory holds no files.
        assertFalse(screen.findPreference("clear_song_cache").isEnabled());
        assertTrue(CachingDataSource.getCachedSongIds(screen, new DBOpenHelper()).isEmpty());
        assertEquals(0, dir.list().length);
    }
}
