/*
 * Collects a billing address for a card subscription and submits it to the subscription API in a
 * background task. The card and package details arrive as extras on the launching intent. Every
 * edit to the form is reported back through setResult, so the same extras can refill the form
 * later. Pressing continue copies the form into a PurchaseTask, which shows a progress dialog and
 * calls SubscribeUserByCreditCard off the main thread. It then either maps a fault or exception to
 * one of the numbered alert dialogs, or opens the order summary screen with the returned charge
 * details. A result code of 3 from that summary screen is passed up to this screen's caller and
 * closes this screen.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.api.payments.SubscribeUserByCreditCard;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import org.json.JSONObject;

@Deprecated
public class PaymentBillingInformationActivity extends TrackedActivity {
	
	/**
	 * Set to the newest instance in onCreate; PurchaseTask shows and dismisses its dialogs and
	 * writes errorInfo through this reference, so the dialog code and onPrepareDialog must run on
	 * the same instance.
	 */
	private static Activity CURRENT_ACTIVITY;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must stay distinct,
	 * because the platform keeps one dialog per id and reuses it on later shows.
	 */
	private static final int DIALOG_VALIDATING                  = 2;
	private static final int DIALOG_CONNECTION_ERROR            = 5;
	private static final int DIALOG_CONNECTION_TIMED_OUT        = 6;
	private static final int DIALOG_NO_NETWORK                  = 4;
	private static final int DIALOG_NO_ROUTE_TO_HOST            = 13;
	private static final int DIALOG_UNKNOWN_HOST                = 14;
	private static final int DIALOG_USER_ALREADY_PREMIUM        = 8;
	private static final int DIALOG_ENTER_FIRST_AND_LAST_NAME   = 16;
	private static final int DIALOG_ENTER_ADDRESS               = 32;
	private static final int DIALOG_INVALID_CREDIT_CARD         = 64;
	
	/**
	 * Static so the progress dialog's cancel listener can reach the task started by the most
	 * recent click; each click replaces it.
	 */
	private static PurchaseTask purchaseTask;

	/**
	 * Sent unchanged as the isAnywhere argument of every purchase request.
	 */
	private String isAnywhere = "1";
	/**
	 * Abbreviation of the selected country, set only by the country spinner listener; the continue
	 * handler reads it to decide whether state or region is sent.
	 */
	private String country;
	private String name;
	private String cardNumber;
	/**
	 * Card fields are copied from the intent extras in onCreate and are only forwarded to the
	 * task; this screen has no inputs for them.
	 */
	private String secCode;
	private String cardType;
	/**
	 * Abbreviation from the state spinner; the continue handler blanks it for non-US countries so
	 * only the region text is sent.
	 */
	private String state;
	private String expirationDateMonth;
	private String expirationDateYear;
	private String subscriptionRecurring;
	private String vipPackage;
	private String sessionId;
	/**
	 * Message shown by the unknown-host and connection-error dialogs; written by PurchaseTask
	 * before showDialog and read in onCreateDialog and onPrepareDialog.
	 */
	private String errorInfo;
	/**
	 * "1" when the logged-in user is premium or plus, otherwise "0"; computed once in onCreate and
	 * sent with the request.
	 */
	private String canExtend;
	
	/**
	 * Per-instance tracker; it is attached and given a page-type context value in onStart, and
	 * both are undone in onStop.
	 */
	private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
	
	private static final Logger logger = 
		Logger.getLogger(PaymentBillingInformationActivity.class.getName());

	private Button continueButton;
	private EditText textAddress1;
	private EditText textAddress2;
	private EditText textCity;
	private EditText textZipCode;
	private EditText textRegion;
	
	private TextView title;
	private TextView textViewStateOrRegion;
	private RelativeLayout layoutStateSpinner;
	private Spinner spinnerCountries;
	private Spinner spinnerStates;
	
    /**
     * The spinners must be filled before their listeners are set, because FillStates and
     * FillCountries are what assign spinnerStates and spinnerCountries. Restoring from extras
     * comes after the listeners, so the setText calls run through the TextWatchers and refresh the
     * result intent.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_billing_information);
        
        continueButton = (Button) findViewById(R.id.continue_button);
        textAddress1 = (EditText) findViewById(R.id.address1);
        textAddress2 = (EditText) findViewById(R.id.address2);
        textCity = (EditText) findViewById(R.id.city);
        textZipCode = (EditText) findViewById(R.id.zip_code);
        textViewStateOrRegion = (TextView) findViewById(R.id.textview_state_or_region);
        textRegion = (EditText) findViewById(R.id.region);
        layoutStateSpinner = (RelativeLayout) findViewById(R.id.state_spinner_container);
        title = (TextView) findViewById(R.id.payment_title_bar);

        CURRENT_ACTIVITY = this;
        // The session id is read once here and passed into every PurchaseTask this screen creates.
        sessionId = APIRequestHandler.getEnvVarsInfo(PaymentBillingInformationActivity.this).sessionId;
        
		// The user's status sets both canExtend and the title. A premium user gets the extend
		// title whether or not the subscription has expired.
		final LoggedInUser user = UserManager.getInstance().getLoggedInUser(getApplicationContext());
		if (user.isPremium() || user.isPlus()) {
			canExtend = "1";
		} else {
			canExtend = "0";
		}
		
		if (user.isPremium()) {
			title.setText(R.string.payment_title_bar_extend);
		} else if (user.hasSubscriptionExpired() && (user.getSubscriptionExpires() > 0)) {
			// Renew is chosen only for an expired subscription with a positive expiry value. For
			// example, a non-premium user with an expired subscription and
			// getSubscriptionExpires() of 0 falls through to the upgrade title.
			title.setText(R.string.payment_title_bar_renew);
		} else {
			title.setText(R.string.payment_title_bar_upgrade);
		}
		
		FillStates();
		FillCountries();
		
		// The five text fields share the same watcher body: after any change, updateResults
		// rebuilds the result intent from the whole form.
		textAddress1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateResults();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
        });
        
		textAddress2.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateResults();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
        });
		
		textZipCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateResults();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
        });
		
		textCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateResults();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
        });
		
		textRegion.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				updateResults();
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}
        });
		
		// Country entries are read through getSelectedItem, so only abbrev matters here. For US,
		// the state spinner is shown and the region field hidden; otherwise the reverse. INVISIBLE
		// keeps each view's layout space, so the form does not shift when the country changes.
		spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            public void onItemSelected(final AdapterView<?> spinner, final View v, final int position, final long id) {
            	Country spinnerCountry = (Country) spinner.getSelectedItem();
            	country = spinnerCountry.abbrev;
            	
            	if (country.contentEquals("US")) {
					textViewStateOrRegion.setText(R.string.payment_state);
					layoutStateSpinner.setVisibility(View.VISIBLE);
					textRegion.setVisibility(View.INVISIBLE);
            	} else {
					textViewStateOrRegion.setText(R.string.payment_region);
					layoutStateSpinner.setVisibility(View.INVISIBLE);
					textRegion.setVisibility(View.VISIBLE);
            	}
            	
            	// Called here too, because a spinner change fires no TextWatcher and the result
            	// intent would otherwise keep the old positions.
            	updateResults();
            }
			public void onNothingSelected(final AdapterView<?> parent) {
			}
    	});
        
        // Copies the chosen state's abbreviation into the state field. It runs again when restored
        // selections are applied, so the field tracks the visible spinner.
        spinnerStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            public void onItemSelected(final AdapterView<?> spinner, final View v, final int position, final long id) {
            	State spinnerState = (State) spinner.getSelectedItem();
            	state = spinnerState.abbrev;
            	updateResults();
            }
			public void onNothingSelected(final AdapterView<?> parent) {
			}
    	});

        // Without extras, the card fields stay null and the form keeps its defaults: US first in
        // the country list and the first state selected.
        final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Keys match those updateResults writes, plus the card fields, so an intent built from
			// this screen's result can reopen it with the same form.
			name = extras.getString("name");
			cardNumber = extras.getString("cardNumber");
			secCode = extras.getString("secCode");
			cardType = extras.getString("cardType");
			expirationDateYear = extras.getString("expirationDateYear");
			expirationDateMonth = extras.getString("expirationDateMonth");
			subscriptionRecurring = extras.getString("subscriptionRecurring");
			vipPackage = extras.getString("vipPackage");
						
			textAddress1.setText(extras.getString("address1"));
			textAddress2.setText(extras.getString("address2"));
			textCity.setText(extras.getString("city"));
			textZipCode.setText(extras.getString("zipCode"));
			textRegion.setText(extras.getString("region"));
			// The extras hold adapter positions, not State or Country ids. Bundle.getInt returns 0
			// when a key is missing, which selects the first entry. For example, the country
			// position 0 is the US entry, even though that entry's id is 176.
			spinnerStates.setSelection(extras.getInt("state"));
			spinnerCountries.setSelection(extras.getInt("country"));
		}
		
		// Builds one address line from both fields. For example, "12 Main St" and "Apt 4" give "12
		// Main St Apt 4", while an empty second field leaves just "12 Main St".
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String address;
				if (!textAddress2.getText().toString().equals("")) {
					address = textAddress1.getText().toString() + " " + textAddress2.getText().toString();
				} else {
					address = textAddress1.getText().toString();
				}
				
				// Only one of state and region is meant to carry a value. Clearing textRegion
				// fires its watcher, so the result intent is rebuilt with the empty region.
				if (country.contentEquals("US")) {
					textRegion.setText("");
				} else {
					state = "";
				}
				
				// Field values are copied into the task's constructor, so edits made while the
				// request runs do not change what is sent. The task is executed with no parameters
				// because it never reads doInBackground's arguments.
				purchaseTask = new PurchaseTask(sessionId,
						isAnywhere,
						country,
						name,
						cardType,
						expirationDateMonth,
						expirationDateYear,
						cardNumber,
						secCode,
						subscriptionRecurring,
						vipPackage,
						address,
						textCity.getText().toString(),
						state,
						textRegion.getText().toString(),
						textZipCode.getText().toString(),
						canExtend);
				purchaseTask.execute();
			}
		});
    }
    
	/**
	 * Stores the current form as the pending result, using RESULT_CANCELED, so a caller receives
	 * the entered address even if this screen is left without purchasing. Countries and states are
	 * saved as spinner positions, which onCreate reads back with getInt.
	 */
	public void updateResults() {
		final Intent intent = new Intent();
		intent.putExtra("address1", textAddress1.getText().toString());
		intent.putExtra("address2", textAddress2.getText().toString());
		intent.putExtra("city", textCity.getText().toString());
		intent.putExtra("zipCode", textZipCode.getText().toString());
		intent.putExtra("region", textRegion.getText().toString());
		intent.putExtra("country", spinnerCountries.getSelectedItemPosition());
		intent.putExtra("state", spinnerStates.getSelectedItemPosition());
		setResult(RESULT_CANCELED, intent);
	}
	
    /**
     * The platform calls this once per id and caches the dialog, so text that can change between
     * shows must also be set in onPrepareDialog. Any id not listed here yields null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	
    	Dialog dialog = null;
    	if (id == DIALOG_VALIDATING) {
            final FixedProgressDialog progressDialog = new FixedProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running task. With AsyncTask, a cancelled
            // task does not run onPostExecute, so no result or error dialog follows.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.payment_validating_information));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (purchaseTask != null) {
						purchaseTask.cancel(true);
					}
				}
            });
    	} else {
    		// All alert dialogs share one builder setup: a fixed title, a single OK button that
    		// dismisses, and no back-key cancel. Only the message differs by id.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	            .setCancelable(false)
	            .setTitle(getString(R.string.payment_redemption_failed))
	            .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {  
	            	public void onClick(final DialogInterface dialog, final int which) {  
	            		dialog.dismiss();  
	            	}
	            });
    		
    		switch (id) {
    			case DIALOG_NO_NETWORK:
    				builder.setMessage(getString(R.string.payment_no_network_connection));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_CONNECTION_ERROR:
    				builder.setMessage(getString(R.string.payment_connection_error_retry));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_CONNECTION_TIMED_OUT:
    				builder.setMessage(getString(R.string.payment_connection_timeout_retry));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_USER_ALREADY_PREMIUM:
    				builder.setMessage(getString(R.string.payment_already_premium));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_NO_ROUTE_TO_HOST:
    				builder.setMessage(getString(R.string.payment_failed_no_route_to_host));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_UNKNOWN_HOST:
    				// Formats the failing host text into the message. This only applies the first
    				// time; later shows get their text from onPrepareDialog.
    				builder.setMessage(getString(R.string.payment_unknown_host, errorInfo));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_ENTER_FIRST_AND_LAST_NAME:
    				builder.setMessage(getString(R.string.payment_enter_first_and_last_name));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_ENTER_ADDRESS:
    				builder.setMessage(getString(R.string.payment_enter_address));
    				dialog = builder.create();
    				break;
    				
    			case DIALOG_INVALID_CREDIT_CARD:
    				builder.setMessage(getString(R.string.payment_invalid_credit_card));
    				dialog = builder.create();
    				break;
    		}
    	}
		return dialog;
    }
    
    /**
     * Refreshes the cached messages that depend on errorInfo. A non-empty errorInfo replaces the
     * connection-error text with the raw exception message; null or empty restores the default
     * retry text.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	if (id == DIALOG_UNKNOWN_HOST) {
    		((AlertDialog)dialog).setMessage(getString(R.string.payment_unknown_host, errorInfo));
    	} else if(id == DIALOG_CONNECTION_ERROR && errorInfo != null && !errorInfo.equals("")) {
    		((AlertDialog)dialog).setMessage(errorInfo);
    	} else if(id == DIALOG_CONNECTION_ERROR) {
    		((AlertDialog)dialog).setMessage(getString(R.string.payment_connection_error_retry));
    	}
    }
    
    /**
     * Request code 1 is the order summary screen started by PurchaseTask. When it finishes with
     * code 3, this screen returns the same code to its own caller and closes, so code 3 is passed
     * one level further up. Any other combination leaves this screen open.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if ((requestCode == 1) && (resultCode == 3)) {
			setResult(3);
			finish();
		}
    }
    
    /**
     * The states adapter holds fifty entries in id order, so position plus one equals id. Shown
     * text comes from State.toString, which returns the full name.
     */
    public void FillStates() {
		spinnerStates = (Spinner) findViewById(R.id.spinner_state);
		ArrayAdapter<State> spinnerStatesArrayAdapter = new ArrayAdapter<State>(this, R.layout.spinner_collapsed_item,
		        new State[] {
					new State(1, "Alabama", "AL"),
					new State(2, "Alaska", "AK"),
					new State(3, "Arizona", "AZ"),
					new State(4, "Arkansas", "AR"),
					new State(5, "California", "CA"),
					new State(6, "Colorado", "CO"),
					new State(7, "Connecticut", "CT"),
					new State(8, "Delaware", "DE"),
					new State(9, "Florida", "FL"),
					new State(10, "Georgia", "GA"),
					new State(11, "Hawaii", "HI"),
					new State(12, "Idaho", "ID"),
					new State(13, "Illinois", "IL"),
					new State(14, "Indiana", "IN"),
					new State(15, "Iowa", "IA"),
					new State(16, "Kansas", "KS"),
					new State(17, "Kentucky", "KY"),
					new State(18, "Louisiana", "LA"),
					new State(19, "Maine", "ME"),
					new State(20, "Maryland", "MD"),
					new State(21, "Massachusetts", "MA"),
					new State(22, "Michigan", "MI"),
					new State(23, "Minnesota", "MN"),
					new State(24, "Mississippi", "MS"),
					new State(25, "Missouri", "MO"),
					new State(26, "Montana", "MT"),
					new State(27, "Nebraska", "NE"),
					new State(28, "Nevada", "NV"),
					new State(29, "New Hampshire", "NH"),
					new State(30, "New Jersey", "NJ"),
					new State(31, "New Mexico", "NM"),
					new State(32, "New York", "NY"),
					new State(33, "North Carolina", "NC"),
					new State(34, "North Dakota", "ND"),
					new State(35, "Ohio", "OH"),
					new State(36, "Oklahoma", "OK"),
					new State(37, "Oregon", "OR"),
					new State(38, "Pennsylvania", "PA"),
					new State(39, "Rhode Island", "RI"),
					new State(40, "South Carolina", "SC"),
					new State(41, "South Dakota", "SD"),
					new State(42, "Tennessee", "TN"),
					new State(43, "Texas", "TX"),
					new State(44, "Utah", "UT"),
					new State(45, "Vermont", "VT"),
					new State(46, "Virginia", "VA"),
					new State(47, "Washington", "WA"),
					new State(48, "West Virginia", "WV"),
					new State(49, "Wisconsin", "WI"),
					new State(50, "Wyoming", "WY")
		        });

		// The collapsed spinner uses the app's own item layout, while the open list uses the
		// platform's dropdown layout.
		spinnerStatesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerStates.setAdapter(spinnerStatesArrayAdapter);
    }
    
    /**
     * US is placed first, out of id order, so it is the default at position 0. Every later
     * position is offset from its id: United Kingdom at id 175 sits at position 175, while Uruguay
     * at id 178 sits at position 177.
     */
    public void FillCountries() {
		spinnerCountries = (Spinner) findViewById(R.id.spinner_country);
		ArrayAdapter<Country> spinnerCountriesArrayAdapter = new ArrayAdapter<Country>(this, R.layout.spinner_collapsed_item,
		        new Country[] {
					new Country(176, "United States", "US"),
								new Country(1, "American Samoa", "AS"),
								new Country(2, "Andorra", "AD"),
								new Country(3, "Anguilla", "AI"),
								new Country(4, "Antarctica", "AQ"),
								new Country(5, "Antigua and Barbuda", "AG"),
								new Country(6, "Argentina", "AR"),
								new Country(7, "Aruba", "AW"),
								new Country(8, "Australia", "AU"),
								new Country(9, "Austria", "AT"),
								new Country(10, "Bahamas", "BS"),
								new Country(11, "Bahrain", "BH"),
								new Country(12, "Barbados", "BB"),
								new Country(13, "Belgium", "BE"),
								new Country(14, "Belize", "BZ"),
								new Country(15, "Benin", "BJ"),
								new Country(16, "Bermuda", "BM"),
								new Country(17, "Bhutan", "BT"),
								new Country(18, "Bolivia", "BO"),
								new Country(19, "Botswana", "BW"),
								new Country(20, "Bouvet Island", "BV"),
								new Country(21, "Brazil", "BR"),
								new Country(22, "British Indian Ocean Territory", "IO"),
								new Country(23, "Brunei Darussalam", "BN"),
								new Country(24, "Burkina Faso", "BF"),
								new Country(25, "Cameroon", "CM"),
								new Country(26, "Canada", "CA"),
								new Country(27, "Cape Verde", "CV"),
								new Country(28, "Cayman Islands", "KY"),
								new Country(29, "Chad", "TD"),
								new Country(30, "Chile", "CL"),
								new Country(31, "China", "CN"),
								new Country(32, "Christmas Island", "CX"),
								new Country(33, "Cocos (Keeling) Islands", "CC"),
								new Country(34, "Colombia", "CO"),
								new Country(35, "Comoros", "KM"),
								new Country(36, "Costa Rica", "CR"),
								new Country(37, "Cote D'Ivoire", "CI"),
								new Country(38, "Croatia", "HR"),
								new Country(39, "Cyprus", "CY"),
								new Country(40, "Czech Republic", "CZ"),
								new Country(41, "Denmark", "DK"),
								new Country(42, "Djibouti", "DJ"),
								new Country(43, "Dominica", "DM"),
								new Country(44, "Dominican Republic", "DO"),
								new Country(45, "Ecuador", "EC"),
								new Country(46, "El Salvador", "SV"),
								new Country(47, "Equatorial Guinea", "GQ"),
								new Country(48, "Estonia", "EE"),
								new Country(49, "Falkland Islands (Malvinas)", "FK"),
								new Country(50, "Faroe Islands", "FO"),
								new Country(51, "Fiji", "FJ"),
								new Country(52, "Finland", "FI"),
								new Country(53, "France", "FR"),
								new Country(54, "French Guiana", "GF"),
								new Country(55, "French Polynesia", "PF"),
								new Country(56, "French Southern Territories", "TF"),
								new Country(57, "Gabon", "GA"),
								new Country(58, "Gambia", "GM"),
								new Country(59, "Germany", "DE"),
								new Country(60, "Ghana", "GH"),
								new Country(61, "Gibraltar", "GI"),
								new Country(62, "Greece", "GR"),
								new Country(63, "Greenland", "GL"),
								new Country(64, "Grenada", "GD"),
								new Country(65, "Guadeloupe", "GP"),
								new Country(66, "Guam", "GU"),
								new Country(67, "Guinea", "GN"),
								new Country(68, "Guinea-Bissau", "GW"),
								new Country(69, "Guyana", "GY"),
								new Country(70, "Heard Island and Mcdonald Islands", "HM"),
								new Country(71, "Holy See (Vatican City State)", "VA"),
								new Country(72, "Honduras", "HN"),
								new Country(73, "Hong Kong", "HK"),
								new Country(74, "Hungary", "HU"),
								new Country(75, "Iceland", "IS"),
								new Country(76, "India", "IN"),
								new Country(77, "Ireland", "IE"),
								new Country(78, "Israel", "IL"),
								new Country(79, "Italy", "IT"),
								new Country(80, "Jamaica", "JM"),
								new Country(81, "Japan", "JP"),
								new Country(82, "Jordan", "JO"),
								new Country(83, "Kenya", "KE"),
								new Country(84, "Kiribati", "KI"),
								new Country(85, "Korea, Republic of", "KR"),
								new Country(86, "Kuwait", "KW"),
								new Country(87, "Latvia", "LV"),
								new Country(88, "Lebanon", "LB"),
								new Country(89, "Lesotho", "LS"),
								new Country(90, "Liechtenstein", "LI"),
								new Country(91, "Lithuania", "LT"),
								new Country(92, "Luxembourg", "LU"),
								new Country(93, "Macao", "MO"),
								new Country(94, "Madagascar", "MG"),
								new Country(95, "Malawi", "MW"),
								new Country(96, "Maldives", "MV"),
								new Country(97, "Mali", "ML"),
								new Country(98, "Malta", "MT"),
								new Country(99, "Marshall Islands", "MH"),
								new Country(100, "Martinique", "MQ"),
								new Country(101, "Mauritania", "MR"),
								new Country(102, "Mauritius", "MU"),
								new Country(103, "Mayotte", "YT"),
								new Country(104, "Mexico", "MX"),
								new Country(105, "Micronesia, Federated States of", "FM"),
								new Country(106, "Monaco", "MC"),
								new Country(107, "Montenegro", "ME"),
								new Country(108, "Montserrat", "MS"),
								new Country(109, "Morocco", "MA"),
								new Country(110, "Mozambique", "MZ"),
								new Country(111, "Namibia", "NA"),
								new Country(112, "Nepal", "NP"),
								new Country(113, "Netherlands", "NL"),
								new Country(114, "Netherlands Antilles", "AN"),
								new Country(115, "New Caledonia", "NC"),
								new Country(116, "New Zealand", "NZ"),
								new Country(117, "Nicaragua", "NI"),
								new Country(118, "Niger", "NE"),
								new Country(119, "Niue", "NU"),
								new Country(120, "Norfolk Island", "NF"),
								new Country(121, "Northern Mariana Islands", "MP"),
								new Country(122, "Norway", "NO"),
								new Country(123, "Oman", "OM"),
								new Country(124, "Palau", "PW"),
								new Country(125, "Palestinian Territory, Occupied", "PS"),
								new Country(126, "Panama", "PA"),
								new Country(127, "Papua New Guinea", "PG"),
								new Country(128, "Paraguay", "PY"),
								new Country(129, "Peru", "PE"),
								new Country(130, "Pitcairn", "PN"),
								new Country(131, "Poland", "PL"),
								new Country(132, "Portugal", "PT"),
								new Country(133, "Puerto Rico", "PR"),
								new Country(134, "Qatar", "QA"),
								new Country(135, "Reunion", "RE"),
								new Country(136, "Saint Helena", "SH"),
								new Country(137, "Saint Kitts and Nevis", "KN"),
								new Country(138, "Saint Lucia", "LC"),
								new Country(139, "Saint Pierre and Miquelon", "PM"),
								new Country(140, "Saint Vincent and the Grenadines", "VC"),
								new Country(141, "Samoa", "WS"),
								new Country(142, "San Marino", "SM"),
								new Country(143, "Sao Tome and Principe", "ST"),
								new Country(144, "Saudi Arabia", "SA"),
								new Country(145, "Senegal", "SN"),
								new Country(146, "Serbia", "RS"),
								new Country(147, "Seychelles", "SC"),
								new Country(148, "Singapore", "SG"),
								new Country(149, "Slovakia", "SK"),
								new Country(150, "Slovenia", "SI"),
								new Country(151, "Solomon Islands", "SB"),
								new Country(152, "Somalia", "SO"),
								new Country(153, "South Africa", "ZA"),
								new Country(154, "South Georgia and the South Sandwich Islands", "GS"),
								new Country(155, "Spain", "ES"),
								new Country(156, "Sri Lanka", "LK"),
								new Country(157, "Svalbard and Jan Mayen", "SJ"),
								new Country(158, "Swaziland", "SZ"),
								new Country(159, "Sweden", "SE"),
								new Country(160, "Switzerland", "CH"),
								new Country(161, "Taiwan", "TW"),
								new Country(162, "Tanzania, United Republic of", "TZ"),
								new Country(163, "Thailand", "TH"),
								new Country(164, "Timor-Leste", "TL"),
								new Country(165, "Togo", "TG"),
								new Country(166, "Tokelau", "TK"),
								new Country(167, "Tonga", "TO"),
								new Country(168, "Trinidad and Tobago", "TT"),
								new Country(169, "Tunisia", "TN"),
								new Country(170, "Turkey", "TR"),
								new Country(171, "Turks and Caicos Islands", "TC"),
								new Country(172, "Tuvalu", "TV"),
								new Country(173, "Uganda", "UG"),
								new Country(174, "United Arab Emirates", "AE"),
								new Country(175, "United Kingdom", "GB"),
								new Country(177, "United States Minor Outlying Islands", "UM"),
								new Country(178, "Uruguay", "UY"),
								new Country(179, "Vanuatu", "VU"),
								new Country(180, "Viet Nam", "VN"),
								new Country(181, "Virgin Islands, British", "VG"),
								new Country(182, "Virgin Islands, U.s.", "VI"),
								new Country(183, "Wallis and Futuna", "WF"),
								new Country(184, "Western Sahara", "EH"),
								new Country(185, "Zambia", "ZM")
		        });

		spinnerCountriesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountries.setAdapter(spinnerCountriesArrayAdapter);
    }

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Registers the tracker and tags it with this page type while the screen is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		guts.attach(this);
		guts.addContextValue(new ValuePair(
				getString(R.string.guts_current_page_type),
				"billing_information"));
	}

	/**
	 * Removes the context value before detaching, the reverse of onStart, so no stale page tag is
	 * left on the shared tracker.
	 */
	@Override
	public void onStop() {
		super.onStop();
		guts.removeContextValue(getString(R.string.guts_current_page_type));
		guts.detach(this);
	}
	
	/**
	 * Spinner item for a state. toString supplies the shown label, and the listeners read only
	 * abbrev.
	 */
	public class State {
		public int id = 0;
		public String name = "";
		public String abbrev = "";

		public State(final int _id, final String _name, final String _abbrev) {
		   id = _id;
		   name = _name;
		   abbrev = _abbrev;
		}

		@Override
		public String toString() {
		   return name;
		}
	}
	
	/**
	 * Spinner item for a country, built the same way as State. The id values do not follow list
	 * position; see FillCountries.
	 */
	public class Country {
		public int id = 0;
		public String name = "";
		public String abbrev = "";

		public Country(final int _id, final String _name, final String _abbrev) {
		   id = _id;
		   name = _name;
		   abbrev = _abbrev;
		}

		@Override
		public String toString() {
		   return name;
		}
	}
	
	/**
	 * The result travels through the task's own fields rather than the return value, because
	 * doInBackground always returns null. onPostExecute ignores its argument and reads the flags,
	 * exception and response values set on the background thread.
	 */
	private class PurchaseTask extends AsyncTask<String, Void, PurchaseTask> {
		
		/**
		 * At most one of these four flags is set per run, each from a specific fault code. When
		 * one is set, exception is set as well.
		 */
		private boolean alreadyPremium = false;
		private boolean missingName = false;
		private boolean missingAddress = false;
		private boolean invalidCreditCard = false;
		private JSONObject response;
		private Exception exception;
		
		/**
		 * Filled from the response only when every getString succeeds; on success they are
		 * forwarded to the summary screen.
		 */
		private String amount;
		private String tax;
		private String total;
		private String recurring;
		private String token;
		private String description;
		
		private String sessionId;
		private String isAnywhere;
		private String country;
		private String name;
		private String cardType;
		private String expirationDateMonth;
		private String expirationDateYear;
		private String cardNumber;
		private String secCode;
		private String subscriptionRecurring;
		private String vipPackage;
		private String address;
		private String city;
		private String state;
		private String region;
		private String zipCode;
		private String canExtend;
		
		/**
		 * Stores the request values exactly as the click handler passed them; none are checked
		 * here. Empty or null values go to the API unchanged.
		 */
		public PurchaseTask(final String sessionId,
				final String isAnywhere,
				final String country,
				final String name,
				final String cardType,
				final String expirationDateMonth,
				final String expirationDateYear,
				final String cardNumber,
				final String secCode,
				final String subscriptionRecurring, 
				final String vipPackage, 
				final String address, 
				final String city, 
				final String state, 
				final String region,
				final String zipCode,
				final String canExtend) 
		{
			this.sessionId = sessionId;
			this.isAnywhere = isAnywhere;
			this.country = country;
			this.name = name;
			this.cardType = cardType;
			this.expirationDateMonth = expirationDateMonth;
			this.expirationDateYear = expirationDateYear;
			this.cardNumber = cardNumber;
			this.secCode = secCode;
			this.subscriptionRecurring = subscriptionRecurring;
			this.vipPackage = vipPackage;
			this.address = address;
			this.city = city;
			this.state = state;
			this.region = region;
			this.zipCode = zipCode;
			this.canExtend = canExtend;
		}
		
	     @Override
	     protected void onPreExecute() {
	    	 // Shows the progress dialog on the main thread before the request, then calls the
	    	 // application's switchOffline with false.
	    	 CURRENT_ACTIVITY.showDialog(DIALOG_VALIDATING);
	    	 ((ApplicationState)PaymentBillingInformationActivity.this.getApplication()).switchOffline(false);
	     }
	     
		@Override
		protected PurchaseTask doInBackground(final String... params) {
			try {
				// Blocking network call made off the main thread. sessionId is passed both as the
				// second argument and as the last argument.
				response = (new SubscribeUserByCreditCard()).execute(getApplicationContext(),
						sessionId,
						isAnywhere,
						country,
						name,
						cardType,
						expirationDateMonth,
						expirationDateYear,
						cardNumber,
						secCode,
						subscriptionRecurring,
						vipPackage,
						address,
						city,
						state,
						region,
						zipCode,
						canExtend,
						sessionId);
				
				// JSONObject.getString throws JSONException when a key is absent. That lands in
				// the generic catch below, so a response missing any field is reported as a
				// connection error with the JSON message.
				amount = response.getString("amount");
				tax = response.getString("tax");
				total = response.getString("total");
				recurring = response.getString("bRecurring");
				token = response.getString("token");
				description = response.getString("description");
				
			} catch (final FaultCode fc) {
				// Every fault is kept as the exception. Codes 8, 256, 512 and 128 also set a flag
				// that onPostExecute checks before the exception; any other code is only logged
				// and then shown through the generic error path.
				exception = fc;
            	if (fc.getCode() == 8) {
					alreadyPremium = true;
				} else if (fc.getCode() == 256) {
					missingName = true;
				} else if (fc.getCode() == 512) {
					missingAddress = true;
				} else if (fc.getCode() == 128) {
					invalidCreditCard = true;
				} else {
					logger.warning("API fault code received while purchasing, code: " + fc.getCode());
				}
			} catch (final Exception e) {
				// Logs the exception's simple class name and message, then keeps the exception for
				// onPostExecute to choose a dialog.
				logger.severe(e.getClass().getSimpleName() + " caught while verifying billing information: " + e.getMessage());
				exception = e;
			}
			// The returned value is unused; see the class comment.
			return null;
		}
		
		@Override
		protected void onPostExecute(final PurchaseTask task) {
			// Dismisses the progress dialog first, so one of the alerts or the summary screen
			// appears without it.
			CURRENT_ACTIVITY.dismissDialog(DIALOG_VALIDATING);
			
			// The four flags are checked before exception because a flagged fault also sets
			// exception. Without this order, those faults would show the generic connection error
			// instead of their specific message.
			if (alreadyPremium) {
				guts.trackEvent(getString(R.string.guts_payments_billing_information_failed));
				CURRENT_ACTIVITY.showDialog(DIALOG_USER_ALREADY_PREMIUM);
			} else if (missingName) {
				guts.trackEvent(getString(R.string.guts_payments_billing_information_failed));
				CURRENT_ACTIVITY.showDialog(DIALOG_ENTER_FIRST_AND_LAST_NAME);
			} else if (missingAddress) {
				guts.trackEvent(getString(R.string.guts_payments_billing_information_failed));
				CURRENT_ACTIVITY.showDialog(DIALOG_ENTER_ADDRESS);
			} else if (invalidCreditCard) {
				guts.trackEvent(getString(R.string.guts_payments_billing_information_failed));
				CURRENT_ACTIVITY.showDialog(DIALOG_INVALID_CREDIT_CARD);
			} else if (exception != null) {
				guts.trackEvent(getString(R.string.guts_payments_billing_information_failed));
				// Unknown-host errors store the exception message in errorInfo, which the dialog
				// formats into its text. For example, a lookup failure whose message names the
				// host shows that name in the alert.
				if (exception instanceof UnknownHostException) {
					((PaymentBillingInformationActivity) CURRENT_ACTIVITY).errorInfo = exception.getMessage();
					CURRENT_ACTIVITY.showDialog(DIALOG_UNKNOWN_HOST);
				} else if (exception instanceof SocketTimeoutException) {
					// Timeouts are recognised by type, or by the substring "timed out" in the
					// message for exceptions of other types.
					CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
				} else if (exception.getMessage() != null) {
					if (exception.getMessage().indexOf("timed out") > -1) {
						CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_TIMED_OUT);
					} else if (exception.getMessage().indexOf("No route to host") > -1) {
						// Matches the "No route to host" message text, since these failures are
						// recognised only by their message here.
						CURRENT_ACTIVITY.showDialog(DIALOG_NO_ROUTE_TO_HOST);
					} else {
						((PaymentBillingInformationActivity) CURRENT_ACTIVITY).errorInfo = exception.getMessage();
						// Any other exception with a message shows the message itself, which
						// onPrepareDialog puts in place of the default text.
						CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
					}
				} else {
					((PaymentBillingInformationActivity) CURRENT_ACTIVITY).errorInfo = null;
					// A null message clears errorInfo, so onPrepareDialog falls back to the
					// default retry text rather than a message left from an earlier failure.
					CURRENT_ACTIVITY.showDialog(DIALOG_CONNECTION_ERROR);
				}
			} else {
				// On success, opens the order summary with the charge values from the response and
				// the package, country and card type from this request. The description extra is a
				// fixed string, not the response's description.
				final Intent intent = new Intent(PaymentBillingInformationActivity.this, PaymentOrderSummaryActivity.class);
				intent.putExtra("amount", amount);
				intent.putExtra("tax", tax);
				intent.putExtra("total", total);
				intent.putExtra("recurring", recurring);
				intent.putExtra("token", token);
				intent.putExtra("description", "Quadetia Anywhere");
				intent.putExtra("vipPackage", vipPackage);
				intent.putExtra("country", country);
				intent.putExtra("cardType", cardType);
				
				// Request code 1 matches the check in onActivityResult, which handles result code
				// 3 from this summary screen.
				startActivityForResult(intent, 1);
			}
		}
	}
}
