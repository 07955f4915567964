package com.quadetia.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helper class which allows users to open the Payment/Activation screen.
 *
 */
public class PaymentPage {
    /**
     * Open the payment page.
     *
     * @param context - Application context.
     */
    public static void open(final Context context) {
        // Opens the URL in whichever activity handles ACTION_VIEW for it, typically a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://payments.example/payments"));
        context.startActivity(intent);
    }
}
