/*
 * Hands out one PaymentStandardClient shared by all factories, built with the first caller's
 * Context; later Contexts are ignored.
 */
package com.quadetia.android.lib.api.payments;

import android.content.Context;

public class PaymentClientFactory {
	private static PaymentClient instance = null;
	
	public PaymentClient getPaymentClient(Context context) {
		synchronized(getClass()) {
			if(instance == null) {
				instance = new PaymentStandardClient(context);
			}
			return instance;
		}
	}
}
