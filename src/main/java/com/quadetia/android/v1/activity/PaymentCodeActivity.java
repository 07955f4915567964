/*
 * Lets a logged-in user redeem a typed payment code, then shows the outcome as a dialog or as a
 * finished screen. onCreate reads the session id and the user's status once, and each press of the
 * redeem button starts a new RedeemTask with the session id, the code text and the extend flag.
 * The task runs the subscribe call, the confirm call and a user re-sync off the main thread and
 * records the outcome in its own fields. onPostExecute then maps those fields to one managed
 * dialog or to PaymentFinishedActivity. Error text for some dialogs passes through errorInfo,
 * which must be set before showDialog so onPrepareDialog can read it, and a result of 3 from the
 * finished screen is passed up and closes this screen.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.api.payments.SubscribeUserByCode;
import com.quadetia.android.lib.api.payments.SubscribeUserByCodeConfirm;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

@Deprecated
public class PaymentCodeActivity extends TrackedActivity {

    private final static Logger logger = Logger.getLogger(PaymentCodeActivity.class.getName());
    
    private static final int FINISH_CODE = 4;
    private static final int PAYMENTS_REQUEST_CODE = 8;

    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on these values, so
     * each one must be distinct from the others.
     */
    private static final int DIALOG_REDEEMING_CODE = 64;
    private static final int DIALOG_NO_NETWORK = 4;
    private static final int DIALOG_CONNECTION_ERROR = 5;
    private static final int DIALOG_CONNECTION_TIMED_OUT = 6;
    private static final int DIALOG_USER_ALREADY_PREMIUM = 8;
    private static final int DIALOG_INVALID_CODE = 16;
    private static final int DIALOG_NO_ROUTE_TO_HOST = 13;
    private static final int DIALOG_UNKNOWN_HOST = 14;
    private static final int DIALOG_ENTER_CODE = 128;
    private static final int DIALOG_CODE_ALREADY_REDEEMED = 256;

    /**
     * Static so the progress dialog's cancel listener can reach the task started by the last
     * button press; each press replaces it.
     */
    private static RedeemTask redeemTask;
    
    /**
     * Set in onCreate and used by RedeemTask to show and dismiss dialogs, so the task acts on
     * whichever instance of this screen was created last.
     */
    private static Activity CURRENT_ACTIVITY;

    private Button buttonRedeem;
    private EditText textCode;
    /**
     * Read once in onCreate, so every redeem from this instance sends the same session id.
     */
    private String sessionId;
    private TextView title;
    /**
     * Holds "1" or "0". It is decided once in onCreate and sent as the third task parameter.
     */
    private String extend;
    /**
     * Detail text for the unknown-host and connection-error dialogs. RedeemTask writes it just
     * before showing them, and onPrepareDialog reads it.
     */
    private String errorInfo;
    
    /**
     * Shared tracker that is attached in onStart and detached in onStop, with this page's type
     * added as context while the screen is started.
     */
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_code);
        
        sessionId =
            APIRequestHandler.getEnvVarsInfo(this).sessionId;
        buttonRedeem = (Button) findViewById(R.id.redeem_button);
        textCode = (EditText) findViewById(R.id.code_text);
        title = (TextView) findViewById(R.id.payment_title_bar);

        // setup vars
        CURRENT_ACTIVITY = this;

        // The user is used without a null check, so the user manager must return a logged-in user
        // when this screen opens.
        LoggedInUser u = UserManager.getInstance().getLoggedInUser(getApplicationContext());
        // if user is an existing VIP, we'll extend their current subscription
        if(u.isPremium() || u.isPlus()){
            extend = "1";
        } else {
            extend = "0";
        }
        
        // update top bar depending on extending, renewing, or subscribing
        if(u.isPremium()) {
            title.setText(R.string.payment_title_bar_extend);
        } else if (u.hasSubscriptionExpired() && u.getSubscriptionExpires() > 0){
            title.setText(R.string.payment_title_bar_renew);
        } else {
            title.setText(R.string.payment_title_bar_upgrade);
        }

        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(
                      Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);

                // A fresh task is made per press because an AsyncTask can execute only once. The
                // array order here is what doInBackground reads as params[0] to params[2].
                redeemTask = new RedeemTask();
                redeemTask.execute(new String[] {sessionId,textCode.getText().toString(),extend});
            }
        });
    }

    /**
     * Builds each managed dialog once per id, and the Activity then keeps it, so later showDialog
     * calls reuse the same object and only onPrepareDialog can change its text. Every alert is
     * non-cancelable, with a single OK button that dismisses it; only the redeeming dialog can be
     * cancelled. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog tempDialog = null;
        ProgressDialog tempProgDialog = null;
        switch(id) {
            case DIALOG_REDEEMING_CODE:
                tempProgDialog = new FixedProgressDialog(this);
                tempProgDialog.setIndeterminate(true);
                // Back can cancel the progress dialog, which cancels the running task with
                // interruption. A cancelled AsyncTask does not call onPostExecute, so no result
                // dialog follows.
                tempProgDialog.setCancelable(true);
                tempProgDialog.setMessage(getString(R.string.payment_redeeming_code));
                tempProgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                    	if(redeemTask != null) {
                            redeemTask.cancel(true);
                    	}
                    }
                });

                return tempProgDialog;

            case DIALOG_NO_NETWORK:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create(); 
                tempDialog.setMessage(getString(R.string.payment_no_network_connection));
                return tempDialog;

            case DIALOG_CONNECTION_ERROR:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_connection_error_retry));
                return tempDialog;

            case DIALOG_CONNECTION_TIMED_OUT:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_connection_timeout_retry));
                return tempDialog;

            case DIALOG_ENTER_CODE:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_enter_code));
                return tempDialog;
                
            case DIALOG_CODE_ALREADY_REDEEMED:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_code_already_redeemed));
                return tempDialog;

            case DIALOG_INVALID_CODE:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_invalid_code));
                return tempDialog;
            case DIALOG_USER_ALREADY_PREMIUM:
                tempDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getString(R.string.payment_redemption_failed))
                    .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                tempDialog.setMessage(getString(R.string.payment_already_premium));
                return tempDialog;

                case DIALOG_NO_ROUTE_TO_HOST:
                    tempDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(getString(R.string.payment_redemption_failed))
                        .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                    tempDialog.setMessage(getString(R.string.payment_failed_no_route_to_host));
                    return tempDialog;

                case DIALOG_UNKNOWN_HOST:
                    tempDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(getString(R.string.payment_redemption_failed))
                        .setNeutralButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                    // This message uses errorInfo as it stands at first creation; onPrepareDialog
                    // overwrites it on every show, including the first.
                    tempDialog.setMessage(getString(R.string.payment_unknown_host, errorInfo));
                    return tempDialog;

            default:
                return null;
        }
    }
    
    /**
     * Runs before every display of a managed dialog, after onCreateDialog on the first display.
     * Ids not handled here keep the message they were built with.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        // DIALOG_UNKNOWN_HOST always gets the current errorInfo. DIALOG_CONNECTION_ERROR switches
        // to the detailed message only when errorInfo is non-empty; otherwise it shows the plain
        // message.
        if(id == DIALOG_UNKNOWN_HOST){
            ((AlertDialog)dialog).setMessage(getString(R.string.payment_unknown_host, errorInfo));
        } else if (id == DIALOG_CONNECTION_ERROR && errorInfo != null && !errorInfo.equals("")){
            ((AlertDialog)dialog).setMessage(getString(R.string.payment_connection_error_info_retry, errorInfo));
        } else if (id == DIALOG_CONNECTION_ERROR){
            ((AlertDialog)dialog).setMessage(getString(R.string.payment_connection_error_retry));
        }
    }

    /**
     * Request code 1 is the PaymentFinishedActivity launch from RedeemTask. When that screen
     * returns 3, this screen returns 3 to its own caller and closes, so the payment screens unwind
     * together. Any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == 1) {
           if (resultCode == 3) {
               setResult(3);
               finish();
           }
       }
    }
    
    @Override
    protected void onResume() { 
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        // addContextValue here and removeContextValue in onStop use the same resource key, so the
        // page type is present only between onStart and onStop.
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type),"enter_code"));
    }

    @Override
    public void onStop(){
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }

    // Async redeem task
    private class RedeemTask extends AsyncTask<String, Void, RedeemTask> {

        /**
         * The task keeps its outcome in these fields instead of the returned value, which is
         * always null, and onPostExecute reads them on the main thread. At most one flag is set
         * per run. exception is set whenever the subscribe or confirm call fails, but not when
         * only the re-sync fails.
         */
        private Exception exception;
        private boolean alreadyPremium = false;
        private boolean invalidCode = false;
        private boolean noCode = false;
        private boolean alreadyRedeemed = false;

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before the background work starts, and
            // passes false to the application's switchOffline.
            CURRENT_ACTIVITY.showDialog(DIALOG_REDEEMING_CODE);
            ((ApplicationState) getApplication()).switchOffline(false);
        }

        @Override
        protected RedeemTask doInBackground(String... params) {
            try {
                // Subscribe returns a token, and confirm sends it back with the same session. The
                // user is then re-synced so premium state reflects the redemption. Any exception
                // before the re-sync skips the remaining steps; one in the re-sync is only logged.
                String token = new SubscribeUserByCode().execute(getApplicationContext(),params[0],params[1],params[2]);
                new SubscribeUserByCodeConfirm().execute(getApplicationContext(), params[0], token);
                try {
                    UserManager.getInstance().syncLoggedInUser(getApplicationContext());
                } catch (Exception e) {
                    logger.warning(e.getClass().getSimpleName() + " caught while syncing user: " + e.getMessage());
                }
            } catch (FaultCode fc){
                this.exception = fc;
                // Known fault codes become flags so onPostExecute can pick a specific dialog: 8,
                // 16, 32 and 64 set already premium, invalid code, no code and already redeemed.
                // Any other code is only logged here and later goes through the generic exception
                // branch by its message.
                if(fc.getCode() == 8) {
                    alreadyPremium = true;
                } else if(fc.getCode() == 16){
                    invalidCode = true;
                } else if(fc.getCode() == 32){
                    noCode = true;
                } else if(fc.getCode() == 64){
                    alreadyRedeemed = true;
                } else {
                    logger.warning("API fault code received while redeeming code: " + fc.getCode());
                }
            } catch (Exception e) {
                logger.severe(e.getClass().getSimpleName() + " caught while redeeming: " + e.getMessage());
                this.exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(RedeemTask result) {
            // Dismissed first so the result dialog or the finished screen does not appear under
            // the progress dialog.
            CURRENT_ACTIVITY.dismissDialog(DIALOG_REDEEMING_CODE);

            // check for known fault codes first
            if(alreadyPremium){
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_fail));
                CURRENT_ACTIVITY.showDialog(DIALOG_USER_ALREADY_PREMIUM);
            } else if (invalidCode){
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_fail));
                CURRENT_ACTIVITY.showDialog(DIALOG_INVALID_CODE);
            } else if (noCode){
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_fail));
                CURRENT_ACTIVITY.showDialog(DIALOG_ENTER_CODE);
            } else if (alreadyRedeemed) {
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_fail));
                CURRENT_ACTIVITY.showDialog(DIALOG_CODE_ALREADY_REDEEMED);
            } else if(exception != null) {
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_fail));

                // Host lookup failures keep their message, which onPrepareDialog puts into the
                // unknown-host text. The timed-out and no-route branches leave errorInfo as it
                // was, since their dialogs do not read it.
                if(exception instanceof UnknownHostException){
                    ((PaymentCodeActivity) CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                    CURRENT_ACTIVITY.showDialog(DIALOG_UNKNOWN_HOST);
                } else if (exception instanceof SocketTimeoutException) {
                    CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
                } else {
                    // Other exceptions are sorted by message text. For example, "connect timed
                    // out" gives the timed-out dialog. A null message gives the plain
                    // connection-error dialog and clears errorInfo.
                    if (exception.getMessage() != null) {
                        if (exception.getMessage().indexOf("timed out") > -1) {
                            CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
                        } else if (exception.getMessage().indexOf("No route to host") > -1) {
                            CURRENT_ACTIVITY.showDialog(DIALOG_NO_ROUTE_TO_HOST);
                        } else {
                            ((PaymentCodeActivity) CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                            // errorInfo is set just before this call because onPrepareDialog reads
                            // it. A message such as "Connection refused" gives the detailed
                            // connection-error text with that message inserted.
                            CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
                        }
                    } else {
                        ((PaymentCodeActivity) CURRENT_ACTIVITY).errorInfo = null;
                        CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
                    }
                }

            } else {   // successful redemption, display finished screen
                guts.trackEvent(getString(R.string.guts_payments_redeem_code_success));
                // Launched with request code 1, which onActivityResult matches to close this
                // screen when the finished screen returns 3.
                Intent intent = new Intent(CURRENT_ACTIVITY, PaymentFinishedActivity.class);
                CURRENT_ACTIVITY.startActivityForResult(intent, 1);
            }
        }
    }
}
