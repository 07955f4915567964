package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Sharing a song, an album or a playlist: ShareHandler builds the link, ShareActivity lists the
 * apps that take a text send intent (a messenger registered here) and hands the intent to the one
 * picked.
 */
public class ShareHandlerTest extends AppTestCase {

    private static final ComponentName MESSENGER = new ComponentName("org.example.messenger", "org.example.messenger.Compose");

    private Store store;

    @Before
    public void installMessenger() {
        store = StubServer.start();
        final IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MESSENGER).nonLocalizedLabel = "Messenger";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MESSENGER, send);
    }

    /** Picks the app in the chooser; returns the send intent that app got. */
    private static Intent pick(Activity chooser, String label) {
        final ListView list = (ListView) chooser.findViewById(R.id.share_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, i, i);
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no app " + label);
    }

    @Test
    public void sharesASongThroughTheAppPicked() throws Exception {
        final Song song = AddToPlaylistTest.song(store, 1003);
        final ListActivity songs = (ListActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putParcelableArrayListExtra("songExtra", new ArrayList<Song>(Arrays.asList(song))));

        AddToPlaylistTest.contextItem(songs, 0, R.string.share_song);
        final Activity handler = Screens.next();
        final Activity chooser = Screens.next();
        assertEquals("Share", chooser.getTitle().toString());
        final Intent sent = pick(chooser, "Messenger");

        final String token = store.tokens.keySet().iterator().next();
        final String link = "http://quadetia.com/s/Engine+Hum/" + token + "?src=5";
        assertEquals(MESSENGER, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Listening to " + song.songName + " by " + song.artistName + " " + link, sent.getStringExtra("extra_complete_text"));
        assertTrue(chooser.isFinishing());
        Screens.result(handler, chooser);
        assertTrue(handler.isFinishing());
    }
}
