/*
 * Shows an order summary built from intent extras and, when the finish button is pressed, confirms
 * a credit-card subscription with the server on a background task and then resyncs the logged-in
 * user. onCreate fills the text views and keeps the country, card type, recurring flag, token and
 * package for later use. The click handler hands the session id and token to PurchaseTask. The
 * task shows a progress dialog and makes the API call off the UI thread. On error it maps the
 * caught exception to one of the numbered dialogs, leaving a message in errorInfo for
 * onPrepareDialog; on success it records analytics events and starts the finished screen for a
 * result, and a result code of 3 from that screen is passed back and closes this one.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.api.payments.SubscribeUserByCreditCardConfirm;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Payment order summary page
 */
@Deprecated
public class PaymentOrderSummaryActivity extends TrackedActivity {

    private TextView textSubscriptionType;
    private TextView textSubscriptionCost;
    private TextView textTax;
    private TextView textTotal;
    private TextView textSubscriptionLength;
    private TextView textRecurringStar;
    private TextView textThisSubscriptionIsRecurring;
    private TextView title;

    /**
     * Static reference to the most recently created instance, set in onCreate. PurchaseTask shows
     * and dismisses dialogs and writes errorInfo through it rather than through its own enclosing
     * instance.
     */
    private static Activity CURRENT_ACTIVITY;

    /**
     * Static so the progress dialog's cancel listener can reach whichever task was started last.
     */
    private static PurchaseTask purchaseTask;
    /**
     * Message text for the unknown-host and connection-error dialogs. PurchaseTask.onPostExecute
     * sets it before calling showDialog, and onCreateDialog and onPrepareDialog read it.
     */
    private String errorInfo;
    private String token;
    private String vipPackage;
    private String country;
    private String cardType;
    private String recurring;
    /**
     * Passed together with token as the two PurchaseTask parameters, in that order.
     */
    private String sessionId;

    private Button buttonFinish;

    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());

    private static final Logger logger = Logger.getLogger(PaymentOrderSummaryActivity.class.getName());

    /**
     * Ids for showDialog. onCreateDialog builds a progress dialog for DIALOG_PURCHASING and an
     * alert for the others, and returns null for any id it does not know.
     */
    private static final int DIALOG_PURCHASING             = 2;
    private static final int DIALOG_NO_NETWORK             = 4;
    private static final int DIALOG_CONNECTION_ERROR       = 5;
    private static final int DIALOG_CONNECTION_TIMED_OUT   = 6;
    private static final int DIALOG_NO_ROUTE_TO_HOST       = 13;
    private static final int DIALOG_UNKNOWN_HOST           = 14;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_order_summary);

        buttonFinish = (Button) findViewById(R.id.finish_button);
        textSubscriptionType = (TextView) findViewById(R.id.subscription_type);
        textSubscriptionCost = (TextView) findViewById(R.id.subscription_cost);
        textSubscriptionLength = (TextView) findViewById(R.id.subscription_length);
        textTax = (TextView) findViewById(R.id.tax_cost);
        textTotal = (TextView) findViewById(R.id.total_cost);
        textRecurringStar = (TextView) findViewById(R.id.subscription_recurring_star);
        textThisSubscriptionIsRecurring = (TextView) findViewById(R.id.this_subscription_is_recurring);
        title = (TextView) findViewById(R.id.payment_title_bar);

        CURRENT_ACTIVITY = this;

        // Read once at creation and reused for every purchase attempt from this screen.
        sessionId = APIRequestHandler.getEnvVarsInfo(this).sessionId;

        LoggedInUser user = UserManager.getInstance().getLoggedInUser(getApplicationContext());
        // Premium users see the extend title. Expired users with a positive expiry time, meaning
        // they had a subscription before, see renew. Everyone else sees upgrade: a user with an
        // expiry of 0 gets the upgrade title even if hasSubscriptionExpired returns true.
        if (user.isPremium()) {
            title.setText(R.string.payment_title_bar_extend);
        } else if (user.hasSubscriptionExpired() && user.getSubscriptionExpires() > 0) {
            title.setText(R.string.payment_title_bar_renew);
        } else {
            title.setText(R.string.payment_title_bar_upgrade);
        }

        // With no extras the views keep their layout text and the purchase fields stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            textSubscriptionType.setText(extras.getString("description"));
            textSubscriptionCost.setText(extras.getString("amount"));
            textTax.setText(extras.getString("tax"));
            textTotal.setText(extras.getString("total"));

            country = extras.getString("country");
            cardType = extras.getString("cardType");
            recurring = extras.getString("recurring");

            // The recurring extra must be present, since contentEquals is called on it. Only the
            // exact text "true" shows the markers. INVISIBLE hides the markers but keeps their
            // space in the layout.
            if (recurring.contentEquals("true")) {
                textRecurringStar.setVisibility(View.VISIBLE);
                textThisSubscriptionIsRecurring.setVisibility(View.VISIBLE);
            } else {
                textRecurringStar.setVisibility(View.INVISIBLE);
                textThisSubscriptionIsRecurring.setVisibility(View.INVISIBLE);
            }
            token = extras.getString("token");
            vipPackage = extras.getString("vipPackage");

            // The vipPackage extra must be present. Any value other than "MONTH" is shown as one
            // year.
            if (vipPackage.contentEquals("MONTH")) {
                textSubscriptionLength.setText(R.string.payment_one_month);
            } else {
                textSubscriptionLength.setText(R.string.payment_one_year);
            }
        }

        //Bought the subscription
        buttonFinish.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // A new task is made on each click, replacing the static reference that the cancel
                // listener uses.
                purchaseTask = new PurchaseTask();
                // doInBackground reads params[0] as the session id and params[1] as the token.
                purchaseTask.execute( new String[] {
                    PaymentOrderSummaryActivity.this.sessionId,
                    PaymentOrderSummaryActivity.this.token
                });

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one onPostExecute uses to start PaymentFinishedActivity. Result 3
        // is forwarded and closes this screen; any other result sets 0 and leaves the summary
        // open.
        if (requestCode == 1)
        {
            if (resultCode == 3)
            {
                setResult(resultCode);
                finish();
            } else {
                setResult(0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int d)
    {
        AlertDialog dialog = null;

        if (d == DIALOG_PURCHASING) {
            FixedProgressDialog ad = new FixedProgressDialog(this);

            dialog = ad;
            ad.setIndeterminate(true);
            // Because of setCancelable(false), the back key does not cancel this dialog, so the
            // listener below fires only if the dialog is cancelled from code.
            ad.setCancelable(false);
            ad.setMessage(getString(R.string.payment_purchasing));
            ad.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (purchaseTask != null) {
                        purchaseTask.cancel(true);
                    }
                }
            });
        }
        else
        {
            // All error dialogs share this builder's icon, title and OK button; the switch below
            // sets the message that tells them apart.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(getString(R.string.payment_redemption_failed))
            .setNeutralButton(
                    getString(android.R.string.ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // onCreateDialog runs once per id, so these messages are just the initial text.
            // onPrepareDialog refreshes the two that depend on errorInfo each time they are shown.
            switch (d)
            {
                case DIALOG_NO_NETWORK:
                {
                    dialog.setMessage(getString(R.string.payment_no_network_connection));
                    break;
                }
                case DIALOG_CONNECTION_ERROR:
                {
                    dialog.setMessage(getString(R.string.payment_connection_error_retry));
                    break;
                }
                case DIALOG_CONNECTION_TIMED_OUT:
                {
                    dialog.setMessage(getString(R.string.payment_connection_timeout_retry));
                    break;
                }
                case DIALOG_NO_ROUTE_TO_HOST:
                {
                    dialog.setMessage(getString(R.string.payment_failed_no_route_to_host));
                    break;
                }
                case DIALOG_UNKNOWN_HOST:
                {
                    // errorInfo is substituted into the formatted payment_unknown_host string.
                    dialog.setMessage(getString(R.string.payment_unknown_host, errorInfo));
                    break;
                }
                default:
                {
                    // An unrecognised id returns null instead of a message-less alert.
                    dialog = null;
                }
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int d, Dialog dialog)
    {
        // Runs before every showing. A server message replaces the retry text only when it is
        // non-empty; otherwise the retry text is shown.
        if(d == DIALOG_UNKNOWN_HOST)
            ((AlertDialog) dialog).setMessage(getString(R.string.payment_unknown_host, errorInfo));
        else if (d == DIALOG_CONNECTION_ERROR) {
            if (errorInfo != null && !errorInfo.equals("")) {
                ((AlertDialog) dialog).setMessage(errorInfo);
            } else {
                ((AlertDialog) dialog).setMessage(getString(R.string.payment_connection_error_retry));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tracker is attached while the page is visible and tagged with the order_summary page
        // type; onStop removes the tag and detaches it in the reverse order.
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "order_summary"));
    }

    @Override
    public void onStop() {
        super.onStop();

        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }

    /**
     * Makes the purchase on the server
     */
    private class PurchaseTask extends AsyncTask<String, Void, PurchaseTask>
    {

        /**
         * Set on the worker thread in doInBackground and read on the UI thread in onPostExecute; a
         * null value means the purchase succeeded.
         */
        private Exception exception;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the progress dialog is already
            // visible during the network call.
            PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_PURCHASING);

            // Switch to online mode so the API call can go through.
            ((ApplicationState) getApplication()).switchOffline(false);
        }

        @Override
        protected PurchaseTask doInBackground(String ... params)
        {
            // The outer try marks the purchase as failed. A failure in the inner user sync is only
            // logged, so a completed purchase still counts as a success.
            try {

                SubscribeUserByCreditCardConfirm api = new SubscribeUserByCreditCardConfirm();
                api.execute(getApplicationContext(), params[0], params[1]);

                try {
                    UserManager.getInstance().syncLoggedInUser(getApplicationContext());
                } catch (Exception e) {
                    logger.warning(e.getClass().getSimpleName() + " caught while syncing user: " + e.getMessage());
                }

            } catch (Exception e) {
                logger.severe(e.getClass().getSimpleName() + " caught while purchasing: " + e.getMessage());
                exception = e;
            }
            // The result is ignored; onPostExecute decides between success and failure from
            // exception alone.
            return null;
        }

        @Override
        protected void onPostExecute(PurchaseTask result)
        {
            // Dismissed before branching, so the progress dialog closes on both the error path and
            // the success path.
            PaymentOrderSummaryActivity.CURRENT_ACTIVITY.dismissDialog(DIALOG_PURCHASING);

            if (exception != null) {                // Error

                guts.trackEvent(getString(R.string.guts_payments_order_summary_failed));

                // Exception types are checked before message text. "timed out" matches anywhere in
                // the message, as does "No route to host".
                if (exception instanceof UnknownHostException)
                {
                    ((PaymentOrderSummaryActivity) PaymentOrderSummaryActivity.CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                    // The exception message is copied into errorInfo and shown through the
                    // unknown-host format string.
                    PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_UNKNOWN_HOST);
                } else if (exception instanceof SocketTimeoutException) {
                    PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
                } else if (exception.getMessage() != null) {
                    // Matching is case-sensitive. For example, a message "Read timed out" opens
                    // the timeout dialog. A message such as "connect failed" opens the
                    // connection-error dialog, which shows that message as its body.
                    if (exception.getMessage().indexOf("timed out") > -1) {
                        PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
                    } else if (exception.getMessage().indexOf("No route to host") > -1) {
                        PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_NO_ROUTE_TO_HOST);
                    } else {
                        ((PaymentOrderSummaryActivity) PaymentOrderSummaryActivity.CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                        PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
                    }
                } else {
                    ((PaymentOrderSummaryActivity) PaymentOrderSummaryActivity.CURRENT_ACTIVITY).errorInfo = null;
                    PaymentOrderSummaryActivity.CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
                }
            } else {
                logger.info("Purchase success");

                // Country and card type come from the intent extras read in onCreate.
                ValuePair[] gutsValues = new ValuePair[] {
                        new ValuePair(getString(R.string.guts_payments_country), country),
                        new ValuePair(getString(R.string.guts_payments_cardType), cardType)
                };
                guts.trackEvent(getString(R.string.guts_payments_fields), gutsValues);

                // As in onCreate, any package other than "MONTH" is counted as a yearly purchase.
                if (vipPackage.contentEquals("MONTH")) {
                    guts.trackEvent(getString(R.string.guts_payments_bought_month));
                } else {
                    guts.trackEvent(getString(R.string.guts_payments_bought_year));
                }

                // Written as "true".equals so that a null recurring value simply skips the event.
                if ("true".equals(recurring)) {
                    guts.trackEvent(getString(R.string.guts_payments_bought_recurring));
                }

                // Success
                Intent i = new Intent(PaymentOrderSummaryActivity.this, PaymentFinishedActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(i, 1);
            }
        }
    }
}
