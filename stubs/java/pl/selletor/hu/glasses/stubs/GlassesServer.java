package pl.selletor.hu.glasses.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the servers that the app names (the firmware and data API, the service with its
 * background events, compilations and sounds, the login, and the MP3 radio streams): one local
 * server, HTTPS on 443 and HTTP on 80, that the test JVM reaches through stubs/hosts and the
 * build's keystore. Every reply is computed from the data below.
 */
public class GlassesServer {
    public static class Movie {
        final long scId, soundId, length;
        final String title, user;

        Movie(long scId, String title, String user, long length, long soundId) {
            this.scId = scId;
            this.title = title;
            this.user = user;
            this.length = length;
            this.soundId = soundId;
        }
    }

    public static class Event {
        final long startTime, contentId;
        final int type;
        final String message, path;

        public Event(int type, long contentId, String message, String path, long startTime) {
            this.type = type;
            this.contentId = contentId;
            this.message = message;
            this.path = path;
            this.startTime = startTime;
        }
    }

    private static GlassesServer instance;

    /** Firmware images by "major.minor"; each starts with its 12-byte version text. */
    public final Map<String, byte[]> firmware = new LinkedHashMap<>();
    public final Map<Long, Movie> movies = new LinkedHashMap<>();
    public final Map<Long, byte[]> sounds = new LinkedHashMap<>();
    public final List<Event> events = new ArrayList<>();
    /** The last compilation sent to each device, for the slots it keeps. */
    public final Map<String, long[]> compilations = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public String userName = "anna", password = "titok";
    public volatile boolean requireLogin, loggedIn;
    /** Replies sent chunked, without a Content-Length. */
    public volatile boolean chunked;
    public final List<String> requests = new ArrayList<>();
    /** Sounds whose size is known but whose file can't be served. */
    public final java.util.Set<Long> lostSounds = new java.util.HashSet<>();

    public static synchronized GlassesServer start() {
        if (instance == null) {
            instance = new GlassesServer();
            try {
                instance.listen();
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in", e);
            }
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        firmware.clear();
        firmware.put("2.1", image("1.1.0", 40000));
        movies.clear();
        sounds.clear();
        addMovie(new Movie(501, "Csillagok", "anna", 95, 7001), 30000);
        addMovie(new Movie(502, "Hullámok", "bela", 130, 7002), 20000);
        addMovie(new Movie(503, "Tűzijáték", "csaba", 75, 9001), 4);
        events.clear();
        compilations.clear();
        uploads.clear();
        requests.clear();
        lostSounds.clear();
        requireLogin = false;
        loggedIn = false;
        chunked = false;
    }

    public void addMovie(Movie movie, int soundSize) {
        movies.put(movie.scId, movie);
        sounds.put(movie.soundId, bytes((int) movie.soundId, soundSize));
    }

    public static byte[] image(String version, int size) {
        byte[] image = bytes(version.hashCode(), size);
        Arrays.fill(image, 0, 12, (byte) 0);
        System.arraycopy(version.getBytes(StandardCharsets.US_ASCII), 0, image, 0, version.length());
        return image;
    }

    private static byte[] bytes(int seed, int size) {
        byte[] b = new byte[size];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.merge(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8), (a, b) -> a + "|" + b);
            }
        }
        return map;
    }

    private static String query(Map<String, ?> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> post = form(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                requests.add(host + path + (query.isEmpty() ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            }
            if (host.equals("radio.glasses-streams.example")) {
                radio(exchange, path);
                return;
            }
            byte[] reply = answer(host, path, query, post, body);
            if (reply == null) {
                send(exchange, requireLogin && !loggedIn ? 403 : 404, new byte[0]);
            } else {
                send(exchange, 200, reply);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private synchronized byte[] answer(String host, String path, Map<String, String> query, Map<String, String> post, byte[] body) {
        if (path.equals("/szemuveg/v1/api/user/login")) {
            loggedIn = userName.equals(post.get("username")) && password.equals(post.get("password"));
            return loggedIn ? "ok".getBytes() : null;
        }
        if (requireLogin && !loggedIn) {
            return null;
        }
        String hw = post.get("hardwareMajor") + "." + post.get("hardwareMinor");
        switch (path) {
            case "/szemuveg/v1/native/get_last_fw_version": {
                byte[] image = firmware.get(hw);
                if (image == null) {
                    return "error=1".getBytes();
                }
                String version = new String(image, 0, 12, StandardCharsets.US_ASCII).split("\0")[0];
                return ("error=0&version=" + version + "&size=" + image.length).getBytes();
            }
            case "/szemuveg/v1/native/get_last_fw":
                return firmware.get(hw);
            case "/szemuveg/v1/native/get_background_data": {
                long time = Long.parseLong(post.get("time"));
                for (Event event : events) {
                    if (event.startTime > time) {
                        Map<String, Object> reply = new LinkedHashMap<>();
                        reply.put("background_event_type", event.type);
                        reply.put("content_id", event.contentId);
                        if (event.message != null) reply.put("notification", event.message);
                        if (event.path != null) reply.put("path", event.path);
                        reply.put("start_time", event.startTime);
                        return query(reply).getBytes();
                    }
                }
                return new byte[0];
            }
            case "/szemuveg/v1/native/download_humet_compilation":
                return compilation(post);
            case "/szemuveg/v1/":
                return api(query, post, body);
        }
        if (path.startsWith("/szemuveg/v1/native/download_sound/")) {
            long id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
            return lostSounds.contains(id) ? null : sounds.get(id);
        }
        return null;
    }

    /** Five metadata records in the layout the glasses read back; slot ids of 0 stay empty. */
    private byte[] records(long[] scIds) {
        GlassesDevice layout = new GlassesDevice();
        for (int i = 0; i < 5; i++) {
            Movie movie = movies.get(scIds[i]);
            if (movie == null) {
                layout.setRecord(i, 0, 0, 0, 0, "", "");
            } else {
                layout.setRecord(i, movie.scId, 1, 1700000000L + movie.scId, movie.length, movie.title, movie.user);
            }
        }
        return layout.records;
    }

    private byte[] compilation(Map<String, String> post) {
        String[] scIds = post.get("scIds").split("\\|");
        String[] merge = post.get("mergeData").split("\\|");
        long[] previous = compilations.getOrDefault(post.get("deviceId"), new long[5]);
        long[] slots = new long[5];
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", 0);
        int sound = 0;
        for (int i = 0; i < 5; i++) {
            long id = Long.parseLong(scIds[i]);
            slots[i] = merge[i].equals("3") ? previous[i] : merge[i].equals("2") ? 0 : id;
            if (merge[i].equals("1")) {
                Movie movie = movies.get(id);
                if (movie == null) {
                    return "error=2".getBytes();
                }
                reply.put("soundIds[" + sound + "]", movie.soundId);
                if (sounds.containsKey(movie.soundId)) {
                    reply.put("soundSizes[" + sound + "]", sounds.get(movie.soundId).length);
                }
                sound++;
            }
        }
        compilations.put(post.get("deviceId"), slots);
        uploads.put("usageData", Base64.getDecoder().decode(post.get("usageData")));
        uploads.put("sensorData", Base64.getDecoder().decode(post.get("sensorData")));
        reply.put("compilationData", Base64.getEncoder().encodeToString(records(slots)));
        return query(reply).getBytes();
    }

    private byte[] api(Map<String, String> query, Map<String, String> post, byte[] body) {
        String q = String.valueOf(query.get("q"));
        switch (q) {
            case "uploadUsageData":
            case "uploadSensorData":
                uploads.put(q, body);
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1234).array();
            case "downloadCompilation":
            case "getCompilationSoundIds": {
                String[] ids = post.getOrDefault("scIds[]", "").split("\\|");
                long[] slots = new long[5];
                ByteBuffer soundIds = ByteBuffer.allocate(8 * ids.length).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < ids.length && i < 5; i++) {
                    Movie movie = movies.get(Long.parseLong(ids[i]));
                    if (movie == null) {
                        return null;
                    }
                    slots[i] = movie.scId;
                    soundIds.putInt((int) movie.soundId).putInt(sounds.get(movie.soundId).length);
                }
                return q.equals("downloadCompilation") ? records(slots) : soundIds.array();
            }
            case "downloadSound":
                return sounds.get(Long.parseLong(query.get("soundId")));
        }
        return null;
    }

    /** A radio: paced bytes, 8 KiB every 100 ms, for at most 10 s. */
    private void radio(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/egyes.mp3") && !path.equals("/kettes.mp3")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[8192];
        Arrays.fill(chunk, (byte) path.charAt(1));
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 100; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away
        }
    }
}
