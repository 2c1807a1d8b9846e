// Local stub HTTP server for tests. Stands in for the device portal (/api/device/...), the IPTV
// provider API (/provider/...) and the update feed (/downloads/...). All answers are computed from
// the data files in the directory named by system property "stub.data" (default "stubs/data").
// Streams (live, movie, series, timeshift) are a generated audio tone, a short PCM WAV, standing in for video.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final DateTimeFormatter SERVER_TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC);
    // 3 s of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file: media that the player plays with no decoder.
    private static final byte[] TONE = tone(440, 8000, 3);

    private record Res(int code, String type, byte[] body) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> devices = new ConcurrentHashMap<>(); // id -> token
    private final Queue<String> log = new ConcurrentLinkedQueue<>();
    private final Map<String, Object> overrides = Collections.synchronizedMap(new LinkedHashMap<>());
    private final SecureRandom rnd = new SecureRandom();
    private final java.util.Set<String> offline = ConcurrentHashMap.newKeySet(); // stream ids the provider refuses
    private volatile boolean betaSet;
    private volatile Integer beta;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public int requests(String pathPrefix) {
        int n = 0;
        for (String p : log) if (p.startsWith(pathPrefix)) n++;
        return n;
    }

    /** Overrides one field of the /downloads/update.json answer (e.g. "sha256", "mandatory", "versionCode"). */
    public void setUpdateOverride(String key, Object value) { overrides.put(key, value); }

    /** Drops update overrides, offline streams and any setBeta() choice (beta.json decides again). */
    public void clearOverrides() { overrides.clear(); offline.clear(); betaSet = false; beta = null; }

    /** The provider answers this stream id (live, film, episode, recording) with 404 until clearOverrides(). */
    public void setOffline(String streamId) { offline.add(streamId); }

    /** Switches an in-memory beta with this versionCode on; null = no beta (ignores beta.json). */
    public void setBeta(Integer versionCode) { beta = versionCode; betaSet = true; }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        log.add(path);
        Res r;
        try {
            r = route(x, x.getRequestURI().getRawPath());
        } catch (IllegalArgumentException e) {
            r = status(400);
        } catch (Exception e) {
            e.printStackTrace();
            r = status(500);
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head) x.getResponseBody().write(r.body);
        x.close();
    }

    private Res route(HttpExchange x, String raw) throws Exception {
        String[] s = raw.split("/");
        String[] p = new String[Math.max(0, s.length - 1)];
        for (int k = 0; k < p.length; k++) p[k] = URLDecoder.decode(s[k + 1].replace("+", "%2B"), UTF_8);
        if (p.length >= 3 && p[0].equals("api") && p[1].equals("device")) return device(x, p);
        if (p.length >= 2 && p[0].equals("provider")) return provider(p, query(x.getRequestURI().getRawQuery()));
        if (p.length == 2 && p[0].equals("downloads")) {
            if (p[1].equals("update.json")) return json(update());
            if (p[1].equals("release-" + update().get("versionCode") + ".apk")) return apk();
        }
        return status(404);
    }

    // ---- device portal ----

    private Res device(HttpExchange x, String[] p) throws Exception {
        if (p[2].equals("register") && p.length == 3) {
            if (!x.getRequestMethod().equals("POST")) return status(405);
            if (!(Json.parse(new String(x.getRequestBody().readAllBytes(), UTF_8)) instanceof Map)) return status(400);
            byte[] t = new byte[16];
            rnd.nextBytes(t);
            String id = UUID.randomUUID().toString(), token = HexFormat.of().formatHex(t);
            devices.put(id, token);
            return json(map("id", id, "token", token));
        }
        if (p.length < 4) return status(404);
        String token = devices.get(p[3]);
        if (token == null) return status(404);
        if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) return status(401);
        if (p[2].equals("config") && p.length == 4) return json(config());
        if (p[2].equals("beta")) {
            Map<String, Object> b = beta(p[3]);
            if (b == null) return status(404);
            if (p.length == 4) return json(b);
            if (p.length == 6 && p[4].equals("apk") && p[5].equals(String.valueOf(b.get("versionCode")))) return apk();
        }
        return status(404);
    }

    private Map<String, Object> config() throws IOException {
        Map<String, Object> prov = load("provider.json");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pl : objs(load("portal.json").get("playlists"))) {
            Map<String, Object> acc = null;
            for (Map<String, Object> a : objs(prov.get("accounts"))) if (a.get("username").equals(pl.get("username"))) acc = a;
            if (acc == null) throw new IllegalStateException("no provider account " + pl.get("username"));
            out.add(map("id", pl.get("id"), "name", pl.get("name"), "legacy", false, "profile", map("type", "api",
                "server", baseUrl() + "/provider", "username", acc.get("username"), "password", acc.get("password"))));
        }
        return map("playlists", out, "active", out.isEmpty() ? null : ((Map<?, ?>) out.get(0)).get("id"));
    }

    // ---- provider API ----

    private Res provider(String[] p, Map<String, String> q) throws Exception {
        if (p[1].equals("logo") && p.length == 3 && p[2].endsWith(".png")) return png(p[2]);
        Map<String, Object> prov = load("provider.json");
        boolean api = p[1].equals("api");
        if (!api && p.length < 5) return status(404);
        Map<String, Object> acc = account(prov, api ? q.get("username") : p[2], api ? q.get("password") : p[3]);
        if (acc == null) return status(401);
        if (api) {
            if (p.length == 3 && p[2].equals("catalog")) return json(catalog(acc));
            if (p.length == 4 && p[2].equals("series")) {
                Map<String, Object> show = find(acc.get("series"), "series_id", p[3]);
                if (show == null) return status(404);
                List<Object> eps = new ArrayList<>();
                for (Map<String, Object> e : objs(show.get("episodes")))
                    eps.add(map("id", e.get("id"), "name", e.get("name"), "season", e.get("season"), "episode", e.get("episode"),
                        "url", stream(acc, "series", e.get("id") + ".mp4"), "poster", logo(e.get("id"))));
                return json(map("episodes", eps));
            }
            if (p.length == 4 && p[2].equals("epg")) return json(map("programmes", epg(prov, p[3])));
            return status(404);
        }
        // /provider/{live|movie|series}/<user>/<pass>/<id>.<ext>, /provider/timeshift/<user>/<pass>/<min>/<start>/<id>.ts
        String last = p[p.length - 1], id = last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
        boolean ok = switch (p[1]) {
            case "live" -> p.length == 5 && find(acc.get("live"), "stream_id", id) != null;
            case "movie" -> p.length == 5 && find(acc.get("films"), "stream_id", id) != null;
            case "series" -> p.length == 5 && objs(acc.get("series")).stream().anyMatch(sh -> find(sh.get("episodes"), "id", id) != null);
            case "timeshift" -> p.length == 7 && timeshiftOk(find(acc.get("live"), "stream_id", id), p[4], p[5]);
            default -> false;
        };
        if (!ok || offline.contains(id)) return status(404);
        return new Res(200, "audio/wav", TONE);
    }

    private static byte[] tone(int hz, int rate, int seconds) {
        int n = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(UTF_8)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) Math.round(8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    // Valid when the channel has an archive and the start lies within its archive_days and not in the future.
    private static boolean timeshiftOk(Map<String, Object> ch, String minutes, String start) {
        if (ch == null || !minutes.matches("[1-9][0-9]{0,4}")) return false;
        long t;
        try { t = LocalDateTime.parse(start, SERVER_TIME).toEpochSecond(ZoneOffset.UTC); } catch (RuntimeException e) { return false; }
        long now = System.currentTimeMillis() / 1000, days = num(ch.get("archive_days"));
        return days > 0 && t <= now && t >= now - days * 86400 - 3600;
    }

    private Map<String, Object> account(Map<String, Object> prov, String user, String pass) {
        for (Map<String, Object> a : objs(prov.get("accounts")))
            if (a.get("username").equals(user) && a.get("password").equals(pass)) return a;
        return null;
    }

    private Map<String, Object> catalog(Map<String, Object> acc) {
        List<Object> live = new ArrayList<>(), films = new ArrayList<>(), series = new ArrayList<>();
        for (Map<String, Object> c : objs(acc.get("live"))) {
            Map<String, Object> m = map("num", c.get("num"), "name", c.get("name"), "stream_id", c.get("stream_id"),
                "group", c.get("group"), "logo", logo(c.get("stream_id")));
            if (c.get("epg_id") != null) m.put("epg_id", c.get("epg_id"));
            m.put("archive_days", num(c.get("archive_days")));
            m.put("url", stream(acc, "live", c.get("stream_id") + ".ts"));
            live.add(m);
        }
        for (Map<String, Object> f : objs(acc.get("films")))
            films.add(map("name", f.get("name"), "stream_id", f.get("stream_id"), "group", f.get("group"),
                "poster", logo(f.get("stream_id")), "added", num(f.get("added")), "url", stream(acc, "movie", f.get("stream_id") + ".mp4")));
        for (Map<String, Object> s : objs(acc.get("series")))
            series.add(map("name", s.get("name"), "series_id", s.get("series_id"), "group", s.get("group"), "poster", logo(s.get("series_id"))));
        return map("live", live, "films", films, "series", series);
    }

    // 60-minute programmes from 7 days before the current hour to 1 day after; the title is chosen by absolute hour.
    private static List<Object> epg(Map<String, Object> prov, String id) {
        List<Object> out = new ArrayList<>();
        Object t = prov.get("epg") instanceof Map<?, ?> m ? m.get(id) : null;
        if (!(t instanceof List<?> titles) || titles.isEmpty()) return out;
        long h = System.currentTimeMillis() / 3_600_000L;
        for (long k = h - 7 * 24; k < h + 24; k++) {
            long s = k * 3600;
            out.add(map("start", s, "end", s + 3600, "title", titles.get((int) Math.floorMod(k, (long) titles.size())),
                "server_start", SERVER_TIME.format(Instant.ofEpochSecond(s))));
        }
        return out;
    }

    private String logo(Object id) { return baseUrl() + "/provider/logo/" + id + ".png"; }

    private String stream(Map<String, Object> acc, String kind, String file) {
        return baseUrl() + "/provider/" + kind + "/" + enc(acc.get("username")) + "/" + enc(acc.get("password")) + "/" + file;
    }

    // Solid colour from the id's hash with a darker rectangle inside.
    private static Res png(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
        g.setColor(c);
        g.fillRect(0, 0, 96, 64);
        g.setColor(c.darker());
        g.fillRect(24, 16, 48, 32);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return new Res(200, "image/png", o.toByteArray());
    }

    // ---- update feed ----

    private Map<String, Object> update() throws Exception {
        Map<String, Object> u = load("update.json");
        synchronized (overrides) { u.putAll(overrides); }
        u.putIfAbsent("url", baseUrl() + "/downloads/release-" + u.get("versionCode") + ".apk");
        u.putIfAbsent("sha256", sha256(apkBytes()));
        return u;
    }

    private Map<String, Object> beta(String id) throws Exception {
        Map<String, Object> b;
        if (betaSet) {
            Integer code = beta;
            if (code == null) return null;
            b = map("versionCode", code, "versionName", "beta-" + code, "notes", "Beta verzija", "mandatory", false);
        } else {
            if (!Files.exists(dataDir().resolve("beta.json"))) return null;
            b = load("beta.json");
        }
        b.put("url", baseUrl() + "/api/device/beta/" + id + "/apk/" + b.get("versionCode"));
        b.putIfAbsent("sha256", sha256(apkBytes()));
        return b;
    }

    private static byte[] apkBytes() throws IOException {
        Path f = Path.of(System.getProperty("stub.apk", "target/stub-apk/release-23.apk"));
        return Files.exists(f) ? Files.readAllBytes(f) : new byte[0];
    }

    private static Res apk() throws IOException { return new Res(200, "application/vnd.android.package-archive", apkBytes()); }

    private static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    // ---- helpers ----

    private static Path dataDir() { return Path.of(System.getProperty("stub.data", "stubs/data")); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(String name) throws IOException {
        return (Map<String, Object>) Json.parse(Files.readString(dataDir().resolve(name), UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objs(Object o) {
        return o instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
    }

    private static Map<String, Object> find(Object list, String key, String id) {
        for (Map<String, Object> m : objs(list)) if (String.valueOf(m.get(key)).equals(id)) return m;
        return null;
    }

    private static long num(Object o) { return o instanceof Number n ? n.longValue() : 0; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
        return q;
    }

    private static String enc(Object s) { return URLEncoder.encode(String.valueOf(s), UTF_8).replace("+", "%20"); }

    private static Res json(Object o) { return new Res(200, "application/json; charset=utf-8", Json.write(o).getBytes(UTF_8)); }

    private static Res status(int code) { return new Res(code, "text/plain; charset=utf-8", ("HTTP " + code).getBytes(UTF_8)); }
}
