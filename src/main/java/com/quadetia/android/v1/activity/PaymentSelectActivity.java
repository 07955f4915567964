/*
 * Loads the payment web page in a WebView with a session cookie and a mobile-app cookie already
 * set, then watches for navigations to gspayments: URLs, which carry JSON messages from the page.
 * handleURL parses each message. A status of "subscribed" sets succeeded; a later "close" action
 * then shows a toast and restarts the login screen before finishing. Other closes, "signup",
 * "error" messages, JSON that cannot be parsed and page load errors each finish the activity.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quadetia.android.lib.api.EnvVars;
import com.quadetia.android.lib.util.NetworkUtil;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the web page and handles the responses for payments.
 */
@Deprecated
public class PaymentSelectActivity extends TrackedActivity {

    private static final Logger logger = Logger.getLogger(PaymentSelectActivity.class.getName());

    private static final String URL_LIVE = "https://musicapp.example/pay.php";
    private static final String URL_STAGING = "https://html5staging.musicapp.example/pay.php";

    private static final String URL_TEST_SESSION = "http://tools.dev.musicapp.example/testSession.php";

    /**
     * Set by a "subscribed" status message and checked when a "close" action arrives.
     */
    private boolean succeeded = false;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView. It enables the window progress bar that
        // onProgressChanged drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        final Activity activity = this;

        WebView wv = new WebView(this);

        setContentView(wv);

        // The live URL is passed through NetworkUtil.applyHostSetting, and the cookies below are
        // set for the resulting URL.
        String url = NetworkUtil.applyHostSetting(URL_LIVE, true);

        EnvVars envVars = new EnvVars( ApplicationState.getInstance());
        String sessionID = envVars.getSessionId();
        CookieManager cookieManager = CookieManager.getInstance();

        // The app's session id is sent as the PHPSESSID cookie, so the web page runs in the same
        // server session as the app.
        String setSessionCookie = "PHPSESSID=" + sessionID + "; path=/; domain=.musicapp.example";
        String setMobile = "gs-mobile-app=1; path=/; domain=.musicapp.example";

        // Every stored WebView cookie is removed before the two cookies are set, so only those two
        // are present for the page.
        cookieManager.removeAllCookie();
        cookieManager.setCookie(url, setSessionCookie);
        cookieManager.setCookie(url, setMobile);

        logger.warning(getClass().getSimpleName() + ": SET COOKIE TO: [" + setMobile + "] for domain [" + url + "]");

        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient()
                {
            public void onProgressChanged(WebView view, int progress)
            {
                // WebView reports progress from 0 to 100, while the window progress bar runs from
                // 0 to 10000. For example, 50 becomes 5000, which is half the bar.
                activity.setProgress(progress * 100);
            }
                });

        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logger.log(Level.WARNING, getClass().getSimpleName() + ": " + description);
                fail();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading a gspayments: URL that handleURL
                // consumed; any other URL goes to the default handling.
                return PaymentSelectActivity.this.handleURL(url) ? true : super.shouldOverrideUrlLoading(view, url);
            }
        });

        wv.loadUrl(url);
    }

    private void fail() {
        finish();
    }

    /**
     * Shows a toast, then starts LoginActivity with ExtraPaymentRelog set to true and CLEAR_TOP so
     * existing activities above it are cleared.
     */
    private void succeed() {
        Toast.makeText(this, "Payment successful.", Toast.LENGTH_SHORT).show();

        Intent i = new Intent(this, LoginActivity.class);

        i.putExtra("ExtraPaymentRelog", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);

        finish();
    }

    private boolean handleURL(String url) {
        logger.severe("URL RAW: "+ url);
        boolean handled = false;

        // "gspayments:" is 11 characters, so substring(11) is the JSON. For example,
        // gspayments:{"type":"action","action":"close"} gives type "action", and the action is
        // read from the key that the type value names.
        if(url.startsWith("gspayments:")) {
            handled = true;
            String paymentJSONraw = url.substring(11);
            logger.severe("PAYMENT JSON RAW: " + paymentJSONraw);
            try {
                JSONObject paymentJSON = new JSONObject(paymentJSONraw);
                // getString throws JSONException when a key is missing, which the catch below
                // turns into finishing the activity. Values are lower-cased before comparison, but
                // keys are not. An unrecognised type or value leaves the page open and still
                // counts as handled.
                String type = paymentJSON.getString("type");
                if("status".equals(type.toLowerCase())) {
                    String status = paymentJSON.getString(type);
                    if("loaded".equals(status.toLowerCase())) {
                        logger.warning(getClass().getSimpleName() + ": Loaded get!");
                    } else if("subscribed".equals(status.toLowerCase())) {
                        logger.warning(getClass().getSimpleName() + ": Subscribed get!");
                        succeeded = true;
                    }
                }
                else if("action".equals(type.toLowerCase())) {
                    String action = paymentJSON.getString(type);
                    if("close".equals(action.toLowerCase())) {
                        logger.warning(getClass().getSimpleName() + ": Close get!");
                        // When succeeded is set, succeed() adds the toast and the login restart;
                        // fail() then calls finish as it does on every close.
                        if(succeeded)
                            succeed();
                        fail();
                    } else if("signup".equals(action.toLowerCase())) {
                        logger.warning(getClass().getSimpleName() + "; Signup get!");
                        // Opens the login screen and closes the payment page.
                        Intent i = new Intent(this, LoginActivity.class);
                        startActivity(i);
                        fail();
                    }
                }
                else if("error".equals(type.toLowerCase())) {
                    String errorInfo = paymentJSON.getString(type);
                    logger.severe(getClass().getSimpleName() + ": Encountered an error [" + errorInfo +", aborting.");
                    fail();
                }
            }
            catch(JSONException e) {
                logger.log(Level.SEVERE, getClass().getSimpleName() + ": Failure to parse paymentJSON; aborting.", e);
                fail();
            }
        }

        return handled;
    }
}
