package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Part of the stand-in server (see StubServer): the transport of a JSON API such as the Quadetia
 * API's ws.php. A POST of {"header":{...},"method":name,"parameters":{...}} to path?name[&...] is
 * answered with {"header":{...},"result":...}, or {"fault":{"code":N,"message":...}}.
 * A subclass holds the wire methods: each public method taking a Call and named as the wire
 * method ('.' in a wire name becomes '_') is one, and returns the result. All run under the
 * store's lock and each call is logged in the store for tests (Store.received).
 */
public abstract class JsonApi implements HttpHandler {

    private static final Logger logger = Logger.getLogger(JsonApi.class.getName());

    /** Generic fault code for an unknown method or a malformed request. */
    static final int FAULT_BAD_REQUEST = 1;

    /** A fault the client receives as {"fault":{"code","message"}}. */
    public static class Fault extends RuntimeException {
        public final int code;

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its method, header (echoed in the reply, so a method may add to it) and parameters. */
    public static class Call {
        public final String method;
        public final JSONObject header;
        public final JSONObject params;
        /** The caller's session, for APIs that have one. */
        public Store.Session session;

        Call(String method, JSONObject header, JSONObject params) {
            this.method = method;
            this.header = header == null ? new JSONObject() : header;
            this.params = params == null ? new JSONObject() : params;
        }

        /** The session's user; fault 16 (authentication required) when none is signed in. */
        public Store.User user() {
            if (session == null || session.user == null) {
                throw new Fault(16, "Authentication required");
            }
            return session.user;
        }
    }

    protected final Store store;

    protected JsonApi(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            try {
                final JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                final String query = exchange.getRequestURI().getRawQuery();
                final Call call = new Call(query != null ? query.split("&")[0] : body.optString("method"),
                        body.optJSONObject("header"), body.optJSONObject("parameters"));
                synchronized (store) {
                    store.log(call.method, call.params);
                    final Object result = dispatch(call);
                    reply.put("header", call.header);
                    reply.put("result", result == null ? JSONObject.NULL : result);
                }
            } catch (Fault f) {
                throw f;
            } catch (Exception e) {
                throw new Fault(FAULT_BAD_REQUEST, e.toString());
            }
        } catch (Fault f) {
            logger.info("fault " + f.code + ": " + f.getMessage());
            reply = new JSONObject();
            try {
                reply.put("fault", new JSONObject().put("code", f.code).put("message", f.getMessage()));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        StubServer.respond(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
    }

    /** Runs the wire method named by the call. */
    protected Object dispatch(Call call) throws Exception {
        final Method method;
        try {
            method = getClass().getMethod(call.method.replace('.', '_'), Call.class);
        } catch (NoSuchMethodException e) {
            throw new Fault(FAULT_BAD_REQUEST, "Unknown method " + call.method);
        }
        try {
            return method.invoke(this, call);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The playlist named by playlistID; a fault when there is none. */
    protected Store.Playlist playlist(Call c) {
        final Store.Playlist playlist = store.playlists.get(c.params.optLong("playlistID"));
        if (playlist == null) {
            throw new Fault(FAULT_BAD_REQUEST, "No playlist " + c.params.optLong("playlistID"));
        }
        return playlist;
    }

    /** The user named by userID, the signed-in one when it is absent. */
    protected Store.User named(Call c) {
        final Store.User me = c.user();
        final long id = c.params.optLong("userID");
        if (id == 0 || id == me.id) {
            return me;
        }
        if (!store.users.containsKey(id)) {
            throw new Fault(FAULT_BAD_REQUEST, "No user " + id);
        }
        return store.users.get(id);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }
}
