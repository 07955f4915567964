/*
 * Keeps the state of one radio session and turns it into recommendation requests. Each useStation
 * overload first wipes the session state. Votes, queue seeds and every returned song then build up
 * in the shared lists and maps. requestNextSong and requestFreeRadioSong snapshot that state under
 * the lock, build seed and exclusion lists, and make the API call without the lock. They then
 * record the returned song under the lock again. Per-artist and per-album play trackers put ids on
 * the soundEx lists, which go out with later requests, and toJSON and restoreFromJSON save and
 * rebuild the whole session.
 */
package com.quadetia.android.v1.radio;

import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetFreeStreamKey;
import com.quadetia.android.lib.api.GetRadioSong;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.Bitrate;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.queue.QueueSong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Manager for the Radio subsystem that handles requesting radio station recommendations and 
 * caches data needed for querying new recommendations and basic parameters related to Radio. 
 * </p>
 */
public final class RadioManager {
    
    /**
     * Intent action for radio status broadcasts; the constants that follow are extra keys for it,
     * and within this class only turnOffRadio sends it, setting EXTRA_RADIO_STOPPED to true.
     */
    public static final String RADIO_ACTION = "com.quadetia.android.action.RADIO_ACTION";
    public static final String EXTRA_STATION_NAME = "stationName";
    public static final String EXTRA_RADIO_STARTED = "radioStarted";
    public static final String EXTRA_RADIO_STOPPED = "radioStopped";
    public static final String EXTRA_NO_RADIO_RECS = "noRadioRecs";
    public static final String EXTRA_RADIO_ERROR = "radioError";
    public static final String EXTRA_RADIO_ALREADY_TUNED = "radioAlreadyTuned";
    public static final String EXTRA_STATION_STARTING = "startingStation";
    
    /**
     * Seed count below which the request methods top up the seed map from artistIdRecs, newest
     * first.
     */
    private static final int MIN_SEEDS = 10;
    
    /**
     * The number of skips allowed per hour
     */
    private static final int SKIPS_PER_HOUR = 6;
    
    /**
     * The duration of an hour. (3,600,000 ms)
     */
    static final long ONE_HOUR_MILLIS = 60*60*1000;
    
    /**
     * The window in which repeated artist and album plays are counted. (10,800,000 ms)
     */
    private static final long THREE_HOUR_MILLIS = ONE_HOUR_MILLIS * 3; // Three hours
    
    /**
     * Capacities of the per-album and per-artist timestamp queues; filling one within
     * THREE_HOUR_MILLIS puts the id on the matching soundEx list.
     */
    private static final int ALBUM_PLAYS_LIMIT = 3;
    private static final int ARTIST_PLAYS_LIMIT = 4;
    
    /**
     * True from a useStation call, or a restore that says so, until turnOffRadio; addQueueSeeds
     * reads station without the null fallback of getStation and relies on this.
     */
    private boolean isRadioOn;
    /**
     * Zero means no tag or no saved station; resetRadioState zeroes both, and a positive stationId
     * is what lets the request methods persist seeds.
     */
    private long tagId;
    private long stationId;
    private String stationName;
    
    /**
     * Null after turnOffRadio; getStation replaces a null with a fresh LocalStation on first use.
     */
    private Station station;
    
    /**
     * Skip limiting is handed entirely to this object, always under the manager's lock.
     */
    private final SkipControl skipControl = new SkipControl();
    
    /**
     * Play trackers, updated only when the app is not in NORMAL mode; their inner classes add to
     * soundExArtistIds and soundExAlbumIds directly.
     */
    private final HashMap<Long, PlayedArtist> playedArtists = new HashMap<Long, PlayedArtist>();
    private final HashMap<Long, PlayedAlbum> playedAlbums = new HashMap<Long, PlayedAlbum>();
    /**
     * Latest vote per song: a later vote replaces an earlier one and removeVote returns the song
     * to no vote. Smiles become seed artists and frowns become exclusions in each request.
     */
    private final HashMap<LibSong, RadioVote> votes = new HashMap<LibSong, RadioVote>();
    /**
     * Song ids sent as already seen; appended for every queue seed and every returned song,
     * duplicates included.
     */
    private final List<Long> recentSongIds = new ArrayList<Long>();
    /**
     * Oldest first; the request methods trim it from the front to the station's recent-artist
     * limit after each song.
     */
    private final List<Long> recentArtistIds = new ArrayList<Long>();
    /**
     * Artists and albums that reached their play limit within three hours; checkSoundExLists drops
     * them again once their oldest play ages out.
     */
    private final List<Long> soundExArtistIds = new ArrayList<Long>();
    private final List<Long> soundExAlbumIds = new ArrayList<Long>();
    
    /**
     * Artist of every returned song, oldest first; read newest first to fill seeds when too few
     * remain.
     */
    private final ArrayList<Long> artistIdRecs = new ArrayList<Long>();
    
    /**
     * Used by PlayedAlbum to log the branch where a full album window is not yet old enough.
     */
    private Logger logger = Logger.getLogger(RadioManager.class.getName());
    
    /**
     * Common tail of every useStation overload; callers set the id and name fields themselves
     * after resetRadioState has cleared them.
     */
    private synchronized void useStationImpl(final Context context, final Station station) {
        isRadioOn = true;
        this.station = station;
    }
    
    /**
     * Reset comes first, since it zeroes stationId and stationName, which are set right after.
     * Only this overload sets stationId, so only saved stations get their seeds persisted by the
     * request methods.
     */
    public synchronized void useStation(final Context context, final SavedStation savedStation) {
        resetRadioState();
        stationId = savedStation.stationId;
        stationName = savedStation.stationName;
        useStationImpl(context, savedStation);
    }
    
    /**
     * Leaves stationId at zero, so tag stations never persist seeds; the name comes from the
     * station itself.
     */
    public synchronized void useStation(final Context context, final TagStation tagStation) {
        resetRadioState();
        tagId = tagStation.tagId;
        stationName = tagStation.getStationName(context);
        useStationImpl(context, tagStation);
    }
    
    /**
     * Queue songs are added as smiles after the reset; swapping the first two steps would wipe the
     * seeds just added.
     */
    public synchronized void useStation(final Context context, final LocalStation localStation, final List<QueueSong> queueSongs) {
        resetRadioState();
        addQueueSeedsImpl(queueSongs);
        stationName = context.getString(R.string.wellefen_queue_radio_name);
        useStationImpl(context, localStation);
    }
    
    /**
     * Clears the station as well as the state, so a later request falls back to a new LocalStation
     * through getStation; then broadcasts the stop to RADIO_ACTION listeners.
     */
    public synchronized void turnOffRadio(final Context context) {
        isRadioOn = false;
        station = null;
        resetRadioState();
        
        final Intent i = new Intent(RadioManager.RADIO_ACTION);
        i.putExtra(RadioManager.EXTRA_RADIO_STOPPED, true);
        context.sendBroadcast(i);
    }
    
    public synchronized long getTagId() {
        return tagId;
    }
    
    public synchronized long getStationId() {
        return stationId;
    }
    
    public synchronized String getStationName() {
        return stationName;
    }
    
    /**
     * Ignored when the radio is off or the current station refuses seeds; station is set here
     * because isRadioOn is only true while one is.
     */
    public synchronized void addQueueSeeds(final List<QueueSong> queueSongs) {
        if (isRadioOn && station.canAddSeeds()) {
            addQueueSeedsImpl(queueSongs);
        }
    }
    
    /**
     * Creates a LocalStation on demand so request and toJSON paths always have a station, even
     * after turnOffRadio; the new station stays assigned.
     */
    private synchronized Station getStation() {
        if (station == null) {
            station = new LocalStation();
        }
        return station;
    }
    
    /**
     * Every queue song is voted SMILE and its id appended to recentSongIds; its artist goes into
     * recentArtistIds only if not already there.
     */
    private synchronized void addQueueSeedsImpl(final List<QueueSong> queueSongs) {
        for (final QueueSong song : queueSongs) {
            final Song s = song.getSong();
            votes.put(s, RadioVote.SMILE);
            if (!recentArtistIds.contains(s.artistId)) {
                recentArtistIds.add(s.artistId);
            }
            recentSongIds.add(s.songId);
        }
    }
    
    /**
     * Unlike addQueueSeeds, this goes through getStation, and it records only the smile, not the
     * recent song or artist ids.
     */
    public synchronized void addQueueSeed(final QueueSong queueSong) {
        if (isRadioOn && getStation().canAddSeeds()) {
            votes.put(queueSong.getSong(), RadioVote.SMILE);
        }
    }
    
    /**
     * Overwrites any earlier vote on the song, then reports the vote with the song id through
     * GutsTracker.
     */
    public synchronized void voteDownSong(final Context context, final Song song) {
        votes.put(song, RadioVote.FROWN);
        GutsTracker.getInstance(context).optTrackEvent(context.getString(R.string.guts_song_voted_down),
                new ValuePair[]{new ValuePair("songID", song.songId)}
        );
    }
    
    /**
     * Same pattern as voteDownSong, storing SMILE instead.
     */
    public synchronized void voteUpSong(final Context context, final LibSong song) {
        votes.put(song, RadioVote.SMILE);
        GutsTracker.getInstance(context).optTrackEvent(context.getString(R.string.guts_song_voted_up),
                new ValuePair[]{new ValuePair("songID", song.getSongId())}
        );
    }
    
    /**
     * Leaves the song with no vote, so it adds neither a seed nor a frown to later requests.
     */
    public synchronized void removeVote(final Context context, final LibSong song) {
        votes.remove(song);
        GutsTracker.getInstance(context).optTrackEvent(context.getString(R.string.guts_song_voted_neutral),
                new ValuePair[]{new ValuePair("songID", song.getSongId())}
        );
    }
    
    /**
     * Runs in three phases so the lock is never held during the network call: seed building under
     * the lock, the API request without it, then recording the result under the lock again. Votes
     * or skips made meanwhile are not seen by this request.
     */
    public Song requestNextSong(final Context context) throws JSONException, IOException, FaultCode, InterruptedException {
        final List<Long> seedArtists = new ArrayList<Long>();
        final List<Long> soundExAlbums;
        final long requestStationId;
        final HashMap<Long, String> seedsMap = new HashMap<Long, String>();
        final List<Long> frowns = new ArrayList<Long>();
        final int[] seedWeights;
        final float weightModifier;
        final List<Long> songIdsAlreadySeen;
        final List<Long> recentArtists;
        
        synchronized (this) {
            // Station parameters come through getStation, which creates a LocalStation if none is
            // set.
            seedWeights = getStation().getSeedArtistWeightRange();
            weightModifier = getStation().getSecondaryArtistWeightModifier();
            seedArtists.addAll(getStation().getInitialSeeds());
            
            // Each smile adds its artist to the seeds and each frown adds it to frowns, so an
            // artist with several voted songs appears several times in either list.
            for (final Map.Entry<LibSong, RadioVote> vote : votes.entrySet()) {
                final long artistId = vote.getKey().getArtistId();
                if (RadioVote.SMILE.equals(vote.getValue())) {
                    seedArtists.add(artistId);
                } else if (RadioVote.FROWN.equals(vote.getValue())) {
                    frowns.add(artistId);
                }
            }
            
            // Smiles and frowns cancel one for one: a seed whose artist is in frowns is dropped
            // and removes one frown occurrence (remove boxes the long, so it removes by value, not
            // by index). Example: one smiled and one frowned song by artist 5 gives seedArtists
            // [5] and frowns [5], so 5 is neither seeded nor excluded. Seeds left are marked "p".
            for (final long artistId : seedArtists) {
                if (!frowns.contains(artistId)) {
                    seedsMap.put(artistId, "p");
                } else {
                    frowns.remove(artistId);
                }
            }
            
            /*
             * Fill up to 10 seeds from the most recent recommendations:
             */
            if (seedsMap.size() < MIN_SEEDS && artistIdRecs.size() > 0) {
                // Walks artistIdRecs from its newest entry back, adding ids not already in the map
                // as "s" until the map holds MIN_SEEDS. Example: 8 seeds and recs [1,2,3,2] adds
                // 2, then 3, and stops at 10; if the list runs out first, fewer than ten are sent.
                int numSeeds = seedsMap.size();
                int i = artistIdRecs.size()-1;
                do {
                    final long artistId = artistIdRecs.get(i);
                    if (!seedsMap.containsKey(artistId)) {
                        seedsMap.put(artistId, "s");
                        ++numSeeds;
                    }
                    if (numSeeds >= MIN_SEEDS) {
                        break;
                    }
                } while ((--i) > -1);
            }
            
            // These are copies, so the request does not see later changes.
            songIdsAlreadySeen = new ArrayList<Long>(recentSongIds);
            // The station id is captured now and compared again after the call, to tell whether
            // the station changed meanwhile.
            soundExAlbums = new ArrayList<Long>(soundExAlbumIds);
            requestStationId = stationId;
            // Sent artists are the recent artists plus the soundEx artists; an id can appear in
            // both.
            recentArtists = new ArrayList<Long>(recentArtistIds);
            recentArtists.addAll(soundExArtistIds);
        }
        
        final GetRadioSong<Song> emr = new GetRadioSong<Song>(
                new SongFactory(),
                seedsMap,
                frowns,
                songIdsAlreadySeen, 
                recentArtists,
                soundExAlbums,
                seedWeights,
                weightModifier);
        // Blocking API call made without the lock; if it throws, the exception propagates before
        // anything about the song has been recorded.
        final Song nextRadioSong = new APIRequestHandler<Song>().execute(context, emr);
        
        final long sId;
        synchronized (this) {
            // The returned song is recorded even if the station changed during the call.
            recentSongIds.add(nextRadioSong.songId);
            recentArtistIds.add(nextRadioSong.artistId);
            
            // Play counting and the soundEx lists run only outside NORMAL mode; an artist or album
            // seen for the first time gets a tracker holding one play.
            if(!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
                if (playedArtists.containsKey(nextRadioSong.artistId)) {
                    playedArtists.get(nextRadioSong.artistId).addArtistPlay();
                } else {
                    final PlayedArtist artist = new PlayedArtist(nextRadioSong.artistId);
                    artist.addArtistPlay();
                    playedArtists.put(artist.artistId, artist);
                }
                
                if (playedAlbums.containsKey(nextRadioSong.albumId)) {
                    playedAlbums.get(nextRadioSong.albumId).addAlbumPlay();
                } else {
                    final PlayedAlbum album = new PlayedAlbum(nextRadioSong.albumId);
                    album.addAlbumPlay();
                    playedAlbums.put(album.albumId, album);
                }
                // Called with the lock held, after the new play may have added an id, to prune ids
                // whose window has lapsed.
                checkSoundExLists();
            }
            
            // The oldest entries are dropped until the list is back at the station limit.
            while (recentArtistIds.size() > getStation().getNumMaxRecentArtists()) {
                recentArtistIds.remove(0);
            }
            
            // Grows with every returned song and feeds the seed fill of later requests.
            artistIdRecs.add(nextRadioSong.artistId);
            
            // Read under the lock so the check below sees the station that is current after the
            // call.
            sId = stationId;
        }
        
        // Seeds are persisted only for saved stations, which have stationId > 0. This happens
        // outside the lock, and only if the station is still the one the seeds were built for.
        if (sId > 0 && sId == requestStationId) {
            // The saved seeds are the initial seeds plus smiled artists, before frowns cancel any
            // of them.
            SavedStation.saveSeedArtistIds(sId, seedArtists);
        }
        
        return nextRadioSong;
    }

    /**
     * Same three phases and state updates as requestNextSong, but the request is a
     * GetFreeStreamKey with Bitrate.HIGH, and the caller gets the whole response, not only the
     * song.
     */
    public GetFreeStreamKey.Response<Song> requestFreeRadioSong(final Context context) throws JSONException, IOException, FaultCode, InterruptedException {
        final ArrayList<Long> seedArtists = new ArrayList<Long>();
        final List<Long> soundExAlbums;
        final long requestStationId;
        final Map<Long, String> seedsMap = new HashMap<Long,  String>();
        final List<Long> frowns = new ArrayList<Long>();
        final int[] seedWeights;
        final float weightModifier;
        final List<Long> songIdsAlreadySeen;
        final List<Long> recentArtists;

        synchronized (this) {
            seedWeights = getStation().getSeedArtistWeightRange();
            weightModifier = getStation().getSecondaryArtistWeightModifier();
            seedArtists.addAll(getStation().getInitialSeeds());

            for (final Map.Entry<LibSong, RadioVote> vote : votes.entrySet()) {
                final long artistId = vote.getKey().getArtistId();
                if (RadioVote.SMILE.equals(vote.getValue())) {
                    seedArtists.add(artistId);
                } else if (RadioVote.FROWN.equals(vote.getValue())) {
                    frowns.add(artistId);
                }
            }

            for (final long artistId : seedArtists) {
                if (!frowns.contains(artistId)) {
                    seedsMap.put(artistId, "p");
                } else {
                    frowns.remove(artistId);
                }
            }

            /*
             * Fill up to 10 seeds from the most recent recommendations:
             */
            if (seedsMap.size() < MIN_SEEDS && artistIdRecs.size() > 0) {
                int numSeeds = seedsMap.size();
                int i = artistIdRecs.size()-1;
                do {
                    final long artistId = artistIdRecs.get(i);
                    if (!seedsMap.containsKey(artistId)) {
                        seedsMap.put(artistId, "s");
                        ++numSeeds;
                    }
                    if (numSeeds >= MIN_SEEDS) {
                        break;
                    }
                } while ((--i) > -1);
            }

            songIdsAlreadySeen = new ArrayList<Long>(recentSongIds);
            recentArtists = new ArrayList<Long>(recentArtistIds);
            recentArtists.addAll(soundExArtistIds);
            soundExAlbums = new ArrayList<Long>(soundExAlbumIds);
            requestStationId = stationId;
        }

        UserManager.getInstance().getLoggedInUser(context.getApplicationContext()).getUserId();
        final GetFreeStreamKey<Song> request = new GetFreeStreamKey<Song>(
                new SongFactory(),
                Bitrate.HIGH,
                false,
                seedsMap,
                frowns,
                songIdsAlreadySeen,
                recentArtists,
                soundExAlbums,
                seedWeights,
                weightModifier);
        final GetFreeStreamKey.Response<Song> response = new APIRequestHandler<GetFreeStreamKey.Response<Song>>().execute(context, request);
        // Only the song in the response drives the recorded state; the rest of the response is
        // passed back as is.
        final Song nextRadioSong = response.song;

        final long sId;
        synchronized (this) {
            recentSongIds.add(nextRadioSong.songId);
            recentArtistIds.add(nextRadioSong.artistId);

            if (!ApplicationState.Mode.NORMAL.equals(ApplicationState.getMode())) {
                if (playedArtists.containsKey(nextRadioSong.artistId)) {
                    playedArtists.get(nextRadioSong.artistId).addArtistPlay();
                } else {
                    final PlayedArtist artist = new PlayedArtist(nextRadioSong.artistId);
                    artist.addArtistPlay();
                    playedArtists.put(artist.artistId, artist);
                }

                if (playedAlbums.containsKey(nextRadioSong.albumId)) {
                    playedAlbums.get(nextRadioSong.albumId).addAlbumPlay();
                } else {
                    final PlayedAlbum album = new PlayedAlbum(nextRadioSong.albumId);
                    album.addAlbumPlay();
                    playedAlbums.put(album.albumId, album);
                }
                checkSoundExLists();
            }

            // Trimmed from the front, as in requestNextSong.
            while (recentArtistIds.size() > getStation().getNumMaxRecentArtists()) {
                recentArtistIds.remove(0);
            }

            artistIdRecs.add(nextRadioSong.artistId);
            sId = stationId;
        }

        // Persists seeds only when a saved station is still the one the request was built for.
        if (sId > 0 && sId == requestStationId) {
            SavedStation.saveSeedArtistIds(sId, seedArtists);
        }

        return response;
    }
    
    /**
     * Both skip methods hand off to SkipControl under this manager's lock, so skip checks and
     * counting are serialized with the other state.
     */
    public synchronized boolean canSkip() {
        return skipControl.canSkip();
    }
    
    public synchronized boolean skip() throws InterruptedException {
        return skipControl.addSkip();
    }
    
    /**
     * Clears everything tied to a station except isRadioOn and station itself, which callers set;
     * runs before each new station and on turn off.
     */
    private synchronized void resetRadioState() {
        votes.clear();
        recentSongIds.clear();
        recentArtistIds.clear();
        artistIdRecs.clear();
        tagId = 0;
        stationId = 0;
        stationName = null;
        
        soundExAlbumIds.clear();
        soundExArtistIds.clear();
        playedArtists.clear();
        playedAlbums.clear();
    }
    
    public synchronized boolean isRadioOn() {
        return isRadioOn;
    }
    
    /**
     * Null when the song has no vote.
     */
    public synchronized RadioVote getRadioVote(final Song song) {
        return votes.get(song);
    }
    
    /**
     * Writes the session in the layout restoreFromJSON reads. Votes are keyed by song id string
     * with the vote's enum name, and trackers are keyed by id string. Seeds come from the
     * station's initial seeds, so calling this with no station creates and keeps a LocalStation;
     * stationName is not written.
     */
    public synchronized JSONObject toJSON() throws JSONException {
        final JSONObject out = new JSONObject();
        out.put("isRadioOn", isRadioOn);
        
        final JSONArray seeds = new JSONArray();
        for (final long artistId : getStation().getInitialSeeds()) {
            seeds.put(artistId);
        }
        out.put("seeds", seeds);
        
        out.put("tagId", tagId);
        out.put("stationId", stationId);
        final JSONObject vs = new JSONObject();
        for (final Map.Entry<LibSong, RadioVote> vote : votes.entrySet()) {
            vs.put(Long.toString(vote.getKey().getSongId()), vote.getValue().name());
        }
        
        out.put("votes", vs);
        
        final JSONObject playedAr = new JSONObject();
        for (final Map.Entry<Long, PlayedArtist> artist : playedArtists.entrySet()) {
            playedAr.put(Long.toString(artist.getKey()), artist.getValue().toJSON());
        }
        out.put("playedArtists", playedAr);
        
        final JSONObject playedAl = new JSONObject();
        for (final Map.Entry<Long, PlayedAlbum> album : playedAlbums.entrySet()) {
            playedAl.put(Long.toString(album.getKey()), album.getValue().toJSON());
        }
        out.put("playedAlbums", playedAl);
        
        final JSONArray recentSongs = new JSONArray();
        for (final long songId : recentSongIds) {
            recentSongs.put(songId);
        }
        out.put("recentSongIds", recentSongs);
        
        final JSONArray recentArtists = new JSONArray();
        for (final long artistId : recentArtistIds) {
            recentArtists.put(artistId);
        }
        out.put("recentArtistIds", recentArtists);
        
        final JSONArray soundExArtists = new JSONArray();
        for (final long artistId : soundExArtistIds) {
            soundExArtists.put(artistId);
        }
        out.put("soundExArtistIds", soundExArtists);
        
        final JSONArray soundExAlbums = new JSONArray();
        for (final long albumId : soundExAlbumIds) {
            soundExAlbums.put(albumId);
        }
        out.put("soundExAlbumIds", soundExAlbums);
        
        final JSONArray recs = new JSONArray();
        for (final long artistId : artistIdRecs) {
            recs.put(artistId);
        }
        out.put("artistIdRecs", recs);
 
        return out;
    }
    
    /**
     * Builds everything into locals first and swaps it in under one lock, so a missing key or bad
     * value throws before any field changes. Votes are kept only for songs found in queueSongs,
     * since votes are keyed by song objects and the JSON holds only song ids; stationName is left
     * as it was.
     */
    public void restoreFromJSON(final JSONObject in, final List<QueueSong> queueSongs) throws JSONException {
        final HashMap<Long, Song> songMap = new HashMap<Long, Song>();
        for (final QueueSong qs : queueSongs) {
            final Song s = qs.getSong();
            songMap.put(s.songId, s);
        }
        
        final HashMap<Song, RadioVote> $votes = new HashMap<Song, RadioVote>();
        final JSONObject vs = in.getJSONObject("votes");
        final Iterator<String> keys = vs.keys();
        while (keys.hasNext()) {
            final String k = keys.next();
            final String vote = vs.getString(k);
            // Long.parseLong throws NumberFormatException for a non-numeric key and
            // RadioVote.valueOf throws IllegalArgumentException for an unknown name, both before
            // any state is replaced.
            final long songId = Long.parseLong(k);
            if (songMap.containsKey(songId)) {
                $votes.put(songMap.get(songId), RadioVote.valueOf(vote));
            }
        }
        
        final HashMap<Long, PlayedArtist> $playedArtists = new HashMap<Long, PlayedArtist>();
        final JSONObject playedAr = in.getJSONObject("playedArtists");
        final Iterator<String> itr = playedAr.keys();
        while (itr.hasNext()) {
            final String k = itr.next();
            final JSONObject artist = playedAr.getJSONObject(k);
            final long artistId = Long.parseLong(k);
            // A tracker whose construction is interrupted is printed and left out, and the restore
            // carries on with the rest.
            try {
                final PlayedArtist pa = new PlayedArtist(artist);
                $playedArtists.put(artistId, pa);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        final HashMap<Long, PlayedAlbum> $playedAlbums = new HashMap<Long, PlayedAlbum>();
        final JSONObject playedAl = in.getJSONObject("playedAlbums");
        final Iterator<String> it = playedAl.keys();
        while (it.hasNext()) {
            final String k = it.next();
            final JSONObject album = playedAl.getJSONObject(k);
            final long albumId = Long.parseLong(k);
            try {
                final PlayedAlbum pa = new PlayedAlbum(album);
                $playedAlbums.put(albumId, pa);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        final JSONArray songs = in.getJSONArray("recentSongIds");
        // Read through HashSets, so duplicates collapse and the original order is lost. Recent
        // artists are read into a list, keeping the oldest-first order the trim relies on.
        final HashSet<Long> recentSongs = new HashSet<Long>();
        int len = songs.length();
        for (int i=0; i<len; ++i) {
            recentSongs.add(songs.getLong(i));
        }
        
        final JSONArray artists = in.getJSONArray("recentArtistIds");
        final ArrayList<Long> recentArtists = new ArrayList<Long>();
        len = artists.length();
        for (int i=0; i<len; ++i) {
            recentArtists.add(artists.getLong(i));
        }
        
        final JSONArray seArtists = in.getJSONArray("soundExArtistIds");
        final HashSet<Long> soundExArtists = new HashSet<Long>();
        len = seArtists.length();
        for (int i=0; i<len; ++i) {
            soundExArtists.add(seArtists.getLong(i));
        }
        
        final JSONArray seAlbums = in.getJSONArray("soundExAlbumIds");
        final HashSet<Long> soundExAlbums = new HashSet<Long>();
        len = seAlbums.length();
        for (int i=0; i<len; ++i) {
            soundExAlbums.add(seAlbums.getLong(i));
        }
        
        final JSONArray r = in.getJSONArray("artistIdRecs");
        final ArrayList<Long> recs = new ArrayList<Long>();
        len = r.length();
        for (int i=0; i<len; ++i) {
            recs.add(r.getLong(i));
        }
        
        // The station type follows the ids: tagId 7 with stationId 0 gives a TagStation, tagId 0
        // with stationId 12 a SavedStation, and both zero a LocalStation, each holding the
        // restored seed set.
        final long tagId = in.getLong("tagId");
        final long stationId = in.getLong("stationId");
        final JSONArray seeds = in.getJSONArray("seeds");
        final Set<Long> ss = new HashSet<Long>();
        len = seeds.length();
        for (int i=0; i<len; ++i) {
            ss.add(seeds.getLong(i));
        }
        
        final Station st;
        if (tagId > 0L) {
            st = new TagStation(tagId, ss);
        } else if (stationId > 0L) {
            st = new SavedStation(stationId, ss);
        } else {
            st = new LocalStation(ss);
        }
        
        synchronized (this) {
            isRadioOn = in.getBoolean("isRadioOn");
            station = st;
            this.tagId = tagId;
            this.stationId = stationId;
            votes.clear();
            votes.putAll($votes);
            recentSongIds.clear();
            recentSongIds.addAll(recentSongs);
            recentArtistIds.clear();
            recentArtistIds.addAll(recentArtists);
            artistIdRecs.clear();
            artistIdRecs.addAll(recs);
            soundExArtistIds.clear();
            soundExArtistIds.addAll(soundExArtists);
            soundExAlbumIds.clear();
            soundExAlbumIds.addAll(soundExAlbums);
            
            playedArtists.clear();
            playedArtists.putAll($playedArtists);
            playedAlbums.clear();
            playedAlbums.putAll($playedAlbums);
        }
    }
    
    /**
     * Drops soundEx ids whose tracker is no longer full or whose oldest play is more than three
     * hours old. Example with the album limit of 3: plays at 0h, 1h and 2h fill the queue; just
     * after 3h, 0h plus three hours has passed, so the album leaves the list. Ids with no tracker
     * stay. The request methods call it inside their locks.
     */
    public void checkSoundExLists() {
        final long currentTime = System.currentTimeMillis();
        final Iterator<Long> artistIt = soundExArtistIds.iterator();
        while (artistIt.hasNext()) {
            final long artistId = artistIt.next();
            if (playedArtists.containsKey(artistId)) {
                final PlayedArtist artist = playedArtists.get(artistId);
                if(artist.timeStamps.remainingCapacity() > 0 || (artist.timeStamps.peek() + THREE_HOUR_MILLIS) < currentTime) {
                    artistIt.remove();
                }
            }
        }
        
        final Iterator<Long> albumIt = soundExAlbumIds.iterator();
        while (albumIt.hasNext()) {
            final long albumId = albumIt.next();
            if (playedAlbums.containsKey(albumId)) {
                final PlayedAlbum album = playedAlbums.get(albumId);
                if (album.timeStamps.remainingCapacity() > 0 || (album.timeStamps.peek() + THREE_HOUR_MILLIS) < currentTime) {
                    albumIt.remove();
                }
            }
        }
    }
 
    /**
     * Holds the last ALBUM_PLAYS_LIMIT play times of one album, oldest at the head, and adds the
     * album to the outer soundExAlbumIds when the queue fills within three hours.
     */
    private class PlayedAlbum {
        public final long albumId;
        private ArrayBlockingQueue<Long> timeStamps;
        
        /**
         * Reads the toJSON layout back; timestamps return in their saved order, oldest first.
         */
        public PlayedAlbum(final JSONObject json) throws JSONException, InterruptedException {
            albumId = json.getLong("albumId");
            timeStamps = new ArrayBlockingQueue<Long>(ALBUM_PLAYS_LIMIT);
            final JSONArray array = json.getJSONArray("timeStamps");
            for (int k=0; k<array.length(); ++k) {
                timeStamps.put(array.getLong(k));
            }
        }
        
        public PlayedAlbum(long albumId) {
            this.albumId = albumId;
            timeStamps = new ArrayBlockingQueue<Long>(ALBUM_PLAYS_LIMIT);
        }
        
        /**
         * Three cases. With room left, the play is stored and the id flagged if this filled the
         * queue within three hours of the oldest play. When full but the oldest play is over three
         * hours old, it is evicted and the same check runs. When full and recent, nothing is
         * stored and a warning is logged. Example: plays at 0h, 1h and 2h flag the album; a play
         * at 3.5h evicts 0h and, since 1h plus three hours is after 3.5h, keeps it flagged.
         */
        public void addAlbumPlay() throws InterruptedException {
            final long currentTime = System.currentTimeMillis();
            if (timeStamps.remainingCapacity() > 0) {
                timeStamps.put(currentTime);
                if (timeStamps.remainingCapacity() == 0 && currentTime < (timeStamps.peek() + THREE_HOUR_MILLIS) && !soundExAlbumIds.contains(albumId)) {
                    soundExAlbumIds.add(albumId);
                }
            } else if (currentTime > (timeStamps.peek() + THREE_HOUR_MILLIS)) {
                timeStamps.poll();
                timeStamps.put(currentTime);
                if (timeStamps.remainingCapacity() == 0 && currentTime < (timeStamps.peek() + THREE_HOUR_MILLIS) && !soundExAlbumIds.contains(albumId)) {
                    soundExAlbumIds.add(albumId);
                }
            } else {
                logger.warning("***Should not get to this line***** Album: " + albumId + " Plays remainging: " + timeStamps.remainingCapacity());
            }
        }
        
        /**
         * Writes timestamps head first, matching the order the JSON constructor reads them back; a
         * JSONException is printed and the object is returned as built so far.
         */
        public JSONObject toJSON() {
            final JSONObject pa = new JSONObject();
            final JSONArray ts = new JSONArray();
            for (long time : timeStamps) {
                ts.put(time);
            }
            try {
                pa.put("timeStamps", ts);
                pa.put("albumId", albumId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return pa;
        }
    }
    
    /**
     * Cached Info of a played artist
     */
    private class PlayedArtist {
        /**
         * Oldest play time sits at the head; toJSON and the JSON constructor keep that order.
         */
        public final long artistId;
        private ArrayBlockingQueue<Long> timeStamps;
        
        /**
         * Same layout as PlayedAlbum, keyed by artistId.
         */
        public PlayedArtist(final JSONObject json) throws JSONException, InterruptedException {
            artistId = json.getLong("artistId");
            timeStamps = new ArrayBlockingQueue<Long>(ARTIST_PLAYS_LIMIT);
            final JSONArray array = json.getJSONArray("timeStamps");
            for (int k=0; k<array.length(); ++k) {
                timeStamps.put(array.getLong(k));
            }
        }
        
        public PlayedArtist(long artistId) {
            this.artistId = artistId;
            timeStamps = new ArrayBlockingQueue<Long>(ARTIST_PLAYS_LIMIT);
        }
        
        /**
         * Same window logic as PlayedAlbum.addAlbumPlay with ARTIST_PLAYS_LIMIT, except that a
         * full queue whose oldest play is within three hours ignores the play without logging.
         */
        public void addArtistPlay() throws InterruptedException {
            final long currentTime = System.currentTimeMillis();
            if (timeStamps.remainingCapacity() > 0) {
                timeStamps.put(currentTime);
                if(timeStamps.remainingCapacity() == 0 && currentTime < (timeStamps.peek() + THREE_HOUR_MILLIS) && !soundExArtistIds.contains(artistId)) {
                    soundExArtistIds.add(artistId);
                }
            } else if ((currentTime > timeStamps.peek() + THREE_HOUR_MILLIS)){
                timeStamps.poll();
                timeStamps.put(currentTime);
                if(timeStamps.remainingCapacity() == 0 && currentTime < (timeStamps.peek() + THREE_HOUR_MILLIS) && !soundExArtistIds.contains(artistId)) {
                    soundExArtistIds.add(artistId);
                }
            }
        }
        
        /**
         * Same layout as PlayedAlbum.toJSON, with artistId in place of albumId.
         */
        public JSONObject toJSON() {
            final JSONObject pa = new JSONObject();
            final JSONArray ts = new JSONArray();
            for (long time : timeStamps) {
                ts.put(time);
            }
            try {
                pa.put("timeStamps", ts);
                pa.put("artistId", artistId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return pa;
        }
    }
    
}
