package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Manatee relay (lib/manatee: a plain TCP socket to relay1.service.example:443),
 * which pushes the songs of live broadcasts to their listeners. Part of the stand-in server (see
 * StubServer), on the Store's broadcasts, on a port of localhost that StubServer names in the
 * setting quadetia.relay (host:port). It speaks the relay's UTF-8 JSON, one object a line:
 * - {"command":"identify","params":{"sessionid","userID"}} succeeds for a Cowbell session whose
 *   signed-in user has that id: {"command":"identify","type":"success","success":{"userID"}};
 * - {"command":"sub","params":{"subs":[{"sub":"bcast:<id>"},{"sub":"bcast:p:<id>"}]}}, once
 *   identified, joins the live broadcasts the channels name in place of those the connection
 *   joined before (one subscription a listener, as the client has no unsubscribe command and
 *   plays every push it gets) and lists the channels joined:
 *   {"command":"sub","type":"success","success":[{"sub":...}]}, followed in the same write by the
 *   song each broadcast plays now;
 * - that song, and each one its broadcaster plays later (Store.play), is pushed to its listeners:
 *   {"command":"push","type":"subinfo_change","subinfo_change":{"params":{"sub":"bcast:<id>",
 *   "s":{"active":{"b":{"sID","sN","arID","arN","alID","alN","f","art"}}}}}}.
 * Anything else, or a failed identify or sub, gets {"command":C,"type":"failure","failure":{"message"}}.
 */
final class Relay {

    private static final Logger logger = Logger.getLogger(Relay.class.getName());

    private final Store data;
    private final ServerSocket server;

    Relay(Store data) throws IOException {
        this.data = data;
        this.server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    for (;;) {
                        daemon(new Listener(server.accept()));
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "relay stopped", e);
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    private static void daemon(Runnable runnable) {
        final Thread thread = new Thread(runnable, "stub-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /** One client's connection, and the broadcasts it joined. */
    final class Listener implements Runnable {
        private final Socket socket;
        private Store.User user;
        private final Set<Store.Broadcast> joined = new LinkedHashSet<Store.Broadcast>();

        Listener(Socket socket) {
            this.socket = socket;
            synchronized (data) {
                data.relayListeners.add(this);
            }
        }

        @Override
        public void run() {
            try {
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    final JSONObject message = new JSONObject(line);
                    synchronized (data) {
                        answer(message.optString("command"), message.optJSONObject("params"));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "relay connection ended", e);
            } finally {
                synchronized (data) {
                    data.relayListeners.remove(this);
                    for (Store.Broadcast broadcast : joined) {
                        broadcast.listeners.remove(this);
                    }
                }
                close();
            }
        }

        private void answer(String command, JSONObject params) throws IOException, JSONException {
            if (params != null && command.equals("identify")) {
                final Store.Session session = data.sessions.get(params.optString("sessionid"));
                user = session != null && session.user != null && session.user.id == params.optLong("userID") ? session.user : null;
                send(user == null ? failure(command, "Unknown session or user")
                        : message(command, "success", new JSONObject().put("userID", user.id)));
            } else if (params != null && command.equals("sub") && user != null) {
                final JSONArray channels = new JSONArray();
                final Set<Store.Broadcast> found = new LinkedHashSet<Store.Broadcast>();
                final JSONArray subs = params.optJSONArray("subs");
                for (int i = 0; subs != null && i < subs.length(); i++) {
                    final String channel = subs.getJSONObject(i).optString("sub");
                    final Store.Broadcast broadcast = data.broadcasts.get(channel.replaceFirst("^bcast:(p:)?", ""));
                    if (channel.startsWith("bcast:") && broadcast != null) {
                        channels.put(new JSONObject().put("sub", channel));
                        found.add(broadcast);
                    }
                }
                if (found.isEmpty()) {
                    send(failure(command, "No live broadcast"));
                    return;
                }
                final StringBuilder reply = new StringBuilder(message(command, "success", channels));
                for (Store.Broadcast broadcast : joined) {
                    broadcast.listeners.remove(this);
                }
                joined.clear();
                for (Store.Broadcast broadcast : found) {
                    if (broadcast.listeners.add(this)) {
                        broadcast.listens++;
                        joined.add(broadcast);
                    }
                    reply.append('\n').append(subInfo(broadcast));
                }
                send(reply.toString());
            } else {
                send(failure(command, user == null ? "Not identified" : "Unknown command"));
            }
        }

        /** Pushes the song the broadcast plays now. */
        void push(Store.Broadcast broadcast) {
            try {
                send(subInfo(broadcast));
            } catch (Exception e) {
                logger.log(Level.INFO, "relay push lost", e);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Level.INFO, "relay connection not closed", e);
            }
        }

        /** The lines, in one write. */
        private void send(String lines) throws IOException {
            final OutputStream out = socket.getOutputStream();
            out.write((lines + "\n").getBytes("UTF-8"));
            out.flush();
        }
    }

    private static String subInfo(Store.Broadcast broadcast) throws JSONException {
        return message("push", "subinfo_change", new JSONObject().put("params",
                new JSONObject().put("sub", "bcast:" + broadcast.id).put("s", Store.json(broadcast))));
    }

    private static String failure(String command, String why) throws JSONException {
        return message(command, "failure", new JSONObject().put("message", why));
    }

    private static String message(String command, String type, Object values) throws JSONException {
        return new JSONObject().put("command", command).put("type", type).put(type, values).toString();
    }
}
