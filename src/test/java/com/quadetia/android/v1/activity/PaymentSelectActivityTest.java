/*
 * Drives the upgrade path through the payment screen against the stub server. upgrade signs a new
 * user in and taps Upgrade on the trial prompt, and webView pulls the page's WebView out of the
 * content view. browse then fetches the loaded page over HTTP with the WebView's cookies, and
 * callback hands a gspayments: link found in that HTML to the WebView's client. A paid card makes
 * the account premium, and closing then restarts sign-in for a relog. A declined card followed by
 * close returns to the login screen signed out.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.offline.DownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;

public class PaymentSelectActivityTest extends AppTestCase {

    /** A new user signs in and picks Upgrade on the trial prompt: the payment page's screen. */
    static PaymentSelectActivity upgrade(Activity[] login) {
        StubServer.start().addUser("ann", "secret1", "ann@example.com");
        // login[0] is an out-parameter, so the caller keeps the login activity; the unpaid test
        // needs it to check where the payment screen's result lands.
        login[0] = LoginActivityTest.signIn("ann", "secret1");
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        return (PaymentSelectActivity) Screens.next();
    }

    static WebView webView(Activity payment) {
        // This relies on the WebView being the first child of android.R.id.content; any other
        // first child makes the cast throw ClassCastException.
        return (WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView does for the page: asks for it with its cookies, posting the form if one is given. */
    static String browse(String url, String form) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the cookie CookieManager holds for this URL, so the stub server sees the same
        // session as the WebView.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        if (form != null) {
            // setDoOutput(true) makes HttpURLConnection send a POST; with a null form the request
            // stays a GET.
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            // The form arrives already URL-encoded, with spaces as "+", and is written as
            // ISO-8859-1 bytes.
            out.write(form.getBytes("ISO-8859-1"));
            out.close();
        }
        final InputStream in = connection.getInputStream();
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token; an empty body would throw NoSuchElementException.
        final String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return page;
    }

    /** Navigates to the page's gspayments: link that holds the word, as the page's script or a tap on it does. */
    static void callback(WebView view, String page, String word) {
        // Matches "gspayments:{", then any run of non-brace characters, then the word in quotes
        // right before the closing brace. For word close, a link ending in "close"} matches. The
        // word is placed into the regex as is.
        final Matcher link = Pattern.compile("gspayments:\\{[^}]*\"" + word + "\"\\}").matcher(page);
        assertTrue(word, link.find());
        // The client must return true, meaning the activity handles the link itself instead of
        // letting the WebView navigate to it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group()));
    }

    @Test
    public void theUpgradePromptLeadsToThePaymentPageWhereAPaidCardUpgrades() throws Exception {
        final Activity[] login = new Activity[1];
        final PaymentSelectActivity payment = upgrade(login);
        final WebView view = webView(payment);
        final String url = shadowOf(view).getLastLoadedUrl();
        // The expected host is read from the quadetia.https system property.
        assertEquals("https://" + System.getProperty("quadetia.https") + "/pay.php", url);
        final String page = browse(url, null);
        assertTrue(page.contains("Upgrade ann"));
        callback(view, page, "loaded");
        // After the loaded callback the screen must stay open.
        assertFalse(payment.isFinishing());

        // The test relies on start() handing back the store that already holds ann from upgrade.
        final Store store = StubServer.start();
        // Without acceptCards the same card is declined, as in the unpaid test below.
        store.acceptCards();
        final String paid = browse(url, "vipPackage=MONTH&fName=Ann+Smith&cardNumber=4111111111111111&expMonth=12"
                + "&expYear=2030&secCode=123&address1=1+Main+St");
        assertTrue(store.user("ann").premium());
        callback(view, paid, "subscribed");
        callback(view, paid, "close");
        assertTrue(payment.isFinishing());
        // Closing after payment starts the login screen with EXTRA_PAYMENT_RELOG set, and that
        // screen shows the upgrade-successful message.
        final Intent relog = shadowOf(payment).getNextStartedActivity();
        assertTrue(relog.getBooleanExtra(LoginActivity.EXTRA_PAYMENT_RELOG, false));
        assertTrue(Screens.text(Screens.start(relog)).contains(payment.getString(R.string.alert_upgrade_successful_message)));
    }

    @Test
    public void closingThePageUnpaidSignsOutAndChecksTheAccount() throws Exception {
        final Activity[] login = new Activity[1];
        final PaymentSelectActivity payment = upgrade(login);
        final WebView view = webView(payment);
        // The same card is posted without vipPackage and without acceptCards, so the store
        // declines it.
        final String page = browse(shadowOf(view).getLastLoadedUrl(), "fName=Ann+Smith&cardNumber=4111111111111111"
                + "&expMonth=12&expYear=2030&secCode=123&address1=1+Main+St");
        assertTrue(page.contains("The card was declined."));
        callback(view, page, "close");

        // The screen on top after the payment result is delivered must be the very login activity
        // from upgrade, compared by identity.
        assertTrue(Screens.result(login[0], payment) == login[0]);
        // The signed-out user reads as user id 0.
        assertEquals(0, UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUserId());
        assertFalse(StubServer.start().user("ann").premium());
        assertEquals("logoutSync", LoginActivityTest.lastSyncCommand());
        // Signing out also starts DownloadService with CmdCheckAccountStatus under its command
        // extra.
        assertEquals("CmdCheckAccountStatus", BroadcastListActivityTest.started(DownloadService.class)
                .getStringExtra("com.gs.test.DownloadService.ExtraCMD"));
    }
}
