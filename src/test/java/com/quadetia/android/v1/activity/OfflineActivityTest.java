/*
 * Exercises the screen that lists songs saved on the device, with OfflineRig supplying the app
 * context and stub store, and Screens starting and tapping activities. saveOffline puts songs on
 * the device either before a screen opens or while it is open. The tests read the list back by
 * building Songs from the adapter's cursor with SongFactory. The first test chains
 * OfflineActivity, a QueueService run from the intent the screen sent and then SyncService, and it
 * counts the requests the store received to tell which calls went out. The other tests cover
 * removal in edit mode, the empty notice and a sort order kept across starts.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.offline.OfflineRig;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.v1.view.SongView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Store;

public class OfflineActivityTest extends AppTestCase {

    private OfflineRig rig;
    private Store store;

    @Before
    public void signIn() throws Exception {
        // Each test gets a fresh rig, and store is taken from it so the assertions read the same
        // stub server the rig saved songs to.
        rig = new OfflineRig();
        store = rig.store;
    }

    /** Offline, Play All plays the saved files; back online, the next start reports the plays. */
    @Test
    public void offlineSongsPlayOfflineAndTheirPlaysAreSentOnceOnline() throws Exception {
        rig.saveOffline(1001, 1002);
        // The stream-key count is taken after saving, so the later equality shows that offline
        // playback asked for no new keys.
        final int keys = store.received("songGetStreamKeys").size();
        ApplicationState.getInstance().switchOffline(true);

        Screens.click(Screens.start(new Intent(rig.app, OfflineActivity.class)), R.id.play_all_button);
        final PlaybackRig playback = new PlaybackRig();
        // Play All only sends a start intent, and Robolectric does not run started services by
        // itself, so the test hands that intent to a PlaybackRig.
        final QueueService queue = playback.start(shadowOf(rig.app).getNextStartedService());
        assertEquals(State.PLAYING, queue.getPlayerState());
        assertEquals(2, queue.getQueue().size());
        final long first = queue.getCurrentQueueSong().getSong().songId;
        // The bytes served for the current song must equal that song's stored bytes.
        assertArrayEquals(store.songs.get(first).bytes, PlaybackRig.fetch(store, PlaybackRig.dataSource(queue)));
        // After a full song's length of playback, the player must still report PLAYING.
        playback.play(PlaybackRig.SONG_MILLIS);
        assertEquals(State.PLAYING, queue.getPlayerState());
        assertEquals(keys, store.received("songGetStreamKeys").size());
        assertTrue(store.received("recordOfflineSongPlaysEx").isEmpty());

        ApplicationState.getInstance().switchOffline(false);
        // After going back online the app is launched again; the loop then looks through
        // playback.otherStarts for a SyncService intent and runs that service by hand.
        Screens.launch();
        playback.idle();
        for (Intent started : playback.otherStarts) {
            if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
            }
        }
        // The first play in the first report must be the song played first, marked completed
        // because it ran for its full length.
        final JSONObject play = store.received("recordOfflineSongPlaysEx").get(0).getJSONArray("offlinePlays").getJSONObject(0);
        assertEquals(first, play.getLong("songID"));
        assertTrue(play.getBoolean("isCompleted"));
    }

    /** In edit mode, a row's remove button takes the song off the device and the list. */
    @Test
    public void aSongIsRemoved() throws Exception {
        rig.saveOffline(1001, 1002);
        // Edit mode is switched on before the rows are built, so each row carries a remove button.
        final OfflineActivity offline = (OfflineActivity) Screens.click(
                Screens.start(new Intent(rig.app, OfflineActivity.class)), R.id.edit_button);
        final ListView list = offline.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, and the row for song
            // 1001 is clicked.
            final SongView row = (SongView) list.getAdapter().getView(i, null, list);
            if (row.getSong().songId == 1001) {
                row.findViewById(R.id.song_remove_button).performClick();
            }
        }
        // Removal is checked only after deliverCommands runs what the click queued.
        rig.deliverCommands();

        // The .dat file for 1001 is gone while the one for 1002 stays, so removal touches only the
        // chosen song.
        assertFalse(OfflineRig.offlineFile(1001, ".dat").exists());
        assertTrue(OfflineRig.offlineFile(1002, ".dat").exists());
        assertEquals(1, list.getAdapter().getCount());
        // The remaining cursor row is read back as a Song to confirm it is 1002.
        assertEquals(1002, ((Song) new SongFactory().buildAll(((CursorAdapter) list.getAdapter()).getCursor()).get(0)).songId);
    }

    /** A song saved while the screen lists none takes the empty notice away. */
    @Test
    public void aSongSavedWhileTheListIsEmptyIsShownWithoutTheEmptyNotice() throws Exception {
        final OfflineActivity offline = (OfflineActivity) Screens.start(new Intent(rig.app, OfflineActivity.class));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.empty_view).getVisibility());

        // Saving while the screen is open must refresh the list without reopening the screen.
        rig.saveOffline(1001);
        assertEquals(1, offline.getListAdapter().getCount());
        assertEquals(View.GONE, offline.findViewById(R.id.empty_view).getVisibility());
    }

    /** The list sorts by artist or by song name, and keeps the choice. */
    @Test
    public void theListSorts() throws Exception {
        rig.saveOffline(1001, 1017);
        final Activity offline = Screens.start(new Intent(rig.app, OfflineActivity.class));
        // Artist and song-name sorts give opposite orders here, and a new start still shows the
        // song-name order, so the last choice persists.
        assertEquals("[Late Set, First Light]", names(Screens.click(offline, R.id.artist_sort_button)));
        assertEquals("[First Light, Late Set]", names(Screens.click(offline, R.id.song_sort_button)));
        assertEquals("[First Light, Late Set]", names(Screens.start(new Intent(rig.app, OfflineActivity.class))));
    }

    /**
     * Returns the song names in list order from the adapter's cursor, formatted by List.toString,
     * e.g. "[First Light, Late Set]".
     */
    private static String names(Activity offline) {
        final List<String> names = new ArrayList<String>();
        for (Song song : new SongFactory().buildAll(((CursorAdapter) ((OfflineActivity) offline).getListAdapter()).getCursor())) {
            names.add(song.songName);
        }
        return names.toString();
    }
}
