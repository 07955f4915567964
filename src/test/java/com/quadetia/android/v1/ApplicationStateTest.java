package com.quadetia.android.v1;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.SyncMobileStatus;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.ApplicationState.Mode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class ApplicationStateTest extends AppTestCase {

    private static LoggedInUser user(boolean premium, int subscriptionExpires) {
        return new LoggedInUser(7, "ann", "ann@example.com", premium, subscriptionExpires, false, 0, false, 0,
                false, 0, null, 0, false);
    }

    @Test
    public void getModeGivesOnDemandPlayOnlyToSubscribersAndUsersInTrial() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final UserManager users = UserManager.getInstance();
        final int now = (int) (System.currentTimeMillis() / 1000);

        users.setLoggedInUser(app, user(true, now + 3600));
        assertEquals(Mode.NORMAL, ApplicationState.getMode());
        users.setLoggedInUser(app, user(true, now - 60));
        assertEquals(Mode.FREE, ApplicationState.getMode());
        users.setLoggedInUser(app, user(false, 0));
        assertEquals(Mode.FREE, ApplicationState.getMode());
        users.setAnonymousLoggedInUser(app);
        assertEquals(Mode.ANONYMOUS, ApplicationState.getMode());
        users.clearLoggedInUser(app);
        assertEquals(Mode.ANONYMOUS, ApplicationState.getMode());

        users.setLoggedInUser(app, user(false, 0));
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));
        assertEquals(Mode.NORMAL, ApplicationState.getMode());
        StubServer.start().endTrials();
        new APIRequestHandler<Void>().execute(app, new SyncMobileStatus(TrialModel.getInstance(app)));
        assertEquals(Mode.FREE, ApplicationState.getMode());
    }
}
