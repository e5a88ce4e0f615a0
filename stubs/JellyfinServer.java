/*
 * Stand-in for a Jellyfin media server, for tests and manual runs only: it answers the calls that
 * JellyfinApi makes, from a small data file (see stubs/jellyfin.txt for the format).
 * Run: java stubs/JellyfinServer.java PORT DATA
 * Tokens are issued at login and kept in memory only, so a restart forgets them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JellyfinServer {
    static String serverName = "", serverId = "";
    /** Every data line split on '|', by its first field (server, user, library, item, channel, file). */
    static final Map<String, List<String[]>> rows = new HashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user id
    static File dir;

    public static void main(String[] args) throws Exception {
        File data = new File(args[1]);
        dir = data.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(data.toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        serverName = rows.get("server").get(0)[1];
        serverId = rows.get("server").get(0)[2];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { e.printStackTrace(); send(ex, 500, "{}"); }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    static List<String[]> rows(String kind) { return rows.getOrDefault(kind, new ArrayList<>()); }

    static String[] row(String kind, String id) {
        for (String[] r : rows(kind)) if (r[1].equals(id)) return r;
        return null;
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.split("/");
        if (path.equals("/System/Info/Public")) {
            // The version is fixed in this stub, and only these five fields are sent, while
            // Jellyfin reports the version it actually runs along with more public system info.
            send(ex, 200, "{" + kv("ServerName", serverName) + "," + kv("Id", serverId) + "," + kv("ProductName", "Jellyfin Server")
                    + "," + kv("Version", "10.8.13") + ",\"StartupWizardCompleted\":true}");
            return;
        }
        if (path.equals("/Users/AuthenticateByName") && ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String name = field(body, "Username"), pw = field(body, "Pw");
            for (String[] u : rows("user")) {
                if (u[2].equalsIgnoreCase(name) && u[3].equals(pw)) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, u[1]);
                    send(ex, 200, "{\"User\":" + user(u) + "," + kv("AccessToken", token) + "," + kv("ServerId", serverId) + "}");
                    return;
                }
            }
            send(ex, 401, "Error processing request.");
            return;
        }
        String userId = tokens.get(token(ex, q));
        if (userId == null) { send(ex, 401, "Unauthorized"); return; }
        if (p.length >= 3 && p[1].equals("Users")) {
            String[] u = row("user", p[2]);
            if (u == null) { send(ex, 404, "{}"); return; }
            if (p.length == 3) { send(ex, 200, user(u)); return; }
            if (p[3].equals("Views")) {
                List<String> out = new ArrayList<>();
                // Every user sees every library here, while Jellyfin lists only the libraries that
                // user has been given access to.
                for (String[] l : rows("library"))
                    out.add("{" + kv("Id", l[1]) + "," + kv("Name", l[2]) + "," + kv("CollectionType", l[3]) + ",\"Type\":\"CollectionFolder\"}");
                send(ex, 200, list(out));
                return;
            }
            if (p[3].equals("Items")) {
                String parent = q.getOrDefault("ParentId", "");
                List<String> types = List.of(q.getOrDefault("IncludeItemTypes", "").split(","));
                List<String[]> found = new ArrayList<>();
                for (String[] it : rows("item")) {
                    if (!types.contains("") && !types.contains(it[2])) continue;
                    // An item matches when ParentId appears anywhere up its parent chain, and any
                    // Recursive parameter is ignored; Jellyfin returns only direct children unless
                    // Recursive=true.
                    if (parent.isEmpty() || under(it, parent)) found.add(it);
                }
                // Only SortBy=SortName sorts, always ascending, and SortOrder is ignored; any
                // other key leaves data-file order, while Jellyfin applies each sort key it is
                // given.
                if ("SortName".equals(q.get("SortBy"))) found.sort((a, b) -> a[3].compareToIgnoreCase(b[3]));
                List<String> out = new ArrayList<>();
                for (String[] it : found) out.add(item(it));
                // StartIndex is ignored and TotalRecordCount counts only the items left after
                // Limit, while Jellyfin reports how many items matched before paging.
                send(ex, 200, list(out.subList(0, Math.min(out.size(), Integer.parseInt(q.getOrDefault("Limit", "100000"))))));
                return;
            }
        }
        if (path.equals("/LiveTv/Channels")) {
            List<String> out = new ArrayList<>();
            for (String[] c : rows("channel"))
                out.add("{" + kv("Id", c[1]) + "," + kv("Name", c[2]) + "," + kv("ChannelNumber", c[3]) + ",\"Type\":\"TvChannel\"}");
            send(ex, 200, list(out));
            return;
        }
        if (p.length == 4 && p[1].equals("Shows") && p[3].equals("Episodes")) {
            if (row("item", p[2]) == null) { send(ex, 404, "{}"); return; }
            List<String[]> eps = new ArrayList<>();
            for (String[] it : rows("item")) if (it[2].equals("Episode") && it[4].equals(p[2])) eps.add(it);
            eps.sort((a, b) -> Integer.parseInt(a[6]) * 10000 + Integer.parseInt(a[7]) - Integer.parseInt(b[6]) * 10000 - Integer.parseInt(b[7]));
            List<String> out = new ArrayList<>();
            for (String[] it : eps) out.add(item(it));
            send(ex, 200, list(out));
            return;
        }
        // /Videos/{id}/stream, /Audio/{id}/stream and /Items/{id}/Images/Primary: the file the data names.
        boolean stream = p.length == 4 && (p[1].equals("Videos") || p[1].equals("Audio")) && p[3].equals("stream");
        boolean image = p.length == 5 && p[1].equals("Items") && p[3].equals("Images") && p[4].equals("Primary");
        if (stream || image) {
            String[] f = row(image ? "image" : "media", p[2]);
            File file = f == null ? null : new File(dir, f[2]);
            if (file == null || !file.isFile()) { send(ex, 404, "{}"); return; }
            String type = Files.probeContentType(file.toPath());
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            // A Range header is ignored and the whole file goes out with 200; Jellyfin answers a
            // range request with 206 and only those bytes.
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream os = ex.getResponseBody()) { Files.copy(file.toPath(), os); }
            return;
        }
        send(ex, 404, "{}");
    }

    /** An item lies under a parent when the parent is found up its chain of parents. */
    static boolean under(String[] it, String parent) {
        for (String[] cur = it; cur != null; cur = row("item", cur[4])) if (cur[4].equals(parent)) return true;
        return false;
    }

    static String item(String[] it) {
        StringBuilder sb = new StringBuilder("{" + kv("Id", it[1]) + "," + kv("Type", it[2]) + "," + kv("Name", it[3]) + ",\"Genres\":[");
        String[] genres = it[5].isEmpty() ? new String[0] : it[5].split(",");
        for (int i = 0; i < genres.length; i++) sb.append(i > 0 ? "," : "").append(str(genres[i].trim()));
        sb.append("]");
        if (it[2].equals("Episode")) {
            String[] series = row("item", it[4]);
            sb.append(",").append(kv("SeriesId", it[4])).append(",").append(kv("SeriesName", series == null ? "" : series[3]))
              .append(",\"ParentIndexNumber\":").append(it[6]).append(",\"IndexNumber\":").append(it[7]);
        }
        return sb.append("}").toString();
    }

    static String user(String[] u) {
        return "{" + kv("Id", u[1]) + "," + kv("Name", u[2]) + "," + kv("ServerId", serverId) + "}";
    }

    static String list(List<String> items) {
        return "{\"Items\":[" + String.join(",", items) + "],\"TotalRecordCount\":" + items.size() + "}";
    }

    static String kv(String k, String v) { return str(k) + ":" + str(v); }

    static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    /** A string field of the login body (plain JSON text, escapes undone for \" and \\). */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    /** The token from X-Emby-Token, the Token="..." of an authorization header, or api_key. */
    static String token(HttpExchange ex, Map<String, String> q) {
        String t = ex.getRequestHeaders().getFirst("X-Emby-Token");
        if (t != null && !t.isEmpty()) return t;
        for (String h : new String[] {"Authorization", "X-Emby-Authorization"}) {
            Matcher m = Pattern.compile("Token=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst(h)));
            if (m.find()) return m.group(1);
        }
        return q.getOrDefault("api_key", "");
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) {}
    }
}
