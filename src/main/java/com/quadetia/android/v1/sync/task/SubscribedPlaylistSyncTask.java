/*
 * Fetches subscribed playlists with one GetSubscribedPlaylistsBroadcasts request and queues each
 * entry on a PlaylistSyncWriter.Factory, which SyncTask.doWork returns to the scheduler. SyncTask
 * drives the calls in this order: instantiateFactory, then fetchPage for page 0, then parse.
 * Because parse always reports no further page, only one request is ever made. When the writer
 * finishes, its ON_DONE callback counts down PlaylistSyncController's sync latch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.ContentValues;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetSubscribedPlaylistsBroadcasts;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribedPlaylistSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {

	/**
	 * Holds only the user id, so the scheduler can build a new task for each run.
	 */
	public static class Factory implements TaskFactory<PlaylistSyncWriter.Factory> {
    	
		private final long userId;
		
		public Factory(final long userId) {
			this.userId = userId;
		}
		
		@Override
		public SubscribedPlaylistSyncTask build() {
			return new SubscribedPlaylistSyncTask(userId);
		}
		
    };
    
    private static final Logger logger = Logger.getLogger(SubscribedPlaylistSyncTask.class.getName());
	
	protected SubscribedPlaylistSyncTask(long id) {
		super(id);
	}

	@Override
	protected JSONObject fetchPage(final int page, final long id) throws Exception {
		logger.finest("SubscribedPlaylistSyncTask: Fetching Page ["+page+"]");
		
		// The request carries neither the page nor the id, so those values appear only in the log
		// line above.
		final APIRequestHandler<Object> apiHandler = new APIRequestHandler<Object>();
		final JSONObject response = apiHandler.execute(
				ApplicationState.getInstance(), 
				new CowbellClient.Factory().build(ApplicationState.getInstance()), 
				new GetSubscribedPlaylistsBroadcasts()
				);
		return response;
	}

	@Override
	protected PlaylistSyncWriter.Factory instantiateFactory() {
		final PlaylistSyncWriter.Factory factory = new PlaylistSyncWriter.Factory();
		// Runs once the writer signals ON_DONE and releases one count of the controller's sync
		// latch; the returned flag is only logged.
		factory.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Pair<PlaylistSyncWriter.Statements,ContentValues>>() {
			@Override
			public void call(Pair<PlaylistSyncWriter.Statements, ContentValues> content) throws InterruptedException {
				boolean syncStack = PlaylistSyncController.getInstance().countDownSyncLatch();
				logger.log(Level.SEVERE, getClass().getSimpleName() + ": ON_DONE callback called, countDownSyncLatch() returned [" + syncStack +"]");
			}
		});
		return factory;
	}

	@Override
	protected boolean parse(int page, JSONObject data, PlaylistSyncWriter.Factory factory) throws Exception {
		// getJSONObject and getJSONArray throw JSONException when a key is missing; SyncTask logs
		// the whole page and rethrows.
		final JSONObject result = data.getJSONObject("result");
		final JSONArray playlistsArray = result.getJSONArray("playlists");
		
		if (playlistsArray == null) {
			logger.fine("SubscribedPlaylistsSyncTask: Playlists array was empty, does the user not have any playlists?");
			return false;
		}
		
		for (int i = 0; i < playlistsArray.length(); i++) {
			final JSONObject playlistData = playlistsArray.getJSONObject(i);
			
			final long id = playlistData.getLong("PlaylistID");
			final String name = playlistData.getString("Name").trim();
			
			final long ownerId = playlistData.getLong("UserID");
			final String ownerName = playlistData.getString("FName").trim();
			
			final String image = playlistData.getString("Picture");
			final String ownerImage = playlistData.getString("OwnerPicture");
			
			// Stays 0 when TSFavorited does not match the pattern; a missing TSFavorited key
			// throws JSONException instead, which this block does not catch.
			long timeAdded = 0;
			
			try {
				// Single-letter H, m and s accept one- or two-digit fields, and the text is read
				// in the device's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s");
	            Date dt = df.parse(playlistData.getString("TSFavorited"));
	            timeAdded = dt.getTime();
			} catch (ParseException e) {
				logger.log(Level.WARNING, "SubscribedPlaylistSyncTask: Failed to parse time added; using default.");
			}
			
			// Same fallback as timeAdded: 0 when TSModified does not parse.
			long timeModified = 0;
			
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s");
	            Date dt = df.parse(playlistData.getString("TSModified"));
	            timeModified = dt.getTime();
			} catch (ParseException e) {
				logger.log(Level.WARNING, "SubscribedPlaylistSyncTask: Failed to parse time modified; using default.");
			}
			
			// Only queued on the factory here; nothing is written to the database until the writer
			// runs.
			factory.insertToSubscribedPlaylists(id, name, ownerId, ownerName, timeAdded, timeModified, image, ownerImage);
		}
		// Always false, so SyncTask stops after page 0 whatever the response holds.
		return false;
	}


}
