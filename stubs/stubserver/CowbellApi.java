/*
 * The dispatch override gates every call before JsonApi's reflective dispatch runs: any method but
 * initiateSession needs a session known to the store, and any method but getCommunicationToken
 * also needs that session's current token. The wire methods then read the store's users, catalogue
 * and playlists under the store's lock, leave out songs marked takenDown, and split long lists
 * into pages of PAGE_SIZE through slice, with a hasMore or hasNextPage flag when items remain past
 * the page.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.Album;
import stubserver.Store.Artist;
import stubserver.Store.Broadcast;
import stubserver.Store.Playlist;
import stubserver.Store.Song;
import stubserver.Store.User;

/**
 * Stands in for the Cowbell JSON API (POST https?://api.quadetia.com/cowbell.php?method, as
 * lib/api/cowbell/CowbellClient sends it, with {"header":{"session","token"}}), on the same Store
 * as the Quadetia API: the same users, catalogue, libraries, favourites, playlists and plays.
 * initiateSession opens a session; getCommunicationToken, given md5(session id) as secretKey,
 * gives the token that every later call carries; authenticateUser signs the session's user in.
 * Faults: 8 unknown session, wrong secret key or token; 16 no user signed in; 32 bad login;
 * 34 no subscription (stream keys); 1 anything else.
 * Objects sent: songs {SongID, Name, AlbumID, AlbumName, ArtistID, ArtistName, CoverArtFilename,
 * IsLowBitrateAvailable, Flags} (+ TSAdded or TSFavorited "yyyy-MM-dd H:m:s"); the playlist songs,
 * recent listens and album or artist songs that the newer sync pages through are the Quadetia
 * API's song objects (recent listens with tsAdded, the play's time in milliseconds).
 */
public class CowbellApi extends JsonApi {

    /** Items in a page of the library, of a playlist, of recent listens and of top artists. */
    static final int PAGE_SIZE = 100;

    CowbellApi(Store store) {
        super(store);
    }

    @Override
    protected Object dispatch(Call call) throws Exception {
        if (!call.method.equals("initiateSession")) {
            call.session = store.sessions.get(call.header.optString("session"));
            if (call.session == null) {
                throw new Fault(8, "Invalid session");
            }
            if (!call.method.equals("getCommunicationToken")
                    && !call.header.optString("token").equals(call.session.token)) {
                throw new Fault(8, "Invalid communication token");
            }
        }
        return super.dispatch(call);
    }

    // Session and sign-in

    public Object initiateSession(Call c) {
        return store.newSession().id;
    }

    public Object getCommunicationToken(Call c) {
        if (!Store.md5(c.session.id.getBytes()).equals(c.params.optString("secretKey"))) {
            throw new Fault(8, "Invalid secret key");
        }
        c.session.token = Store.md5(UUID.randomUUID().toString().getBytes());
        return c.session.token;
    }

    /** By username or e-mail address, as the Quadetia sign-in. */
    public Object authenticateUser(Call c) throws JSONException {
        final User user = store.user(c.params.optString("username").trim());
        if (user == null || !Store.md5(c.params.optString("password").trim().getBytes()).equals(user.passwordMd5)) {
            throw new Fault(32, "Invalid username or password");
        }
        c.session.user = user;
        return new JSONObject().put("userID", user.id).put("FName", user.firstName).put("Email", user.email)
                .put("TSDOB", user.birthday).put("Sex", user.sex).put("Picture", "").put("City", "")
                .put("State", "");
    }

    public Object getUserByID(Call c) throws JSONException {
        final User user = named(c);
        return new JSONArray().put(new JSONObject().put("UserID", user.id).put("FName", user.firstName)
                .put("Picture", "").put("pageNameData", new JSONObject().put("FollowedCount", followers(user))));
    }

    public Object getCurrentCountry(Call c) throws JSONException {
        return new JSONObject(Store.COUNTRY);
    }

    public Object describeSelf(Call c) throws JSONException {
        return new JSONObject().put("session", c.session.id)
                .put("userID", c.session.user == null ? 0 : c.session.user.id);
    }

    // Collection, popular and search

    public Object userGetSongsInLibrary(Call c) throws JSONException {
        return new JSONObject().put("Songs", slice(songs(named(c).library, "TSAdded"), c.params.optInt("page")));
    }

    public Object getFavorites(Call c) throws JSONException {
        return new JSONObject().put("Songs", new JSONArray(songs(named(c).favorites, "TSFavorited")));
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
        final JSONArray found = new JSONArray();
        for (Song song : songs) {
            if (!song.takenDown && found.length() < PAGE_SIZE) {
                found.put(json(song));
            }
        }
        return new JSONObject().put("Songs", found);
    }

    /** Songs, Artists, Albums, Playlists by type; users when no type is given. */
    public Object getResultsFromSearch(Call c) throws JSONException {
        final String query = c.params.optString("query").trim().toLowerCase();
        final String type = c.params.optString("type");
        final JSONArray found = new JSONArray();
        if (type.equals("Songs")) {
            for (Song song : store.songs.values()) {
                if (!song.takenDown && matches(query, song.name, song.album.name, song.album.artist.name)) {
                    found.put(json(song));
                }
            }
        } else if (type.equals("Artists")) {
            for (Artist artist : store.artists.values()) {
                if (matches(query, artist.name)) {
                    found.put(new JSONObject().put("ArtistID", artist.id).put("Name", artist.name));
                }
            }
        } else if (type.equals("Albums")) {
            for (Album album : store.albums.values()) {
                if (matches(query, album.name, album.artist.name)) {
                    found.put(new JSONObject().put("AlbumID", album.id).put("Name", album.name)
                            .put("ArtistID", album.artist.id).put("ArtistName", album.artist.name)
                            .put("CoverArtFilename", album.cover));
                }
            }
        } else if (type.equals("Playlists")) {
            for (Playlist playlist : store.playlists.values()) {
                if (matches(query, playlist.name)) {
                    found.put(new JSONObject().put("PlaylistID", playlist.id).put("Name", playlist.name)
                            .put("UserID", playlist.owner.id).put("FName", playlist.owner.firstName));
                }
            }
        } else {
            for (User user : store.users.values()) {
                if (matches(query, user.username, user.firstName)) {
                    found.put(new JSONObject().put("UserID", user.id).put("FName", user.firstName));
                }
            }
        }
        return new JSONObject().put("result", found);
    }

    public Object albumGetSongs(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : store.songs.values()) {
            if (!song.takenDown && song.album.id == c.params.optLong("albumID")) {
                found.add(Store.json(song));
            }
        }
        return pagerPage(found, c.params.optInt("page"));
    }

    public Object artistGetSongs(Call c) throws JSONException {
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Song song : store.songs.values()) {
            if (!song.takenDown && song.album.artist.id == c.params.optLong("artistID")) {
                found.add(Store.json(song));
            }
        }
        return pagerPage(found, c.params.optInt("page"));
    }

    // Playlists

    /** TSModified in milliseconds. */
    public Object userGetPlaylists(Call c) throws JSONException {
        final User user = named(c);
        final JSONArray playlists = new JSONArray();
        for (Playlist playlist : store.playlists.values()) {
            if (playlist.owner == user && (c.params.optInt("limit") == 0 || playlists.length() < c.params.optInt("limit"))) {
                playlists.put(new JSONObject().put("PlaylistID", playlist.id).put("Name", playlist.name)
                        .put("Picture", cover(playlist)).put("TSAdded", Store.datetime(playlist.added))
                        .put("TSModified", playlist.modified * 1000L).put("SongCount", playlist.songs.size()));
            }
        }
        return new JSONObject().put("Playlists", playlists);
    }

    /** TSFavorited is the playlist's creation, as subscriptions keep no time. */
    public Object getSubscribedPlaylistsBroadcasts(Call c) throws JSONException {
        final JSONArray playlists = new JSONArray();
        for (long id : c.user().subscribedPlaylists) {
            final Playlist playlist = store.playlists.get(id);
            playlists.put(new JSONObject().put("PlaylistID", playlist.id).put("Name", playlist.name)
                    .put("UserID", playlist.owner.id).put("FName", playlist.owner.firstName)
                    .put("Picture", cover(playlist)).put("OwnerPicture", "")
                    .put("TSFavorited", Store.datetime(playlist.added))
                    .put("TSModified", Store.datetime(playlist.modified)));
        }
        return new JSONObject().put("playlists", playlists);
    }

    /** tsAdded is when the playlist last changed: the time its songs were last added. */
    public Object getPlaylistByID(Call c) throws JSONException {
        final Playlist playlist = playlist(c);
        return new JSONObject().put("playlistID", playlist.id).put("name", playlist.name)
                .put("userID", playlist.owner.id).put("username", playlist.owner.username)
                .put("tsAdded", Store.datetime(playlist.modified));
    }

    public Object playlistGetSongs(Call c) throws JSONException {
        final List<JSONObject> songs = new ArrayList<JSONObject>();
        for (long id : playlist(c).songs) {
            if (!store.songs.get(id).takenDown) {
                songs.add(Store.json(store.songs.get(id)));
            }
        }
        final int page = c.params.optInt("page");
        return new JSONObject().put("songs", slice(songs, page)).put("hasMore", (page + 1) * PAGE_SIZE < songs.size());
    }

    // Listens

    /** The user's plays past 30 seconds, the latest first. */
    public Object userGetRecentListens(Call c) throws JSONException {
        final List<JSONObject> songs = new ArrayList<JSONObject>();
        final List<long[]> listens = named(c).listens;
        for (int i = listens.size() - 1; i >= 0; i--) {
            songs.add(Store.json(store.songs.get(listens.get(i)[0])).put("tsAdded", listens.get(i)[1]));
        }
        final int page = c.params.optInt("page");
        return new JSONObject().put("songs", slice(songs, page)).put("hasMore", (page + 1) * PAGE_SIZE < songs.size());
    }

    /** The artists of the user's plays, the most played first. */
    public Object userGetTopArtists(Call c) throws JSONException {
        final Map<Artist, Integer> counts = new LinkedHashMap<Artist, Integer>();
        for (long[] listen : named(c).listens) {
            final Artist artist = store.songs.get(listen[0]).album.artist;
            counts.put(artist, counts.containsKey(artist) ? counts.get(artist) + 1 : 1);
        }
        final List<Artist> artists = new ArrayList<Artist>(counts.keySet());
        Collections.sort(artists, new Comparator<Artist>() {
            @Override
            public int compare(Artist a, Artist b) {
                return counts.get(b) - counts.get(a);
            }
        });
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (Artist artist : artists) {
            found.add(Store.json(artist).put("playCount", counts.get(artist)));
        }
        final int page = c.params.optInt("page");
        return new JSONObject().put("artists", slice(found, page)).put("hasMore", (page + 1) * PAGE_SIZE < found.size());
    }

    // Streams

    /** The URL of a new key, for a current subscriber only. */
    public Object getStreamKeyFromSongIDEx(Call c) {
        if (!c.user().premium()) {
            throw new Fault(34, "Subscription required");
        }
        final Song song = store.song(c.params.optLong("songID"));
        final String key = Store.md5((c.session.id + store.nextId()).getBytes());
        store.streamKeys.put(key, song);
        return "http://" + StubServer.httpHost() + "/stream.php?streamKey=" + key + "&.mp3";
    }

    // Broadcasts

    /** The live broadcasts, keyed by id, the most listened to first; no image nor genre. */
    public Object getTopBroadcastsCombinedEx(Call c) throws JSONException {
        final List<Broadcast> top = new ArrayList<Broadcast>(store.broadcasts.values());
        Collections.sort(top, new Comparator<Broadcast>() {
            @Override
            public int compare(Broadcast a, Broadcast b) {
                return b.listeners.size() - a.listeners.size();
            }
        });
        final JSONObject all = new JSONObject();
        for (Broadcast broadcast : top) {
            final User owner = broadcast.owner;
            all.put(broadcast.id, new JSONObject().put("sub", "bcast:" + broadcast.id).put("n", broadcast.name)
                    .put("i", "").put("subscribers_count", broadcast.listeners.size()).put("s", Store.json(broadcast))
                    .put("users", new JSONArray().put(new JSONObject().put("UserID", owner.id)
                            .put("FName", owner.firstName).put("Picture", "").put("pageNameData", new JSONObject()
                                    .put("BroadcastListens", broadcast.listens).put("FollowedCount", followers(owner))))));
        }
        return new JSONObject().put("all", all);
    }

    // Helpers

    static JSONObject json(Song song) throws JSONException {
        return new JSONObject().put("SongID", song.id).put("Name", song.name)
                .put("AlbumID", song.album.id).put("AlbumName", song.album.name)
                .put("ArtistID", song.album.artist.id).put("ArtistName", song.album.artist.name)
                .put("CoverArtFilename", song.album.cover).put("IsLowBitrateAvailable", 1).put("Flags", 0);
    }

    private List<JSONObject> songs(Map<Long, Integer> added, String timeField) throws JSONException {
        final List<JSONObject> songs = new ArrayList<JSONObject>();
        for (long id : added.keySet()) {
            if (!store.songs.get(id).takenDown) {
                songs.add(json(store.songs.get(id)).put(timeField, Store.datetime(added.get(id))));
            }
        }
        return songs;
    }

    /** Followers are the other users who subscribe to one of the user's playlists. */
    private int followers(User user) {
        int followers = 0;
        for (User other : store.users.values()) {
            for (long id : other.subscribedPlaylists) {
                if (other != user && store.playlists.get(id).owner == user) {
                    followers++;
                    break;
                }
            }
        }
        return followers;
    }

    private String cover(Playlist playlist) {
        return playlist.songs.isEmpty() ? "" : store.songs.get(playlist.songs.get(0)).album.cover;
    }

    private static boolean matches(String query, String... texts) {
        for (String text : texts) {
            if (text.toLowerCase().contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** Page page (from 0) of PAGE_SIZE items. */
    private static JSONArray slice(List<JSONObject> items, int page) {
        final JSONArray slice = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(items.size(), (page + 1) * PAGE_SIZE); i++) {
            slice.put(items.get(i));
        }
        return slice;
    }

    private static JSONObject pagerPage(List<JSONObject> items, int page) throws JSONException {
        return new JSONObject().put("songs", slice(items, page))
                .put("pager", new JSONObject().put("hasNextPage", (page + 1) * PAGE_SIZE < items.size()));
    }
}
