package com.quadetia.android.v1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.quadetia.android.lib.logging.AsyncFileHandler;
import com.quadetia.android.v1.database.DBController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Base of the app's tests. Each test gets a new application, but statics outlive it in one
 * Robolectric sandbox, so the app's singletons are cleared after each test. The stand-in server
 * runs once per JVM and is emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Class and static field of each singleton the app keeps. */
    private static final String[][] SINGLETONS = {
        {"com.quadetia.android.lib.api.UserManager", "instance"},
        {"com.quadetia.android.lib.api.TrialModel", "instance"},
        {"com.quadetia.android.lib.api.QuadetiaClientFactory", "instance"},
        {"com.quadetia.android.lib.api.payments.PaymentClientFactory", "instance"},
        {"com.quadetia.android.lib.api.APIRequestHandler", "envVars"},
        {"com.quadetia.android.lib.api.cowbell.CowbellClient$Factory", "instance"},
        {"com.quadetia.android.lib.logging.guts.GutsTracker", "instance"},
        {"com.quadetia.android.lib.logging.LoggerControl", "instance"},
        {"com.quadetia.android.lib.logging.LogFileManager", "instance"},
        {"com.quadetia.android.lib.scrobbler.ScrobblerManager", "instance"},
        {"com.quadetia.android.lib.util.image.DrawableManager", "instance"},
        {"com.quadetia.android.lib.util.image.ImageCache", "instance"},
        {"com.quadetia.android.lib.wellefen.WellefenService", "bluetoothSerialConnector"},
        {"com.wellefen.cir.CIR", "instance"},
        {"com.quadetia.android.v1.receiver.BluetoothReceiver", "hasPairedWithWellefen"},
        {"com.quadetia.android.lib.player.datasource.CachingDataSource", "_cacheWorker"},
        {"com.quadetia.android.v1.controller.AudioFocusController", "audioFocusController"},
        {"com.quadetia.android.v1.controller.AudioFocusController$EnhancedAudioManager", "listener"},
        {"com.quadetia.android.v1.queue.RemoteControlResponder", "instance"},
        {"com.quadetia.android.lib.model.Song", "instance"},
        {"com.quadetia.android.v1.offline.DownloadService", "downloadManager"},
        {"com.quadetia.android.v1.widget.GSWidgetProvider", "instance"},
        {"com.quadetia.android.v1.widget.GSLargeWidgetProvider", "instance"},
        {"com.quadetia.android.v1.widget.GSSquareWidgetProvider", "instance"},
        {"com.quadetia.android.v1.sync.SyncService", "syncCollectionTask"},
        {"com.quadetia.android.v1.sync.SyncService", "syncPlaylistTask"},
        {"com.quadetia.android.v1.sync.SyncService", "syncPopularTask"},
        {"com.quadetia.android.v1.sync.SyncService", "syncRecentListensTask"},
        {"com.quadetia.android.v1.sync.SyncService", "syncBroadcastsTask"},
        {"com.quadetia.android.v1.sync.SyncService", "syncCurrentUserTask"},
        {"com.quadetia.android.v1.activity.ShareHandler", "cachedShares"},
        {"com.quadetia.android.v1.activity.MyMusic", "cursorController"},
        {"com.quadetia.android.v1.activity.MyMusic$CursorController", "instance"},
        {"com.quadetia.android.v1.util.CurrentSong", "song"},
        {"com.quadetia.android.v1.service.SyncService", "syncLibraryTask"},
        {"com.quadetia.android.v1.service.SyncService", "checkMyMusicTask"},
    };

    /** Singletons held in static finals: class, static field, and the instance field cleared. */
    private static final String[][] HELD = {
        {"com.quadetia.android.lib.auth.AuthManager", "cowbellInstance", "currentUser"},
        {"com.quadetia.android.lib.auth.cowbell.CowbellAuthProtocol", "instance", "client"},
    };

    @Before
    public void resetStandIns() throws Exception {
        StubServer.reset();
        // DBController's broadcasts are spaced by the looper's clock, which each test restarts; a
        // write of the last test that ends after it would leave a time of the old clock.
        final Object handler = field("com.quadetia.android.v1.database.DBController", "handler").get(DBController.getInstance());
        ((AtomicLong) field("com.quadetia.android.lib.util.RateLimitHandler", "pendingTime").get(handler)).set(0);
        // An ActivityGroup's or TabActivity's child activities are launched through a check of
        // the SDK sandbox that needs a system context, which Robolectric lacks; the check is off.
        final FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    @After
    public void clearSingletons() throws Exception {
        // The root logger is the JVM's: the file log's handler of this test comes off it.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler instanceof AsyncFileHandler) {
                Logger.getLogger("").removeHandler(handler);
                ((AsyncFileHandler) handler).shutdown();
            }
        }
        for (String[] singleton : SINGLETONS) {
            field(singleton[0], singleton[1]).set(null, null);
        }
        for (String[] held : HELD) {
            field(held[0], held[2]).set(field(held[0], held[1]).get(null), null);
        }
        // Offline and library states of songs, kept by id
        ((Map<?, ?>) field("com.quadetia.android.lib.model.Song", "downloadsMap").get(null)).clear();
        ((Map<?, ?>) field("com.quadetia.android.lib.model.Song", "stateMap").get(null)).clear();
        // Set by a logout, it would keep later tests from signing in automatically.
        field("com.quadetia.android.v1.activity.LoginActivity", "manuallyLoggingIn").setBoolean(null, false);
        emptyDatabase();
    }

    private static Field field(String className, String name) throws Exception {
        final Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The database connection outlives the test, as the writers compile their statements on it
     * once; its tables are emptied instead.
     */
    private static void emptyDatabase() throws Exception {
        final SQLiteDatabase db = (SQLiteDatabase) field("com.quadetia.android.lib.database.DBOpenHelper", "connection").get(null);
        if (db != null && db.isOpen()) {
            final Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            while (tables.moveToNext()) {
                db.execSQL("DELETE FROM " + tables.getString(0));
            }
            tables.close();
        }
    }
}
