package com.quadetia.android.v1.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quadetia.android.v1.R;

/**
 * Shows the terms of service. Accepting them is stored in the preferences that LoginActivity
 * reads, and the user returns to LoginActivity with the link data and songId given here.
 */
public class TermsActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        findViewById(R.id.terms_continue_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                        .putBoolean(getString(R.string.prefs_hasAcceptedTos), true).commit();
                Intent login = new Intent(TermsActivity.this, LoginActivity.class);
                login.setData(getIntent().getData());
                login.putExtra("songId", getIntent().getLongExtra("songId", 0L));
                startActivity(login);
                finish();
            }
        });
    }
}
