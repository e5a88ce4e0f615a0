/*
 * Stand-in for the support backend, for tests and manual runs only (not the real service).
 * Run: java stubs/SupportServer.java PORT DATA [REPORTS_DIR]
 * DATA is a line-based file (see stubs/support.txt): "aviso|id|tipo|titulo|mensaje",
 * "whatsapp|url|name", "telegram|url|name", "horario|text" and
 * "version|version|version_code|path under this server|novedades|obligatoria".
 * GET /api/avisos.php and /api/version.php answer from it. POST /api/reporte.php checks the
 * report, stores it as CODE.json under REPORTS_DIR (default: a new temp folder) and answers its
 * code; a bad report gets 400, the same usuario again within a minute gets 429.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportServer {
    static final List<String> CATEGORIES = List.of("no_canal", "no_pelicula", "login", "otro");
    static final Map<String, String[]> single = new HashMap<>();
    static final List<String[]> avisos = new ArrayList<>();
    static final Map<String, Long> lastReport = new HashMap<>();
    static File reports;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("aviso")) avisos.add(f); else single.put(f[0], f);
        }
        reports = args.length > 2 ? new File(args[2])
                : Files.createTempDirectory("support-reports").toFile();
        reports.mkdirs();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/avisos.php", ex -> send(ex, 200, avisos()));
        server.createContext("/api/version.php", ex -> send(ex, 200, version(base(ex))));
        server.createContext("/api/reporte.php", SupportServer::report);
        server.start();
        System.err.println("SupportServer on 127.0.0.1:" + args[0] + ", reports in " + reports);
    }

    static String avisos() {
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"avisos\":[");
        for (String[] a : avisos) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"id\":").append(a[1]).append(",\"tipo\":").append(q(a[2]))
                    .append(",\"titulo\":").append(q(a[3])).append(",\"mensaje\":").append(q(a[4])).append('}');
        }
        String[] wa = single.getOrDefault("whatsapp", new String[] {"", "", ""});
        String[] tg = single.getOrDefault("telegram", new String[] {"", "", ""});
        String[] h = single.getOrDefault("horario", new String[] {"", ""});
        return sb.append("],\"contacto\":{\"whatsapp_url\":").append(q(wa[1]))
                .append(",\"whatsapp\":").append(q(wa[2])).append(",\"telegram_url\":").append(q(tg[1]))
                .append(",\"telegram\":").append(q(tg[2])).append(",\"horario\":").append(q(h[1]))
                .append("}}").toString();
    }

    static String version(String base) {
        String[] v = single.get("version");
        if (v == null) return "{\"ok\":true,\"hay_version\":false}";
        return "{\"ok\":true,\"hay_version\":true,\"version\":" + q(v[1]) + ",\"version_code\":" + v[2]
                + ",\"url_descargas\":" + q(base + v[3]) + ",\"novedades\":" + q(v[4])
                + ",\"obligatoria\":" + v[5] + "}";
    }

    static synchronized void report(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String usuario = field(body, "usuario");
        String categoria = field(body, "categoria");
        if (field(body, "app").isEmpty() || usuario.isEmpty() || !CATEGORIES.contains(categoria)) {
            send(ex, 400, "{\"error\":\"Reporte no valido: faltan app o usuario, o la categoria no existe\"}");
            return;
        }
        Long last = lastReport.get(usuario);
        if (last != null && System.currentTimeMillis() - last < 60000) {
            send(ex, 429, "{\"error\":\"Demasiados reportes\"}");
            return;
        }
        lastReport.put(usuario, System.currentTimeMillis());
        String code = String.format("R%05d", reports.list().length + 1);
        Files.writeString(new File(reports, code + ".json").toPath(), body);
        send(ex, 200, "{\"ok\":true,\"codigo\":" + q(code) + ",\"url_estado\":"
                + q(base(ex) + "/estado.php?codigo=" + code) + "}");
    }

    /** The string value of key in flat JSON, unescaped by dropping each backslash; "" if absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1").trim() : "";
    }

    static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
