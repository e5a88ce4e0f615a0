/*
 * Stand-in for an Xtream-style IPTV panel, for tests and manual runs only: it answers the calls
 * that XtreamApi and the playlist screens make, from a small data file (see stubs/xtream.txt for
 * the format).
 * Run: java stubs/XtreamServer.java PORT DATA
 * Paths: /player_api.php (login, categories, streams, series info), /get.php (type m3u or
 * m3u_plus, output ts or hls), /basic/playlist.m3u (the same list behind HTTP Basic auth),
 * /live|movie|series/USER/PASS/ID.EXT (a few bytes) and /logos/NAME.png (a small image).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class XtreamServer {
    /** Every data line split on '|', by its first field (account, category, live, movie, series, episode). */
    static final Map<String, List<String[]>> rows = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", XtreamServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String base = "http://" + x.getRequestHeaders().getFirst("Host");
            String[] acc = account(q.get("username"), q.get("password"));
            String[] p = path.split("/");
            if (path.equals("/player_api.php")) {
                String action = q.getOrDefault("action", "");
                if (acc == null || (action.length() > 0 && !active(acc))) send(x, 200, "application/json", "{\"user_info\":{\"auth\":0}}");
                else send(x, 200, "application/json", action.isEmpty() ? login(acc, x) : api(action, q.get("series_id"), base));
            } else if (path.equals("/get.php")) {
                if (acc == null || !active(acc)) send(x, 401, "text/plain", "Invalid login");
                else send(x, 200, "audio/x-mpegurl", playlist(base, acc, !"m3u".equals(q.get("type")),
                        "hls".equals(q.get("output")) || "m3u8".equals(q.get("output"))));
            } else if (path.equals("/basic/playlist.m3u")) {
                acc = basic(x.getRequestHeaders().getFirst("Authorization"));
                if (acc == null || !active(acc)) {
                    x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"playlist\"");
                    send(x, 401, "text/plain", "Authorization required");
                } else send(x, 200, "audio/x-mpegurl", playlist(base, acc, true, false));
            } else if (path.startsWith("/logos/")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 32 * 32; i++) img.setRGB(i % 32, i / 32, path.hashCode() | (i / 32 < 16 ? 0 : 0x404040));
                ImageIO.write(img, "png", png);
                send(x, 200, "image/png", png.toByteArray());
            } else if (p.length == 5 && stream(p[1], p[4]) && active(account(p[2], p[3]))) {
                // The body is a line of text repeated, not media, whatever the extension asks for;
                // a panel sends the stream itself.
                send(x, 200, p[4].endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t",
                        ("stream " + path + "\n").repeat(64).getBytes(StandardCharsets.UTF_8));
            } else send(x, 404, "text/plain", "Not found");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    static List<String[]> of(String kind) {
        return rows.getOrDefault(kind, new ArrayList<>());
    }

    static String[] find(String kind, int field, String value) {
        for (String[] r : of(kind)) if (r[field].equals(value)) return r;
        return null;
    }

    static String[] account(String user, String pass) {
        String[] a = find("account", 1, user == null ? "" : user);
        return a != null && a[2].equals(pass) ? a : null;
    }

    static boolean active(String[] acc) {
        return acc != null && acc[3].equals("Active") && Long.parseLong(acc[4]) * 1000 > System.currentTimeMillis();
    }

    static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int c = pair.indexOf(':');
        return c < 0 ? null : account(pair.substring(0, c), pair.substring(c + 1));
    }

    /** A stream path names a live channel, a movie or an episode that the data holds. */
    static boolean stream(String kind, String file) {
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        String k = kind.equals("live") ? "live" : kind.equals("movie") ? "movie" : kind.equals("series") ? "episode" : "";
        return find(k, 1, id) != null;
    }

    static String login(String[] a, HttpExchange x) {
        long now = System.currentTimeMillis() / 1000;
        return "{\"user_info\":{\"username\":" + js(a[1]) + ",\"password\":" + js(a[2]) + ",\"message\":\"\",\"auth\":1,\"status\":"
                + js(a[3]) + ",\"exp_date\":" + js(a[4]) + ",\"is_trial\":\"0\",\"active_cons\":" + js(a[5])
                + ",\"created_at\":\"1700000000\",\"max_connections\":" + js(a[6]) + ",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},"
                + "\"server_info\":{\"url\":\"127.0.0.1\",\"port\":" + js("" + x.getLocalAddress().getPort())
                + ",\"https_port\":\"\",\"server_protocol\":\"http\",\"timezone\":\"UTC\",\"timestamp_now\":" + now + "}}";
    }

    static String api(String action, String seriesId, String base) {
        StringBuilder sb = new StringBuilder("[");
        switch (action) {
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                String kind = action.substring(4, action.indexOf("_categories"));
                for (String[] c : of("category")) if (c[1].equals(kind))
                    sb.append("{\"category_id\":").append(js(c[2])).append(",\"category_name\":").append(js(c[3])).append(",\"parent_id\":0},");
                break;
            case "get_live_streams":
                // Any category_id parameter is ignored, so every channel comes back, while a panel
                // filters the list by it; get_vod_streams and get_series below ignore it the same
                // way.
                for (String[] r : of("live"))
                    sb.append("{\"num\":").append(r[2]).append(",\"name\":").append(js(r[5])).append(",\"stream_type\":\"live\",\"stream_id\":").append(r[1])
                            .append(",\"stream_icon\":").append(js(base + r[4])).append(",\"category_id\":").append(js(r[3])).append("},");
                break;
            case "get_vod_streams":
                int n = 0;
                for (String[] r : of("movie"))
                    sb.append("{\"num\":").append(++n).append(",\"name\":").append(js(r[5])).append(",\"stream_type\":\"movie\",\"stream_id\":").append(r[1])
                            .append(",\"stream_icon\":").append(js(base + r[4])).append(",\"category_id\":").append(js(r[2]))
                            .append(",\"container_extension\":").append(js(r[3])).append("},");
                break;
            case "get_series":
                n = 0;
                for (String[] r : of("series"))
                    sb.append("{\"num\":").append(++n).append(",\"name\":").append(js(r[4])).append(",\"series_id\":").append(r[1])
                            .append(",\"cover\":").append(js(base + r[3])).append(",\"category_id\":").append(js(r[2])).append("},");
                break;
            case "get_series_info":
                String[] s = find("series", 1, seriesId == null ? "" : seriesId);
                if (s == null) return "[]";
                Map<String, StringBuilder> seasons = new TreeMap<>();
                for (String[] e : of("episode")) {
                    if (!e[2].equals(s[1])) continue;
                    StringBuilder b = seasons.computeIfAbsent(e[3], k -> new StringBuilder());
                    b.append(b.length() > 0 ? "," : "").append("{\"id\":").append(js(e[1])).append(",\"episode_num\":").append(e[4]).append(",\"title\":").append(js(e[6]))
                            .append(",\"container_extension\":").append(js(e[5])).append(",\"season\":").append(e[3]).append(",\"info\":{}}");
                }
                StringBuilder eps = new StringBuilder(), list = new StringBuilder();
                for (Map.Entry<String, StringBuilder> e : seasons.entrySet()) {
                    eps.append(eps.length() > 0 ? "," : "").append(js(e.getKey())).append(":[").append(e.getValue()).append("]");
                    list.append(list.length() > 0 ? "," : "").append("{\"season_number\":").append(e.getKey()).append(",\"name\":").append(js("Temporada " + e.getKey())).append("}");
                }
                return "{\"seasons\":[" + list + "],\"info\":{\"name\":" + js(s[4]) + ",\"cover\":" + js(base + s[3]) + ",\"category_id\":" + js(s[2])
                        + "},\"episodes\":{" + eps + "}}";
            // Other actions, among them get_vod_info and get_short_epg, get an empty list here,
            // while a panel answers them with data.
            default:
                return "[]";
        }
        if (sb.length() > 1) sb.setLength(sb.length() - 1);
        return sb.append("]").toString();
    }

    /** The whole catalog as a playlist: live channels, movies, then every episode of every series. */
    static String playlist(String base, String[] a, boolean plus, boolean hls) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        String cred = "/" + a[1] + "/" + a[2] + "/";
        for (String[] r : of("live"))
            entry(sb, plus, r[5], base + r[4], r[2], category("live", r[3]), base + "/live" + cred + r[1] + (hls ? ".m3u8" : ".ts"));
        for (String[] r : of("movie"))
            entry(sb, plus, r[5], base + r[4], "", category("vod", r[2]), base + "/movie" + cred + r[1] + "." + r[3]);
        for (String[] e : of("episode")) {
            String[] s = find("series", 1, e[2]);
            entry(sb, plus, s[4] + String.format(" S%02d E%02d", Integer.parseInt(e[3]), Integer.parseInt(e[4])), base + s[3], "",
                    category("series", s[2]), base + "/series" + cred + e[1] + "." + e[5]);
        }
        return sb.toString();
    }

    static void entry(StringBuilder sb, boolean plus, String name, String logo, String chno, String group, String url) {
        sb.append("#EXTINF:-1");
        if (plus) sb.append(" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo).append('"')
                .append(chno.isEmpty() ? "" : " tvg-chno=\"" + chno + "\"").append(" group-title=\"").append(group).append('"');
        sb.append(',').append(name).append('\n').append(url).append('\n');
    }

    static String category(String kind, String id) {
        for (String[] c : of("category")) if (c[1].equals(kind) && c[2].equals(id)) return c[3];
        return "";
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int code, String type, String body) throws Exception {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }
}
