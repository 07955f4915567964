/*
 * Checks that a My Music import run inside a transaction ends with the right completion outcome,
 * and that imported songs read back through the library cursor. Before each test, renewLibrary
 * copies a new controller's instance fields onto the shared instance and resets its time and
 * incomplete status. renew then registers one listener for each outcome; each listener pushes its
 * outcome into a small queue. Every test brackets its work with beginTransaction and
 * endTransaction, then waits up to ten seconds on that queue for the outcome that endTransaction
 * reported.
 */
package com.quadetia.android.v1.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.util.CallbackManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The library import and queries that the library sync and the My Music tabs rest on.
 */
public class MyMusicControllerTest extends AppTestCase {

    /**
     * Holds the outcome of each finished import in the order reported. It holds at most four, and
     * add throws IllegalStateException once it is full, so a test must poll as it goes.
     */
    private final BlockingQueue<MyMusicController.Callbacks> outcomes = new ArrayBlockingQueue<MyMusicController.Callbacks>(4);

    /**
     * The controller is made once per process, and an import cut short by the end of a test would
     * leave its state behind, so each test gets the state of a new controller.
     */
    public static void renewLibrary() throws Exception {
        // The private no-argument constructor is called by reflection only to get a new instance
        // whose field values can be copied.
        final Constructor<MyMusicController> constructor = MyMusicController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        final MyMusicController fresh = constructor.newInstance();
        for (Field field : MyMusicController.class.getDeclaredFields()) {
            // Static fields are skipped, so whatever getInstance reads from a static field stays
            // as it is, and only the shared instance's own state is replaced.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(MyMusicController.getInstance(), field.get(fresh));
            }
        }
        // The time and the incomplete status are reset through the class's static calls after the
        // field copy, so no test starts with an earlier test's sync time or incomplete flag.
        MyMusicController.setLastUpdatedTime(0);
        MyMusicController.clearIncompleteStatus();
    }

    @Before
    public void renew() throws Exception {
        renewLibrary();
        // Registers one listener for each of the two outcomes. Each listener captures its own
        // final outcome, so what the queue holds tells which callback fired, not just that one
        // did.
        for (final MyMusicController.Callbacks outcome : new MyMusicController.Callbacks[] {
                MyMusicController.Callbacks.DONE_COMPLETE, MyMusicController.Callbacks.DONE_INCOMPLETE}) {
            MyMusicController.getInstance().registerCallback(outcome, new CallbackManager.Callback() {
                public void call(Object... params) {
                    outcomes.add(outcome);
                }
            });
        }
    }

    /**
     * Builds one song of the API's JSON shape. Artist, album, cover and flags are the same for
     * every song, so only the id, the name and tsAdded set songs apart. tsAdded uses the pattern
     * that is parsed again for the check of the added time.
     */
    private static JSONObject song(long id, String name, String added) throws Exception {
        return new JSONObject().put("songID", id).put("songName", name).put("artistID", 7).put("artistName", "Mira Vale")
                .put("albumID", 8).put("albumName", "Paper Skies").put("coverArtFilename", "8.jpg")
                .put("isLowBitrateAvailable", true).put("flags", 0).put("tsAdded", added);
    }

    @Test
    public void aSyncWhoseFetchesAllFailedIsIncomplete() throws Exception {
        final MyMusicController controller = MyMusicController.getInstance();
        // The database is emptied and the status is marked incomplete inside one transaction, and
        // no songs are imported. The test expects endTransaction to report DONE_INCOMPLETE. If
        // nothing is reported, poll returns null after ten seconds and the assertion fails.
        controller.beginTransaction();
        controller.clearDatabase();
        MyMusicController.setIncompleteStatus();
        controller.endTransaction();

        assertEquals(MyMusicController.Callbacks.DONE_INCOMPLETE, outcomes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void importedSongsKeepTheirAddedTimeAndLowBitrateFlag() throws Exception {
        final MyMusicController controller = MyMusicController.getInstance();
        controller.beginTransaction();
        // Two songs are added one day apart, so with newest first, "Weather Vane" (2024-03-02)
        // must come before "Kite String" (2024-03-01).
        controller.processMyMusicJSON(new JSONObject().put("songs", new JSONArray()
                .put(song(1, "Kite String", "2024-03-01 10:00:00")).put(song(2, "Weather Vane", "2024-03-02 10:00:00"))));
        controller.endTransaction();
        assertEquals(MyMusicController.Callbacks.DONE_COMPLETE, outcomes.poll(10, TimeUnit.SECONDS));

        // Sorting by date added with false as the last argument is expected to give the newest
        // song first.
        final Cursor newestFirst = controller.getLibraryCursor(RuntimeEnvironment.getApplication(), MyMusicController.SORT_DATE_ADDED, false);
        assertTrue(newestFirst.moveToFirst());
        final Song newest = new Song(newestFirst);
        assertEquals("Weather Vane", newest.songName);
        // The expected time is the added string parsed with the default time zone, so
        // getMyMusicTime must turn "2024-03-02 10:00:00" into the same epoch milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-02 10:00:00").getTime(), newest.getMyMusicTime());
        assertTrue(newest.isLowBitrateAvailable);
        newestFirst.close();
    }
}
