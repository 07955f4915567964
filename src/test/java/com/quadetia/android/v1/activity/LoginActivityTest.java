/*
 * Drives the sign-in flow through the real screens against a stub server, from the terms screen of
 * a fresh launch to Home. Each test checks the mode ApplicationState ends in and the SyncService
 * command left behind. The static signIn helpers and lastSyncCommand are shared with the other
 * screen tests, which reach Home through them. Tests that need server users seed them before the
 * first launch, because the sign-in button is what sends the credentials to the server.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.service.SyncService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

public class LoginActivityTest extends AppTestCase {

    /**
     * Resolves a string resource through the test application, so assertions compare against the
     * same text the screens show.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Accepts the terms of a new install and signs in on the form that follows. */
    static Activity signIn(String username, String password) {
        return signIn(Screens.launch(), username, password);
    }

    /** Accepts the terms shown and signs in on the form that follows. */
    static Activity signIn(Activity terms, String username, String password) {
        // The terms must be accepted first, because the form exists only on the activity that the
        // continue button starts.
        final Activity login = Screens.click(terms, R.id.terms_continue_button);
        ((EditText) login.findViewById(R.id.username_form)).setText(username);
        ((EditText) login.findViewById(R.id.password_form)).setText(password);
        // Returns whatever the button leads to. That is the form itself when a message or dialog
        // stays on it, or Home when the sign-in goes straight through, as the tests below rely on.
        return Screens.click(login, R.id.login_button);
    }

    /** The SyncService command of the last start of SyncService, or null when it had none. */
    static String lastSyncCommand() {
        // Later matching starts overwrite earlier ones, so the last recorded SyncService start
        // wins, and a start without the extra yields null.
        String command = "none";
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Matches by class-name suffix, so a service class named SyncService counts whatever
            // its package.
            if (started.getComponent().getClassName().endsWith(".SyncService")) {
                command = started.getStringExtra("syncServiceCommand");
            }
        }
        return command;
    }

    @Test
    public void newInstallShowsTheTermsThenTheSignInForm() {
        final Activity terms = Screens.launch();
        assertTrue(Screens.text(terms).contains(string(R.string.tos)));

        final Activity login = Screens.click(terms, R.id.terms_continue_button);
        assertTrue(login instanceof LoginActivity);
        assertTrue(Screens.text(login).contains(string(R.string.login_caps)));
    }

    @Test
    public void anEmptyFieldAndAWrongPasswordEachShowTheirMessage() {
        // An empty password is caught on the device with a toast. The wrong password goes to the
        // server and is answered with a dialog that keeps the form open.
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        final Activity login = signIn("ann", "");
        assertEquals(string(R.string.no_username_or_password), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.password_form)).setText("wrong");
        Screens.click(login, R.id.login_button);
        assertTrue(Screens.text(login).contains(string(R.string.alert_login_failed_message)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aUserSignsInStartsATrialAndReachesHome() {
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        final Activity login = signIn("ann", "secret1");
        // A user with no subscription is offered a trial before reaching Home.
        assertTrue(Screens.text(login).contains(string(R.string.start_trial_message)));

        // The positive button accepts the trial, and the screen reached after the form and its
        // follower must be Home. It must also be in NORMAL mode with a startup sync requested.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        final Activity home = Screens.result(login, Screens.next());
        assertTrue(home instanceof Home);
        assertEquals(ApplicationState.Mode.NORMAL, ApplicationState.getMode());
        assertEquals("startupSync", lastSyncCommand());
    }

    @Test
    public void aUserWhoseTrialHasEndedGetsTheTrialExpiredDialogAndNoOnDemandPlay() throws Exception {
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        final Context app = RuntimeEnvironment.getApplication();
        // The trial is started directly through the API before signing in, so the stub server
        // holds a trial that endTrials can then mark as over.
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));
        store.endTrials();
        // Runs the SyncService starts queued so far, so the sign-in below begins with no pending
        // sync work.
        Screens.runStarted(SyncService.class);

        final Activity login = signIn("ann", "secret1");
        assertTrue(Screens.text(login).contains(string(R.string.alert_trial_expired_message)));
        // The mode is already FREE while the dialog shows, and dismissing the dialog with the
        // neutral button keeps it that way.
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Screens.follow(login) instanceof Home);
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
    }

    @Test
    public void relaunchingSignsInAutomatically() {
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        // A subscriber passes the sign-in without the trial dialog, so signIn returns Home
        // directly.
        StubServer.start().subscribe("ann");
        assertTrue(signIn("ann", "secret1") instanceof Home);

        // A second launch skips the terms and the form, because UserManager still holds the user
        // stored by the first sign-in.
        assertTrue(Screens.launch() instanceof Home);
        assertEquals("ann", UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUsername());
    }

    @Test
    public void aStoredSubscriberWhoseSubscriptionEndedChoosesBeforeEnteringHome() {
        // Seconds since the epoch. now - 60 below lies one minute in the past, which the test
        // expects to be read as an ended subscription.
        final int now = (int) (System.currentTimeMillis() / 1000);
        UserManager.getInstance().setLoggedInUser(RuntimeEnvironment.getApplication(),
                new LoggedInUser(7, "ann", "ann@example.com", true, now - 60, false, 0, false, 0, false, 0, null, 0, false));
        // No server user is seeded: the stored user alone brings up the subscription-expired
        // dialog once the terms are accepted, and the form stays open under it.
        final Activity login = Screens.click(Screens.launch(), R.id.terms_continue_button);
        assertTrue(Screens.text(login).contains(string(R.string.alert_subscription_expired_message)));
        assertFalse(login.isFinishing());

        // Declining with the negative button still reaches Home, but in FREE mode.
        Screens.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Screens.follow(login) instanceof Home);
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
    }

    @Test
    public void aFailedAutomaticReloginReturnsToTheSignInForm() {
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        final Activity home = signIn("ann", "secret1");
        // Clearing the sessions and removing the user makes the next relogin fail on the server.
        store.sessions.clear();
        store.users.remove(store.user("ann").id);

        // The relogin may throw here; only the screen it opens matters to the test.
        try {
            UserManager.getInstance().syncLoggedInUser(home);
        } catch (Exception e) {
            // the fault of the failed relogin
        }
        // The failed relogin opens the sign-in form again, showing its own message.
        final Activity login = Screens.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(Screens.text(login).contains(string(R.string.alert_auto_relogin_failed_message)));
    }

    @Test
    public void anonymousUseReachesHomeInRadioOnlyMode() {
        // Anonymous use needs no server user: the mode becomes ANONYMOUS and the recorded
        // SyncService command is null.
        final Activity login = Screens.click(Screens.launch(), R.id.terms_continue_button);
        assertTrue(Screens.click(login, R.id.login_anonymous_button) instanceof Home);
        assertEquals(ApplicationState.Mode.ANONYMOUS, ApplicationState.getMode());
        assertEquals(null, lastSyncCommand());
    }
}
