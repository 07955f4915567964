package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app reaches over HTTP and HTTPS, which can't be had here: the
 * Quadetia API (/ws.php, QuadetiaApi), the Cowbell API (/cowbell.php, CowbellApi), the stream
 * servers (/stream.php), the album-art host (/static/...: a plain placeholder PNG), the GUTS
 * analytics collector (/guts.php: a sink), the update server (/android/...: update.json and the
 * APKs it names, from a folder), the log collector (/logscript.php: keeps each log uploaded), and
 * billing: the payments API (/payBy...) and the payment page (/pay.php), both Payments; beside
 * them, the broadcast relay (Relay) on a socket of its own.
 * It runs in-process on localhost, one HTTP and one HTTPS port, on its own data (Store), and
 * points the app at itself through the setting: the system properties quadetia.http,
 * quadetia.https and quadetia.relay (host:port), which the code reads where it uses its host
 * constants. The HTTPS side uses the key store that the build makes with keytool and that the JVM trusts
 * (javax.net.ssl.trustStore and its password, set by surefire's argLine).
 * Tests and the start command call start() (once per JVM; later calls find it running) and
 * reset() before each test; the test-only calls are on the Store it returns.
 */
public final class StubServer {

    public static final String HTTP_PROPERTY = "quadetia.http";
    public static final String HTTPS_PROPERTY = "quadetia.https";
    public static final String RELAY_PROPERTY = "quadetia.relay";

    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }
    };

    private static Store store;
    private static HttpServer http;
    private static HttpsServer https;
    private static Relay relay;

    private StubServer() {
    }

    /**
     * Each path served, on both ports. A stand-in for another API of these hosts adds its path
     * here, with a handler on the same Store (a JsonApi subclass for a JSON API).
     */
    private static void serve(HttpServer server, Store data) {
        server.createContext("/ws.php", new QuadetiaApi(data));
        server.createContext("/cowbell.php", new CowbellApi(data));
        server.createContext("/stream.php", new Streams(data));
        server.createContext("/static/", new Art());
        server.createContext("/guts.php", new Sink());
        server.createContext("/android/", new Updates(data));
        server.createContext("/logscript.php", new LogCollector(data));
        final Payments payments = new Payments(data);
        server.createContext("/payBy", payments); // payByCreditCard[Confirm], payByPromoCode[Confirm]
        server.createContext("/pay.php", payments);
    }

    /**
     * Starts the stand-in once and sets quadetia.http, quadetia.https and quadetia.relay to its
     * ports (again on each call, in case another class loader's copy set them since). Returns its
     * data.
     */
    public static synchronized Store start() {
        if (store == null) {
            try {
                final Store data = new Store();
                final InetAddress localhost = InetAddress.getByName("localhost");
                http = HttpServer.create(new InetSocketAddress(localhost, 0), 0);
                https = HttpsServer.create(new InetSocketAddress(localhost, 0), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                for (HttpServer server : new HttpServer[] {http, https}) {
                    serve(server, data);
                    server.setExecutor(Executors.newCachedThreadPool(DAEMONS));
                    server.start();
                }
                relay = new Relay(data);
                store = data;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server not started", e);
            }
        }
        System.setProperty(HTTP_PROPERTY, httpHost());
        System.setProperty(HTTPS_PROPERTY, "localhost:" + https.getAddress().getPort());
        System.setProperty(RELAY_PROPERTY, "localhost:" + relay.port());
        return store;
    }

    /** Starts the stand-in if need be and empties its data back to the catalogue alone. */
    public static Store reset() {
        final Store data = start();
        data.reset();
        return data;
    }

    /** host:port of the HTTP side, which serves the streams. */
    static String httpHost() {
        return "localhost:" + http.getAddress().getPort();
    }

    private static SSLContext sslContext() throws Exception {
        final String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore names no key store (surefire's argLine sets it)");
        }
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        final KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        final InputStream in = new FileInputStream(file);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * stream.php?streamKey=K: the bytes of the key's song, whole or the Range asked (bytes=S- or
     * bytes=S-E). An unknown key gets 400 (expired key), a song taken down 404. A test may hold
     * the streams half-way (Store.holdStreams).
     */
    private static class Streams implements HttpHandler {
        private final Store data;

        Streams(Store data) {
            this.data = data;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            final Matcher key = Pattern.compile("(?:^|&)streamKey=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            final Store.Song song;
            synchronized (data) {
                song = key.find() ? data.streamKeys.get(key.group(1)) : null;
            }
            if (song == null || song.takenDown) {
                respond(exchange, song == null ? 400 : 404, "text/plain", new byte[0]);
                return;
            }
            final byte[] bytes = song.bytes;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            final Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (!range.find()) {
                send(exchange, 200, bytes);
                return;
            }
            final int start = Integer.parseInt(range.group(1));
            final int end = range.group(2).length() == 0 ? bytes.length - 1 : Math.min(Integer.parseInt(range.group(2)), bytes.length - 1);
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                respond(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            send(exchange, 206, Arrays.copyOfRange(bytes, start, end + 1));
        }

        /** Sends the bytes; while the Store holds streams, half of them, and the rest once it lets them go. */
        private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
            final boolean held;
            synchronized (data) {
                held = data.streamsHeld();
            }
            if (!held || body.length < 2) {
                respond(exchange, status, "audio/mpeg", body);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                data.passHalfWay();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        }
    }

    /** Any art under /static/: one plain placeholder, a solid grey-blue square. */
    private static class Art implements HttpHandler {
        private byte[] png;

        @Override
        public synchronized void handle(HttpExchange exchange) throws IOException {
            if (png == null) {
                final BufferedImage image = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
                Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0x5A6E8C);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                png = out.toByteArray();
            }
            respond(exchange, 200, "image/png", png);
        }
    }

    /**
     * The update server: GET or HEAD of /android/<name> answers the file of that name in the
     * Store's updates folder (update.json, the APKs it names), 404 when there is none.
     */
    private static class Updates implements HttpHandler {
        private final Store data;

        Updates(Store data) {
            this.data = data;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            final File file;
            synchronized (data) {
                file = new File(data.updates, exchange.getRequestURI().getPath().substring("/android/".length()));
            }
            if (!file.isFile()) {
                respond(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            final byte[] bytes = Files.readAllBytes(file.toPath());
            final String type = file.getName().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                respond(exchange, 200, type, bytes);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }
    }

    /**
     * The log collector: each POST to /logscript.php?name=value&... is one log file, kept in the
     * Store with the query's parameters.
     */
    private static class LogCollector implements HttpHandler {
        private final Store data;

        LogCollector(Store data) {
            this.data = data;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            final Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            final byte[] bytes = JsonApi.readBytes(exchange.getRequestBody());
            synchronized (data) {
                data.logUploads.add(new Store.LogUpload(parameters, bytes));
            }
            respond(exchange, 200, "text/plain", new byte[0]);
        }
    }

    /** Takes whatever is posted and answers 200. */
    private static class Sink implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonApi.readBytes(exchange.getRequestBody());
            respond(exchange, 200, "text/plain", new byte[0]);
        }
    }
}
