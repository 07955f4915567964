package com.quadetia.android.v1.model;

import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.activity.Home;

/**
 * Opens Home, closing the screens above it.
 */
public class HomeIntent extends Intent {

    public HomeIntent(Context context) {
        super(context, Home.class);
        setFlags(FLAG_ACTIVITY_CLEAR_TOP);
    }
}
