/*
 * Builds a ranked, shuffled list of songs to listen to again from local tables, once other syncs
 * are done. fetchPage sends no request. It blocks until the collection sync and then the
 * recent-listens sync report done, and returns an empty JSON object. parse scores songs from
 * recent_listens, the 2000 newest my_music rows and top_artists, then randomizes the scores. It
 * orders the songs so nearby picks avoid repeating an artist or album, and hands each song, score
 * and position to the writer. The writer's ON_DONE callback counts down the recent-listens
 * controller's listen-again latch.
 */
package com.quadetia.android.v1.sync.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.ListenAgainSyncWriter;
import com.quadetia.android.v1.sync.CollectionSyncController;
import com.quadetia.android.v1.sync.RecentListensSyncController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ListenAgainSyncTask extends SyncTask<ListenAgainSyncWriter.Factory> {

	private static final Logger logger = Logger.getLogger(ListenAgainSyncTask.class.getName());

	/**
	 * Passes 0 to the base task; fetchPage ignores its long argument.
	 */
	protected ListenAgainSyncTask() {
		super(0L);
	}

	@Override
	protected JSONObject fetchPage(final int pageNumber, final long unused) throws Exception {

		// First let's wait for any potential library syncs to complete
		logger.fine("ListenAgainSyncTask: Awaiting Locks.");
		boolean syncCompleted = false;
		// Up to 30 waits of 10 seconds each bound the wait at about five minutes. If
		// awaitSyncLatch throws IllegalStateException, a collection sync is started when one is
		// required and the next round waits again; when none is required, the wait counts as done.
		for(int k = 0; k < 30; ++k) {
			try {
				final long lastNanos = System.nanoTime();
				syncCompleted = CollectionSyncController.getInstance().awaitSyncLatch(10L, TimeUnit.SECONDS);
				logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": Waited for Library syncLatch for [" + ((System.nanoTime() - lastNanos)) + "] nanos, latch returned [" + syncCompleted + "]");
			} catch (IllegalStateException e) {
				if(CollectionSyncController.getInstance().isSyncRequired()) {
					CollectionSyncController.getInstance().sync();
				} else {
					// no library sync required; break
					syncCompleted = true;
				}
			}
			if(syncCompleted) {
				break;
			}
		}

		// no need to proceed on failure
		if(!syncCompleted) {
			throw new IllegalStateException("ListenAgainSyncTask: LibrarySyncController was not ready after 5 minutes; aborting.");
		}

		// Next let's wait for any potential recent listens syncs to complete
		syncCompleted = false;
		// The same bounded wait and fallback, now for the recent-listens sync, which is reached
		// only after the collection wait succeeds.
		for(int k = 0; k < 30; ++k) {
			try {
				final long lastNanos = System.nanoTime();
				syncCompleted = RecentListensSyncController.getInstance().awaitSyncLatch(10L, TimeUnit.SECONDS);
				logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": Waited for Library syncLatch for [" + ((System.nanoTime() - lastNanos)) + "] nanos, latch returned [" + syncCompleted + "]");
			} catch (IllegalStateException e) {
				if(RecentListensSyncController.getInstance().isSyncRequired()) {
					RecentListensSyncController.getInstance().sync();
				} else {
					// no recent listens sync required; break
					syncCompleted = true;
				}
			}
			if(syncCompleted) {
				break;
			}
		}

		// no need to proceed on failure
		if(!syncCompleted) {
			throw new IllegalStateException("ListenAgainSyncTask: RecentListensSyncController was not ready after 5 minutes; aborting.");
		}

		logger.fine("ListenAgainSyncTask: All locks are go: Constructing Listen Again...");

		// The page body is unused, since parse reads everything it needs from the database.
		return new JSONObject("{}");
	}

	/* (non-Javadoc)
	 * @see com.quadetia.android.v1.sync.task.SyncTask#instantiateFactory()
	 */
	@Override
	protected ListenAgainSyncWriter.Factory instantiateFactory() {
		// Each time a writer built here reports ON_DONE, the listen-again latch on the
		// recent-listens controller is counted down once.
		final ListenAgainSyncWriter.Factory factory = new ListenAgainSyncWriter.Factory();
		factory.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>(){
			/* (non-Javadoc)
			 * @see com.quadetia.android.lib.util.CallbackManager.Callback#call(java.lang.Object)
			 */
			@Override
			public void call(Object output) throws InterruptedException {
				final boolean value = RecentListensSyncController.getInstance().countDownListenAgainLatch();
				logger.severe(this.getClass().getSimpleName() + ": ON_DONE callback called, countDownListenAgainLatch() returned [" + value + "]");
			}
		});
		return factory;
	}

	/**
	 * One run of plays of a single song. Rows arrive newest first, so firstPlayedTime keeps the
	 * newest play of the run, lastPlayedTime moves back to the oldest play absorbed so far, and
	 * playCount counts the plays.
	 */
	private final class RecentListenData {
		final long songId;
		final long firstPlayedTime;
		long lastPlayedTime;
		final long artistId;
		final long albumId;
		int playCount;
		public RecentListenData(final long songId, final long firstPlayedTime, final long artistId, final long albumId) {
			this.playCount = 1;
			this.songId = songId;
			this.firstPlayedTime = firstPlayedTime;
			this.lastPlayedTime = firstPlayedTime;
			this.artistId = artistId;
			this.albumId = albumId;
		}
		public void incrementPlayCount(final long lastPlayedTime) {
			++this.playCount;
			this.lastPlayedTime = lastPlayedTime;
		}
	}
	
	@Override
	protected boolean parse(final int pageNumber, final JSONObject data, final ListenAgainSyncWriter.Factory writer) throws Exception {
		
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		
		// Newest plays come first, and both the grouping and the reference time below rely on this
		// descending order.
		Cursor cursor = db.rawQuery("SELECT s.songId, s.artistId, s.albumId, rl.lastPlayedTimeMillis\n" +
									"FROM recent_listens rl\n" +
									"JOIN songs s ON s.songId = rl.songId\n" +
									"ORDER BY rl.lastPlayedTimeMillis DESC", null);
		Cursor cursor2 = db.rawQuery("SELECT songId, artistId, albumId FROM my_music ORDER BY mymusicAddedTimeMillis DESC LIMIT 2000", null);
		
		// top_artists has no ORDER BY, so an artist's rank below is simply its position in this
		// cursor.
		final Cursor topArtistsCursor = db.rawQuery("SELECT artistId, playCount FROM top_artists", null);

		final int songIdRlPos = cursor.getColumnIndex("songId");
		final int artistIdRlPos = cursor.getColumnIndex("artistId");
		final int albumIdRlPos = cursor.getColumnIndex("albumId");
		final int lastPlayedTimeRlPos = cursor.getColumnIndex("lastPlayedTimeMillis");

		final int artistIdTaPos = topArtistsCursor.getColumnIndex("artistId");

		final int songIdMmPos = cursor2.getColumnIndex("songId");
		final int artistIdMmPos = cursor2.getColumnIndex("artistId");
		final int albumIdMmPos = cursor2.getColumnIndex("albumId");
		
		long now = 0L;
		long start = 0;

		// now is the newest play time in the table, not the clock, so every age below is measured
		// from the latest listen; with no rows, both stay 0.
		if (cursor.moveToFirst()) {
			now = cursor.getLong(lastPlayedTimeRlPos);
			start = now;
		}

		final HashMap<Long, Integer> artistsSeen = new HashMap<Long, Integer>();
		final HashMap<Long, Integer> songScores = new HashMap<Long, Integer>();
		final HashMap<Long, Integer> dominantArtists = new HashMap<Long, Integer>();
		final HashMap<Long, Long> songArtistIds = new HashMap<Long, Long>();
		final HashMap<Long, Long> songAlbumIds = new HashMap<Long, Long>();

		final List<RecentListenData> rlArray = new ArrayList<RecentListenData>();
		final HashMap<Long, RecentListenData> currentListens = new HashMap<Long, RecentListenData>();
		// Groups plays per song: a row less than 24 hours older than the group's oldest play joins
		// it. A row 24 hours or more older closes the group into rlArray and removes it, and that
		// row itself starts nothing; the next older play starts a new group. Example, plays at
		// hours 50, 40 and 10: 50 opens a group, 40 joins (gap 10 h, count 2, oldest 40), and 10
		// closes it (gap 30 h).
		for (boolean hasEntry = cursor.moveToFirst(); hasEntry; hasEntry = cursor.moveToNext()) {
			final long songId = cursor.getLong(songIdRlPos);
			final long artistId = cursor.getLong(artistIdRlPos);
			final long albumId = cursor.getLong(albumIdRlPos);
			final long lastPlayedTime = cursor.getLong(lastPlayedTimeRlPos);

			songArtistIds.put(songId, artistId);
			if (currentListens.containsKey(songId)) {
				final RecentListenData currentListen = currentListens.get(songId);
				if ((currentListen.lastPlayedTime - lastPlayedTime) < 24 * 60 * 60 * 1000) {
					currentListen.incrementPlayCount(lastPlayedTime);
				} else {
					rlArray.add(currentListen);
					currentListens.remove(songId);
				}
			} else {
				currentListens.put(songId, new RecentListenData(songId, lastPlayedTime, artistId, albumId));
			}
		}
		// Groups still open are appended after the closed ones, in HashMap iteration order.
		for (final RecentListenData currentListen : currentListens.values()){
			rlArray.add(currentListen);
		}

		// temp is each group's age, measured from now to its oldest play.
		for (final RecentListenData currentListen : rlArray) {
			final long temp = now - currentListen.lastPlayedTime;
			// A group more than 4 hours older than the current window start opens a new window and
			// resets the per-window artist counts.
			if (((start - currentListen.lastPlayedTime) > 1000 * 60 * 60 * 4)) {
				artistsSeen.clear();
				start = currentListen.lastPlayedTime;
			}

			final long artistId = currentListen.artistId;

			// An artist counts toward dominantArtists only for groups within 14 days of now, and
			// at most 3 times per 4-hour window.
			if (!(artistsSeen.get(artistId)!= null && artistsSeen.get(artistId) >= 3) && temp <  14 * 24 * 60 * 60 * 1000){
				if(dominantArtists.get(artistId) != null){
					dominantArtists.put(artistId, dominantArtists.get(artistId) + 1);
				}else{
					dominantArtists.put(artistId, 1);
				}
				if(artistsSeen.get(artistId) != null){
					artistsSeen.put(artistId, artistsSeen.get(artistId) + 1);
				}else{
					artistsSeen.put(artistId, 1);
				}
			}

			// whole days elapsed, with a bonus for listens in the last three days
			final long daysAgo = (70L - temp / (24 * 60 * 60 * 1000L)) + (temp < 3 * 24 * 60 * 60 * 1000 ? 30 : 0);
			// Example: two plays with the oldest 5 days back give (70 - 5) * 2 = 130, and one play
			// 1 day back gives (70 - 1 + 30) * 1 = 99. At 70 days or more the product is zero or
			// below and is raised to 0.00001.
			final double playScore = Math.max(0.00001, daysAgo * currentListen.playCount);
			final int songLogisticScore = someLogistics(playScore);
			int scoreValue = 0;
			if (songScores.get(currentListen.songId) != null) {
				scoreValue = songScores.get(currentListen.songId);
			}
			// The scores of a song's several groups add up, each already mapped to 1..100 by
			// someLogistics.
			songScores.put(currentListen.songId, scoreValue + songLogisticScore);
		}

		// Random multipliers are drawn once per parse, in [27, 54) and [15, 30), so every song in
		// this run shares them.
		final double feedSongCountMod = (Math.random() * 27.0) + 27.0;
		final double dominantRecentArtistMod =  (Math.random() * 15.0) + 15.0;

		// A second pass over the recent-listens rows replaces each song's summed group score with
		// a fresh one. It is made of a random 0 to 20, a share of the old score, a dominant-artist
		// bonus and a top-artist bonus, each later bonus damped by scoreRate. A song on several
		// rows is rescored per row, and from its second row on oldScore is what the previous row
		// wrote.
		for (boolean hasEntry = cursor.moveToFirst(); hasEntry; hasEntry = cursor.moveToNext()) {

			final long songId = cursor.getLong(songIdRlPos);
			final long artistId = cursor.getLong(artistIdRlPos);
			final long albumId = cursor.getLong(albumIdRlPos);

			songAlbumIds.put(songId, albumId);
			double score = Math.random() * 20.0;
			double scoreRate = 1.0;
			if (songScores.get(songId) != null) {
				final int oldScore = songScores.get(songId);
				// oldScore is at most 100, so this adds up to feedSongCountMod in proportion to
				// oldScore.
				score += (oldScore / 100.0) * feedSongCountMod;
				if(oldScore > 22){
					scoreRate -= .3;
				}
			}

			if (dominantArtists.get(artistId) != null && dominantArtists.get(artistId) > 1) {
				// Integer division means a count of 2 or 3 gives 1 × dominantRecentArtistMod ×
				// scoreRate and a count of 4 or 5 gives 2×, capped at 40.
				score += Math.min(40, (dominantArtists.get(artistId) / 2) * dominantRecentArtistMod * scoreRate);
				scoreRate -= .3;
			}

			if (topArtistsCursor.getCount() > 0) {
				int rank = 0;
				for (boolean hasArtist = topArtistsCursor.moveToFirst(); hasArtist; hasArtist = topArtistsCursor.moveToNext()) {
					if (topArtistsCursor.getLong(artistIdTaPos) == artistId) {
						// (count - rank) / count is 1 at rank 0, giving 20 × scoreRate, and falls
						// with each lower rank.
						score += Math.max(0.00001, ((topArtistsCursor.getCount() - rank) / (double) topArtistsCursor.getCount()) * 20) * scoreRate;
						break;
					}
					++rank;
				}
			}
			final int finalScore = someLogistics(score);
			songScores.put(songId, finalScore);
		}

		// my_music rows are scored the same way, overwriting any recent-listens score for the same
		// song. Here a top-artist match also cuts scoreRate by 0.1, and a song below 50 gets 10 ×
		// scoreRate more.
		for (boolean hasEntry = cursor2.moveToFirst(); hasEntry; hasEntry = cursor2.moveToNext()) {
			final long songId = cursor2.getLong(songIdMmPos);
			final long artistId = cursor2.getLong(artistIdMmPos);
			final long albumId = cursor2.getLong(albumIdMmPos);

			songAlbumIds.put(songId, albumId);
			songArtistIds.put(songId, artistId);

			double score = Math.random() * 20;
			double scoreRate = 1.0;

			if (songScores.get(songId) != null) {
				final int oldScore = songScores.get(songId);
				score += (oldScore / 100.0) * feedSongCountMod;
				if(oldScore > 22){
					scoreRate -= .3;
				}
			}

			if (dominantArtists.get(artistId) != null && dominantArtists.get(artistId) > 1) {
				score += Math.min(40, (dominantArtists.get(artistId) / 2) * dominantRecentArtistMod * scoreRate);
				scoreRate -= .3;
			}

			if (topArtistsCursor.getCount() > 0) {
				int rank = 0;
				for (boolean hasArtist = topArtistsCursor.moveToFirst(); hasArtist; hasArtist = topArtistsCursor.moveToNext()) {
					if (topArtistsCursor.getLong(artistIdTaPos) == artistId) {
						score += Math.max(0.00001, ((topArtistsCursor.getCount() - rank) / (double) topArtistsCursor.getCount()) * 20) * scoreRate;
						scoreRate -= .1;
						break;
					}
					++rank;
				}
			}
			if(score < 50){
				score += 10 * scoreRate;
			}
			final int finalScore = someLogistics(score);
			songScores.put(songId, finalScore);
		}


		cursor.close();
		cursor2.close();
		topArtistsCursor.close();

		final ArrayList<Pair<Integer,Long>> scoreSortedSongs = new ArrayList<Pair<Integer,Long>>();
		// Each score s becomes floor(random·s + random·10), a value from 0 to s + 9, and the
		// writer receives this randomized value. Example: s = 80 with draws 0.5 and 0.3 gives
		// floor(40 + 3) = 43.
		for (final Long songId : songScores.keySet()) {
			int timesRan = songScores.get(songId);
			timesRan = (int) Math.floor((Math.random() * timesRan) + (Math.random() * 10.0));
			scoreSortedSongs.add(new Pair<Integer,Long>(Integer.valueOf(timesRan), songId));
			songScores.put(songId, timesRan);
		}

		// Sorts by randomized score, highest first, by subtracting the first argument's score from
		// the second's.
		Collections.sort(scoreSortedSongs, new Comparator<Pair<Integer,Long>>() {

			@Override
			public int compare(final Pair<Integer,Long> songId2, final Pair<Integer,Long> songId1) {
				return songId1.first - songId2.first;
			}
		});

		final ArrayList<Long> dispersedList = new ArrayList<Long>(scoreSortedSongs.size());

		final LinkedList<Long> lastFiveArtists = new LinkedList<Long>();
		final LinkedList<Long> lastFiveAlbums = new LinkedList<Long>();

		// Each round takes the highest-scoring remaining song whose artist and album are both
		// outside the last five picked. If every remaining song clashes, it takes the
		// highest-scoring one anyway, so each round removes exactly one song and the loop ends.
		// The scan is linear per pick, so quadratic overall.
		while (!scoreSortedSongs.isEmpty()) {
			Pair<Integer, Long> temp = null;
			for (final Pair<Integer, Long> bestSong : scoreSortedSongs) {
				if (temp == null) {
					temp = bestSong;
				}
		
				if (lastFiveArtists.contains(songArtistIds.get(bestSong.second)) || lastFiveAlbums.contains(songAlbumIds.get(bestSong.second))) {
					continue;
				} else {
					temp = bestSong;
					break;
				}
			}
			scoreSortedSongs.remove(temp);
			dispersedList.add(temp.second);
			// Both recent lists hold at most five ids, newest first.
			lastFiveArtists.addFirst(songArtistIds.get(temp.second));
			if (lastFiveArtists.size() > 5) {
				lastFiveArtists.removeLast();
			}
			lastFiveAlbums.addFirst(songAlbumIds.get(temp.second));
			if (lastFiveAlbums.size() > 5) {
				lastFiveAlbums.removeLast();
			}
		}

		int songCount = 0;
		for (final Long songId : dispersedList) {
			// The song's position in the dispersed order is written with it and its randomized
			// score, starting at 0.
			writer.insert(songId, songScores.get(songId), songCount++);
		}

		// Returns false, the value MyMusicSyncTask gives for an empty page.
		return false;
	}

	/**
	 * Maps any score onto an int from 1 to 100 along an S-shaped curve. Scores at or below zero
	 * are raised to 0.00001 and give 1, about 50 gives 30, 100 gives 99, and larger scores reach
	 * 100. The 2000 / score term makes small scores fall steeply; for tiny scores the power
	 * overflows to infinity and the quotient becomes 0.
	 */
	protected int someLogistics(double score) {
		score = Math.max(0.00001, score);
		return (int) (1 + (99.0 / Math.pow(1 + (20 * Math.pow(Math.E, (-.25 * score) + (2000.0 / score))), 0.04)));
	}

	/**
	 * Builds a new task on each build call and holds no state.
	 */
	public static class Factory implements TaskFactory<ListenAgainSyncWriter.Factory>
	{
		public Factory() {

		}

		@Override
		public ListenAgainSyncTask build() {
			return new ListenAgainSyncTask();
		}
	}
}
