package com.quadetia.android.v1;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        {"com.quadetia.android.lib.api.APIRequestHandler", "envVars"},
        {"com.quadetia.android.lib.api.cowbell.CowbellClient$Factory", "instance"},
        {"com.quadetia.android.lib.database.DBOpenHelper", "connection"},
        {"com.quadetia.android.lib.logging.guts.GutsTracker", "instance"},
        {"com.quadetia.android.lib.logging.LoggerControl", "instance"},
        {"com.quadetia.android.lib.logging.LogFileManager", "instance"},
        {"com.quadetia.android.lib.util.image.DrawableManager", "instance"},
        {"com.quadetia.android.lib.util.image.ImageCache", "instance"},
        {"com.quadetia.android.lib.wellefen.WellefenService", "bluetoothSerialConnector"},
        {"com.wellefen.cir.CIR", "instance"},
        {"com.quadetia.android.lib.player.datasource.CachingDataSource", "_cacheWorker"},
    };

    @Before
    public void resetStandIns() {
        StubServer.reset();
    }

    @After
    public void clearSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            final Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
