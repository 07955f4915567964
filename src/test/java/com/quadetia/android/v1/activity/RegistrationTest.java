/*
 * Walks the sign-up path from the launch screen: accept terms, tap create account on the login
 * screen, then Registration as step one and Registration2Activity as step two. stepOne fills valid
 * step-one fields and continues. The tests check that mismatched passwords stop at step one and
 * that finishing both steps creates and signs in the account on the stub server. They also check
 * that a birthdate picked before step two is recreated is the one sent.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class RegistrationTest extends AppTestCase {

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void passwordsThatDifferStopAtStepOne() {
        // The screen returned is the login screen; the chained result later comes back to it.
        final Activity login = Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button),
                R.id.create_account_button);
        final Registration registration = (Registration) Screens.next();
        type(registration, R.id.password_form, "secret1");
        type(registration, R.id.confirm_password_form, "secret2");
        Screens.click(registration, R.id.continue_button);

        assertEquals(registration.getString(R.string.register_password_conf_match), ShadowToast.getTextOfLatestToast());
        // No started activity means step two never opened.
        assertNull(shadowOf(registration).getNextStartedActivity());
    }

    @Test
    public void registrationMakesANewAccountAndSignsItIn() {
        final Activity login = Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button),
                R.id.create_account_button);
        final Registration registration = stepOne();

        final Registration2Activity firstDetails = (Registration2Activity) Screens.next();
        type(firstDetails, R.id.full_name_form, "Bob Lee");
        // onDateSet takes a zero-based month as DatePickerDialog does, so 0 is January.
        firstDetails.onDateSet(null, 1990, 0, 1);
        // Back to step one and on again: step two gets its entries back
        firstDetails.onBackPressed();
        // Step two's result goes back to registration, and continue reopens step two; it is
        // submitted without retyping, so the name and date must have been restored.
        Screens.result(registration, firstDetails);
        Screens.click(registration, R.id.continue_button);
        final Registration2Activity details = (Registration2Activity) Screens.next();
        Screens.click(details, R.id.continue_button);
        // The result passes from details to registration to login, and login moves on to the trial
        // screen.
        final Activity trial = Screens.result(login, Screens.result(registration, details));

        assertTrue(trial instanceof TrialActivity);
        // "bobby" is the username stepOne typed.
        final long userId = StubServer.start().user("bobby").id;
        assertEquals(userId, UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUserId());

        // Choosing the free option leads to Home and leaves the app in FREE mode.
        assertTrue(Screens.click(trial, R.id.free_button) instanceof Home);
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
    }

    @Test
    public void theBirthdatePickedBeforeARotationIsTheOneRegistered() {
        Screens.click(Screens.click(Screens.launch(), R.id.terms_continue_button), R.id.create_account_button);
        stepOne();
        // Builds step two from the intent step one started, through an ActivityController so it
        // can be recreated; setup() runs it to the resumed state.
        final ActivityController<Registration2Activity> details = Robolectric.buildActivity(Registration2Activity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        type(details.get(), R.id.full_name_form, "Bob Lee");
        details.get().onDateSet(null, 1998, 0, 1);

        // recreate() tears the activity down and builds it again as on a rotation; the picked date
        // must survive it.
        details.recreate();
        Screens.click(details.get(), R.id.continue_button);

        // Year 1998, month 0, day 1 reaches the server as "1998-01-01".
        assertEquals("1998-01-01", StubServer.start().user("bobby").birthday);
    }

    /** Fills in step one of the next screen, Registration, and goes on to step two. */
    private static Registration stepOne() {
        final Registration registration = (Registration) Screens.next();
        type(registration, R.id.email_address_form, "bobby@example.com");
        type(registration, R.id.password_form, "secret1");
        type(registration, R.id.confirm_password_form, "secret1");
        type(registration, R.id.username_form, "bobby");
        Screens.click(registration, R.id.continue_button);
        return registration;
    }
}
