package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Album;
import stubserver.Store.Artist;
import stubserver.Store.Mobile;
import stubserver.Store.Playlist;
import stubserver.Store.Song;
import stubserver.Store.User;

/**
 * Stands in for the Quadetia JSON API (POST https://api.quadetia.com/ws.php?method&android, as
 * lib/api/QuadetiaStandardClient sends it): each public method below is the wire method of its
 * name, doing the work on the Store. Every call but sessionStart needs a known header.sessionID
 * (fault 8); calls on a user's own data need a signed-in session (fault 16). Other faults: 32 bad
 * login, 33 playlist name taken, 34 subscription expired, 16384 no radio picks left, 131071 trial
 * not started, 131072 trial plays used up, 131073 trial expired, 1 anything else.
 * Objects sent: songs {songID, songName, artistID, artistName, albumID, albumName,
 * coverArtFilename, isLowBitrateAvailable, flags} (+ tsAdded or tsFavorited "yyyy-MM-dd H:m:s"
 * in library and favourites), albums {albumID, albumName, artistID, artistName, coverArtFilename},
 * artists {artistID, artistName}, playlists {playlistID, name, userID, username, numSongs,
 * tsAdded, tsModified (unix seconds), coverArtFilename}, tags {tagID, name}.
 */
public class QuadetiaApi extends JsonApi {

    QuadetiaApi(Store store) {
        super(store);
    }

    @Override
    protected Object dispatch(Call call) throws Exception {
        if (!call.method.equals("sessionStart")) {
            call.session = store.sessions.get(call.header.optString("sessionID"));
            if (call.session == null) {
                throw new Fault(8, "Invalid session");
            }
        }
        return super.dispatch(call);
    }

    // Sessions and devices

    public Object sessionStart(Call c) throws JSONException {
        final Store.Session session = store.newSession();
        c.header.put("sessionID", session.id);
        return new JSONObject().put("sessionID", session.id).put("userTrackingID", session.trackingId);
    }

    public Object registerMobileExt(Call c) throws JSONException {
        c.session.mobile = store.mobile(c.params.getString("uuid"));
        return new JSONObject().put("mobileID", c.session.mobile.id).put("country", new JSONObject(Store.COUNTRY));
    }

    public Object getCountryFromIP(Call c) throws JSONException {
        return new JSONObject(Store.COUNTRY);
    }

    // Users

    public Object registerUser(Call c) throws JSONException {
        final JSONObject p = c.params;
        final String username = p.optString("username").trim().toLowerCase();
        final String password = p.optString("password");
        final String email = p.optString("emailAddress").trim().toLowerCase();
        int error = 0;
        if (store.user(email) != null) error |= 2;
        if (store.user(username) != null) error |= 4;
        if (password.length() < 5 || password.length() > 32) error |= 8;
        if (p.optString("lastName").trim().length() == 0) error |= 16;
        if (p.optString("firstName").trim().length() == 0) error |= 32;
        if (username.length() < 5 || username.length() > 32) error |= 64;
        if (!username.matches("[a-z0-9_.-]*")) error |= 128;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error |= 256;
        try {
            final Calendar thirteen = Calendar.getInstance();
            thirteen.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(p.optString("birthday")));
            thirteen.add(Calendar.YEAR, 13);
            if (thirteen.after(Calendar.getInstance())) error |= 512;
        } catch (java.text.ParseException e) {
            error |= 1;
        }
        if (error != 0) {
            return new JSONObject().put("errorCode", error).put("errorMsg", "Registration refused (" + error + ")");
        }
        final User user = store.newUser(username, password, email, p.optString("firstName"), p.optString("birthday"),
                p.optString("sex"));
        c.session.user = user;
        return new JSONObject().put("userID", user.id).put("userTrackingID", user.trackingId);
    }

    public Object sessionLoginExte(Call c) throws JSONException {
        final String name = c.params.optString("username").trim();
        final User user = store.user(name);
        if (user == null || !Store.md5((name.toLowerCase() + user.passwordMd5).getBytes()).equals(c.params.optString("token"))) {
            throw new Fault(32, "Invalid username or password");
        }
        c.session.user = user;
        return userInfo(user).put("userTrackingID", user.trackingId);
    }

    public Object sessionGetUserInfo(Call c) throws JSONException {
        return userInfo(c.user());
    }

    public Object sessionLogout(Call c) throws JSONException {
        c.session.user = null;
        return success(true);
    }

    private static JSONObject userInfo(User user) throws JSONException {
        int birthday = 0;
        try {
            birthday = (int) (new SimpleDateFormat("yyyy-MM-dd").parse(user.birthday).getTime() / 1000);
        } catch (java.text.ParseException e) {
            // sent as 0, which the app reads as unknown
        }
        return new JSONObject().put("userID", user.id).put("username", user.username)
                .put("emailAddress", user.email).put("isPremium", user.premium())
                .put("subscriptionExpires", user.subscriptionExpires)
                .put("wasVIP", user.subscriptionExpires > 0 && !user.premium())
                .put("subscriptionID", user.subscriptionId).put("isRecurring", user.premium())
                .put("dateNextCheck", user.premium() ? user.subscriptionExpires : 0).put("isPlus", false)
                .put("sex", user.sex).put("birthday", birthday);
    }

    // Trial and subscription

    public Object startMobileTrial(Call c) throws JSONException {
        final Mobile mobile = mobile(c);
        final boolean start = mobile.trialExpires == 0;
        if (start) {
            mobile.trialExpires = Store.now() + Store.TRIAL_SECONDS;
        }
        return new JSONObject().put("success", start).put("expires", mobile.trialExpires);
    }

    public Object quadetiaGetMobileStatusEx(Call c) throws JSONException {
        final Mobile mobile = mobile(c);
        return new JSONObject().put("shouldUseGuts", true).put("inTrial", mobile.trialExpires != 0)
                .put("expires", mobile.trialExpires)
                .put("hasExpired", mobile.trialExpires != 0 && mobile.trialExpires <= Store.now())
                .put("numPlays", mobile.trialPlays);
    }

    public Object userGetSubscriptionInfo(Call c) throws JSONException {
        final User user = c.user();
        return new JSONObject().put("isAnywhere", user.premium()).put("subscriptionID", user.subscriptionId)
                .put("subscriptionExpires", user.subscriptionExpires);
    }

    private Mobile mobile(Call c) {
        final Mobile mobile = store.mobiles.get(c.params.optLong("mobileID"));
        if (mobile == null) {
            throw new Fault(FAULT_BAD_REQUEST, "Unknown mobile " + c.params.optLong("mobileID"));
        }
        return mobile;
    }

    // Catalogue, search and tokens

    public Object searchSongsUnfiltered(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : store.songs.values()) {
            if (!song.takenDown && matches(c, song.name, song.album.name, song.album.artist.name)) {
                found.add(Store.json(song));
            }
        }
        return new JSONObject().put("songs", page(c, found));
    }

    public Object searchAlbums(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Album album : store.albums.values()) {
            if (matches(c, album.name, album.artist.name)) {
                found.add(Store.json(album));
            }
        }
        return new JSONObject().put("albums", page(c, found));
    }

    public Object searchArtists(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Artist artist : store.artists.values()) {
            if (matches(c, artist.name)) {
                found.add(Store.json(artist));
            }
        }
        return new JSONObject().put("artists", page(c, found));
    }

    public Object searchPlaylists(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Playlist playlist : store.playlists.values()) {
            if (matches(c, playlist.name)) {
                found.add(store.json(playlist));
            }
        }
        return new JSONObject().put("playlists", page(c, found));
    }

    /** The most played first, then in catalogue order. */
    public Object popularGetSongs(Call c) throws JSONException {
        final List<Song> songs = new ArrayList<Song>(store.songs.values());
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                return b.plays - a.plays;
            }
        });
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : songs) {
            if (!song.takenDown) {
                found.add(Store.json(song));
            }
        }
        return new JSONObject().put("songs", page(c, found));
    }

    public Object albumGetSongs(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : store.songs.values()) {
            if (!song.takenDown && song.album.id == c.params.optLong("albumID")) {
                found.add(Store.json(song));
            }
        }
        return new JSONObject().put("songs", page(c, found));
    }

    public Object artistGetSongs(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : store.songs.values()) {
            if (!song.takenDown && song.album.artist.id == c.params.optLong("artistID")) {
                found.add(Store.json(song));
            }
        }
        return new JSONObject().put("songs", page(c, found));
    }

    public Object songAbout(Call c) throws JSONException {
        return new JSONObject().put("song", Store.json(store.song(c.params.optLong("songID"))));
    }

    public Object songsGetInfo(Call c) throws JSONException {
        final JSONArray songs = new JSONArray();
        for (long id : ids(c, "songIDs")) {
            if (store.songs.containsKey(id) && !store.songs.get(id).takenDown) {
                songs.put(Store.json(store.songs.get(id)));
            }
        }
        return new JSONObject().put("songs", songs);
    }

    public Object quadetiaGetTokenForSongID(Call c) throws JSONException {
        final Song song = store.song(c.params.optLong("songID"));
        for (String token : store.tokens.keySet()) {
            if (store.tokens.get(token) == song.id) {
                return new JSONObject().put("token", token);
            }
        }
        final String token = Long.toString(store.nextId() * 7919 + song.id, 36);
        store.tokens.put(token, song.id);
        return new JSONObject().put("token", token);
    }

    public Object getSongFromToken(Call c) throws JSONException {
        final Long id = store.tokens.get(c.params.optString("token"));
        if (id == null) {
            throw new Fault(FAULT_BAD_REQUEST, "Unknown token");
        }
        return new JSONObject().put("song", Store.json(store.song(id)));
    }

    public Object tinysongGetSongFromToken(Call c) throws JSONException {
        return getSongFromToken(c);
    }

    public Object getTagStations(Call c) throws JSONException {
        final JSONArray tags = new JSONArray();
        for (long id : store.tags.keySet()) {
            tags.put(new JSONObject().put("tagID", id).put("name", store.tags.get(id)));
        }
        return new JSONObject().put("tsModified", store.catalogueModified).put("tags", tags);
    }

    public Object autoplayGetArtistsForTag(Call c) throws JSONException {
        final JSONArray artists = new JSONArray();
        for (long id : tagArtists(c)) {
            artists.put(new JSONObject().put("artistID", id));
        }
        return artists;
    }

    // Radio picks

    public Object autoplayGetNextSongEx(Call c) throws JSONException {
        return new JSONObject().put("song", Store.json(pick(c, seedArtists(c))));
    }

    public Object autoplayGetNextFreeStreamUrl(Call c) throws JSONException {
        final Song song = pick(c, seedArtists(c));
        return new JSONObject().put("song", Store.json(song)).put("streamInfo", streamKey(c, song));
    }

    public Object getFreeTagRadioStreamKey(Call c) throws JSONException {
        final Song song = pick(c, tagArtists(c));
        return new JSONObject().put("song", Store.json(song)).put("streamInfo", streamKey(c, song));
    }

    private Set<Long> seedArtists(Call c) {
        final Set<Long> seeds = new HashSet<Long>();
        final JSONObject seedArtists = c.params.optJSONObject("seedArtists");
        for (Iterator<String> ids = seedArtists == null ? Collections.<String>emptyIterator() : seedArtists.keys(); ids.hasNext(); ) {
            seeds.add(Long.valueOf(ids.next()));
        }
        return seeds;
    }

    private Set<Long> tagArtists(Call c) {
        final Set<Long> artists = new HashSet<Long>();
        for (Artist artist : store.artists.values()) {
            if (artist.tags.contains(c.params.optLong("tagID"))) {
                artists.add(artist.id);
            }
        }
        return artists;
    }

    /**
     * The next pick: a song by a seed artist, else by an artist sharing a tag with one, that is
     * neither by a frowned artist (the app sends frowns as artist IDs) nor seen yet; one off the
     * recent artists and albums comes first.
     */
    private Song pick(Call c, Set<Long> seeds) {
        final Set<Long> frowns = ids(c, "frowns");
        final Set<Long> skip = ids(c, "songIDsAlreadySeen");
        final Set<Long> recentArtists = ids(c, "recentArtists");
        final Set<Long> recentAlbums = ids(c, "recentAlbums");
        final Set<Long> seedTags = new HashSet<Long>();
        for (long id : seeds) {
            if (store.artists.containsKey(id)) {
                seedTags.addAll(store.artists.get(id).tags);
            }
        }
        for (int round = 0; round < 2; round++) {
            Song next = null;
            for (Song song : store.songs.values()) {
                final Artist artist = song.album.artist;
                if (song.takenDown || skip.contains(song.id) || frowns.contains(artist.id)
                        || (round == 0 ? !seeds.contains(artist.id) : Collections.disjoint(artist.tags, seedTags))) {
                    continue;
                }
                if (!recentArtists.contains(artist.id) && !recentAlbums.contains(song.album.id)) {
                    return song;
                }
                if (next == null) {
                    next = song;
                }
            }
            if (next != null) {
                return next;
            }
        }
        throw new Fault(16384, "No recommendations left");
    }

    // Library and favourites

    public Object userAddSongsToLibrary(Call c) throws JSONException {
        final User user = c.user();
        for (long id : ids(c, "songIDs")) {
            user.library.put(store.song(id).id, Store.now());
        }
        user.libraryModified = Store.bump(user.libraryModified);
        return success(true);
    }

    public Object userRemoveSongsFromLibrary(Call c) throws JSONException {
        final User user = c.user();
        user.library.keySet().removeAll(ids(c, "songIDs"));
        user.libraryModified = Store.bump(user.libraryModified);
        return success(true);
    }

    public Object userGetLibrarySongs(Call c) throws JSONException {
        final List<JSONObject> songs = songs(c.user().library, "tsAdded");
        final int size = c.params.optInt("pageSize", 500);
        final int from = c.params.optInt("pageNum") * size;
        return new JSONObject().put("songs", slice(songs, from, size)).put("hasMore", from + size < songs.size());
    }

    public Object userGetLibraryModifiedTime(Call c) throws JSONException {
        return new JSONObject().put("libraryModifiedTime", c.user().libraryModified);
    }

    public Object songFavorite(Call c) throws JSONException {
        final User user = c.user();
        user.favorites.put(store.song(c.params.optLong("songID")).id, Store.now());
        user.libraryModified = Store.bump(user.libraryModified);
        return success(true);
    }

    public Object userGetFavoriteSongs(Call c) throws JSONException {
        return new JSONObject().put("songs", slice(songs(c.user().favorites, "tsFavorited"), 0, c.params.optInt("limit", 1000)));
    }

    /** Unfavourites the song, and takes it out of the library too unless isInLibrary. */
    public Object userRemoveFavoriteSongFromMyMusic(Call c) throws JSONException {
        final User user = c.user();
        user.favorites.remove(c.params.optLong("songID"));
        if (!c.params.optBoolean("isInLibrary")) {
            user.library.remove(c.params.optLong("songID"));
        }
        user.libraryModified = Store.bump(user.libraryModified);
        return success(true);
    }

    private List<JSONObject> songs(java.util.Map<Long, Integer> added, String timeField) throws JSONException {
        final List<JSONObject> songs = new ArrayList<JSONObject>();
        for (long id : added.keySet()) {
            if (!store.songs.get(id).takenDown) {
                songs.add(Store.json(store.songs.get(id)).put(timeField, Store.datetime(added.get(id))));
            }
        }
        return songs;
    }

    // Playlists

    public Object playlistCreateUnique(Call c) throws JSONException {
        final User user = c.user();
        final String name = c.params.getString("name");
        unique(user, name, null);
        final List<Long> songs = new ArrayList<Long>();
        for (long id : ids(c, "songIDs")) {
            songs.add(store.song(id).id);
        }
        final Playlist playlist = store.newPlaylist(user, name, songs);
        return changed(playlist);
    }

    public Object playlistAddSong(Call c) throws JSONException {
        final Playlist playlist = own(c);
        final int position = c.params.optInt("position");
        final long songId = store.song(c.params.optLong("songID")).id;
        if (position > 0 && position <= playlist.songs.size()) {
            playlist.songs.add(position - 1, songId);
        } else {
            playlist.songs.add(songId);
        }
        return changed(playlist);
    }

    public Object playlist_rename(Call c) throws JSONException {
        final Playlist playlist = own(c);
        unique(playlist.owner, c.params.getString("name"), playlist);
        playlist.name = c.params.getString("name");
        return changed(playlist);
    }

    /** Fault 33 when another of the user's playlists than the one renamed has the name (any case). */
    private void unique(User user, String name, Playlist renamed) {
        for (Playlist playlist : store.playlists.values()) {
            if (playlist != renamed && playlist.owner == user && playlist.name.equalsIgnoreCase(name)) {
                throw new Fault(33, "Duplicate playlist name");
            }
        }
    }

    public Object playlistReplace(Call c) throws JSONException {
        final Playlist playlist = own(c);
        final List<Long> songs = new ArrayList<Long>();
        for (long id : ids(c, "songIDs")) {
            songs.add(store.song(id).id);
        }
        playlist.songs.clear();
        playlist.songs.addAll(songs);
        return changed(playlist);
    }

    public Object playlistDelete(Call c) throws JSONException {
        final Playlist playlist = own(c);
        store.playlists.remove(playlist.id);
        for (User user : store.users.values()) {
            user.subscribedPlaylists.remove(playlist.id);
        }
        playlist.owner.playlistsModified = Store.bump(playlist.owner.playlistsModified);
        return new JSONObject().put("playlistsModifiedTime", playlist.owner.playlistsModified);
    }

    public Object playlistAbout(Call c) throws JSONException {
        return store.json(playlist(c));
    }

    public Object playlistGetSongsEx(Call c) throws JSONException {
        final Playlist playlist = playlist(c);
        final List<JSONObject> songs = new ArrayList<JSONObject>();
        for (long id : playlist.songs) {
            if (!store.songs.get(id).takenDown) {
                songs.add(Store.json(store.songs.get(id)));
            }
        }
        final int size = c.params.optInt("pageSize", 100);
        final int from = c.params.optInt("pageNum") * size;
        return new JSONObject().put("songs", slice(songs, from, size)).put("hasMore", from + size < songs.size())
                .put("playlistModifiedTime", playlist.modified);
    }

    public Object userGetPlaylistsEx(Call c) throws JSONException {
        final User user = named(c);
        final JSONArray playlists = new JSONArray();
        for (Playlist playlist : store.playlists.values()) {
            if (playlist.owner == user) {
                playlists.put(store.json(playlist));
            }
        }
        return new JSONObject().put("playlists", playlists).put("modified", user.playlistsModified);
    }

    public Object userGetPlaylistsModifiedTime(Call c) throws JSONException {
        return new JSONObject().put("modified", named(c).playlistsModified);
    }

    /** Another user's playlist only. */
    public Object playlistSubscribeUser(Call c) throws JSONException {
        final Playlist playlist = playlist(c);
        return success(playlist.owner != c.user() && c.user().subscribedPlaylists.add(playlist.id));
    }

    public Object playlistUnsubscribeUser(Call c) throws JSONException {
        return success(c.user().subscribedPlaylists.remove(playlist(c).id));
    }

    public Object userGetSubscribedPlaylists(Call c) throws JSONException {
        final JSONArray playlists = new JSONArray();
        for (long id : named(c).subscribedPlaylists) {
            playlists.put(store.json(store.playlists.get(id)));
        }
        return new JSONObject().put("playlists", playlists);
    }

    /** A playlist of the signed-in user's own. */
    private Playlist own(Call c) {
        final Playlist playlist = playlist(c);
        if (playlist.owner != c.user()) {
            throw new Fault(FAULT_BAD_REQUEST, "Not your playlist");
        }
        return playlist;
    }

    private JSONObject changed(Playlist playlist) throws JSONException {
        playlist.modified = Store.bump(playlist.modified);
        playlist.owner.playlistsModified = Store.bump(playlist.owner.playlistsModified);
        return new JSONObject().put("playlistID", playlist.id).put("playlistModifiedTime", playlist.modified)
                .put("playlistsModifiedTime", playlist.owner.playlistsModified);
    }

    // Streams and reports

    /** Keys for a current subscriber, or a device in its trial. */
    public Object songGetStreamKeys(Call c) throws JSONException {
        final User user = c.session.user;
        final Mobile mobile = store.mobiles.get(c.params.optLong("mobileID"));
        if ((user == null || !user.premium()) && (mobile == null || !mobile.inTrial())) {
            if (user != null && user.subscriptionExpires > 0) {
                throw new Fault(34, "Subscription expired");
            } else if (mobile == null || mobile.trialExpires == 0) {
                throw new Fault(131071, "Trial required");
            } else if (mobile.trialExpires <= Store.now()) {
                throw new Fault(131073, "Trial expired");
            }
            throw new Fault(131072, "Trial plays exceeded");
        }
        final JSONObject keys = new JSONObject();
        for (long id : ids(c, "songIDs")) {
            keys.put(String.valueOf(id), streamKey(c, store.song(id)));
        }
        return new JSONObject().put("streamKeys", keys);
    }

    /** A new key for the song, streamed by this stand-in's HTTP side. */
    private JSONObject streamKey(Call c, Song song) throws JSONException {
        final String key = Store.md5((c.session.id + store.nextId()).getBytes());
        store.streamKeys.put(key, song);
        return new JSONObject().put("streamKey", key).put("streamServerID", 1).put("ip", StubServer.httpHost())
                .put("fileID", song.fileId).put("isLowBitrate", c.params.optBoolean("isLowBitrate"))
                .put("ts", Store.now());
    }

    public Object songMarkStreamKeyOver30Seconds(Call c) throws JSONException {
        store.countPlay(c.params.optLong("songID"), store.mobiles.get(c.params.optLong("mobileID")), c.session.user);
        return success(true);
    }

    public Object songMarkComplete(Call c) throws JSONException {
        return success(store.streamKeys.containsKey(c.params.optString("streamKey")));
    }

    public Object markSongDownloadedFromServer(Call c) throws JSONException {
        return success(store.streamKeys.containsKey(c.params.optString("streamKey")));
    }

    public Object recordOfflineSongPlaysEx(Call c) throws JSONException {
        final JSONArray plays = c.params.getJSONArray("offlinePlays");
        for (int i = 0; i < plays.length(); i++) {
            final JSONObject play = plays.getJSONObject(i);
            if (play.optBoolean("over30Secs")) {
                store.countPlay(play.optLong("songID"), store.mobiles.get(play.optLong("mobileID")),
                        store.users.get(play.optLong("userID")));
            }
        }
        return success(true);
    }

    // Offline checks

    /** [[md5, fileID], ...] for the hashes of files still served. */
    public Object getFileIDsFromMD5Hashes(Call c) throws JSONException {
        final JSONArray found = new JSONArray();
        final JSONArray hashes = c.params.getJSONArray("md5Hashes");
        for (int i = 0; i < hashes.length(); i++) {
            for (Song song : store.songs.values()) {
                if (!song.takenDown && song.md5.equalsIgnoreCase(hashes.getString(i))) {
                    found.put(new JSONArray().put(hashes.getString(i)).put(song.fileId));
                }
            }
        }
        return found;
    }

    public Object getDeletedFileIDs(Call c) throws JSONException {
        final JSONArray deleted = new JSONArray();
        final Set<Long> fileIds = ids(c, "fileIDs");
        for (Song song : store.songs.values()) {
            if (song.takenDown && fileIds.contains(song.fileId)) {
                deleted.put(song.fileId);
            }
        }
        return deleted;
    }

    /** {"songIDs":[...]}: those of the given songs that are taken down. */
    public Object getRemovedSongs(Call c) throws JSONException {
        final JSONArray removed = new JSONArray();
        for (long id : ids(c, "songIDs")) {
            if (!store.songs.containsKey(id) || store.songs.get(id).takenDown) {
                removed.put(id);
            }
        }
        return new JSONObject().put("songIDs", removed);
    }

    // Helpers

    private static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    private static Set<Long> ids(Call c, String name) {
        final Set<Long> ids = new java.util.LinkedHashSet<Long>();
        final JSONArray array = c.params.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optLong(i));
        }
        return ids;
    }

    private static boolean matches(Call c, String... texts) {
        final String query = c.params.optString("query").trim().toLowerCase();
        for (String text : texts) {
            if (text.toLowerCase().contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** One page by limit and page (from 1). */
    private static JSONArray page(Call c, List<JSONObject> items) {
        final int limit = c.params.optInt("limit", 50);
        return slice(items, (Math.max(c.params.optInt("page", 1), 1) - 1) * limit, limit);
    }

    private static JSONArray slice(List<JSONObject> items, int from, int size) {
        final JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            page.put(items.get(i));
        }
        return page;
    }
}
