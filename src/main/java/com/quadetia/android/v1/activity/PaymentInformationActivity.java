/*
 * Collects card details and a monthly or yearly plan, then passes them with the saved billing
 * address to PaymentBillingInformationActivity. onCreate picks the button prices from whether the
 * user was ever VIP and the title from their current status. It also wires the card-type spinner
 * and the plan buttons to the cardType and myVipPackage fields. The address fields start empty and
 * are refilled when the billing screen comes back cancelled with extras, so the next Continue
 * sends them again, and a result of 3 from the billing screen is passed to this screen's caller
 * and closes it.
 */
package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

@Deprecated
public class PaymentInformationActivity extends TrackedActivity {

    // vip options
    private enum VipPackage {YEAR,MONTH};

    private EditText textName;
    private EditText textCardNumber;
    private EditText textSecCode;
    private EditText textExpirationDateYear;
    private EditText textExpirationDateMonth;
    private Button buttonContinue;
    private Button buttonYearly;
    private Button buttonMonthly;
    private Spinner spinnerCardTypes;
    private Intent intent;
    private TextView textYearlyCost;
    private TextView textMonthlyCost;
    /**
     * Stays null until the spinner reports a selection, and is sent as it stands in the cardType
     * extra.
     */
    private String cardType;
    private VipPackage myVipPackage;
    private TextView title;
    /**
     * Empty defaults sent on the first Continue, later replaced by values from the billing
     * screen's cancelled result.
     */
    private String address1 = "";
    private String address2 = "";
    private String city = "";
    private String zipCode = "";
    private String region = "";
    /**
     * state and country default to 0 and come back through getInt, which also gives 0 when the key
     * is missing.
     */
    private int state = 0;
    private int country = 0;
    
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_information);
        
        textName = (EditText) findViewById(R.id.name_form);
        textCardNumber = (EditText) findViewById(R.id.card_number_form);
        textSecCode = (EditText) findViewById(R.id.sec_code_form);
        textExpirationDateMonth = (EditText) findViewById(R.id.expiration_month_form);
        textExpirationDateYear = (EditText) findViewById(R.id.expiration_year_form);
        buttonContinue = (Button) findViewById(R.id.continue_button);
        buttonYearly = (Button) findViewById(R.id.yearly_button);
        buttonMonthly = (Button) findViewById(R.id.monthly_button);
        spinnerCardTypes = (Spinner) findViewById(R.id.spinner_card_type);
        title = (TextView) findViewById(R.id.payment_title_bar);
        
        LoggedInUser u = UserManager.getInstance().getLoggedInUser(getApplicationContext());

        // if the user was a vip at sometime, they get grandfathered pricing
        if (u.wasVip()) {
            buttonMonthly.setText(R.string.payment_one_month_cost_grandfathered);
            buttonYearly.setText(R.string.payment_one_year_cost_grandfathered);
        } else {
            buttonMonthly.setText(R.string.payment_one_month_cost);
            buttonYearly.setText(R.string.payment_one_year_cost);
        }

        // update top bar depending on extending, renewing, or subscribing
        if(u.isPremium()) {
            title.setText(R.string.payment_title_bar_extend);
        } else if (u.hasSubscriptionExpired() && u.getSubscriptionExpires() > 0){
            title.setText(R.string.payment_title_bar_renew);
        } else {
            title.setText(R.string.payment_title_bar_upgrade);
        }

        // fill the spinner with credit card types
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.credit_card_array, R.layout.spinner_collapsed_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCardTypes.setAdapter(adapter);
        spinnerCardTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> spinner, View v, int arg2, long arg3) {
                // Looks the name up in the same array resource that fills the adapter, so a
                // position maps to the label the user sees.
                cardType =
                    getResources().getStringArray(R.array.credit_card_array)[spinner.getSelectedItemPosition()];
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // select monthly and update the package type
        buttonMonthly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonMonthly.setSelected(true);
                buttonYearly.setSelected(false);
                myVipPackage = VipPackage.MONTH;
            }
        });

        // select yearly and update the package type
        buttonYearly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonYearly.setSelected(true);
                buttonMonthly.setSelected(false);
                myVipPackage = VipPackage.YEAR;
            }
        });

        // we default to a monthly subscription
        buttonMonthly.setSelected(true);
        myVipPackage = VipPackage.MONTH;

        // setup intent for billing info screen
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new intent per press carries the current field text, and request code 1 ties
                // the reply to onActivityResult. The subscriptionRecurring extra from this screen
                // is always "1".
                intent =
                    new Intent(PaymentInformationActivity.this, PaymentBillingInformationActivity.class);
                intent.putExtra("name", textName.getText().toString());
                intent.putExtra("cardNumber", textCardNumber.getText().toString());
                intent.putExtra("secCode", textSecCode.getText().toString());
                intent.putExtra("cardType", cardType);
                intent.putExtra("vipPackage", myVipPackage.toString());
                intent.putExtra("expirationDateYear", textExpirationDateYear.getText().toString());
                intent.putExtra("expirationDateMonth", textExpirationDateMonth.getText().toString());
                intent.putExtra("address1", address1);
                intent.putExtra("address2", address2);
                intent.putExtra("city", city);
                intent.putExtra("zipCode", zipCode);
                intent.putExtra("region", region);
                intent.putExtra("state", state);
                intent.putExtra("country", country);
                intent.putExtra("subscriptionRecurring", "1");
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 1) {
    		// A cancelled return with extras brings back the address typed on the billing screen.
    		// getString gives null for a missing key, so these fields can become null. A cancelled
    		// return without data changes nothing.
    		if ((resultCode == RESULT_CANCELED) && (data != null)){
	            Bundle extras = data.getExtras();
    	        if (extras != null) {
    	        	address1 = extras.getString("address1");
    	        	address2 = extras.getString("address2");
    	        	city = extras.getString("city");
    	        	zipCode = extras.getString("zipCode");
    	        	region = extras.getString("region");
    	        	state = extras.getInt("state");
    	        	country = extras.getInt("country");
    	        }
    	    } else if (resultCode == 3){
                setResult(3);
                finish();
    	    }
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() { 
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The page type is added here and removed by the same key in onStop, so tracking reports
        // payment_information only while this screen is started.
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type),"payment_information"));
    }

    @Override
    public void onStop(){
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }
}
