// Stand-in for the HTTP addon servers and IPTV providers the app talks to; none can be reached here.
// Serves addons computed from stubs/data/addons.txt, and Xtream-style IPTV providers, a plain M3U playlist
// with its XMLTV guide and playable stand-in media computed from stubs/data/iptv.txt and the current time.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class StubServer {
    private static final int PAGE_SIZE = 3;
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Set<String> PLAYABLE = Set.of("mp4", "ts", "mkv"); // no .m3u8: a WAV cannot be an HLS playlist
    private static final byte[] WAV = wav(0.5);
    private static final byte[] LONG_WAV = wav(20); // /media/…/long.mp4: long enough to leave and resume
    private static final byte[] TRACKS_MKV = tracksMkv(); // /media/…/tracks.mkv: the tone in two audio languages
    private static final Object NULL = new Object(); // a JSON null that obj() keeps
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);

    record Addon(String path, String id, String name, String version, List<String> resources, List<String> types,
                 List<String> idPrefixes, String logo, String description, List<Catalog> catalogs, List<Stream> streams) {}
    record Catalog(String type, String id, String name, List<String> genres, boolean genreRequired, List<String> extras) {}
    record Title(String type, String id, String name, List<String> genres, String year, String rating, String runtime,
                 List<String> director, List<String> cast, List<String> seasons, String description) {}
    record Stream(List<String> types, String name, String title, String url, String headers, String subtitle) {}
    record Provider(String path, boolean playerApi, String timezone) {}
    record Account(String user, String password, String status, Period expiry, String maxConnections, List<String> formats) {}
    record Category(String kind, String id, String name) {}
    record Channel(int id, int num, String name, String category, String epg, String logo, int archiveDays) {}
    record Movie(int id, String name, String category, String year, String rating, int minutes, String container, String plot) {}
    record Series(int id, String name, String category, String year, String rating, int minutes, List<String> seasons,
                  String container, String plot) {}
    record Response(int status, String type, byte[] body) {
        Response(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    private final Map<String, Addon> addons = new LinkedHashMap<>();
    private final List<Title> titles = new ArrayList<>();
    private final Map<String, Provider> providers = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<Movie> movies = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    /**
     * Every stream, film and series reports this one "added" time, taken when the server started,
     * so no item is newer than another.
     */
    private final String added = String.valueOf(Instant.now().getEpochSecond()); // everything was "added" at start
    private final HttpServer server;
    private final ExecutorService pool;

    private StubServer(int port, Path dataDir) throws IOException {
        loadAddons(dataDir.resolve("addons.txt"));
        loadIptv(dataDir.resolve("iptv.txt"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Daemon workers so a test JVM never hangs on them; parallel requests must not queue behind each other.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port, Path dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Stub server at " + s.baseUrl());
        for (Addon a : s.addons.values())
            System.out.println("  " + a.name() + ": " + s.baseUrl() + "/" + a.path() + "  (" + s.baseUrl() + "/" + a.path() + "/manifest.json)");
        for (Provider p : s.providers.values())
            System.out.println("  IPTV server on host " + p.path() + (p.playerApi() ? "" : "  (player_api.php fails)"));
        System.out.println("  Logins: " + s.accounts.stream().map(a -> a.user() + "/" + a.password() + " " + a.status() + " " + a.expiry())
                .collect(Collectors.joining(", ")));
        System.out.println("  Playlist: " + s.baseUrl() + "/playlist.m3u  Guide: " + s.baseUrl() + "/epg.xml");
        Thread.currentThread().join(); // serve until killed
    }

    // ---- data files ----

    // Calls each with the fields of every record line, after checking its type and field count.
    private static void read(Path file, Map<String, Integer> fieldCounts, Consumer<String[]> each) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = Arrays.stream(line.split("\\|", -1)).map(String::strip).toArray(String[]::new);
            Integer want = fieldCounts.get(f[0]);
            if (want == null) throw new IllegalArgumentException(file + ":" + n + ": unknown record '" + f[0] + "'");
            if (f.length != want)
                throw new IllegalArgumentException(file + ":" + n + ": " + f[0] + " needs " + want + " fields, got " + f.length);
            try {
                each.accept(f);
            } catch (RuntimeException e) { // bad numbers, unknown references: say where
                throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
    }

    private void loadAddons(Path file) throws IOException {
        read(file, Map.of("addon", 10, "catalog", 8, "stream", 8, "title", 12), f -> {
            if (!f[0].equals("title") && !f[0].equals("addon") && !addons.containsKey(f[1]))
                throw new IllegalArgumentException("unknown addon '" + f[1] + "'");
            switch (f[0]) {
                case "addon" -> addons.put(f[1], new Addon(f[1], f[2], f[3], f[4], list(f[5]), list(f[6]), list(f[7]),
                        opt(f[8]), f[9], new ArrayList<>(), new ArrayList<>()));
                case "catalog" -> addons.get(f[1]).catalogs().add(
                        new Catalog(f[2], f[3], f[4], list(f[5]), f[6].equals("required"), list(f[7])));
                case "stream" -> addons.get(f[1]).streams().add(
                        new Stream(list(f[2]), f[3], f[4], f[5], opt(f[6]), opt(f[7])));
                default -> titles.add(new Title(f[1], f[2], f[3], list(f[4]), opt(f[5]), opt(f[6]), opt(f[7]),
                        list(f[8]), list(f[9]), list(f[10]), f[11]));
            }
        });
    }

    private void loadIptv(Path file) throws IOException {
        read(file, Map.of("provider", 4, "account", 7, "category", 4, "channel", 8, "movie", 9, "series", 10), f -> {
            switch (f[0]) {
                case "provider" -> {
                    if (addons.containsKey(f[1])) throw new IllegalArgumentException("path '" + f[1] + "' is an addon's");
                    providers.put(f[1], new Provider(f[1], f[2].equals("yes"), ZoneId.of(f[3]).getId()));
                }
                case "account" -> accounts.add(new Account(f[1], f[2], f[3], Period.parse(f[4]), f[5], list(f[6])));
                case "category" -> categories.add(new Category(f[1], f[2], f[3]));
                case "channel" -> channels.add(new Channel(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], opt(f[5]),
                        opt(f[6]), opt(f[7]) == null ? 0 : Integer.parseInt(f[7])));
                case "movie" -> movies.add(new Movie(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], Integer.parseInt(f[6]), f[7], f[8]));
                default -> {
                    Series s = new Series(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], Integer.parseInt(f[6]), list(f[7]), f[8], f[9]);
                    // Each season may hold at most nine episodes, and there may be at most nine
                    // seasons, because episode ids here are built from single decimal digits; a
                    // real Xtream provider sets no such limit, since its episode ids do not encode
                    // the season and episode.
                    if (s.seasons().size() > 9 || s.seasons().stream().anyMatch(e -> Integer.parseInt(e) > 9))
                        throw new IllegalArgumentException("episode ids allow at most 9 seasons of 9 episodes");
                    series.add(s);
                }
            }
        });
    }

    private static String opt(String s) { return s.isEmpty() || s.equals("-") ? null : s; }

    private static List<String> list(String s) {
        return opt(s) == null ? List.of() : Arrays.stream(s.split(",")).map(String::strip).collect(Collectors.toList());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            String[] seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            r = route(seg, ex.getRequestURI().getRawQuery(), base(ex));
        } catch (IllegalArgumentException e) { // bad %-escapes, non-numeric skip
            r = new Response(400, TEXT, "bad request: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            r = new Response(500, TEXT, "stub error: " + e + "\n");
        }
        byte[] body = r.body();
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        boolean head = ex.getRequestMethod().equals("HEAD");
        // HEAD gets the length by hand; -1 means "no body" (0 would mean chunked).
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(r.status(), head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    // Links use the host the client used (e.g. 10.0.2.2 from an emulator), falling back to our own address.
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? baseUrl() : "http://" + host;
    }

    // The one routing point: add further fake services as cases here.
    private Response route(String[] seg, String rawQuery, String base) {
        if (seg.length == 0) return notFound();
        switch (seg[0]) {
            case "broken":
                return new Response(500, TEXT, "stub: simulated addon server failure\n");
            case "notmanifest":
                return seg.length == 2 && seg[1].equals("manifest.json")
                        ? json(List.of("this", "is", "not", "a", "manifest")) : notFound();
            case "playlist.m3u":
                return seg.length == 1 ? m3u(base, base + "/epg.xml", null, "ts", false) : notFound();
            case "epg.xml":
                return seg.length == 1 ? xmltv(base) : notFound();
            case "media":
                return seg.length >= 2 ? mediaFile(seg) : notFound();
            case "live", "free", "movie", "series", "timeshift":
                return play(seg);
            case "player_api.php", "get.php", "xmltv.php": {
                // An Xtream server sits at the root of its host, so the host name picks the provider.
                String host = URI.create(base).getHost();
                Provider p = providers.getOrDefault(host, providers.get("*"));
                return p == null ? notFound() : provider(p, seg, params(rawQuery), base);
            }
            default:
                break;
        }
        Addon a = addons.get(seg[0]);
        if (a == null || seg.length < 2) return notFound();
        if (seg.length == 2 && seg[1].equals("manifest.json")) return json(manifest(a, base));
        String res = seg[1], last = seg[seg.length - 1];
        if (seg.length < 4 || !last.endsWith(".json") || !hasResource(a, res)) return notFound();
        seg[seg.length - 1] = last.substring(0, last.length() - ".json".length());
        String type = dec(seg[2]), id = dec(seg[3]);
        return switch (res + "/" + seg.length) {
            case "catalog/4", "catalog/5" -> catalog(a, type, id, seg.length == 5 ? seg[4] : "", base);
            case "meta/4" -> meta(type, id, base);
            case "stream/4" -> streams(a, type, id, base);
            default -> notFound();
        };
    }

    private static boolean hasResource(Addon a, String res) {
        return a.resources().stream().anyMatch(r -> r.split(":")[0].equals(res));
    }

    // ---- endpoints ----

    private Map<String, Object> manifest(Addon a, String base) {
        List<Object> resources = new ArrayList<>();
        for (String r : a.resources()) {
            String[] p = r.split(":", 2);
            resources.add(p.length == 1 ? p[0] : obj("name", p[0], "types", List.of(p[1].split("\\+"))));
        }
        List<Object> catalogs = new ArrayList<>();
        for (Catalog c : a.catalogs()) {
            List<Object> extra = new ArrayList<>();
            if (!c.genres().isEmpty()) extra.add(obj("name", "genre", "options", c.genres(), "isRequired", c.genreRequired()));
            for (String e : c.extras()) extra.add(obj("name", e));
            catalogs.add(obj("type", c.type(), "id", c.id(), "name", c.name(), "extra", extra));
        }
        return obj("id", a.id(), "name", a.name(), "version", a.version(), "description", a.description(),
                "logo", a.logo() == null ? null : fill(a.logo(), base, a.id(), a.name()), "resources", resources,
                "types", a.types(), "idPrefixes", a.idPrefixes(), "catalogs", catalogs);
    }

    private Response catalog(Addon a, String type, String id, String rawExtra, String base) {
        Catalog c = a.catalogs().stream().filter(x -> x.type().equals(type) && x.id().equals(id)).findFirst().orElse(null);
        if (c == null) return notFound();
        Map<String, String> extra = params(rawExtra);
        String genre = opt(extra.getOrDefault("genre", "")), search = opt(extra.getOrDefault("search", ""));
        if (c.genreRequired() && genre == null) return new Response(400, TEXT, "catalog " + c.id() + " requires a genre\n");
        int skip = Math.max(0, Integer.parseInt(extra.getOrDefault("skip", "0")));
        List<Object> metas = titles.stream()
                .filter(t -> t.type().equals(type))
                .filter(t -> genre == null || t.genres().stream().anyMatch(genre::equalsIgnoreCase))
                .filter(t -> search == null || t.name().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                .skip(skip).limit(PAGE_SIZE)
                .map(t -> obj("id", t.id(), "type", t.type(), "name", t.name(), "poster", media(base, t.id(), "poster.png"),
                        "background", media(base, t.id(), "background.png"), "releaseInfo", t.year(),
                        "imdbRating", t.rating(), "description", t.description()))
                .collect(Collectors.toList());
        return json(obj("metas", metas));
    }

    private Response meta(String type, String id, String base) {
        Title t = find(type, id);
        if (t == null) return json(Collections.singletonMap("meta", null));
        Map<String, Object> m = obj("id", t.id(), "type", t.type(), "name", t.name(), "poster", media(base, t.id(), "poster.png"),
                "background", media(base, t.id(), "background.png"), "logo", media(base, t.id(), "logo.png"),
                "releaseInfo", t.year(), "imdbRating", t.rating(), "description", t.description(), "genres", t.genres(),
                "cast", t.cast(), "director", t.director(), "runtime", t.runtime());
        if (t.type().equals("series")) {
            // One episode a week from January 1st of the release year.
            LocalDate day = LocalDate.of(t.year() == null ? 2000 : Integer.parseInt(t.year()), 1, 1);
            List<Object> videos = new ArrayList<>();
            for (int s = 1; s <= t.seasons().size(); s++) {
                for (int e = 1; e <= Integer.parseInt(t.seasons().get(s - 1)); e++, day = day.plusWeeks(1)) {
                    String vid = t.id() + ":" + s + ":" + e;
                    videos.add(obj("id", vid, "season", s, "episode", e, "title", t.name() + " S" + s + "E" + e,
                            "released", day + "T00:00:00.000Z", "overview", "Episode " + e + " of season " + s + " of " + t.name() + ".",
                            "thumbnail", media(base, vid, "thumb.png")));
                }
            }
            m.put("videos", videos);
        }
        return json(obj("meta", m));
    }

    private Response streams(Addon a, String type, String id, String base) {
        String name = streamName(type, id);
        List<Object> out = new ArrayList<>();
        for (Stream s : name == null ? List.<Stream>of() : a.streams()) {
            if (!s.types().contains("*") && !s.types().contains(type)) continue;
            Map<String, Object> m = obj("name", s.name(), "title", fill(s.title(), base, id, name), "url", fill(s.url(), base, id, name));
            if (s.headers() != null) {
                Map<String, Object> h = new LinkedHashMap<>();
                for (String kv : s.headers().split(";")) h.put(kv.split("=", 2)[0].strip(), kv.split("=", 2)[1].strip());
                m.put("behaviorHints", obj("proxyHeaders", obj("request", h)));
            }
            if (s.subtitle() != null) {
                String[] p = s.subtitle().split("\\s+", 3);
                m.put("subtitles", List.of(obj("id", p[0], "url", fill(p[2], base, id, name), "lang", p[1])));
            }
            out.add(m);
        }
        return json(obj("streams", out));
    }

    // Display name for a stream id: the title's name, "Name S1E2" for an existing episode, null if unknown.
    private String streamName(String type, String id) {
        String[] p = id.split(":");
        Title t = find(type, p[0]);
        if (t == null || p.length == 1) return t == null ? null : t.name();
        if (p.length != 3 || !t.type().equals("series")) return null;
        try {
            int s = Integer.parseInt(p[1]), e = Integer.parseInt(p[2]);
            boolean ok = s >= 1 && s <= t.seasons().size() && e >= 1 && e <= Integer.parseInt(t.seasons().get(s - 1));
            return ok ? t.name() + " S" + s + "E" + e : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private Title find(String type, String id) {
        return titles.stream().filter(t -> t.type().equals(type) && t.id().equals(id)).findFirst().orElse(null);
    }

    // ---- IPTV providers ----

    // The Xtream endpoints of one provider.
    private Response provider(Provider p, String[] seg, Map<String, String> q, String base) {
        if (seg.length != 1) return notFound();
        Account a = account(q.get("username"), q.get("password"));
        String login = "username=" + enc(q.get("username")) + "&password=" + enc(q.get("password"));
        String ext = Set.of("m3u8", "hls").contains(q.getOrDefault("output", "ts")) ? "m3u8" : "ts";
        return switch (seg[0]) {
            case "player_api.php" -> !p.playerApi() ? new Response(500, TEXT, "stub: player_api.php fails on this provider\n")
                    : a == null ? json(obj("user_info", obj("auth", 0))) : playerApi(p, a, q, base);
            case "get.php" -> a == null ? unauthorized()
                    : m3u(base, base + "/xmltv.php?" + login, enc(a.user()) + "/" + enc(a.password()), ext, true);
            case "xmltv.php" -> a == null ? unauthorized() : xmltv(base);
            default -> notFound();
        };
    }

    private Account account(String user, String password) {
        return accounts.stream().filter(a -> a.user().equals(user) && a.password().equals(password)).findFirst().orElse(null);
    }

    // Any valid login gets the actions, expired or banned too: clients check user_info first.
    private Response playerApi(Provider p, Account a, Map<String, String> q, String base) {
        String action = q.getOrDefault("action", ""), cat = opt(q.getOrDefault("category_id", ""));
        return switch (action) {
            case "" -> json(accountInfo(p, a, base));
            case "get_live_categories" -> json(categories("live"));
            case "get_vod_categories" -> json(categories("vod"));
            case "get_series_categories" -> json(categories("series"));
            case "get_live_streams" -> json(channels.stream().filter(c -> cat == null || c.category().equals(cat))
                    .map(c -> obj("num", c.num(), "name", c.name(), "stream_type", "live", "stream_id", c.id(),
                            "stream_icon", logo(c, base), "epg_channel_id", c.epg() == null ? NULL : c.epg(), "added", added,
                            "category_id", c.category(), "custom_sid", "", "tv_archive", c.archiveDays() > 0 ? 1 : 0,
                            "direct_source", "", "tv_archive_duration", c.archiveDays()))
                    .collect(Collectors.toList()));
            case "get_vod_streams" -> {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < movies.size(); i++) {
                    Movie m = movies.get(i);
                    if (cat == null || m.category().equals(cat))
                        out.add(obj("num", i + 1, "name", m.name(), "stream_type", "movie", "stream_id", m.id(),
                                "stream_icon", poster(base, m.id()), "rating", m.rating(), "added", added, "category_id", m.category(),
                                "container_extension", m.container(), "year", m.year(), "releaseDate", m.year() + "-01-01"));
                }
                yield json(out);
            }
            case "get_vod_info" -> {
                Movie m = movies.stream().filter(x -> String.valueOf(x.id()).equals(q.get("vod_id"))).findFirst().orElse(null);
                yield json(m == null ? obj("info", List.of(), "movie_data", List.of()) : obj(
                        "info", obj("name", m.name(), "plot", m.plot(), "genre", categoryName("vod", m.category()),
                                "releasedate", m.year() + "-01-01", "rating", m.rating(), "duration_secs", m.minutes() * 60,
                                "duration", String.format("%02d:%02d:00", m.minutes() / 60, m.minutes() % 60),
                                "movie_image", poster(base, m.id())),
                        "movie_data", obj("stream_id", m.id(), "name", m.name(), "container_extension", m.container(),
                                "category_id", m.category())));
            }
            case "get_series" -> {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < series.size(); i++) {
                    Series s = series.get(i);
                    if (cat == null || s.category().equals(cat))
                        out.add(obj("num", i + 1, "name", s.name(), "series_id", s.id(), "cover", poster(base, s.id()),
                                "plot", s.plot(), "genre", categoryName("series", s.category()), "releaseDate", s.year() + "-01-01",
                                "rating", s.rating(), "category_id", s.category(), "last_modified", added));
                }
                yield json(out);
            }
            case "get_series_info" -> json(seriesInfo(q.get("series_id"), base));
            default -> new Response(400, TEXT, "stub: unknown action '" + action + "'\n");
        };
    }

    private Map<String, Object> accountInfo(Provider p, Account a, String base) {
        Instant now = Instant.now();
        URI u = URI.create(base); // server_info names the address the client used, like the links
        // The expiry is recomputed as now plus the account's period on every request, so exp_date
        // moves forward with each call, unlike a real account whose expiry is a fixed timestamp.
        // is_trial and active_cons are always "0" here, whatever the account and however many
        // streams are playing.
        return obj("user_info", obj("username", a.user(), "password", a.password(), "auth", 1, "status", a.status(),
                        "exp_date", String.valueOf(now.atZone(ZoneOffset.UTC).plus(a.expiry()).toEpochSecond()),
                        "is_trial", "0", "active_cons", "0", "max_connections", a.maxConnections(),
                        "allowed_output_formats", a.formats()),
                "server_info", obj("url", u.getHost(), "port", String.valueOf(u.getPort() < 0 ? 80 : u.getPort()),
                        "server_protocol", "http", "timezone", p.timezone(), "timestamp_now", now.getEpochSecond(),
                        "time_now", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(now.atZone(ZoneId.of(p.timezone())))));
    }

    private List<Object> categories(String kind) {
        return categories.stream().filter(c -> c.kind().equals(kind))
                .map(c -> obj("category_id", c.id(), "category_name", c.name(), "parent_id", 0)).collect(Collectors.toList());
    }

    private String categoryName(String kind, String id) {
        return categories.stream().filter(c -> c.kind().equals(kind) && c.id().equals(id)).map(Category::name).findFirst().orElse("");
    }

    private Map<String, Object> seriesInfo(String id, String base) {
        Series s = series.stream().filter(x -> String.valueOf(x.id()).equals(id)).findFirst().orElse(null);
        if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (int n = 1; n <= s.seasons().size(); n++) {
            int count = Integer.parseInt(s.seasons().get(n - 1));
            seasons.add(obj("season_number", n, "name", "Season " + n, "episode_count", count));
            List<Object> list = new ArrayList<>();
            for (int e = 1; e <= count; e++) {
                // Episode ids are computed as series id times 100, plus season times 10, plus
                // episode; series 7 season 2 episode 3 gives 723, and isEpisode reverses this. A
                // real provider gives episodes independent ids, so a client must not rely on this
                // pattern.
                int eid = s.id() * 100 + n * 10 + e;
                list.add(obj("id", String.valueOf(eid), "episode_num", e, "title", s.name() + " S" + n + "E" + e,
                        "container_extension", s.container(), "season", n, "info", obj("duration_secs", s.minutes() * 60,
                                "plot", "Episode " + e + " of season " + n + " of " + s.name() + ".",
                                "movie_image", media(base, "thumb", eid + ".png"))));
            }
            episodes.put(String.valueOf(n), list);
        }
        return obj("seasons", seasons, "info", obj("name", s.name(), "cover", poster(base, s.id()), "plot", s.plot(),
                "genre", categoryName("series", s.category()), "releaseDate", s.year() + "-01-01", "rating", s.rating()), "episodes", episodes);
    }

    // Live channels (and for get.php the movies) as M3U; creds "U/W" for a provider login, null for the free playlist.
    private Response m3u(String base, String epgUrl, String creds, String ext, boolean withMovies) {
        String live = creds == null ? base + "/free/" : base + "/live/" + creds + "/";
        String archive = creds == null ? base + "/free/" : base + "/timeshift/" + creds + "/";
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + epgUrl + "\"\n");
        for (Channel c : channels) {
            sb.append("#EXTINF:-1").append(c.epg() == null ? "" : " tvg-id=\"" + c.epg() + "\"").append(" tvg-name=\"").append(c.name())
                    .append("\" tvg-logo=\"").append(logo(c, base)).append("\" tvg-chno=\"").append(c.num())
                    .append("\" group-title=\"").append(categoryName("live", c.category())).append('"');
            if (c.archiveDays() > 0)
                sb.append(" catchup=\"default\" catchup-days=\"").append(c.archiveDays()).append("\" catchup-source=\"")
                        .append(archive).append("{duration}/{Y}-{m}-{d}:{H}-{M}/").append(c.id()).append(".ts\"");
            sb.append(',').append(c.name()).append('\n').append(live).append(c.id()).append('.').append(ext).append('\n');
        }
        for (Movie m : withMovies ? movies : List.<Movie>of())
            sb.append("#EXTINF:-1 tvg-name=\"").append(m.name()).append("\" tvg-logo=\"").append(poster(base, m.id()))
                    .append("\" group-title=\"").append(categoryName("vod", m.category())).append("\",").append(m.name()).append('\n')
                    .append(base).append("/movie/").append(creds).append('/').append(m.id()).append('.').append(m.container()).append('\n');
        return new Response(200, "audio/x-mpegurl", sb.toString());
    }

    // Half-hour programmes on UTC half-hours from 6 h ago to 24 h ahead; a test can derive each title from its start.
    private Response xmltv(String base) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n");
        List<Channel> guided = channels.stream().filter(c -> c.epg() != null).collect(Collectors.toList());
        for (Channel c : guided)
            sb.append("  <channel id=\"").append(xml(c.epg())).append("\"><display-name>").append(xml(c.name())).append("</display-name>")
                    .append(c.logo() == null ? "" : "<icon src=\"" + xml(logo(c, base)) + "\"/>").append("</channel>\n");
        long now = Instant.now().getEpochSecond(), first = Math.floorDiv(now - 6 * 3600, 1800) * 1800;
        for (Channel c : guided) {
            // The guide is generated fresh on each request from the current time and the channel
            // list. Every guided channel gets the same grid of thirty-minute slots, and each title
            // is only the channel name and start time, not the listings a real guide carries.
            for (long t = first; t < now + 24 * 3600; t += 1800) {
                Instant start = Instant.ofEpochSecond(t), stop = start.plusSeconds(1800);
                String at = HOUR_MINUTE.format(start);
                sb.append("  <programme start=\"").append(XMLTV_TIME.format(start)).append(" +0000\" stop=\"").append(XMLTV_TIME.format(stop))
                        .append(" +0000\" channel=\"").append(xml(c.epg())).append("\"><title>").append(xml(c.name() + " at " + at))
                        .append("</title><desc>").append(xml("Programme on " + c.name() + " starting " + at + " UTC"))
                        .append("</desc><category>").append(xml(categoryName("live", c.category()))).append("</category></programme>\n");
            }
        }
        return new Response(200, "application/xml", sb.append("</tv>\n").toString());
    }

    // ---- media: every stream plays the same short tone ----

    // /live|movie|series/U/W/<id>.<ext>, /timeshift/U/W/<duration>/<start>/<id>.<ext>, /free/<id>.<ext>, /free/<duration>/<start>/<id>.<ext>
    private Response play(String[] seg) {
        String file = seg[seg.length - 1];
        int dot = file.lastIndexOf('.');
        if (dot < 0 || !PLAYABLE.contains(file.substring(dot + 1))) return notFound();
        String id = file.substring(0, dot);
        Boolean known = switch (seg[0] + "/" + seg.length) { // null: not a stream path at all
            case "free/2", "live/4" -> channels.stream().anyMatch(c -> String.valueOf(c.id()).equals(id));
            // For archive paths only the channel id and its archive flag are checked. The duration
            // and start segments are never read, so any window, past or future, returns the same
            // tone, where a real catch-up server serves the requested part of the recording.
            case "free/4", "timeshift/6" -> channels.stream().anyMatch(c -> String.valueOf(c.id()).equals(id) && c.archiveDays() > 0);
            case "movie/4" -> movies.stream().anyMatch(m -> String.valueOf(m.id()).equals(id));
            case "series/4" -> isEpisode(id);
            default -> null;
        };
        if (known == null) return notFound();
        // Only the user name and password are checked here. The account's status, expiry and
        // max_connections are not, so an expired or banned login still gets the stream, unlike a
        // real provider.
        if (!seg[0].equals("free") && account(dec(seg[1]), dec(seg[2])) == null) return unauthorized();
        // A live channel answers with the same half-second WAV body and then ends, rather than
        // streaming continuously as a real live channel does. The reply is audio/wav whatever
        // extension was asked for.
        return known ? new Response(200, "audio/wav", WAV) : notFound();
    }

    // Episode ids are series_id*100 + season*10 + episode.
    private boolean isEpisode(String id) {
        if (!id.matches("\\d{3,9}")) return false;
        int n = Integer.parseInt(id), season = n / 10 % 10, episode = n % 10;
        return series.stream().anyMatch(s -> s.id() == n / 100 && season >= 1 && season <= s.seasons().size()
                && episode >= 1 && episode <= Integer.parseInt(s.seasons().get(season - 1)));
    }

    // The addons' /media/... links: artwork, subtitles and streams, whatever the id.
    private Response mediaFile(String[] seg) {
        String file = seg[seg.length - 1], ext = file.substring(file.lastIndexOf('.') + 1);
        if (ext.equals("png")) return new Response(200, "image/png", png(String.join("/", seg)));
        if (ext.equals("srt")) return new Response(200, "application/x-subrip; charset=utf-8", "1\n00:00:00,000 --> 00:00:00,250\n"
                + "Stub subtitle for " + dec(seg[seg.length - 2]) + "\n\n2\n00:00:00,250 --> 00:00:00,500\n" + dec(file) + " ends\n");
        if (file.equals("tracks.mkv")) return new Response(200, "video/x-matroska", TRACKS_MKV);
        return PLAYABLE.contains(ext) ? new Response(200, "audio/wav", file.startsWith("long.") ? LONG_WAV : WAV) : notFound();
    }

    // The WAV's tone as a Matroska file with two 16-bit PCM audio tracks, English and German, so a
    // player has tracks to choose between. Elements are written with 8-byte sizes, which Matroska allows.
    private static byte[] tracksMkv() {
        byte[] pcm = Arrays.copyOfRange(WAV, 44, WAV.length);
        ByteArrayOutputStream tracks = new ByteArrayOutputStream(), cluster = new ByteArrayOutputStream();
        cluster.writeBytes(ebml(0xE7, uint(0))); // cluster timecode
        String[][] languages = {{"eng", "English"}, {"ger", "Deutsch"}};
        for (int n = 1; n <= languages.length; n++) {
            byte[] audio = ebml(0xE1, concat(ebml(0xB5, ByteBuffer.allocate(4).putFloat(8000).array()), ebml(0x9F, uint(1)), ebml(0x6264, uint(16))));
            tracks.writeBytes(ebml(0xAE, concat(ebml(0xD7, uint(n)), ebml(0x73C5, uint(n)), ebml(0x83, uint(2)),
                    ebml(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)), ebml(0x22B59C, languages[n - 1][0].getBytes(StandardCharsets.US_ASCII)),
                    ebml(0x536E, languages[n - 1][1].getBytes(StandardCharsets.UTF_8)), audio)));
            // A SimpleBlock: track number, timecode 0 and the keyframe flag, then the samples.
            cluster.writeBytes(ebml(0xA3, concat(new byte[]{(byte) (0x80 | n), 0, 0, (byte) 0x80}, pcm)));
        }
        byte[] info = ebml(0x1549A966, concat(ebml(0x2AD7B1, uint(1_000_000)), ebml(0x4489, ByteBuffer.allocate(4).putFloat(500).array())));
        byte[] header = ebml(0x1A45DFA3, concat(ebml(0x4286, uint(1)), ebml(0x42F7, uint(1)), ebml(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)),
                ebml(0x4287, uint(4)), ebml(0x4285, uint(2))));
        return concat(header, ebml(0x18538067, concat(info, ebml(0x1654AE6B, tracks.toByteArray()), ebml(0x1F43B675, cluster.toByteArray()))));
    }

    // An EBML element: its id's own bytes, the body's size as an 8-byte vint, the body.
    private static byte[] ebml(int id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(12 + body.length);
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) b.put((byte) (id >>> shift));
        b.putLong(0x0100000000000000L | body.length).put(body);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] uint(long value) {
        return value < 256 ? new byte[]{(byte) value} : ByteBuffer.allocate(4).putInt((int) value).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    // A 440 Hz tone as 8 kHz 16-bit mono PCM WAV: tiny, and every player decodes it.
    private static byte[] wav(double seconds) {
        int rate = 8000, samples = (int) (rate * seconds), size = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    // A 1x1 PNG whose colour comes from the path, so different pictures differ.
    private static byte[] png(String key) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, key.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) { // in memory: no temp files
            ImageIO.write(img, "png", ios);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    private static String fill(String template, String base, String id, String name) {
        return template.replace("{base}", base).replace("{id}", id.replace(':', '_')).replace("{name}", name);
    }

    private static String media(String base, String id, String file) {
        return base + "/media/" + id.replace(':', '_') + "/" + file;
    }

    private static String logo(Channel c, String base) {
        return c.logo() == null ? "" : fill(c.logo(), base, String.valueOf(c.id()), c.name());
    }

    private static String poster(String base, int id) { return media(base, "poster", id + ".png"); }

    // key=value pairs joined by '&', as in a query string or a catalog's extra segment.
    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            if (!kv.isEmpty()) m.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
        }
        return m;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Response notFound() { return new Response(404, TEXT, "not found\n"); }

    private static Response unauthorized() { return new Response(401, TEXT, ""); }

    private static Response json(Object v) { return new Response(200, JSON, toJson(v)); }

    // Ordered JSON object; null values are left out so optional fields simply disappear (NULL writes null).
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String toJson(Object v) {
        if (v == null || v == NULL) return "null";
        if (v instanceof String s) return quote(s);
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) return m.entrySet().stream()
                .map(e -> quote((String) e.getKey()) + ":" + toJson(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(StubServer::toJson).collect(Collectors.joining(",", "[", "]"));
        throw new IllegalStateException("cannot write " + v.getClass() + " as JSON");
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }
}
