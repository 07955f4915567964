/*
 * Runs the sign-in screen and sends the user on from it to Home, the terms screen, registration,
 * trial or payment flows. onCreate reads the intent extras to choose one path: log out, enter at
 * once with a stored user, or wait for form input. LoginTask and LogoutTask do the network work
 * off the UI thread and then call handleAccount, which checks the subscription and trial state
 * before it starts SyncService and Home. Static fields hold the state the paths share:
 * CURRENT_ACTIVITY, the two task references and manuallyLoggingIn, so a task reports to whichever
 * instance was created last. Dialogs are managed showDialog dialogs, built once in onCreateDialog
 * and refreshed in onPrepareDialog from errorInfo.
 */
package com.quadetia.android.v1.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.QuadetiaStandardClient;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.network.tasks.LoginAsyncTask;
import com.quadetia.android.v1.offline.DownloadService;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * The class is the main landing activity and allows the user to login to the
 * application.
 */
public class LoginActivity extends TrackedActivity {
    
    /**
     * java.util.logging logger that records warnings about failed logins, expired accounts and
     * logout errors.
     */
    private static final Logger logger = Logger.getLogger(LoginActivity.class.getName());
    
    /**
     * Data URI from the launching intent, passed on unchanged to TermsActivity and Home so that
     * the target survives the detour through login.
     */
    private Uri destination;
    /**
     * Read with a default of 0 when the extra is absent, and forwarded to TermsActivity and Home
     * together with destination.
     */
    private long songId;
    
    /**
     * Static, so a task started by one instance can still be cancelled from the progress dialog of
     * a later instance.
     */
    private static LoginTask loginTask;
    private static LogoutTask logoutTask;
    
    /**
     * Assigned at the start of every onCreate. The tasks and handleAccount show dialogs, start
     * services and finish through this reference rather than the enclosing instance, so their
     * results land on the newest LoginActivity.
     */
    private static Activity CURRENT_ACTIVITY;
    /**
     * Static across instances. It is set after a logout so that a recreated login screen does not
     * enter automatically with the remembered user. It is cleared when the user goes on to Home
     * and when a logout-and-anonymous starts.
     */
    private static boolean manuallyLoggingIn = false;
    
    /**
     * The result code from PaymentSelectActivity that counts as success; onActivityResult logs out
     * on any other code for request 8.
     */
    private static final int PAYMENTS_RESULT_SUCCESS = 3;
    /**
     * Request code for every PaymentSelectActivity launch; onActivityResult matches it with the
     * literal 8.
     */
    private static final int PAYMENTS_REQUEST_CODE = 8;
    
    // Dialog IDs
    private static final int LOGIN_FAILED_DIALOG = 1;
    private static final int LOGIN_FAILED_UNKNOWN_DIALOG = 2;
    private static final int LOGIN_PROGRESS_DIALOG = 3;
    private static final int NO_NETWORK_DIALOG = 4;
    private static final int CONNECTION_ERROR_DIALOG = 5;
    private static final int CONNECTION_TIMED_OUT_DIALOG = 6;
    private static final int NO_ROUTE_TO_HOST_DIALOG = 13;
    /**
     * Holds the same value as PAYMENTS_REQUEST_CODE, but dialog IDs and activity request codes are
     * separate namespaces, so the two never collide.
     */
    private static final int SUBSCRIPTION_TRIAL_FREE_DIALOG = 8;
    private static final int TRIAL_EXPIRED_DIALOG = 9;
    private static final int SUBSCRIPTION_EXPIRED_DIALOG = 12;
    private static final int UNKNOWN_HOST_DIALOG = 14;
    private static final int RELOGIN_DIALOG = 15;
    private static final int LOGOUT_PROGRESS_DIALOG = 16;
    private static final int PAYMENT_RELOG_DIALOG = 17;
    
    /**
     * Detail text that LoginTask sets before it shows the unknown-host or connection-error dialog.
     * onCreateDialog and onPrepareDialog format it into the message, and it is null when the
     * exception carried no message.
     */
    private String errorInfo;
    
    /**
     * onCreate tests these keys only with hasExtra and never reads their values, so a key that is
     * present turns its behaviour on whatever its value, even false.
     */
    public static final String EXTRA_PAYMENT_RELOG = "ExtraPaymentRelog";
    public static final String EXTRA_CLEAR_USERNAME = "clearUsername";
    public static final String EXTRA_REGISTER = "register";
    public static final String EXTRA_LOGOUT = "logout";
    public static final String EXTRA_LOGOUT_AND_ENTER_ANONYMOUS = "logoutAndAnonymous";
    public static final String EXTRA_START_TRIAL = "startTrial";
    public static final String EXTRA_RELOGIN = "relogin";
    public static final String EXTRA_USERNAME = "username";
    
    private EditText username;
    private EditText password;
    private ImageView header;
    private Button loginButton;
    private Button loginAnonymousButton;
    private Button registerButton;
    /**
     * Tracker for the whole application. onStart attaches it and onStop detaches it, so the
     * "login" page-type context value exists only while the screen is visible.
     */
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Must be assigned before any task or handleAccount runs, since they all reach the screen
        // through this static field.
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        
        // Store the passed data.
        Intent intent = getIntent();
        this.destination = intent.getData();
        this.songId = intent.getLongExtra("songId", 0L);
        
        // Get the startup time and report it if the activity has been started via a launch category
        if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)){
            long current = System.currentTimeMillis();
            // Uses current as the default, so a missing startupTime gives 0 and is not reported.
            // For example, a startupTime of 1000 read at 1450 reports 450 ms, while a startupTime
            // later than now gives a negative value that is skipped.
            long elapsedTime = (current - getIntent().getLongExtra("startupTime", current));
            if(elapsedTime > 0){
                GutsTracker.getInstance(this).optTrackEvent(getString(R.string.guts_startup_time), new ValuePair("time", elapsedTime));
            }
        }

        // If the user has not yet accepted the terms and conditions, do so now.
        SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Gate for the terms of service: until they are accepted, the URI and songId go to
        // TermsActivity and this activity finishes without setting a layout or wiring any button.
        if (!settings.getBoolean(getString(R.string.prefs_hasAcceptedTos), false)) {
            Intent displayTerms = new Intent(this, TermsActivity.class);
            displayTerms.setData(destination);
            displayTerms.putExtra("songId", songId);
            startActivity(displayTerms);
            finish();
        }
        
        else {
            // Read before any logout path runs, so the automatic-entry test below sees the user
            // that was stored at launch.
            LoggedInUser loggedInUser = UserManager.getInstance().getLoggedInUser(getApplicationContext());
            
            setContentView(R.layout.login);
            
            username = (EditText)findViewById(R.id.username_form);
            password = (EditText)findViewById(R.id.password_form);
            
            String savedUn = UserManager.getLastLoggedInUsername(getApplicationContext());
            // When a previous username exists, it is prefilled and focus moves to the password
            // field. The keyboard is then hidden so the screen does not open with it raised.
            if (!savedUn.equals("")) {
                username.setText(savedUn);
                password.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
            }
            
            // Logout path. An anonymous session is cleared locally and the logged-out broadcast is
            // sent at once. Any other session goes through LogoutTask(false), which logs out but
            // does not enter Home afterwards.
            if (intent.hasExtra(EXTRA_LOGOUT)) {
                manuallyLoggingIn = true;
                
                if (ApplicationState.Mode.ANONYMOUS.equals(ApplicationState.getMode())) {
                    UserManager.getInstance().clearLoggedInUser(this);
                    
                    sendBroadcast(new Intent("com.quadetia.android.action.LOGGED_OUT"));
                } else {
                    logoutTask = new LogoutTask(false);
                    logoutTask.execute();
                }
                
                // The register extra is honoured only together with logout. It opens Registration
                // with request code 4, which onActivityResult handles.
                if(intent.hasExtra(EXTRA_REGISTER)){
                    Intent i = new Intent(this, Registration.class);
                	startActivityForResult(i, 4);
                }
            } else if (intent.hasExtra(EXTRA_LOGOUT_AND_ENTER_ANONYMOUS)) {
                // LogoutTask(true) calls handleAccount once the logout is done, with whatever user
                // UserManager then holds. A user id of 0 or less enters Home as anonymous.
                manuallyLoggingIn = false;
                
                logoutTask = new LogoutTask(true);
                logoutTask.execute();
            } else if ((loggedInUser.getUserId() > 0 || loggedInUser.isAnonymous()) && !manuallyLoggingIn && !intent.hasExtra(EXTRA_PAYMENT_RELOG) && !intent.hasExtra(EXTRA_RELOGIN)) {
                handleAccount(loggedInUser,false);
            }
            
            header = (ImageView) findViewById(R.id.logo);
            
            // Runs after the prefill above, so this extra overrides a remembered username.
            if (intent.hasExtra(EXTRA_CLEAR_USERNAME)) {
                username.setText("");
                password.setText("");
                header.requestFocus();
            }
            
            // At most one of these dialogs is shown, chosen in the order start-trial, relogin,
            // payment.
            if (intent.hasExtra(EXTRA_START_TRIAL)) {
                showDialog(SUBSCRIPTION_TRIAL_FREE_DIALOG);
            } else if (intent.hasExtra(EXTRA_RELOGIN)) {
                showDialog(RELOGIN_DIALOG);
            } else if(intent.hasExtra(EXTRA_PAYMENT_RELOG)){
                showDialog(PAYMENT_RELOG_DIALOG);
            }
            
            // Clear all intent extras so that they are not used after the
            // activity is restored
            intent.replaceExtras((Bundle) null);
            
            // Setup the UI components.
            header.requestFocus();
            
            // Consumes Enter on key-down only to hide the keyboard; it does not submit the login.
            // Returning true keeps the key from reaching the field, and every other key or action
            // returns false and passes through.
            password.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
                        
                        return true;
                    }
                    
                    return false;
                }
            });
            
            loginButton = (Button) findViewById(R.id.login_button);
            // Hides the keyboard first. A network state of 4 shows the no-network dialog without
            // trying to log in, and an empty username or password shows a toast instead of
            // starting a task.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
                    
                    int networkState = ((ApplicationState) getApplication()).getNetworkState();
                    if (networkState == 4) {
                        showDialog(NO_NETWORK_DIALOG);
                    }
                    
                    else {
                        String un = username.getText().toString();
                        String pwd = password.getText().toString();
                        
                        if (un.equals("") || pwd.equals("")) {
                            Toast.makeText(LoginActivity.this, R.string.no_username_or_password, Toast.LENGTH_SHORT).show();
                        }
                        
                        else {
                            // Cancelling the earlier task means AsyncTask will not call its
                            // onPostExecute, so only the newest attempt can show a result.
                            if (loginTask != null) {
                                loginTask.cancel(true);
                            }
                            
                            loginTask = new LoginTask();
                            // The order is username then password, which doInBackground reads as
                            // params[0] and params[1].
                            loginTask.execute(un, pwd);
                        }
                    }
                }
            });
            
            loginAnonymousButton = (Button) findViewById(R.id.login_anonymous_button);
            loginAnonymousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, null);
                    
                    // Stores the anonymous user and then reads it back. handleAccount runs with
                    // fromForm true, and a user id of 0 or less takes its anonymous branch
                    // straight to Home.
                    UserManager.getInstance().setAnonymousLoggedInUser(CURRENT_ACTIVITY);
                    handleAccount(UserManager.getInstance().getLoggedInUser(CURRENT_ACTIVITY), true);
                }
            });
            
            registerButton = (Button) findViewById(R.id.create_account_button);
            // Opens Registration with request code 4, the same path the logout-with-register extra
            // uses.
            registerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this, Registration.class);
                	startActivityForResult(intent, 4);
                }
            });
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "login"));
    }
    
    @Override
    public void onStop() {
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes in use: 4 for Registration, 8 for payments (PAYMENTS_REQUEST_CODE) and 10
		// for StartTrialActivity.
		switch (requestCode) {
			case 4: // Registration return code
				// Only result code 1 moves on to TrialActivity and closes login; any other result
				// leaves the user on this screen.
				if(resultCode == 1) {
					Intent i = new Intent(this, TrialActivity.class);
					startActivity(i);
					finish();
				}
				break;
			case 8:
				// Any result other than success, including a back-out, runs a logout that does not
				// enter Home and asks DownloadService to run its account-status command. A
				// successful result does nothing here.
				if(resultCode != PAYMENTS_RESULT_SUCCESS){
					new LogoutTask(false).execute();
				    	      Intent i = new Intent(this, DownloadService.class);
				    	      i.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdCheckAccountStatus");
				    	      startService(i);

				}
				break;
			case 10: //Start trial return code
				// Unlike handleAccount, this path requests the startup sync with no online check
				// and starts Home without the destination or songId.
				if(resultCode == RESULT_OK) {
					manuallyLoggingIn = false;
					Intent startupSync = new Intent(this, SyncService.class);
					startupSync.putExtra("syncServiceCommand", "startupSync");
					startService(startupSync);
					Intent i = new Intent(LoginActivity.this,Home.class);
					startActivity(i);
					finish();
				}
				break;
		}
	}
    
    /**
     * Decides whether the user may enter Home. fromForm is true for a sign-in from this screen,
     * and only then can a trial that has not started or has ended stop entry with a dialog.
     * Automatic logins and logout continuations proceed, unless a premium subscription has
     * expired. A user id of 0 or less is treated as anonymous.
     */
    private void handleAccount(LoggedInUser loggedInUser, boolean fromForm) {
        // Stays false on every branch that shows a dialog, and then the dialog's buttons decide
        // what happens. For example, a free user whose trial is NOT_STARTED, arriving with
        // fromForm true, gets the start-trial dialog and does not reach Home.
        boolean proceed = false;
        
        // Take the user to a logged in state.
        if (loggedInUser.getUserId() > 0) { 
        	// A premium user needs a current subscription whatever fromForm is. This is the only
        	// check that can stop automatic entry.
        	if(loggedInUser.isPremium()) {
        		// regular/premium user
        		if(loggedInUser.hasCurrentAnywhereSub()) {
        			proceed = true;
        		} else {
        			logger.warning("username " + loggedInUser.getUsername() + " userId " + loggedInUser.getUserId() + "subscription expired!");
        			CURRENT_ACTIVITY.showDialog(SUBSCRIPTION_EXPIRED_DIALOG);
        		}
        	} else {
        		// free user - depends on the trial state
        		TrialModel.TrialState ts = TrialModel.getInstance(CURRENT_ACTIVITY).getTrialState();

        		if(TrialModel.TrialState.IN_TRIAL.equals(ts)) { // proceed if trial still in term
        			proceed = true;
        		}
        		else if(TrialModel.TrialState.NOT_STARTED.equals(ts)) // else get setup
        		{
        			if(fromForm)
        				CURRENT_ACTIVITY.showDialog(SUBSCRIPTION_TRIAL_FREE_DIALOG);
        			else
        				proceed = true; // we can proceed if not from Form (from Login)
        		}
        		else // Trial has ended, upgrade now?
        		{
        			logger.warning("username " + loggedInUser.getUsername() + " userId " + loggedInUser.getUserId() + " trial has expired!");

        			if(fromForm)
        				CURRENT_ACTIVITY.showDialog(TRIAL_EXPIRED_DIALOG);
        			else
        				proceed = true; // we can proceed if not from Form (from Login)
        		}
        	}
        } else {
            proceed = true; // user is anonymous
            // The anonymous user is stored before entry, whatever user object was passed in.
            UserManager.getInstance().setAnonymousLoggedInUser(CURRENT_ACTIVITY);
        }
        
        if(proceed) {
	        manuallyLoggingIn = false;
	        Intent serviceIntent = new Intent(LoginActivity.this, SyncService.class);
	        
	        // Only request a startup sync when online and the user is not
	        // anonymous.
	        if (!((ApplicationState) getApplication()).isOfflineOrDisconnected() && !loggedInUser.isAnonymous()) {
	            serviceIntent.putExtra("syncServiceCommand", "startupSync");
	        }
	        
	        CURRENT_ACTIVITY.startService(serviceIntent);
	        
	        Intent intent = new Intent(LoginActivity.this, Home.class);
	        intent.setData(destination);
	        // Home receives the launcher-category key as a boolean extra and the original
	        // startupTime, which is 0 when the launch intent had none.
	        intent.putExtra(Intent.CATEGORY_LAUNCHER, true);
	        intent.putExtra("startupTime", getIntent().getLongExtra("startupTime", 0));
	        intent.putExtra("songId", songId);
	        // Started and finished through CURRENT_ACTIVITY so that entry still works when
	        // handleAccount is called from a task whose creating instance has been replaced.
	        CURRENT_ACTIVITY.startActivity(intent);
	        CURRENT_ACTIVITY.finish();
        }
    }
    
    /**
     * The radio-only path of the expired dialogs, here and in NowPlaying. It asks DownloadService
     * to check the account status, clears the play queue, and requests a startup sync only when
     * online.
     */
    static void startRadioOnly(Context context) {
        // The steps run in this order: the account-status request to DownloadService, then the
        // clearQueue command to QueueService, then the sync service.
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra("com.gs.test.DownloadService.ExtraCMD", "CmdCheckAccountStatus");
        context.startService(i);

        Intent intent = new Intent(context, QueueService.class);
        intent.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        intent.putExtra("command", "clearQueue");
        context.startService(intent);

        Intent startupSync = new Intent(context, SyncService.class);
        // When offline or disconnected, SyncService is still started, but without the startupSync
        // command.
        if (!ApplicationState.getInstance().isOfflineOrDisconnected()) {
            startupSync.putExtra("syncServiceCommand", "startupSync");
        }
        context.startService(startupSync);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // Cancelling the login progress dialog cancels loginTask, so that task's onPostExecute
        // never runs and no result dialog follows.
        if (id == LOGIN_PROGRESS_DIALOG) {
            FixedProgressDialog loginProgressDialog = new FixedProgressDialog(LoginActivity.this);
            loginProgressDialog.setIndeterminate(true);
            loginProgressDialog.setCancelable(true);
            loginProgressDialog.setMessage(getString(R.string.logging_in));
            loginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (loginTask != null) {
                        loginTask.cancel(true);
                    }
                }
            });
            dialog = loginProgressDialog;
        } else if (id == LOGOUT_PROGRESS_DIALOG) {
            FixedProgressDialog logoutProgressDialog = new FixedProgressDialog(LoginActivity.this);
            logoutProgressDialog.setIndeterminate(true);
            logoutProgressDialog.setCancelable(true);
            logoutProgressDialog.setMessage(getString(R.string.logging_out));
            logoutProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (logoutTask != null) {
                        logoutTask.cancel(true);
                    }
                }
            });
            dialog = logoutProgressDialog;
        }
        else if(id == RELOGIN_DIALOG){
            // Cannot be cancelled with back; only the OK button dismisses it, and the user stays
            // on the login form.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(getString(R.string.alert_auto_relogin_failed_title))
            .setMessage(getString(R.string.alert_auto_relogin_failed_message))
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
        } else if(id == PAYMENT_RELOG_DIALOG){
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(R.string.alert_upgrade_successful_title)
            .setMessage(R.string.alert_upgrade_successful_message)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
        } else if(id == SUBSCRIPTION_EXPIRED_DIALOG) {
        	// The positive button opens payments with request code 8, whose result
        	// onActivityResult handles. The negative button runs startRadioOnly and enters Home
        	// with the URI and songId but without the launcher extras.
        	dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.alert_subscription_expired_title))
            .setMessage(getString(R.string.alert_subscription_expired_message))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.alert_subscription_expired_positive), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent startPayments = new Intent(LoginActivity.this, PaymentSelectActivity.class);    
        			startActivityForResult(startPayments, PAYMENTS_REQUEST_CODE);
        		}
            })
            .setNegativeButton(getString(R.string.button_radio_only), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		  startRadioOnly(LoginActivity.this);
		            	manuallyLoggingIn = false;
		            	
		        		Intent startHome = new Intent(LoginActivity.this,Home.class);
		        		startHome.setData(destination);
		        		startHome.putExtra("songId", songId);
		        		startActivity(startHome);
		        		finish();
            	}
            })
            .create();

        } else if(id == TRIAL_EXPIRED_DIALOG) {
        	// Three choices: upgrade opens payments with request 8, radio-only runs startRadioOnly
        	// and enters Home, and the pass button has a null listener, so it only closes the
        	// dialog and leaves the user on login.
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.alert_trial_expired_title)
            .setMessage(R.string.alert_trial_expired_message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setPositiveButton(R.string.button_upgrade_vip, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent startPayments = new Intent(LoginActivity.this, PaymentSelectActivity.class);    
        			startActivityForResult(startPayments, PAYMENTS_REQUEST_CODE);
        		}
            })
    		.setNeutralButton(R.string.button_radio_only, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		  startRadioOnly(LoginActivity.this);
		            	manuallyLoggingIn = false;
		            	
		        		Intent startHome = new Intent(LoginActivity.this,Home.class);
		        		startHome.setData(destination);
		        		startHome.putExtra("songId", songId);
		        		startActivity(startHome);
		        		finish();
            	}
            })
    		.setNegativeButton(R.string.button_ill_pass, null)
            .create();

        } else if(id == SUBSCRIPTION_TRIAL_FREE_DIALOG) {

        	// Start trial opens StartTrialActivity with request 10, and upgrade opens payments
        	// with request 8. The radio-only button requests the sync and enters Home, but unlike
        	// startRadioOnly it neither asks DownloadService for a status check nor clears the
        	// queue.
        	dialog = new AlertDialog.Builder(this)
            .setCancelable(true) 
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.start_trial_title)
            .setMessage(R.string.start_trial_message)
            .setPositiveButton(getString(R.string.button_start_trial), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					Intent startPayments = new Intent(LoginActivity.this, StartTrialActivity.class);    
					startActivityForResult(startPayments, 10);
				}
			})
            .setNeutralButton(getString(R.string.button_upgrade_vip), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent startPayments = new Intent(LoginActivity.this, PaymentSelectActivity.class);    
        			startActivityForResult(startPayments, PAYMENTS_REQUEST_CODE);
        		}
            })
            .setNegativeButton(getString(R.string.button_radio_only), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent startupSync = new Intent(LoginActivity.this, SyncService.class);
	            	if (!((ApplicationState) getApplication()).isOfflineOrDisconnected()) {
	            		startupSync.putExtra("syncServiceCommand", "startupSync");
	            	}
	            	LoginActivity.this.startService(startupSync);
	            	manuallyLoggingIn = false;
	            	
	        		Intent startHome = new Intent(LoginActivity.this,Home.class);
	        		startHome.setData(destination);
	        		startHome.putExtra("songId", songId);
	        		startActivity(startHome);
	        		finish();
            	}
            })
            .create();

        } else {
            // One alert builder serves every failure ID below. The message is chosen by id after
            // create(), and the dialog cannot be cancelled with back.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(getString(R.string.alert_login_failed_title))
            .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
            
            switch (id) {
                case LOGIN_FAILED_DIALOG:
                    alertDialog.setMessage(getString(R.string.alert_login_failed_message));
                    break;
                case LOGIN_FAILED_UNKNOWN_DIALOG:
                    alertDialog.setMessage(getString(R.string.login_failed_unknown));
                    break;
                case NO_NETWORK_DIALOG:
                    alertDialog.setMessage(getString(R.string.login_no_network_connection));
                    break;
                case CONNECTION_ERROR_DIALOG:
                    alertDialog.setMessage(getString(R.string.login_connection_error_retry));
                    break;
                case CONNECTION_TIMED_OUT_DIALOG:
                    alertDialog.setMessage(getString(R.string.login_connection_timeout_retry));
                    break;
                case UNKNOWN_HOST_DIALOG:
                    // Formats errorInfo in at creation time only; onPrepareDialog puts the current
                    // value in again on each later show.
                    alertDialog.setMessage(getString(R.string.login_unknown_host, errorInfo));
                    break;
                case NO_ROUTE_TO_HOST_DIALOG:
                	 alertDialog.setMessage( getString(R.string.alert_login_failed_no_route_to_host));
                     break;
                default:
                    // Any id not listed here gives a null dialog.
                    alertDialog = null;
                    break;
            }
            
            dialog = alertDialog;
        }
        return dialog;
    }// onCreateDialog
    
    /**
     * Runs before each showDialog, the first one included. For example, a CONNECTION_ERROR show
     * with errorInfo "reset" gets the detailed text, while a later show with errorInfo null goes
     * back to the plain retry text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // showDialog reuses a dialog once it has been created, so the message built in
        // onCreateDialog is refreshed here with the current errorInfo. The connection-error text
        // switches to the detailed form only when errorInfo is non-empty, else to the plain one.
        if (id == UNKNOWN_HOST_DIALOG) {
            ((AlertDialog) dialog).setMessage(getString(R.string.login_unknown_host, errorInfo));
        } else if (id == CONNECTION_ERROR_DIALOG && errorInfo != null && !errorInfo.equals("")) {
            ((AlertDialog) dialog).setMessage(getString(R.string.login_connection_error_info_retry, errorInfo));
        } else if (id == CONNECTION_ERROR_DIALOG) {
            ((AlertDialog) dialog).setMessage(getString(R.string.login_connection_error_retry));
        }
    }// onPrepareDialog
    
    /**
     * AsyncTask class does the work in the background providing another
     * interface to the main UI thread.
     */
    private class LoginTask extends AsyncTask<String, Void, LoggedInUser> {
        
        /**
         * Set only for failures other than a rejected username or password, which set unPwFailed
         * instead. Both are written in doInBackground and read in onPostExecute, after AsyncTask
         * has handed the result back to the UI thread.
         */
        private Exception exception;
        private boolean unPwFailed;
        
        @Override
        protected void onPreExecute() {
            // The progress dialog opens on the newest instance, and switchOffline(false) is called
            // before the request starts.
            LoginActivity.CURRENT_ACTIVITY.showDialog(LOGIN_PROGRESS_DIALOG);
            ((ApplicationState) getApplication()).switchOffline(false);
        }
        
        @Override
        protected LoggedInUser doInBackground(String... params) {
            try {
                
                // Returns the user only when login does not throw. On any exception, the code
                // falls through to return null after setting unPwFailed or exception.
                final LoggedInUser user = UserManager.getInstance().login(getApplicationContext(), params[0], params[1]);
                // The same sign-in to the Cowbell API, whose user the newer screens and syncs read.
                new LoginAsyncTask().execute(params[0], params[1]);
                return user;
            } catch (FaultCode fc) {
                // Only the auth-failed fault sets the credentials flag, and that flag shows the
                // wrong-password dialog. Every other fault code is kept as the exception and shown
                // as a connection-type error.
                if (fc.getCode() == QuadetiaStandardClient.FAULT_AUTH_FAILED) {
                    unPwFailed = true;
                }
                
                // else its another api fault code that needs to be displayed to
                // the user
                else {
                    logger.warning("API fault code received while logging-in, code: " + fc.getCode());
                    
                    exception = fc;
                }
            } catch (Exception e) {
                logger.severe(e.getClass().getSimpleName() + " caught while logging-in: " + e.getMessage());
                
                exception = e;
            }
            
            return null;
        }// doInBackground
        
        @Override
        protected void onPostExecute(LoggedInUser loggedInUser) {
            try {
                // The dialog belongs to CURRENT_ACTIVITY, which may be a newer instance that never
                // showed it, so the IllegalArgumentException from dismissDialog is swallowed.
                LoginActivity.CURRENT_ACTIVITY.dismissDialog(LOGIN_PROGRESS_DIALOG);
            } catch (IllegalArgumentException e) {
                // Dialog wasn't attached to the view
            }
            
            // Checks run in the order credentials, then exception, then user id. For example, a
            // message "connect timed out" contains "timed out" and shows the timeout dialog, while
            // "Connection refused" matches neither substring, becomes errorInfo and shows the
            // connection-error dialog.
            if (unPwFailed) {
                LoginActivity.CURRENT_ACTIVITY.showDialog(LOGIN_FAILED_DIALOG);
            } 
            else if(exception != null) {
                // UnknownHostException is tested before the message checks, so its message always
                // becomes errorInfo for the unknown-host text, even if it contains one of the
                // substrings below.
                if (exception instanceof UnknownHostException) {
                    ((LoginActivity) LoginActivity.CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                    LoginActivity.CURRENT_ACTIVITY.showDialog(UNKNOWN_HOST_DIALOG);
                } 
                else if(exception.getMessage() != null) {                	
                	// The error kind is recognised by the message text
                	if (exception.getMessage().indexOf("timed out") > -1) {
                		LoginActivity.CURRENT_ACTIVITY.showDialog(CONNECTION_TIMED_OUT_DIALOG);
                    } 
                	else if (exception.getMessage().indexOf("No route to host") > -1) {
                		LoginActivity.CURRENT_ACTIVITY.showDialog(NO_ROUTE_TO_HOST_DIALOG);
                    }// treat other errors as connection exceptions and pop the retry dialog
                	else{                        
                		((LoginActivity) LoginActivity.CURRENT_ACTIVITY).errorInfo = exception.getMessage();
                        LoginActivity.CURRENT_ACTIVITY.showDialog(CONNECTION_ERROR_DIALOG);
                    }
                }
                // Retry
                else {                    
                    // Without a message there is no detail to show, so errorInfo is cleared
                    // here.
                    ((LoginActivity) LoginActivity.CURRENT_ACTIVITY).errorInfo = null;
                    LoginActivity.CURRENT_ACTIVITY.showDialog(CONNECTION_ERROR_DIALOG);
                }
            }
            else if (loggedInUser.getUserId() == 0) {
                logger.warning("Failed to login user.userId == 0");
                
                LoginActivity.CURRENT_ACTIVITY.showDialog(LOGIN_FAILED_UNKNOWN_DIALOG);
            } else if (loggedInUser.getUserId() > 0) {
               // fromForm is true, so on a login from the form a trial that has not started or has
               // ended shows its dialog instead of entering.
               handleAccount(loggedInUser, true);
            }
        }// onPostExecute
    }// LoginTask
    
    
    /**
     * Asks AccountManager for an auth token of type "android" for the first account of type
     * "com.google". It logs only the token length, then logs each authenticator type. getResult
     * blocks, which is why the work runs in doInBackground.
     */
    private class GoogleTask extends AsyncTask<Void ,Void ,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			AccountManager mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			Account account = accounts[0];
			// Passing this activity lets AccountManager start its own prompt activity when the
			// account needs the user's approval before it gives out the token.
			AccountManagerFuture<Bundle> accountManagerFuture = mAccountManager.getAuthToken(account, "android", null, LoginActivity.this, null, null);
			Bundle authTokenBundle = null;
			try {
				authTokenBundle = accountManagerFuture.getResult();
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String authToken = authTokenBundle.getString("authtoken").toString();
			Log.d("LoginActivity", "Google Token obtained, length = " + authToken.length());
			
			AuthenticatorDescription[] descs = mAccountManager.getAuthenticatorTypes();
			for(AuthenticatorDescription d : descs) {
				Log.d("LoginActivity", "AD = " + d.toString());				
			}
			
			return null;
		}
    	
    }
    
    
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * true makes onPostExecute call handleAccount after the logout, and false leaves the user
         * on the login form.
         */
        boolean continueWhenFinished = false;
        
        public LogoutTask(boolean enterWhenFinished) {
            super();
            
            continueWhenFinished = enterWhenFinished;
        }
        
        @Override
        protected void onPreExecute() {
            LoginActivity.CURRENT_ACTIVITY.showDialog(LOGOUT_PROGRESS_DIALOG);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed logout is only logged, so the logoutSync requests and the second logout
                // below still run.
                UserManager.getInstance().logout(getApplication());
            } catch (Exception e) {
                logger.warning(e.getClass().getSimpleName() + " caught while logging-out: " + e.getMessage());
            }
            
            // Sync data with backend
            Intent i = new Intent(LoginActivity.this, SyncService.class);
            i.putExtra("syncServiceCommand", "logoutSync");
            
            LoginActivity.CURRENT_ACTIVITY.startService(i);
            // The Cowbell user goes too, and the newer sync clears its tables on the same command.
            ApplicationState.getInstance().getAuthManager().logout();
            // Copies the intent and changes only its target class, so the second sync service gets
            // the same logoutSync extra.
            LoginActivity.CURRENT_ACTIVITY.startService(new Intent(i).setClass(LoginActivity.this, com.quadetia.android.v1.sync.SyncService.class));
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            try {
                LoginActivity.CURRENT_ACTIVITY.dismissDialog(LOGOUT_PROGRESS_DIALOG);
            } catch (IllegalArgumentException e) {
                // Dialog wasn't attached to the view
            }
            
            // Skipped when the task was cancelled from the progress dialog. Otherwise
            // handleAccount runs with fromForm false on whatever user UserManager holds after the
            // logout.
            if (continueWhenFinished && !isCancelled()) {
                handleAccount(UserManager.getInstance().getLoggedInUser(CURRENT_ACTIVITY),false);
            }
        }
    }   
}// LoginActivity
