/*
 * Tests redeeming a promotion code on the code-entry screen, which Settings' upgrade entry opens
 * as choice 1. redeem types into the code field, taps redeem and returns the screen's text, which
 * the tests search for messages. An error dialog is closed with Screens.press before the next
 * attempt. The stub store refuses a code until issuePromoCode registers it, and premium is then
 * checked in the store, the local user and the app mode.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import org.junit.Test;

import stubserver.Store;
import stubserver.StubServer;

public class PaymentCodeActivityTest extends AppTestCase {

    /** Types the code and redeems it: what the screen then shows. */
    static String redeem(Activity screen, String code) {
        PaymentInformationActivityTest.type(screen, R.id.code_text, code);
        Screens.click(screen, R.id.redeem_button);
        return Screens.text(screen);
    }

    @Test
    public void aRefusedCodeShowsTheErrorAndAnIssuedOneSubscribes() {
        final Store store = StubServer.start();
        // Signs in a new free user and opens the code screen.
        final Activity screen = PaymentInformationActivityTest.upgradeFromSettings(1);
        assertTrue(screen instanceof PaymentCodeActivity);
        // Before the code is issued, the screen shows the invalid-code message and the account
        // stays free.
        assertTrue(redeem(screen, "FREEMONTH").contains(screen.getString(R.string.payment_invalid_code)));
        assertFalse(store.user("ann").premium());
        // The error dialog is closed with its neutral button before the second attempt.
        Screens.press(AlertDialog.BUTTON_NEUTRAL);

        store.issuePromoCode("FREEMONTH");
        redeem(screen, "FREEMONTH");
        // A good code opens the finished screen.
        final Activity finished = Screens.next();
        assertTrue(finished instanceof PaymentFinishedActivity);
        assertTrue(store.user("ann").premium());
        assertTrue(PaymentInformationActivityTest.user().isPremium());
        assertEquals(ApplicationState.Mode.NORMAL, ApplicationState.getMode());
        Screens.click(finished, R.id.start_app_button);
        // Screens.result passes the finished screen's result back, after which the code screen
        // finishes.
        Screens.result(screen, finished);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyCodeOrASecondRedeemOnTheScreenShowsItsMessage() {
        final Store store = StubServer.start();
        store.issuePromoCode("FREEMONTH");
        final Activity screen = PaymentInformationActivityTest.upgradeFromSettings(1);
        // An empty code is caught with the enter-code message.
        assertTrue(redeem(screen, "").contains(screen.getString(R.string.payment_enter_code)));
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        redeem(screen, "FREEMONTH");
        assertTrue(Screens.next() instanceof PaymentFinishedActivity);
        // Once the account is premium, redeeming the same code again on the still-open screen
        // shows the already-premium message.
        assertTrue(redeem(screen, "FREEMONTH").contains(screen.getString(R.string.payment_already_premium)));
    }
}
