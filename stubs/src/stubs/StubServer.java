// Stand-in for the HTTP addon servers and IPTV providers the app talks to; none can be reached here.
// Serves addons computed from stubs/data/addons.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StubServer {
    private static final int PAGE_SIZE = 3;
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain; charset=utf-8";

    record Addon(String path, String id, String name, String version, List<String> resources, List<String> types,
                 List<String> idPrefixes, String logo, String description, List<Catalog> catalogs, List<Stream> streams) {}
    record Catalog(String type, String id, String name, List<String> genres, boolean genreRequired, List<String> extras) {}
    record Title(String type, String id, String name, List<String> genres, String year, String rating, String runtime,
                 List<String> director, List<String> cast, List<String> seasons, String description) {}
    record Stream(List<String> types, String name, String title, String url, String headers, String subtitle) {}
    record Response(int status, String type, String body) {}

    private final Map<String, Addon> addons = new LinkedHashMap<>();
    private final List<Title> titles = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private StubServer(int port, Path dataDir) throws IOException {
        load(dataDir.resolve("addons.txt"));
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
        Thread.currentThread().join(); // serve until killed
    }

    // ---- data file ----

    private void load(Path file) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = Arrays.stream(line.split("\\|", -1)).map(String::strip).toArray(String[]::new);
            int want = switch (f[0]) {
                case "addon" -> 10;
                case "catalog", "stream" -> 8;
                case "title" -> 12;
                default -> throw new IllegalArgumentException(file + ":" + n + ": unknown record '" + f[0] + "'");
            };
            if (f.length != want)
                throw new IllegalArgumentException(file + ":" + n + ": " + f[0] + " needs " + want + " fields, got " + f.length);
            if (!f[0].equals("title") && !f[0].equals("addon") && !addons.containsKey(f[1]))
                throw new IllegalArgumentException(file + ":" + n + ": unknown addon '" + f[1] + "'");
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
        }
    }

    private static String opt(String s) { return s.isEmpty() || s.equals("-") ? null : s; }

    private static List<String> list(String s) {
        return opt(s) == null ? List.of() : Arrays.stream(s.split(",")).map(String::strip).collect(Collectors.toList());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            // Links use the host the client used (e.g. 10.0.2.2 from an emulator), falling back to our own address.
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null || host.isBlank() ? baseUrl() : "http://" + host;
            String[] seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            r = route(seg, base);
        } catch (IllegalArgumentException e) { // bad %-escapes, non-numeric skip
            r = new Response(400, TEXT, "bad request: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            r = new Response(500, TEXT, "stub error: " + e + "\n");
        }
        byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.status(), head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    // The one routing point: add further fake services (e.g. IPTV providers) as cases here.
    private Response route(String[] seg, String base) {
        if (seg.length == 0) return notFound();
        switch (seg[0]) {
            case "broken":
                return new Response(500, TEXT, "stub: simulated addon server failure\n");
            case "notmanifest":
                return seg.length == 2 && seg[1].equals("manifest.json")
                        ? json(List.of("this", "is", "not", "a", "manifest")) : notFound();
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
        Map<String, String> extra = new HashMap<>();
        for (String kv : rawExtra.split("&")) {
            String[] p = kv.split("=", 2);
            if (!kv.isEmpty()) extra.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
        }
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

    // ---- helpers ----

    private static String fill(String template, String base, String id, String name) {
        return template.replace("{base}", base).replace("{id}", id.replace(':', '_')).replace("{name}", name);
    }

    private static String media(String base, String id, String file) {
        return base + "/media/" + id.replace(':', '_') + "/" + file;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static Response notFound() { return new Response(404, TEXT, "not found\n"); }

    private static Response json(Object v) { return new Response(200, JSON, toJson(v)); }

    // Ordered JSON object; null values are left out so optional fields simply disappear.
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String toJson(Object v) {
        if (v == null) return "null";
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
