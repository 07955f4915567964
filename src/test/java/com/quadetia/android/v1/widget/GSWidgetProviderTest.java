/*
 * Creates the small, large and square widgets through Robolectric's ShadowAppWidgetManager, then
 * starts QueueService through PlaybackRig with three songs from the store. It checks that every
 * widget's song, artist and play texts follow the player. Clicks are made on different widgets, so
 * passing assertions show that each widget's buttons drive the one service. The favourite click is
 * checked through the SyncService start it queues.
 */
package com.quadetia.android.v1.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubserver.StubServer;
import stubserver.Store;

public class GSWidgetProviderTest extends AppTestCase {

    /**
     * Reads a text view of the widget's inflated view by id.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Each of the three widgets shows the song QueueService plays; their buttons pause, skip on
     * and go back, one action a press, and the large one's favourite button hands the song shown
     * to the favourites sync.
     */
    @Test
    public void widgetsShowThePlayingSongAndTheirButtonsDriveTheQueue() throws Exception {
        final Store store = StubServer.reset();
        store.addUser("ann", "secret", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret");
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        final View small = widgets.getViewFor(widgets.createWidget(GSWidgetProvider.class, R.layout.widget));
        final View large = widgets.getViewFor(widgets.createWidget(GSLargeWidgetProvider.class, R.layout.widget_large));
        final View square = widgets.getViewFor(widgets.createWidget(GSSquareWidgetProvider.class, R.layout.widget_square));
        final PlaybackRig rig = new PlaybackRig();
        // Built by a second songs() call, separately from the play list, so the assertions rely on
        // Song equality, not identity.
        final List<Song> songs = PlaybackRig.songs(store, 3);
        final Intent play = PlaybackRig.command(QueueService.CMDPLAY);
        play.putParcelableArrayListExtra("songListExtra", PlaybackRig.songs(store, 3));
        final QueueService service = rig.start(play);

        for (View widget : new View[] {small, large, square}) {
            assertEquals(songs.get(0).songName, text(widget, R.id.widget_song_name));
            assertEquals(songs.get(0).artistName, text(widget, R.id.widget_artist_name));
            // A playing queue labels the play button "Pause".
            assertEquals("Pause", text(widget, R.id.widget_play));
        }

        square.findViewById(R.id.widget_play).performClick();
        // Lets the pause command reach the service and the widgets refresh.
        rig.idle();
        assertEquals(State.PAUSED, service.getPlayerState());
        assertEquals("Play", text(small, R.id.widget_play));
        assertEquals(songs.get(0).songName, text(small, R.id.widget_song_name));

        small.findViewById(R.id.widget_next).performClick();
        rig.play(2000);
        assertEquals(songs.get(1), service.getCurrentQueueSong().getSong());
        assertEquals(songs.get(1).songName, text(large, R.id.widget_song_name));
        large.findViewById(R.id.widget_previous).performClick();
        rig.play(2000);
        assertEquals(songs.get(0), service.getCurrentQueueSong().getSong());
        assertEquals(songs.get(0).songName, text(square, R.id.widget_song_name));

        // Clears earlier starts, so the next started service is the one the favourite click
        // queues.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        large.findViewById(R.id.widget_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent favorite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), favorite.getComponent().getClassName());
        assertEquals(SyncService.CMDTOGGLE_FAVORITE, favorite.getStringExtra("syncServiceCommand"));
        // Going back made song 0 current again, so the favourite command carries it.
        assertEquals(songs.get(0), favorite.getParcelableExtra("songExtra"));
    }
}
