/*
 * Pages through a user's top artists, fetching one page at a time via UserGetTopArtists with the
 * user id and page number. Each page's artists are queued on a TopArtistsSyncWriter.Factory. The
 * server's hasMore flag tells SyncTask whether to fetch the next page. When the writer reports
 * ON_DONE, it counts down RecentListensSyncController's sync latch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.UserGetTopArtists;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.TopArtistsSyncWriter;
import com.quadetia.android.v1.sync.RecentListensSyncController;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopArtistsSyncTask extends SyncTask<TopArtistsSyncWriter.Factory> {
    
	/**
	 * Captures the user id so the scheduler can build a fresh task per run.
	 */
	public static class Factory implements TaskFactory<TopArtistsSyncWriter.Factory> {
    	
		private final long userId;
		
    	public Factory(final long id) {
    		this.userId = id;
    	}
    	
		@Override
		public TopArtistsSyncTask build() {
			return new TopArtistsSyncTask(userId);
		}
    };
    
    private static final Logger logger = Logger.getLogger(TopArtistsSyncTask.class.getName());
    
	protected TopArtistsSyncTask(final long id) {
		super(id);
	}

	@Override
	protected JSONObject fetchPage(final int page, final long id) throws Exception {
		logger.finest("TopArtistsSyncTask: Fetching Page ["+page+"]");
		
		final Context context = ApplicationState.getInstance();
		// parse reads "artists" and "hasMore" from the result object.
		return new APIRequestHandler<JSONObject>().execute(
				context,
				new CowbellClient.Factory().build(context),
				new UserGetTopArtists(id, page)).getJSONObject("result");
	}

	@Override
	protected TopArtistsSyncWriter.Factory instantiateFactory() {
		final TopArtistsSyncWriter.Factory factory = new TopArtistsSyncWriter.Factory();
		// Releases one count of RecentListensSyncController's latch once the writer finishes; the
		// returned flag is only logged.
		factory.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>() {
			@Override
			public void call(Object content) throws InterruptedException {
				boolean syncStack = RecentListensSyncController.getInstance().countDownSyncLatch();
				logger.log(Level.SEVERE, getClass().getSimpleName() + ": ON_DONE callback called, countDownSyncLatch() returned [" + syncStack +"]");
			}
		});
		return factory;
	}

	@Override
	protected boolean parse(final int page, final JSONObject data, final TopArtistsSyncWriter.Factory factory) throws Exception {
		final JSONArray artistIds = data.getJSONArray("artists");

		// An empty page is accepted only as the last one; if the server still claims more pages,
		// the whole sync fails instead of stopping silently.
		if (artistIds == null || artistIds.length() == 0) {
			final boolean hasMore = data.getBoolean("hasMore");
			if (hasMore) {
				throw new Exception("TopArtistsSyncTask: No artist data for page, but hasMore == true; sync failed, aborting.");
			}
			return false;
		}
		
		for (int i = 0; i < artistIds.length(); i++) {
			final JSONObject current = artistIds.getJSONObject(i);
			final long artistId = current.getLong("artistID");
			final String artistName = current.getString("artistName").trim();
			// An artist with a blank name is logged but still inserted with the empty name.
			if (artistName.length() == 0) logger.log(Level.WARNING, "TopArtistsSyncTask: Error parsing top artist data for id ["+artistId+"], no artistName supplied.");
			final long playCount = current.getLong("playCount");
			// Rows are queued in server order, for example three entries on page 1 add three
			// inserts after page 0's.
			factory.insert(artistId, artistName, playCount);
		}
		
		logger.fine("TopArtistsSyncTask: Successfully parsed ["+artistIds.length()+"] entries.");
		// Returning the server flag drives SyncTask's loop; true makes it fetch page + 1.
		return data.getBoolean("hasMore");
	}
}
