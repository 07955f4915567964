/*
 * Tests sharing end to end against a stub server store. Before each test, a messenger activity
 * that accepts plain-text send intents is registered. ShareHandler is started with a song, album
 * or playlist extra, and the test reads the send intent handed to the chooser or picks the
 * messenger from ShareActivity's list. The tests cover token reuse, a refused token, a cancelled
 * playlist share and how names are encoded in the link. A shared link is then resolved back to the
 * app's own activity and must lead through terms and sign-in to playback, or to a link error on
 * Home.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.model.Album;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Sharing: ShareHandler builds the link, ShareActivity lists the apps that take a text send intent
 * (a messenger registered here) and hands the intent to the one picked. Songs and albums are shared
 * from My Music (MyMusicTest), playlists from My Playlists here, then the rules the shares rest on;
 * last, a song's link opened in the app.
 */
public class ShareHandlerTest extends AppTestCase {

    /**
     * This is the component the package manager shadow registers. The chooser lists it under the
     * label that installMessenger sets.
     */
    private static final ComponentName MESSENGER = new ComponentName("org.example.messenger", "org.example.messenger.Compose");

    private Store store;

    @Before
    public void setUp() {
        // Each test gets a fresh store: tests add users, playlists or takedowns to it and read
        // back the requests it received.
        store = StubServer.start();
        installMessenger();
    }

    /** A messenger app that takes text send intents. */
    static void installMessenger() {
        final IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // A chooser resolving an implicit send intent only matches filters with ACTION_SEND, the
        // DEFAULT category and the text/plain type.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception for malformed types, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // addActivityIfNotPresent keeps repeated calls from registering the messenger twice. The
        // label set here is the text that pick matches.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(MESSENGER).nonLocalizedLabel = "Messenger";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MESSENGER, send);
    }

    /** Picks the app in the chooser; returns the send intent that app got. */
    static Intent pick(Activity chooser, String label) {
        final ListView list = (ListView) chooser.findViewById(R.id.share_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no view to reuse, so a row is found even if the
            // ListView has not laid it out.
            final View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, i, i);
                // The shadow records the intent the chosen row started, and getNextStartedActivity
                // takes it off the queue.
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // Reached only when no row's text equals the label.
        throw new AssertionError("no app " + label);
    }

    @Test
    public void sharesAPlaylistFromMyPlaylists() throws Exception {
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        final long id = store.addPlaylist("ann", "Road Trip", 1001, 1002).id;
        final Activity home = LoginActivityTest.signIn("ann", "secret1");
        // Running the sync service puts the store's playlist on the device before My Playlists
        // lists it.
        Screens.runStarted(SyncService.class);
        Screens.click(home, R.id.playlists_button);
        final ListActivity playlists = (ListActivity) Screens.next();

        AddToPlaylistTest.contextItem(playlists, 0, R.string.share_playlist);
        // The first next() is ShareHandler and the second is the chooser it starts.
        Screens.next();
        final Intent sent = pick(Screens.next(), "Messenger");

        // The space in the name is URL-encoded as "+", and the store's playlist id ends the link.
        final String link = "http://quadetia.com/playlist/Road+Trip/" + id;
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
        // The second extra carries a full sentence followed by the link.
        assertEquals("Listening to the playlist Road Trip " + link, sent.getStringExtra("extra_complete_text"));
    }

    /** Starts ShareHandler as a screen does; returns the send intent it hands the chooser. */
    private static Intent shared(String extra, Parcelable item) {
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), ShareHandler.class).putExtra(extra, item));
        // The handler's started intent is expected to wrap the send intent in EXTRA_INTENT. If
        // nothing was started, getNextStartedActivity returns null and this line throws
        // NullPointerException.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSongSharedAgainReusesItsToken() throws Exception {
        final Song song = PlaybackRig.song(store, 1003);
        // The same Song is shared twice. The store must see only one token request, so the second
        // link comes from the app's own cache.
        final String first = shared("songExtra", song).getStringExtra(Intent.EXTRA_TEXT);
        final String again = shared("songExtra", song).getStringExtra(Intent.EXTRA_TEXT);

        assertEquals(first, again);
        assertEquals(1, store.received("quadetiaGetTokenForSongID").size());
    }

    @Test
    public void aSongTheServerHasNoTokenForFailsToShare() throws Exception {
        // Taking song 1003 down leaves the server without a token for it.
        store.takeDown(1003);
        final Activity handler = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ShareHandler.class)
                .putExtra("songExtra", PlaybackRig.song(store, 1003)));

        assertTrue(Screens.text(handler).contains(handler.getString(R.string.share_failed_message)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The neutral button dismisses the error, and the handler must then be finishing with no
        // chooser started.
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void cancellingAPlaylistShareOpensNoChooser() throws Exception {
        // The activity is built directly so that the preparing dialog it shows can be cancelled
        // before the playlist task ends.
        final Activity handler = Robolectric.buildActivity(ShareHandler.class, new Intent(RuntimeEnvironment.getApplication(), ShareHandler.class)
                .putExtra("playlist_parcel", new Playlist(7, "Road Trip", 1, "ann", 0, 0, false, 2, 0))).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        final AsyncTask<?, ?, ?> task = ShareHandler.preparePlaylistShareTask;
        // Polls at most 1500 times at 20 ms each, about 30 seconds. Each round idles the main
        // looper so the task's completion callbacks run, and the loop stops as soon as the static
        // task reports FINISHED.
        for (int i = 0; i < 1500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(handler.isFinishing());
        assertEquals(handler.getString(R.string.preparing_share_canceled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The link names the item by its URL-encoded name, or by "+" when that is over 40 characters. */
    @Test
    public void theLinkCarriesTheEncodedNameUpTo40Characters() {
        // The name is 20 characters. Encoding turns spaces into "+", "&" into %26 and "/" into
        // %2F, giving 24 characters, which is within the limit.
        assertEquals("http://quadetia.com/#/album/Rock+%26+Roll+%2F+Vol.+2/301?src=5",
                shared("album_extra", new Album(301, "Rock & Roll / Vol. 2", 101, "Copper Lanterns", "")).getStringExtra(Intent.EXTRA_TEXT));
        // The raw name is 33 characters. Each of the four " & " grows from 3 to 5 characters when
        // encoded, which gives 41, so the limit applies to the encoded name and "+" replaces it.
        assertEquals("http://quadetia.com/#/album/+/302?src=5",
                shared("album_extra", new Album(302, "Rock & Roll & Blues & Soul & Jazz", 101, "Copper Lanterns", "")).getStringExtra(Intent.EXTRA_TEXT));
        // A name equal to the string "null" gives an empty path segment and a double slash.
        assertEquals("http://quadetia.com/#/album//303?src=5",
                shared("album_extra", new Album(303, "null", 101, "Copper Lanterns", "")).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the link as the platform does, in the app's activity that takes it. */
    private static Activity opened(String link) {
        // The BROWSABLE category matches how a tapped link arrives. MATCH_DEFAULT_ONLY finds the
        // app's activity whose filter declares the link, and the intent is then made explicit so
        // Screens.start can build that activity.
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        return Screens.start(view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name));
    }

    @Test
    public void aSharedSongsLinkPlaysTheSongAfterTheTermsAndTheSignIn() throws Exception {
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        // The link comes from a real share, so its token is one the store issued.
        final String link = shared("songExtra", PlaybackRig.song(store, 1003)).getStringExtra(Intent.EXTRA_TEXT);

        final PlaybackRig rig = new PlaybackRig();
        // The link's activity first shows the terms. signIn carries that screen through login, and
        // it must end on Home.
        assertTrue(LoginActivityTest.signIn(opened(link), "ann", "secret1") instanceof Home);
        // The queue command sent after sign-in is handed to the service, which must then play song
        // 1003 with Now Playing open.
        final QueueService service = rig.start(MyPlaylistsTest.nextQueueCommand());
        assertTrue(Screens.next() instanceof NowPlaying);
        assertEquals(State.PLAYING, service.getPlayerState());
        assertEquals(1003L, service.getCurrentQueueSong().getSong().songId);
    }

    @Test
    public void aLinkWithAnUnknownTokenShowsTheLinkErrorOnHome() {
        // The token segment is unknown to the store. After terms and anonymous login, Home stays
        // open, shows the link error as a toast and starts nothing further.
        final Activity home = Screens.click(Screens.click(opened("http://quadetia.com/s/Gone/unknown?src=5"),
                R.id.terms_continue_button), R.id.login_anonymous_button);

        assertTrue(home instanceof Home);
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.link_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
