/*
 * Fetches one user record with GetUserByID and queues its fields on a UserSyncWriter.Factory. The
 * page number is ignored, and parse always returns false, so SyncTask makes exactly one request.
 * Unlike the other sync tasks, no ON_DONE callback is registered on the writer factory.
 */
package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetUserByID;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.UserSyncWriter;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSyncTask extends SyncTask<UserSyncWriter.Factory> {
    
	public static class Factory implements TaskFactory<UserSyncWriter.Factory> {
    	
		/**
		 * The user id passed to every request this task makes.
		 */
		private final long id;
		
    	public Factory(final long id) {
    		this.id = id;
    	}
    	
		@Override
		public UserSyncTask build() {
			return new UserSyncTask(id);
		}
    };
    
    private static final Logger logger = Logger.getLogger(UserSyncTask.class.getName());
    
	protected UserSyncTask(long id) {
		super(id);
	}

	@Override
	protected JSONObject fetchPage(final int page, final long id) throws Exception {
		logger.fine(this.getClass().getSimpleName() + ": Fetching Page ["+page+"]");
		
		final Context context = ApplicationState.getInstance();
		final APIRequestHandler<Object> mApiHandler = new APIRequestHandler<Object>();
		// The page argument is not sent; each call requests the same user.
		final JSONObject response = mApiHandler.execute(
				context, 
				new CowbellClient.Factory().build(context), 
				new GetUserByID(id)
				);
		return response;
	}

	@Override
	protected UserSyncWriter.Factory instantiateFactory() {
		// No callbacks are registered, so nothing waits on this writer's completion through a
		// latch.
		final UserSyncWriter.Factory factory = new UserSyncWriter.Factory();
		return factory;
	}

	@Override
	protected boolean parse(int page, JSONObject data, UserSyncWriter.Factory factory) throws Exception {
		// Logs the entire response at SEVERE level on every run.
		logger.severe(data.toString(2));
		
		// The result is expected as an array, even though a single id is requested; a missing key
		// throws JSONException.
		final JSONArray result = data.getJSONArray("result");

		if (result == null || result.length() == 0) {
			return false;
		}
		
		// Each user is written with its picture as both its profile and its cover image.
		for (int i = 0; i < result.length(); i++) {
			final JSONObject user = result.getJSONObject(i);
			// FollowedCount comes from the nested pageNameData object; a missing field anywhere
			// throws and fails the task.
			factory.insert(user.getLong("UserID"), user.getString("FName"),
					user.getJSONObject("pageNameData").getLong("FollowedCount"),
					user.getString("Picture"), user.getString("Picture"));
		}
		
		logger.fine(this.getClass().getSimpleName() + ": Successfully parsed ["+result.length()+"] entries.");
		// Always false, so SyncTask never requests a second page.
		return false;
	}
}
