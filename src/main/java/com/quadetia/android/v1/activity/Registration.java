package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quadetia.android.v1.R;

/**
 * Step one of registration: e-mail address, password and username. Registration2Activity asks
 * for the rest and makes the account; its result 1 is passed back to the caller.
 */
public class Registration extends TrackedActivity {

    private static final int REGISTRATION2_REQUEST = 1;

    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private EditText username;

    /**
     * The name, birthdate and sex entered in step two, handed back to it when it opens again.
     */
    private Bundle stepTwoEntries = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration1);

        email = (EditText) findViewById(R.id.email_address_form);
        password = (EditText) findViewById(R.id.password_form);
        confirmPassword = (EditText) findViewById(R.id.confirm_password_form);
        username = (EditText) findViewById(R.id.username_form);

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String pwd = password.getText().toString();
                // Registration2Activity checks the rest, but it is handed the password alone.
                if (!pwd.equals(confirmPassword.getText().toString())) {
                    Toast.makeText(Registration.this, R.string.register_password_conf_match, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(Registration.this, Registration2Activity.class);
                    i.putExtras(stepTwoEntries);
                    i.putExtra(Registration2Activity.EXTRA_USERNAME, username.getText().toString());
                    i.putExtra(Registration2Activity.EXTRA_PASSWORD, pwd);
                    i.putExtra("extra_email_address", email.getText().toString());
                    startActivityForResult(i, REGISTRATION2_REQUEST);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            setResult(1);
            finish();
        } else if (data != null) {
            stepTwoEntries = data.getExtras();
        }
    }
}
