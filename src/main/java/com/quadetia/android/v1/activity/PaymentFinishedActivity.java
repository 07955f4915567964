/*
 * Shows the confirmation after a redeemed code. Its button sets result 3 and finishes, which
 * PaymentCodeActivity takes as the signal to close too, and tracking context marks the page as
 * payment_finished while it is started.
 */
package com.quadetia.android.v1.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

@Deprecated
public class PaymentFinishedActivity extends TrackedActivity {

    private Button startAppButton;
    
    private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_finished);
        
        startAppButton = (Button) findViewById(R.id.start_app_button);

        // start the app back up by setting the result
        startAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Result 3 is the value the caller checks for request code 1. Any other exit, such
                // as Back, gives RESULT_CANCELED and leaves the caller open.
                setResult(3);
                finish();
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        guts.attach(this);
        guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type),"payment_finished"));
    }

    @Override
    public void onStop(){
        super.onStop();
        guts.removeContextValue(getString(R.string.guts_current_page_type));
        guts.detach(this);
    }
}
