/*
 * Collects the second part of a sign-up and then creates the account in the background. The user
 * adds name, birthdate and sex to the username, password and email that arrive as intent extras.
 * Every edit to name, birthdate or sex calls updateResults, which stores the current values as the
 * activity result with code 0, so the caller can hand them back through the same extra keys.
 * Continue checks the network, validates with preProcess, then runs a RegisterTask that calls
 * UserManager.register; success sets result code 1 and finishes, failure shows a dialog or a
 * toast. The static CURRENT_ACTIVITY and registerTask fields are shared across instances, so a
 * task started before the activity is recreated reports to the newest instance and can be
 * cancelled from it.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.RegisterUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

/*
 * Registration Activity
 */
public class Registration2Activity extends TrackedActivity implements DatePickerDialog.OnDateSetListener {
    
    /**
     * Instance that last ran onCreate. RegisterTask sends its dialogs and its result through it,
     * so a task that outlives a recreated activity reaches the new one.
     */
    private static Activity CURRENT_ACTIVITY;

    private static final Logger logger = Logger.getLogger(Registration2Activity.class.getName());

    /**
     * Ids passed to showDialog; onCreateDialog builds one dialog for each.
     */
    private static final int REGISTERING_DIALOG = 0;
    private static final int SERVER_ERROR_DIALOG = 1;
    private static final int NO_NETWORK_DIALOG = 2;

    /**
     * Display form for the birthdate field, e.g. January 01, 1998 in an English locale; the API
     * form of the same day is 1998-01-01.
     */
    public static final String DATE_FORMAT = "MMMM dd, yyyy";
    public static final String API_DATE_FORMAT = "yyyy-MM-dd";

    public static final String EXTRA_USERNAME = "extra_username";
    public static final String EXTRA_PASSWORD = "extra_password";
    
    /**
     * Saved-state keys: the picker's year, month and day as a three-int array, and the API-form
     * birthdate string.
     */
    public static final String BUNDLE_PICKER_DATE = "bundlePickerDate";
    private static final String BUNDLE_BIRTHDATE = "bundleBirthdate";

    private Button continueButton;
    private RadioButton maleButton;
    private EditText nameField;
    private EditText birthdateField;
    private DatePickerDialog dateDialog;

    private String username;
    private String password;
    private String email;
    private String birthdate;
    
    /**
     * Static so it survives recreation; holds the latest registration, which registerUser cancels
     * before starting another and the progress dialog cancels on back.
     */
    private static RegisterTask registerTask;
    
    /**
     * Date the picker opens on, kept in step with every picker change. Month is zero-based as in
     * DatePicker and Calendar, so 0 is January.
     */
    private int year = 1998;
    private int month = 0;
    private int day = 1;

    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    /**
     * Immutable set of values sent to register. The constructor lowercases username and email, so
     * both must be non-null or toLowerCase throws; password, name and birthdate are kept as given.
     */
    private class RegisterInfo {
        public final String username;
        public final String password;
        public final String confirmPassword;
        public final String email;
        public final String name;
        public final String birthDate;
        public final LoggedInUser.Sex sex;

        public RegisterInfo(String username, String password, String confirmPassword, 
            String email, String name, String birthDate, LoggedInUser.Sex sex) {
            this.username = username.toLowerCase();
            this.password = password;
            this.confirmPassword = confirmPassword;
            this.email = email.toLowerCase();
            this.name = name;
            this.birthDate = birthDate;
            this.sex = sex;
        }
    }
    
    public void onCreate(Bundle inState) {
        CURRENT_ACTIVITY = this;
        super.onCreate(inState);

        setContentView(R.layout.registration2);
        
        final Intent intent = getIntent();

        // These are the same keys updateResults writes, so the caller can reopen the form with
        // earlier answers; isMale defaults to true when the extra is absent.
        email = intent.getStringExtra("extra_email_address");
        password = intent.getStringExtra("extra_password");
        username = intent.getStringExtra("extra_username");
        birthdate = intent.getStringExtra("extra_birthdate");
        final String name = intent.getStringExtra("extra_name");
        final boolean isMale= intent.getBooleanExtra("extra_ismale", true);
       
        maleButton = (RadioButton)findViewById(R.id.male_button);
        final RadioButton femaleButton = (RadioButton)findViewById(R.id.female_button);
        
        nameField = (EditText)findViewById(R.id.full_name_form);
        birthdateField = (EditText)findViewById(R.id.birthday_form);
        maleButton = (RadioButton)findViewById(R.id.male_button);
        
        // The form is filled before the text watchers are added below, so this initial text does
        // not trigger updateResults.
        nameField.setText(name);
        birthdateField.setText(birthdate);
        if( isMale ) {
            maleButton.setChecked(true);
            femaleButton.setChecked(false);
        } else {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
        }

        nameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateResults();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

        birthdateField = (EditText)findViewById(R.id.birthday_form);
        
        // Gaining focus opens the picker at the stored date. The dialog's cancel and dismiss
        // listeners move focus to the male button, so the field loses focus and a later tap on it
        // fires this again.
        birthdateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus) {
                    dateDialog.updateDate(year, month, day);
                    dateDialog.show();
                }
            }
        });
        
        birthdateField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateResults();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        
        maleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateResults();
            }
        });
        
        femaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateResults();
            }
        });
        
        continueButton = (Button)findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                registerUser();
            }
        });
        
        // Saved values replace the extras and the 1998 default. They are restored before the
        // dialog is built below, so it opens on the saved date.
        if(inState != null) {
            int[] savedDate = inState.getIntArray(BUNDLE_PICKER_DATE);
            if(inState.containsKey(BUNDLE_BIRTHDATE)) {
                birthdate = inState.getString(BUNDLE_BIRTHDATE);
            }

            if(savedDate != null) {
                year = savedDate[0];
                month = savedDate[1];
                day = savedDate[2];
            }
        }

        // onDateChanged copies every picker change into the activity fields. The chosen date is
        // then saved on rotation and reused the next time the dialog opens, even if it was
        // cancelled.
        dateDialog = new DatePickerDialog(this, this, year, month, day) {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                Registration2Activity.this.year = year;
                Registration2Activity.this.month = monthOfYear;
                Registration2Activity.this.day = dayOfMonth;
            }
        };
        
        dateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                maleButton.requestFocus();
            }
        });
        
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                maleButton.requestFocus();
            }
        });
    }
    

    /**
     * Sends the birthdate field (API form, set in onDateSet) rather than the field's display text,
     * along with the typed name and sex. Result code 0 equals Activity.RESULT_CANCELED, so the
     * caller gets these values back without a completed registration.
     */
    public void updateResults() {
        Intent intent = new Intent();
        intent.putExtra("extra_birthdate", birthdate);
        intent.putExtra("extra_name", nameField.getText().toString());
        intent.putExtra("extra_ismale", maleButton.isChecked());
        setResult(0, intent);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Marks tracking as the registration page while visible; onStop removes the same key and
        // detaches, so the two calls stay paired.
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type),
                                           "registration"));
    }

    @Override
    public void onStop() {
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }
   
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as year, month, day in that order, which onCreate reads back by index.
        outState.putIntArray(BUNDLE_PICKER_DATE, 
            new int[] {year, month, day });
        outState.putString(BUNDLE_BIRTHDATE, birthdate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picker is created directly rather than through showDialog, so the activity does not
        // close it on its own.
        dateDialog.dismiss();
        // The check keeps a newer instance's reference, set in its onCreate, from being cleared.
        if (CURRENT_ACTIVITY == this) {
            CURRENT_ACTIVITY = null;
        }
    }

    /**
     * Builds a managed dialog the first time showDialog is called with its id; an unknown id
     * returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == REGISTERING_DIALOG) {
            final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.registering));
            // Backing out of the progress dialog interrupts the running task. A cancelled
            // AsyncTask does not run onPostExecute, so no result or error appears afterwards.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    registerTask.cancel(true);
                    Toast.makeText(Registration2Activity.this,
                        getString(R.string.register_canceled),
                        Toast.LENGTH_LONG).show();
                }
            });
        } else if (id == SERVER_ERROR_DIALOG) {
            // Shown when doInBackground caught any exception; it can be closed with OK or back.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.register_error_dialog_title)
                .setMessage(R.string.register_server_error)
                .setCancelable(true)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            dialog = builder.create();
        } else if (id == NO_NETWORK_DIALOG) {
            // Not cancelable, so it closes only through OK.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(R.string.register_error_dialog_title)
                .setMessage(R.string.register_error_no_network_connection)
                .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
            dialog = builder.create();
        }

        return dialog;
    }
    
    /**
     * Checks run in order, and only the first failure is toasted. The name needs a space after its
     * first character: Ann gives lastIndexOf -1 and fails, Ann Lee gives 3 and passes. Birthdate
     * and sex are not checked here; their errors come back through result.errorCode.
     */
    private boolean preProcess(RegisterInfo info) {
        boolean pass = true;
        if(info.username.length() == 0 || info.email.length() == 0 ||
            info.password.length() == 0 || info.name.length() == 0) {
                Toast.makeText(this, R.string.register_all_fields, Toast.LENGTH_LONG).show();
                pass = false;
            } else if(info.name.lastIndexOf(" ") <= 0) {
                Toast.makeText(this, R.string.register_enter_name, Toast.LENGTH_LONG).show();
                pass = false;
            } else  if( !info.password.equals(info.confirmPassword)) {
                Toast.makeText(this, R.string.register_password_conf_match, Toast.LENGTH_LONG).show();
                pass = false;
            }
        return pass;
    }
    
    private void registerUser() {
        final String name = nameField.getText().toString();
        final LoggedInUser.Sex sex = maleButton.isChecked() ? LoggedInUser.Sex.MALE : LoggedInUser.Sex.FEMALE;
        
       ConnectivityManager cM = (ConnectivityManager) 
           getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo netInfo = cM.getActiveNetworkInfo();
       
       // With no active network, or one that is not connected, only the no-network dialog appears;
       // validation waits until a connection exists.
       if (netInfo == null || !netInfo.isConnected()) {
           showDialog(NO_NETWORK_DIALOG);
       } else {
            RegisterInfo info = new RegisterInfo(username, password, password,
                email, name, birthdate, sex);
           
            if(preProcess(info)) {
                // Any earlier task is cancelled first, so the static field and the progress dialog
                // follow only the newest request.
                if( registerTask != null) {
                    registerTask.cancel(true);
                }
                registerTask = new RegisterTask();
                registerTask.execute(info);
            }
       }
    }
    
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        final DateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Month is zero-based here: year 1998, month 0 and day 1 give January 1, 1998, which the
        // field shows as January 01, 1998 in an English locale.
        final Date date = new GregorianCalendar(year, month, day).getTime();
        // birthdate keeps the API form, while the field shows the display form. It is set first,
        // as the field's change hands it back through updateResults.
        birthdate = new SimpleDateFormat(API_DATE_FORMAT).format(date);
        birthdateField.setText(format.format(date));
        // Moving focus off the field lets the next tap focus it again and reopen the picker.
        maleButton.requestFocus(); 
    }

    /**
     * Runs register off the main thread while the progress dialog is shown. An exception is kept
     * in a field rather than thrown, and onPostExecute checks it before the result.
     */
    private class RegisterTask extends AsyncTask<RegisterInfo, Void, RegisterUser.Result> {
        private Exception exception;
        
        @Override
        protected void onPreExecute() {
            Registration2Activity.this.showDialog(REGISTERING_DIALOG);
            
            final ApplicationState appState = (ApplicationState) getApplication();
            appState.switchOffline(false);
        }
        
        @Override
        protected RegisterUser.Result doInBackground(RegisterInfo... params) {
            // Only the first RegisterInfo is used; registerUser passes exactly one.
            final RegisterInfo info = params[0];
            RegisterUser.Result result = null;
            try {
                result = UserManager.getInstance()
                                    .register(getApplicationContext(),
                                        info.username,
                                        info.password, 
                                        info.email,
                                        info.name, 
                                        info.birthDate,
                                        info.sex);
            } catch (final Exception e) {
                    logger.warning(e.getClass().getSimpleName() +
                        " caught registering user: " + e.getMessage());
                    // result stays null on failure; the stored exception makes onPostExecute show
                    // the server error dialog instead.
                    exception = e;
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(RegisterUser.Result result) {
            // Goes through CURRENT_ACTIVITY, so after recreation the dialog and result reach the
            // live instance.
            CURRENT_ACTIVITY.dismissDialog(REGISTERING_DIALOG);

            if (exception != null) {
                CURRENT_ACTIVITY.showDialog(SERVER_ERROR_DIALOG);
            } else if (result != null && result.userId > 0L) {
                CURRENT_ACTIVITY.setResult(1);
                CURRENT_ACTIVITY.finish();
            } else {
                // Only the first matching error bit is reported
                int errorCode = result.errorCode;
                if ((errorCode & 0x2) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_email_taken),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x4) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_username_taken),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x8) > 0) {
                    // 5 and 32 fill the format arguments of the length message.
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_password_length,5,32),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x10) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_enter_lname),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x20) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_enter_fname),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x40) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_username_length, 5, 32),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x80) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_invalid_username),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x100) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_invalid_email),
                        Toast.LENGTH_LONG).show();
                } else if ((errorCode & 0x200) > 0) {
                    Toast.makeText(Registration2Activity.this, 
                        getString(R.string.register_too_young),
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
