/*
 * Downloads the user's song library page by page from the API and inserts each song's my-music,
 * song, artist and album entries through a CollectionSyncWriter. Page 0 writes into the writer
 * passed in, while each later page gets its own writer, which parse queues to DBController at
 * once. Paging stops at the first empty page. finish adds an ON_DONE callback to the writer it
 * receives; the callback counts down CollectionSyncController's sync latch, which
 * ListenAgainSyncTask waits on through awaitSyncLatch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.UserGetSongsInLibrary;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.CollectionSyncWriter;
import com.quadetia.android.v1.sync.CollectionSyncController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMusicSyncTask extends SyncTask<CollectionSyncWriter.Factory> {

	private static final Logger logger = Logger.getLogger(MyMusicSyncTask.class.getName());

	/**
	 * @param userId
	 */
	protected MyMusicSyncTask(final long userId) {
		super(userId);
	}

	/**
	 * The user id arrives as the second argument, and the request asks for that one page of the
	 * user's library.
	 */
	@Override
	protected JSONObject fetchPage(final int pageNumber, final long userId) throws Exception {

		logger.fine("MyMusicSyncTask: Fetching Page [" + String.valueOf(pageNumber) + "]");
		Context context = ApplicationState.getInstance();
		return new APIRequestHandler<UserGetSongsInLibrary>().execute(
				context,
				new CowbellClient.Factory().build(context),
				new UserGetSongsInLibrary(userId, pageNumber)
		);
	}

	@Override
	protected CollectionSyncWriter.Factory instantiateFactory() {
		return new CollectionSyncWriter.Factory();
	}

	@Override
	protected boolean parse(final int pageNumber, final JSONObject data, final CollectionSyncWriter.Factory writer) throws Exception {
		logger.warning(data.toString(2));
		final JSONArray songData;
		// The result is accepted either as a bare array of songs or as an object whose Songs field
		// holds the array.
		if(data.get("result") instanceof JSONArray) {
			songData = data.getJSONArray("result");
		} else {
			songData = data.getJSONObject("result").getJSONArray("Songs");
		}

		CollectionSyncWriter.Factory currentWriter = writer;

		// Page 0 fills the writer passed in, while each later page writes to a fresh writer queued
		// below.
		if(pageNumber > 0) {
			currentWriter = new CollectionSyncWriter.Factory();
		}

		for(int k = 0; k < songData.length(); ++k) {
			final JSONObject raw = songData.getJSONObject(k);
			final long songId = raw.getLong("SongID");
			final String songName = raw.getString("Name").trim();

			// A TSAdded value that fails to parse leaves 0 here, but a missing TSAdded field still
			// throws from getString. The format reads times in the device's default time zone and
			// accepts unpadded hour, minute and second.
			long myMusicAddedTimeMillis = 0L;
			try {
				final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s");
				myMusicAddedTimeMillis = df.parse(raw.getString("TSAdded")).getTime();
			} catch (ParseException e) {
				logger.log(Level.WARNING, "MyMusicSyncTask: Failed to parse my music timestamp; using default.");
			}

			// Album and artist ids are read only when the matching name is non-blank after
			// trimming; otherwise the id stays 0 and the blank name is still written.
			long albumId = 0;
			final String albumName = raw.getString("AlbumName").trim();
			if(albumName.length() > 0) {
				albumId = raw.getLong("AlbumID");
			} else {
				logger.log(Level.WARNING, "MyMusicSyncTask: Error parsing song data for id [" + songId + "], no albumName supplied.");
			}
			long artistId = 0;
			final String artistName = raw.getString("ArtistName").trim();
			if(artistName.length() > 0) {
				artistId = raw.getLong("ArtistID");
			} else {
				logger.log(Level.WARNING, "MyMusicSyncTask: Error parsing song data for id [" + songId + "], no artistName supplied.");
			}

			final String coverArtFilename = raw.getString("CoverArtFilename").trim();
			// Only the exact string "1" means a low-bitrate version is available.
			final boolean isLowBitrateAvailable = raw.getString("IsLowBitrateAvailable").equals("1");
			final long flags = raw.getLong("Flags");

			currentWriter.insertToMyMusic(
					songId,
					artistId,
					artistName,
					albumId,
					albumName,
					myMusicAddedTimeMillis
			);
			currentWriter.insertToSongs(
					songId,
					songName,
					artistId,
					albumId,
					isLowBitrateAvailable,
					flags
			);
			currentWriter.insertToArtists(artistId, artistName);
			currentWriter.insertToAlbums(albumId, albumName, artistId, coverArtFilename);
		}

		// Only a page-local writer is queued here; it is handed to DBController, and the thread
		// then sleeps 300 ms before parse returns.
		if(currentWriter != writer) {
			DBController.getInstance().queueWriter(currentWriter);

			Thread.sleep(300L);
		}

		logger.fine("MyMusicSyncTask: Successfully parsed [" + songData.length() + "] entries.");
		// The library carries no paging field: pages are asked for until one comes back empty.
		return songData.length() > 0;
	}

	@Override
	protected synchronized void finish(final Long input, final CollectionSyncWriter.Factory output) {
		// Runs the base finish first, then attaches the latch countdown to the writer it receives.
		super.finish(input, output);
		output.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Pair<CollectionSyncWriter.Statements,ContentValues>>(){
			/* (non-Javadoc)
			 * @see com.quadetia.android.lib.util.CallbackManager.Callback#call(java.lang.Object)
			 */
			@Override
			public void call(final Pair<CollectionSyncWriter.Statements, ContentValues> output) throws InterruptedException {
				final boolean value = CollectionSyncController.getInstance().countDownSyncLatch();
				logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback called, countDownSyncLatch() returned [" + value + "]" );
			}
		});
	}

	public static class Factory implements TaskFactory<CollectionSyncWriter.Factory>
	{
		/**
		 * The user id that every task built by this factory receives.
		 */
		private final long userId;

		public Factory(final long userId) {
			this.userId = userId;
		}

		@Override
		public MyMusicSyncTask build() {
			return new MyMusicSyncTask(this.userId);
		}
	}
}
