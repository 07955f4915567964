/*
 * Tests the card purchase path: Settings' upgrade entry, the card form, the billing address, the
 * order summary and the finished screen. The static helpers are shared with
 * PaymentCodeActivityTest: upgradeFromSettings signs a new user in and returns the screen the
 * chosen upgrade entry opens, billing fills both forms, and user reads the logged-in user. Without
 * acceptCards the test sees a decline; after acceptCards the purchase goes through. The tests
 * check the store's account, the local user and ApplicationState's mode, since all three must
 * agree after a purchase or a refusal.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

public class PaymentInformationActivityTest extends AppTestCase {

    /**
     * A new user signs in, takes radio only, and picks the choice (0 card, 1 code) of Settings'
     * upgrade entry: the screen it opens.
     */
    static Activity upgradeFromSettings(int choice) {
        // The account is created on the stub server before the sign-in that uses it.
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        final Activity login = LoginActivityTest.signIn("ann", "secret1");
        Screens.press(AlertDialog.BUTTON_NEGATIVE);
        // follow returns the screen that the login screen led to.
        final Activity home = Screens.follow(login);
        home.findViewById(R.id.settings_button).performClick();
        final Settings settings = (Settings) Screens.next();
        // The upgrade entry is expected first among Settings' preferences, and the title check
        // fails if that order changes.
        final PreferenceScreen upgrade = (PreferenceScreen) settings.getPreferenceScreen().getPreference(0);
        assertEquals(settings.getString(R.string.settings_upgrade_account_title), upgrade.getTitle());
        SettingsTest.click(settings, upgrade);
        // The child entry is clicked only after its parent screen has been clicked open.
        SettingsTest.click(settings, upgrade.getPreference(choice));
        return Screens.next();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Fills the card form with the name and card number, continues, and fills the billing address. */
    static Activity billing(Activity information, String name, String cardNumber) {
        type(information, R.id.name_form, name);
        type(information, R.id.card_number_form, cardNumber);
        // The security code and expiry use fixed values, so only the name, number and address vary
        // between tests.
        type(information, R.id.sec_code_form, "123");
        type(information, R.id.expiration_month_form, "12");
        type(information, R.id.expiration_year_form, "2030");
        // Continue on the card form opens the billing screen, which Screens.next returns.
        Screens.click(information, R.id.continue_button);
        final Activity billing = Screens.next();
        type(billing, R.id.address1, "1 Main St");
        type(billing, R.id.city, "Springfield");
        type(billing, R.id.zip_code, "12345");
        return billing;
    }

    static LoggedInUser user() {
        return UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aDeclinedCardShowsTheDeclineAndLeavesTheUserUnsubscribed() {
        final Activity information = upgradeFromSettings(0);
        assertTrue(information instanceof PaymentInformationActivity);
        assertTrue(Screens.text(information).contains(information.getString(R.string.payment_title_bar_upgrade)));

        Screens.click(billing(information, "Ann Smith", "4111111111111111"), R.id.continue_button);
        final Activity summary = Screens.next();
        assertTrue(summary instanceof PaymentOrderSummaryActivity);
        // Without choosing yearly, the summary shows 9.00.
        assertTrue(Screens.text(summary).contains("9.00"));
        Screens.click(summary, R.id.finish_button);

        // A decline keeps the summary open with the message, and the store, the local user and the
        // mode all stay free.
        assertTrue(Screens.text(summary).contains("The card was declined."));
        assertFalse(summary.isFinishing());
        assertFalse(StubServer.start().user("ann").premium());
        assertFalse(user().isPremium());
        assertEquals(ApplicationState.Mode.FREE, ApplicationState.getMode());
    }

    @Test
    public void anAcceptedCardSubscribesAndTheFinishedScreenClosesThePurchase() {
        final Store store = StubServer.start();
        final Activity information = upgradeFromSettings(0);
        // acceptCards is called after the user exists and before the order is sent.
        store.acceptCards();
        // Choosing yearly changes the summary to one year at 90.00.
        information.findViewById(R.id.yearly_button).performClick();
        final Activity billing = billing(information, "Ann Smith", "4111111111111111");
        Screens.click(billing, R.id.continue_button);
        final Activity summary = Screens.next();
        assertTrue(Screens.text(summary).contains(summary.getString(R.string.payment_one_year)));
        assertTrue(Screens.text(summary).contains("90.00"));
        Screens.click(summary, R.id.finish_button);

        final Activity finished = Screens.next();
        assertTrue(finished instanceof PaymentFinishedActivity);
        assertTrue(store.user("ann").premium());
        assertTrue(user().isPremium());
        assertTrue(user().hasCurrentAnywhereSub());
        assertEquals(ApplicationState.Mode.NORMAL, ApplicationState.getMode());

        Screens.click(finished, R.id.start_app_button);
        // Results are passed back from the innermost screen out: finished to summary, summary to
        // billing, billing to information; the first screen then finishes.
        Screens.result(information, Screens.result(billing, Screens.result(summary, finished)));
        assertTrue(information.isFinishing());
    }

    /** Sends the card form with the name and card number and the address: what the billing screen then shows. */
    static String refusal(Activity information, String name, String cardNumber, String address) {
        // Each call fills a fresh billing screen from the same card screen, then overwrites the
        // address line with the given value.
        final Activity billing = billing(information, name, cardNumber);
        type(billing, R.id.address1, address);
        Screens.click(billing, R.id.continue_button);
        return Screens.text(billing);
    }

    @Test
    public void theServersRefusalsOfTheFormEachShowTheirMessage() {
        final Activity information = upgradeFromSettings(0);
        // A one-word name is refused with the first-and-last-name message.
        assertTrue(refusal(information, "Ann", "4111111111111111", "1 Main St")
                .contains(information.getString(R.string.payment_enter_first_and_last_name)));
        // An empty address line is refused with the enter-address message.
        assertTrue(refusal(information, "Ann Smith", "4111111111111111", "")
                .contains(information.getString(R.string.payment_enter_address)));
        // A four-digit card number is refused as an invalid card.
        assertTrue(refusal(information, "Ann Smith", "1234", "1 Main St")
                .contains(information.getString(R.string.payment_invalid_credit_card)));
        // None of the refusals leaves the account premium.
        assertFalse(StubServer.start().user("ann").premium());
    }
}
