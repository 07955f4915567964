/*
 * Checks two pieces of app-wide state: the mode that ApplicationState.getMode derives from the
 * user held by the UserManager singleton, and how DBOpenHelper opens a database written by an
 * older schema. The mode test replaces the logged-in user in place and reads the mode after each
 * change. It then moves a non-premium user into a trial and out of it, using API requests against
 * StubServer. The database test builds the old file by hand and sets DBOpenHelper's static
 * connection field aside while it opens that file, putting it back in a finally block.
 */
package com.quadetia.android.v1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.SyncMobileStatus;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.ApplicationState.Mode;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

public class ApplicationStateTest extends AppTestCase {

    /**
     * Builds a user with id 7 in which only the premium flag and the subscription expiry vary; the
     * expiry is compared below with the current time in seconds.
     */
    private static LoggedInUser user(boolean premium, int subscriptionExpires) {
        return new LoggedInUser(7, "ann", "ann@example.com", premium, subscriptionExpires, false, 0, false, 0,
                false, 0, null, 0, false);
    }

    @Test
    public void getModeGivesOnDemandPlayOnlyToSubscribersAndUsersInTrial() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final UserManager users = UserManager.getInstance();
        // The time in seconds, cast to int, so one expiry an hour ahead and one a minute behind
        // fall on either side of the present.
        final int now = (int) (System.currentTimeMillis() / 1000);

        // Premium with an expiry an hour ahead gives NORMAL, while the same flag with an expiry a
        // minute past gives FREE, so the expiry counts as well as the flag.
        users.setLoggedInUser(app, user(true, now + 3600));
        assertEquals(Mode.NORMAL, ApplicationState.getMode());
        users.setLoggedInUser(app, user(true, now - 60));
        assertEquals(Mode.FREE, ApplicationState.getMode());
        users.setLoggedInUser(app, user(false, 0));
        assertEquals(Mode.FREE, ApplicationState.getMode());
        // An anonymous user and no user at all both give ANONYMOUS.
        users.setAnonymousLoggedInUser(app);
        assertEquals(Mode.ANONYMOUS, ApplicationState.getMode());
        users.clearLoggedInUser(app);
        assertEquals(Mode.ANONYMOUS, ApplicationState.getMode());

        users.setLoggedInUser(app, user(false, 0));
        // A non-premium user reads NORMAL once a trial is started through the request handler, so
        // the mode follows the trial as well as the user's own fields.
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));
        assertEquals(Mode.NORMAL, ApplicationState.getMode());
        // Trials are ended in the server's Store, and the mode is checked only after
        // SyncMobileStatus brings that status to the device.
        StubServer.start().endTrials();
        new APIRequestHandler<Void>().execute(app, new SyncMobileStatus(TrialModel.getInstance(app)));
        assertEquals(Mode.FREE, ApplicationState.getMode());
    }

    /**
     * An old install's database, its offline songs still with the added column and no seed_artists
     * table, opens after the update; the app's shared connection is set aside meanwhile.
     */
    @Test
    public void anOldInstallsDatabaseOpensAfterTheUpdateWithItsOfflineSongs() throws Exception {
        // The file sits in the cache dir under DBOpenHelper's name, and the wrapper returns it
        // from getDatabasePath, so the helper opens this file instead of the app's own database.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), DBOpenHelper.DB_NAME);
        final Context oldInstall = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String name) {
                return file;
            }
        };
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old schema: offline_songs keeps the offline time in a column named added, and there
        // is no seed_artists table.
        old.execSQL("CREATE TABLE offline_songs (_id INTEGER PRIMARY KEY UNIQUE NOT NULL, songId INTEGER UNIQUE NOT NULL, added INTEGER NOT NULL)");
        old.execSQL("INSERT INTO offline_songs VALUES (1, 42, 1000)");
        // Version 80 marks the file as old, so opening it through the helper has to bring it up to
        // the current schema.
        old.setVersion(80);
        // Closed so that the helper's open is not sharing the file with a handle that is still
        // open.
        old.close();
        // The saved shared connection is set to null so getDBConnection opens on the wrapped
        // context, and the finally block restores it so later tests see the same connection as
        // before.
        final Object shared = ReflectionHelpers.getStaticField(DBOpenHelper.class, "connection");
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "connection", null);
        try {
            final SQLiteDatabase db = new DBOpenHelper().getDBConnection(oldInstall);
            // The row written as added = 1000 must read back from offlineAddedTimeMillis, so the
            // upgrade kept the data under the new column name.
            final Cursor songs = db.rawQuery("SELECT songId, offlineAddedTimeMillis FROM offline_songs", null);
            songs.moveToFirst();
            assertEquals(42, songs.getLong(0));
            assertEquals(1000, songs.getLong(1));
            songs.close();
            // rawQuery throws if seed_artists is missing, so closing the cursor is all the check
            // needs.
            db.rawQuery("SELECT artistId FROM seed_artists", null).close();
            // Closes this test's own connection before the shared one is restored.
            db.close();
        } finally {
            ReflectionHelpers.setStaticField(DBOpenHelper.class, "connection", shared);
        }
    }
}
