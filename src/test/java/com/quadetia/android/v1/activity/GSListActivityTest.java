/*
 * Checks that a free user's locked song actions on SongListActivity open upgrade dialogs and do
 * not play or download. The user logs in without a subscription, and Play Now shows the message
 * that offers a trial; its neutral button starts StartTrialActivity. A trial is then started and
 * ended through API requests and the status is synced. After that, Add To Offline shows the
 * message without a trial, and its positive button starts PaymentSelectActivity.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.SyncMobileStatus;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.Store;

public class GSListActivityTest extends AppTestCase {

    /**
     * A free user's song menu leads play and saving offline to the trial or the upgrade, and
     * never to the player or the downloads; once the trial is over, to the upgrade alone.
     */
    @Test
    public void aFreeUsersLockedSongActionsLeadToTheTrialOrTheUpgradeOnly() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        UserManager.getInstance().login(app, "ann", "secret1");
        final ArrayList<Song> songs = new ArrayList<Song>();
        songs.add(PlaybackRig.song(store, 1015));
        final SongListActivity list = (SongListActivity) Screens.start(
                new Intent(app, SongListActivity.class).putParcelableArrayListExtra("songExtra", songs));

        AddToPlaylistTest.contextItem(list, 0, R.string.play_now);
        // The dialog's message is read from over the list through Screens.text.
        assertTrue(Screens.text(list).contains(app.getString(R.string.upgrade_for_songs_on_demand)));
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(StartTrialActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Starting the trial and then ending it on the server leaves the user with a trial already
        // used, and the sync brings that status to the device.
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));
        store.endTrials();
        new APIRequestHandler<Void>().execute(app, new SyncMobileStatus(TrialModel.getInstance(app)));
        AddToPlaylistTest.contextItem(list, 0, R.string.add_to_offline);
        assertTrue(Screens.text(list).contains(app.getString(R.string.upgrade_for_songs_on_demand_no_trial)));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PaymentSelectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Each getNextStartedService call consumes one recorded start, so the loop checks every
        // start made during the test until none is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("QueueService"));
            assertFalse(started.getComponent().getClassName().endsWith("DownloadService"));
        }
    }
}
