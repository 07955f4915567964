/*
 * Performs no background work; doInBackground always returns null.
 */
package com.quadetia.android.v1.network.tasks;

import android.os.AsyncTask;

public class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {

	@Override protected Void doInBackground(final Void... params) {
		return null;
	}
}
