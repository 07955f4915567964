/*
 * Forwards every broadcast it receives, unchanged, to the shared instance of each of three widget
 * providers in turn through their notifyChange methods.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.v1.widget.GSLargeWidgetProvider;
import com.quadetia.android.v1.widget.GSSquareWidgetProvider;
import com.quadetia.android.v1.widget.GSWidgetProvider;

/**
 * Broadcast receiver for updating all widgets 
 * 
 */
public class WidgetUpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// No action check is made here, so any intent routed to this receiver reaches all three
		// providers.
		GSWidgetProvider.getInstance().notifyChange(context, intent);
		GSLargeWidgetProvider.getInstance().notifyChange(context, intent);
		GSSquareWidgetProvider.getInstance().notifyChange(context, intent);
	}
}
