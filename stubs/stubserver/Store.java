package stubserver;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in server (see StubServer): the data behind the Quadetia API servers, shared
 * by every API the stand-in serves. It holds the catalogue read from catalogue.json beside this
 * file (artists with their tags, albums, songs) and what the calls make: users, devices, sessions,
 * libraries, favourites, playlists, stream keys, tokens and play counts; the log files uploaded,
 * the folder the update server serves, and the live broadcasts that the relay (Relay) pushes. Every access holds this
 * object's lock. The methods under "Test-only calls" are what a test uses to set the stage; nothing
 * in the app reaches them.
 */
public class Store {

    /** The one country this stand-in serves; the app reads ID and CC1..CC4. */
    static final String COUNTRY = "{\"ID\":223,\"CC1\":0,\"CC2\":0,\"CC3\":0,\"CC4\":1073741824}";
    static final int TRIAL_SECONDS = 14 * 24 * 3600;
    static final int TRIAL_PLAYS = 50;
    static final int SUBSCRIPTION_SECONDS = 30 * 24 * 3600;
    static final String DATETIME_FORMAT = "yyyy-MM-dd H:m:s";

    /** Each song's bytes: MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) filled with its own text. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x44};
    private static final int FRAME_LENGTH = 417;
    private static final int FRAMES = 8;

    public static class Artist {
        public final long id;
        public final String name;
        public final Set<Long> tags = new HashSet<Long>();

        Artist(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Album {
        public final long id;
        public final String name;
        public final Artist artist;
        public final String cover;

        Album(long id, String name, Artist artist, String cover) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.cover = cover;
        }
    }

    public static class Song {
        public final long id;
        public final String name;
        public final Album album;
        public final long fileId;
        public final byte[] bytes;
        /** Lower-case hex MD5 of the bytes, as the app hashes a downloaded file. */
        public final String md5;
        public boolean takenDown;
        /** Plays reported past 30 seconds. */
        public int plays;

        Song(long id, String name, Album album) {
            this.id = id;
            this.name = name;
            this.album = album;
            this.fileId = 500000 + id;
            final byte[] text = (id + " " + name + " / " + album.artist.name + " / " + album.name + " ").getBytes();
            bytes = new byte[FRAMES * FRAME_LENGTH];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = i % FRAME_LENGTH < FRAME_HEADER.length ? FRAME_HEADER[i % FRAME_LENGTH] : text[i % text.length];
            }
            md5 = md5(bytes);
        }
    }

    public static class User {
        public final long id;
        public final long trackingId;
        public final String username;
        public final String email;
        public final String firstName;
        /** yyyy-MM-dd, as registered. */
        public final String birthday;
        public final String sex;
        /** md5 of the password: the login token is md5(lower(name typed) + this). */
        final String passwordMd5;
        public int subscriptionId;
        /** Unix seconds; 0 when the user never subscribed. */
        public int subscriptionExpires;
        /** Song id to the time it was added (unix seconds), in order of adding. */
        public final Map<Long, Integer> library = new LinkedHashMap<Long, Integer>();
        public final Map<Long, Integer> favorites = new LinkedHashMap<Long, Integer>();
        public final Set<Long> subscribedPlaylists = new LinkedHashSet<Long>();
        /** {song id, time in milliseconds} of each play past 30 seconds, oldest first. */
        public final List<long[]> listens = new ArrayList<long[]>();
        public int libraryModified;
        public int playlistsModified;

        User(long id, String username, String password, String email, String firstName, String birthday,
                String sex) {
            this.id = id;
            this.trackingId = 700000 + id;
            this.username = username;
            this.passwordMd5 = md5(password.trim().getBytes());
            this.email = email;
            this.firstName = firstName;
            this.birthday = birthday;
            this.sex = sex;
        }

        /** A current subscriber. */
        public boolean premium() {
            return subscriptionExpires > now();
        }
    }

    /** A device, by the uuid it registers with; its trial is the device's. */
    public static class Mobile {
        public final long id;
        public final String uuid;
        /** Unix seconds; 0 when no trial was started. */
        public int trialExpires;
        public int trialPlays;

        Mobile(long id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        public boolean inTrial() {
            return trialExpires > now() && trialPlays < TRIAL_PLAYS;
        }
    }

    public static class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final long trackingId;
        public User user;
        public Mobile mobile;
        /** The Cowbell API's communication token, given by getCommunicationToken. */
        public String token;

        Session(long trackingId) {
            this.trackingId = trackingId;
        }
    }

    public static class Playlist {
        public final long id;
        public final User owner;
        public String name;
        public final List<Long> songs = new ArrayList<Long>();
        public final int added;
        public int modified;

        Playlist(long id, User owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.added = this.modified = now();
        }
    }

    /** A user's live broadcast: the song it plays now, and the relay's listeners joined to it. */
    public static class Broadcast {
        public final String id;
        public final User owner;
        public final String name;
        public Song playing;
        /** Joins since it began. */
        public int listens;
        final Set<Relay.Listener> listeners = new LinkedHashSet<Relay.Listener>();

        Broadcast(String id, User owner, String name, Song playing) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.playing = playing;
        }
    }

    /** A log file posted to the log collector: the upload's parameters and the file's bytes. */
    public static class LogUpload {
        public final Map<String, String> parameters;
        public final byte[] bytes;

        LogUpload(Map<String, String> parameters, byte[] bytes) {
            this.parameters = parameters;
            this.bytes = bytes;
        }
    }

    public final Map<Long, String> tags = new LinkedHashMap<Long, String>();
    public final Map<Long, Artist> artists = new LinkedHashMap<Long, Artist>();
    public final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
    public final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<Long, Mobile> mobiles = new LinkedHashMap<Long, Mobile>();
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    public final Map<Long, Playlist> playlists = new LinkedHashMap<Long, Playlist>();
    /** Stream key to the song it streams. */
    public final Map<String, Song> streamKeys = new HashMap<String, Song>();
    /** Share token to song id. */
    public final Map<String, Long> tokens = new HashMap<String, Long>();
    /** Whether the billing stand-in (Payments) charges cards; off after each reset: cards are declined. */
    boolean cardsAccepted;
    /** Promo codes issued and not yet redeemed, to the days each gives; any other code is refused. */
    final Map<String, Integer> promoCodes = new HashMap<String, Integer>();
    final Set<String> redeemedCodes = new HashSet<String>();
    /** Payment token to the payment awaiting its confirm call: {User, days, promo code or null}. */
    final Map<String, Object[]> payments = new HashMap<String, Object[]>();
    private final List<Object[]> received = new ArrayList<Object[]>();
    public final Map<String, Broadcast> broadcasts = new LinkedHashMap<String, Broadcast>();
    /** The relay's open connections. */
    final Set<Relay.Listener> relayListeners = new LinkedHashSet<Relay.Listener>();
    /** What the log collector took, oldest first. */
    public final List<LogUpload> logUploads = new ArrayList<LogUpload>();
    /**
     * The folder the update server serves: update.json and the APKs it names. reset() points it
     * at updates/ beside this file; a test may point it at a folder of its own.
     */
    public File updates;
    int catalogueModified;
    private long nextId;
    /** Set by holdStreams(): each stream sends half of its bytes, then waits until releaseStreams(). */
    private boolean streamsHeld;
    /** Streams waiting half-way now. */
    private int streamsWaiting;

    Store() {
        reset();
    }

    /** Back to the catalogue alone: no users, devices, sessions, playlists, keys or reports. */
    synchronized void reset() {
        tags.clear();
        artists.clear();
        albums.clear();
        songs.clear();
        users.clear();
        mobiles.clear();
        sessions.clear();
        playlists.clear();
        streamKeys.clear();
        tokens.clear();
        cardsAccepted = false;
        promoCodes.clear();
        redeemedCodes.clear();
        payments.clear();
        broadcasts.clear();
        received.clear();
        logUploads.clear();
        releaseStreams();
        nextId = 1;
        catalogueModified = now();
        try {
            updates = new File(Store.class.getResource("updates").toURI());
            final InputStream in = Store.class.getResourceAsStream("catalogue.json");
            final JSONObject catalogue = new JSONObject(new String(JsonApi.readBytes(in), "UTF-8"));
            in.close();
            final JSONObject tagNames = catalogue.getJSONObject("tags");
            for (Iterator<String> names = tagNames.keys(); names.hasNext(); ) {
                final String id = names.next();
                tags.put(Long.valueOf(id), tagNames.getString(id));
            }
            final JSONArray artistArray = catalogue.getJSONArray("artists");
            for (int i = 0; i < artistArray.length(); i++) {
                final JSONObject a = artistArray.getJSONObject(i);
                final Artist artist = new Artist(a.getLong("artistID"), a.getString("artistName"));
                for (int t = 0; t < a.getJSONArray("tags").length(); t++) {
                    artist.tags.add(a.getJSONArray("tags").getLong(t));
                }
                artists.put(artist.id, artist);
                for (int j = 0; j < a.getJSONArray("albums").length(); j++) {
                    final JSONObject b = a.getJSONArray("albums").getJSONObject(j);
                    final Album album = new Album(b.getLong("albumID"), b.getString("albumName"), artist,
                            b.getString("coverArtFilename"));
                    albums.put(album.id, album);
                    for (int k = 0; k < b.getJSONArray("songs").length(); k++) {
                        final JSONArray s = b.getJSONArray("songs").getJSONArray(k);
                        songs.put(s.getLong(0), new Song(s.getLong(0), s.getString(1), album));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in catalogue unreadable", e);
        }
    }

    synchronized void log(String method, JSONObject params) {
        received.add(new Object[] {method, params});
    }

    long nextId() {
        return nextId++;
    }

    /** Called by a stream half-way: waits there while streams are held. */
    synchronized void passHalfWay() throws InterruptedException {
        streamsWaiting++;
        notifyAll();
        try {
            while (streamsHeld) {
                wait();
            }
        } finally {
            streamsWaiting--;
        }
    }

    boolean streamsHeld() {
        return streamsHeld;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** A modification time after last, so that each change is seen as one. */
    static int bump(int last) {
        return Math.max(now(), last + 1);
    }

    static String datetime(int seconds) {
        return new SimpleDateFormat(DATETIME_FORMAT).format(new Date(seconds * 1000L));
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user whose username or e-mail address this is, ignoring case, or null. */
    public synchronized User user(String nameOrEmail) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(nameOrEmail) || user.email.equalsIgnoreCase(nameOrEmail)) {
                return user;
            }
        }
        return null;
    }

    synchronized User newUser(String username, String password, String email, String firstName, String birthday,
            String sex) {
        final User user = new User(nextId(), username, password, email, firstName, birthday, sex);
        users.put(user.id, user);
        return user;
    }

    synchronized Session newSession() {
        final Session session = new Session(900000 + nextId());
        sessions.put(session.id, session);
        return session;
    }

    synchronized Mobile mobile(String uuid) {
        for (Mobile mobile : mobiles.values()) {
            if (mobile.uuid.equals(uuid)) {
                return mobile;
            }
        }
        final Mobile mobile = new Mobile(nextId(), uuid);
        mobiles.put(mobile.id, mobile);
        return mobile;
    }

    synchronized Playlist newPlaylist(User owner, String name, List<Long> songIds) {
        final Playlist playlist = new Playlist(3000 + nextId(), owner, name);
        playlist.songs.addAll(songIds);
        playlists.put(playlist.id, playlist);
        owner.playlistsModified = bump(owner.playlistsModified);
        return playlist;
    }

    /** A song of the catalogue that is not taken down; a fault for any other id. */
    synchronized Song song(long id) {
        final Song song = songs.get(id);
        if (song == null || song.takenDown) {
            throw new JsonApi.Fault(JsonApi.FAULT_BAD_REQUEST, "No song " + id);
        }
        return song;
    }

    /** Counts a play past 30 seconds, against the device's trial unless the user subscribes. */
    synchronized void countPlay(long songId, Mobile mobile, User user) {
        final Song song = songs.get(songId);
        if (song != null) {
            song.plays++;
            if (user != null) {
                user.listens.add(new long[] {songId, System.currentTimeMillis()});
            }
        }
        if (mobile != null && mobile.trialExpires > now() && (user == null || !user.premium())) {
            mobile.trialPlays++;
        }
    }

    static JSONObject json(Song song) throws JSONException {
        return new JSONObject().put("songID", song.id).put("songName", song.name)
                .put("artistID", song.album.artist.id).put("artistName", song.album.artist.name)
                .put("albumID", song.album.id).put("albumName", song.album.name)
                .put("coverArtFilename", song.album.cover).put("isLowBitrateAvailable", true).put("flags", 0);
    }

    static JSONObject json(Album album) throws JSONException {
        return new JSONObject().put("albumID", album.id).put("albumName", album.name)
                .put("artistID", album.artist.id).put("artistName", album.artist.name)
                .put("coverArtFilename", album.cover);
    }

    static JSONObject json(Artist artist) throws JSONException {
        return new JSONObject().put("artistID", artist.id).put("artistName", artist.name);
    }

    /** The song a broadcast plays, as the relay and the Cowbell API send it. */
    static JSONObject json(Broadcast broadcast) throws JSONException {
        final Song song = broadcast.playing;
        return new JSONObject().put("active", new JSONObject().put("b", new JSONObject()
                .put("sID", song.id).put("sN", song.name).put("arID", song.album.artist.id)
                .put("arN", song.album.artist.name).put("alID", song.album.id).put("alN", song.album.name)
                .put("f", 0).put("art", song.album.cover)));
    }

    /** Times in unix seconds; the cover is the first song's. */
    JSONObject json(Playlist playlist) throws JSONException {
        final Song first = playlist.songs.isEmpty() ? null : songs.get(playlist.songs.get(0));
        return new JSONObject().put("playlistID", playlist.id).put("name", playlist.name)
                .put("userID", playlist.owner.id).put("username", playlist.owner.username)
                .put("numSongs", playlist.songs.size()).put("tsAdded", playlist.added)
                .put("tsModified", playlist.modified).put("coverArtFilename", first == null ? "" : first.album.cover);
    }

    /** Extends the user's subscription by the days, from its end or from now if it has ended. */
    synchronized void extendSubscription(User user, int days) {
        if (!user.premium()) {
            user.subscriptionId = (int) nextId();
        }
        user.subscriptionExpires = Math.max(user.subscriptionExpires, now()) + days * 24 * 3600;
    }

    // Test-only calls

    /** Every call of this wire method received since the last reset, as its parameters, oldest first. */
    public synchronized List<JSONObject> received(String method) {
        final List<JSONObject> calls = new ArrayList<JSONObject>();
        for (Object[] call : received) {
            if (call[0].equals(method)) {
                calls.add((JSONObject) call[1]);
            }
        }
        return calls;
    }

    /** A registered user, as registerUser would make it (first name "Test", born 1990-01-01). */
    public synchronized User addUser(String username, String password, String email) {
        return newUser(username.toLowerCase(), password, email.toLowerCase(), "Test", "1990-01-01", "M");
    }

    /** Makes the user a current subscriber for 30 days. */
    public synchronized void subscribe(String username) {
        final User user = user(username);
        user.subscriptionId = (int) nextId();
        user.subscriptionExpires = now() + SUBSCRIPTION_SECONDS;
    }

    /** From now on the billing stand-in charges the cards it is given, as a bank would that accepts them. */
    public synchronized void acceptCards() {
        cardsAccepted = true;
    }

    /** Issues a promo code good for 30 days of subscription, once. */
    public synchronized void issuePromoCode(String code) {
        promoCodes.put(code, 30);
    }

    /** Ends the user's subscription as of a second ago. */
    public synchronized void endSubscription(String username) {
        user(username).subscriptionExpires = now() - 1;
    }

    /** Ends every device's running trial as of a second ago. */
    public synchronized void endTrials() {
        for (Mobile mobile : mobiles.values()) {
            if (mobile.trialExpires > now()) {
                mobile.trialExpires = now() - 1;
            }
        }
    }

    /** Takes the song down: no more keys, streams or file ids for it. */
    public synchronized void takeDown(long songId) {
        songs.get(songId).takenDown = true;
    }

    public synchronized Playlist addPlaylist(String username, String name, long... songIds) {
        final List<Long> ids = new ArrayList<Long>();
        for (long id : songIds) {
            ids.add(id);
        }
        return newPlaylist(user(username), name, ids);
    }

    public synchronized void addToLibrary(String username, long... songIds) {
        final User user = user(username);
        for (long id : songIds) {
            user.library.put(id, now());
        }
        user.libraryModified = bump(user.libraryModified);
    }

    /** Plays of these songs past 30 seconds by the user, as the play reports count them. */
    public synchronized void addListens(String username, long... songIds) {
        for (long id : songIds) {
            countPlay(id, null, user(username));
        }
    }

    public synchronized void addFavorites(String username, long... songIds) {
        final User user = user(username);
        for (long id : songIds) {
            user.favorites.put(id, now());
        }
        user.libraryModified = bump(user.libraryModified);
    }

    /** A live broadcast by the user, playing the song. */
    public synchronized Broadcast addBroadcast(String username, String name, long songId) {
        final Broadcast broadcast = new Broadcast(String.valueOf(4000 + nextId()), user(username), name, song(songId));
        broadcasts.put(broadcast.id, broadcast);
        return broadcast;
    }

    /** The broadcaster plays the song: the relay pushes it to each listener. */
    public synchronized void play(String broadcastId, long songId) {
        final Broadcast broadcast = broadcasts.get(broadcastId);
        broadcast.playing = song(songId);
        for (Relay.Listener listener : broadcast.listeners) {
            listener.push(broadcast);
        }
    }

    /** From now on each stream sends half of its bytes and then waits until releaseStreams(). */
    public synchronized void holdStreams() {
        streamsHeld = true;
    }

    /** Waits (at most a minute) until this many streams wait half-way. */
    public synchronized void awaitHeldStreams(int count) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (streamsWaiting < count) {
            if (System.currentTimeMillis() >= end) {
                throw new IllegalStateException(streamsWaiting + " of " + count + " streams held");
            }
            wait(end - System.currentTimeMillis());
        }
    }

    /** Lets the held streams send the rest of their bytes; streams are no longer held. */
    public synchronized void releaseStreams() {
        streamsHeld = false;
        notifyAll();
    }

    /** The relay closes every connection, as when it goes down. */
    public synchronized void closeRelayConnections() {
        for (Relay.Listener listener : new ArrayList<Relay.Listener>(relayListeners)) {
            listener.close();
        }
    }
}
