/*
 * Talks to a support backend over HttpURLConnection and keeps the latest results in static
 * volatile fields: fetchInfo fills info with notices and contact details, fetchVersion fills
 * version, and recordError keeps a scrubbed message in lastError. To file a report, account reads
 * the active list entry and can query player_api.php on that list's own server. buildReport then
 * merges the account with device data and lastError into JSON, and sendReport posts it and returns
 * the report code and status URL. Dismissed notice ids and the last report code live in a private
 * SharedPreferences file. Network methods block, so they must run off the main thread.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente del backend de soporte de SatPlayTV (avisos, versión y reportes).
 *
 * Al backend nunca se envía la contraseña Xtream ni la URL completa del servidor IPTV:
 * recordError/sanitize guardan únicamente "host + contexto". Las consultas de avisos y
 * versión son best-effort: cualquier fallo devuelve null sin afectar la app.
 */
final class SupportClient {

    static final String BASE = System.getProperty("support.base", "https://support.example");
    static final String APP = "satplaytv";

    /**
     * Written only after a fully parsed ok response, so a failed fetch leaves the previous value
     * in place.
     */
    static volatile Info info;        // última respuesta correcta de avisos
    /**
     * Replaced by any parseable response, even one where hay ends up false.
     */
    static volatile Version version;  // última comprobación de versión (cache en memoria)
    /**
     * Every write goes through sanitize, so this never exceeds 300 characters or holds a line
     * break. The empty start value means buildReport never sends null.
     */
    static volatile String lastError = ""; // último error sanitizado, se adjunta al reporte

    /**
     * One notice as parsed by fetchInfo. Titulo and mensaje are trimmed and capped at 120 and 600
     * characters, tipo is not capped, and id is 0 when missing.
     */
    static final class Aviso {
        int id;
        String tipo = "";
        String titulo = "";
        String mensaje = "";
    }

    /**
     * Contact fields keep these defaults when the response has no contacto block. The two URL
     * fields are empty unless they passed safeUrl.
     */
    static final class Info {
        ArrayList<Aviso> avisos = new ArrayList<>();
        String whatsappUrl = "";
        String telegramUrl = "";
        String whatsapp = "";
        String telegram = "";
        String horario = "";
        /**
         * Built from BASE and APP and never overwritten by fetchInfo, so these links always stay
         * on the support host.
         */
        String urlSoporte = BASE + "/?app=" + APP;
        String urlEstado = BASE + "/estado.php?app=" + APP;
    }

    // ---- Sanitización de errores: la URL del servidor IPTV + contraseña nunca se envían ----

    // Guarda un error SOLO con host + contexto, ya saneado, en memoria (lastError).
    static void recordError(String context, String urlOrNull, String err) {
        // Joins context, " en " plus only scheme, host and port, and ": " plus err. It then runs
        // sanitize so credentials inside err are masked too. An exception leaves lastError
        // unchanged.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(context == null ? "Error" : context);
            String host = hostOf(urlOrNull);
            if (host.length() > 0) sb.append(" en ").append(host);
            if (err != null && err.length() > 0) sb.append(": ").append(err);
            lastError = sanitize(sb.toString());
        } catch (Throwable ignored) { }
    }

    // "https://host:puerto" (nunca la ruta ni la query). "" si no hay URL parseable.
    static String hostOf(String url) {
        if (url == null) return "";
        try {
            String u = url.trim();
            // Input without a scheme separator returns empty before it reaches the URL parser.
            if (!u.contains("://")) return "";
            URL parsed = new URL(u);
            String host = parsed.getHost();
            if (host == null || host.length() == 0) return "";
            int port = parsed.getPort();
            // getPort is -1 when no port is written, so the port is appended only when explicit.
            // Path, query and user-info never appear because only protocol, host and port are
            // used.
            return parsed.getProtocol() + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Throwable t) {
            // Malformed input, or a protocol the URL class has no handler for, lands here and
            // yields empty.
            return "";
        }
    }

    // Degrada URLs dentro del mensaje al host (conserva la cola de puntuación) y redacta
    // credenciales por palabra clave. Un fallo de las regex no impide devolver el mensaje.
    static String sanitize(String msg) {
        if (msg == null) return "";
        try {
            // The match stops at whitespace, quotes and angle brackets, so a URL inside prose or
            // JSON ends at its delimiter.
            Matcher matcher = Pattern.compile("(?i)\\b(?:https?|rtmp|rtsp|udp|rtp|mms)://[^\\s\"'<>]+")
                    .matcher(msg);
            StringBuffer safe = new StringBuffer();
            while (matcher.find()) {
                String url = matcher.group();
                // Trailing punctuation is peeled off before parsing and re-added after. A URL
                // followed by ")," keeps ")," after the host, so the sentence still reads.
                String stripped = url.replaceAll("[.,;:)\\]]+$", "");
                String trailing = url.substring(stripped.length());
                String host = hostOf(stripped);
                // quoteReplacement is required because appendReplacement treats $ and backslash
                // specially. A URL whose host hostOf cannot extract becomes the literal "(url)".
                matcher.appendReplacement(safe, Matcher.quoteReplacement(
                        (host.length() > 0 ? host : "(url)") + trailing));
            }
            matcher.appendTail(safe);
            msg = safe.toString();
            // Runs after URL collapsing, so query strings are already gone. "password: abc123"
            // becomes "password=***": the keyword is kept and the value is dropped up to the next
            // whitespace.
            msg = msg.replaceAll("(?i)\\b(pass(word)?|pwd|passwd|token|api[_-]?key|"
                    + "secret|auth|authorization|bearer|username|user)\\b\\s*[=:]\\s*\\S+", "$1=***");
            // Covers the space-separated form "bearer xyz", which the previous rule skips because
            // it needs = or :.
            msg = msg.replaceAll("(?i)\\bbearer\\s+\\S+", "bearer ***");
        } catch (Throwable ignored) { }
        // Runs even if a regex threw, keeping whatever substitutions finished. The result is
        // always single-line and at most 300 characters.
        String s = msg.replace('\n', ' ').replace('\r', ' ');
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    // ---- HTTP best-effort (la llamada DEBE ir desde un hilo secundario) ----

    // GET (body null) o POST JSON. Devuelve el cuerpo si HTTP <400; en otro caso lanza
    // una Exception con el `error` del JSON del servidor (o "Error N"). IOException si red/timeout.
    private static String http(String method, String urlStr, String body, int timeoutMs) throws Exception {
        // The connection is disconnected in finally on every path, including when the error branch
        // throws.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx is below 400 and its body is returned as
            // success. The caller's JSON parsing then decides.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "SatPlayTV/" + Settings.VERSION);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends Content-Length up front, and the bytes written must
                // equal data.length.
                c.setFixedLengthStreamingMode(data.length);
                OutputStream os = c.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = c.getResponseCode();
            // getErrorStream can return null. resp then stays empty and the message falls back to
            // "Error N".
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String resp = "";
            if (is != null) {
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                int n;
                while ((n = br.read(buf)) >= 0 && sb.length() < 65536) sb.append(buf, 0, n);
                br.close();
                resp = sb.toString();
            }
            if (code >= 400) {
                String err = "";
                try { err = new JSONObject(resp).optString("error", ""); } catch (Throwable ignored) { }
                // A 429 always uses the fixed rate-limit text. Otherwise the server's error field
                // wins, so a 500 with a non-JSON body throws "Error 500".
                if (code == 429) err = "Demasiados reportes seguidos. Espera un rato.";
                else if (err.length() <= 0) err = "Error " + code;
                throw new Exception(err);
            }
            return resp;
        } finally {
            c.disconnect();
        }
    }

    // Solo muestra/abre URLs de WhatsApp/Telegram conocidas (defensa ante un backend
    // comprometido).
    private static String safeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        String low = u.toLowerCase();
        // Prefixes are checked on the lower-cased copy, but the trimmed original is returned, so
        // path case is preserved. Any other prefix, or 300 or more characters, yields empty.
        boolean ok = low.startsWith("https://wa.me/")
                || low.startsWith("https://api.whatsapp.com/")
                || low.startsWith("https://chat.whatsapp.com/")
                || low.startsWith("https://t.me/")
                || low.startsWith("https://telegram.me/");
        return (ok && u.length() < 300) ? u : "";
    }

    // GET /api/avisos.php?app=satplaytv. null = fallo silencioso o respuesta inválida.
    // Cachea el resultado correcto en SupportClient.info.
    static Info fetchInfo() {
        try {
            // Uses a 4-second connect and read timeout. Any exception, a non-JSON body or ok=false
            // returns null and leaves info untouched.
            String resp = http("GET", BASE + "/api/avisos.php?app=" + APP, null, 4000);
            JSONObject j = new JSONObject(resp);
            if (!j.optBoolean("ok", false)) return null;
            Info in = new Info();
            JSONArray arr = j.optJSONArray("avisos");
            if (arr != null) {
                // Only the first five array slots are examined, and a null slot still uses one of
                // the five.
                for (int i = 0; i < arr.length() && i < 5; i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a == null) continue;
                    Aviso av = new Aviso();
                    av.id = a.optInt("id", 0);
                    av.tipo = a.optString("tipo", "");
                    av.titulo = cut(a.optString("titulo", ""), 120);
                    av.mensaje = cut(a.optString("mensaje", ""), 600);
                    // Notices whose title and message are both empty after trimming are dropped.
                    if (av.titulo.length() > 0 || av.mensaje.length() > 0) in.avisos.add(av);
                }
            }
            JSONObject c = j.optJSONObject("contacto");
            if (c != null) {
                in.whatsappUrl = safeUrl(c.optString("whatsapp_url", ""));
                in.telegramUrl = safeUrl(c.optString("telegram_url", ""));
                in.whatsapp = cut(c.optString("whatsapp", ""), 40);
                in.telegram = cut(c.optString("telegram", ""), 60);
                in.horario = cut(c.optString("horario", ""), 120);
            }
            info = in;
            return in;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Trims before truncating, so the limit counts visible text, and null becomes empty. With max
     * 3, "  hola  " gives "hol".
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    // ---- Estado local (SharedPreferences propias) ----

    private static SharedPreferences prefs(Context ctx) {
        // Always resolves through the application context, so every caller shares one preference
        // file.
        return ctx.getApplicationContext()
                .getSharedPreferences("satplay_support", Context.MODE_PRIVATE);
    }

    static boolean dismissed(Context ctx, int id) {
        try {
            // The list is one string that starts and ends with a comma, such as ",3,17,". Wrapping
            // id in commas keeps id 1 from matching 17.
            return prefs(ctx).getString("dismissed", ",").contains("," + id + ",");
        } catch (Throwable t) {
            return false;
        }
    }

    static void dismiss(Context ctx, int id) {
        try {
            String list = prefs(ctx).getString("dismissed", ",");
            // Past 400 characters the whole list resets, so every earlier dismissed notice can
            // show again.
            if (list.length() > 400) list = ","; // limpieza: no crece sin límite
            // The stored string already ends with a comma, so appending "id," keeps the delimiter
            // rule. Duplicates are skipped.
            if (!list.contains("," + id + ",")) list += id + ",";
            // commit writes synchronously and blocks the calling thread until the file is written.
            prefs(ctx).edit().putString("dismissed", list).commit();
        } catch (Throwable ignored) { }
    }

    static String lastTicket(Context ctx) {
        try {
            return prefs(ctx).getString("last_ticket", "");
        } catch (Throwable t) {
            return "";
        }
    }

    static void saveTicket(Context ctx, String ticket) {
        try {
            // Null is stored as empty, the same value lastTicket returns when nothing was saved.
            prefs(ctx).edit().putString("last_ticket", ticket == null ? "" : ticket).commit();
        } catch (Throwable ignored) { }
    }

    // ---- Cuenta (sin contraseña Xtream) y dispositivo en una pasada ----

    static final class Account {
        String usuario = "";
        String host = "";        // "https://host:puerto" sin credenciales ni ruta
        String estado = "";      // "activo" / "caducado" / mensaje / nombre del tipo
        String caducidad = "";   // "yyyy-MM-dd" / "sin caducidad" / ""
        String conexiones = "";  // "activas/máximo"
        /**
         * True only when user, password and a parseable host are all present. It gates the
         * player_api.php call.
         */
        boolean hasXtream = false;
    }

    // Lee la lista activa y, si fetch es true y es Xtream, consulta player_api.php
    // para el estado/caducidad. DEBE llamarse desde un hilo secundario cuando fetch=true.
    static Account account(Context ctx, boolean fetch) {
        // Returned even on failure, so callers always get an object with empty-string fields,
        // never null.
        Account a = new Account();
        try {
            ListStore.Entry e = ListStore.active(ctx);
            if (e == null) return a;
            // Caso "playlist M3U como Xtream": si la entrada guarda la URL completa con
            // usuario/contraseña, los derivamos de ahí.
            if (!"xtream".equals(e.kind) && !"jellyfin".equals(e.kind)) {
                // Entries that are neither xtream nor jellyfin have their URL reparsed. The parsed
                // entry replaces e only when it carries a user, and all later fields come from it.
                ListStore.Entry parsed = ListStore.fromPlaylistUri(e.url);
                if (parsed != null && parsed.user != null && parsed.user.length() > 0) e = parsed;
            }
            a.usuario = e.user == null ? "" : e.user;
            // Prefers the explicit host field and falls back to the full URL, which hostOf reduces
            // to scheme, host and port.
            a.host = hostOf(e.host != null && e.host.length() > 0
                    ? e.host : (e.url == null ? "" : e.url));
            if ("jellyfin".equals(e.kind)) {
                a.estado = "Jellyfin"; // cuenta de usuario, sin caducidad Xtream
                return a;
            }
            a.hasXtream = a.usuario.length() > 0 && e.pass != null && e.pass.length() > 0
                    && a.host.length() > 0;
            if (fetch && a.hasXtream) {
                try {
                    String u = URLEncoder.encode(a.usuario, "UTF-8");
                    String p = URLEncoder.encode(e.pass, "UTF-8");
                    // The request goes to the list's own host, not BASE. User and password are
                    // URL-encoded so characters like & or spaces do not break the query.
                    String resp = http("GET", a.host + "/player_api.php?username=" + u
                            + "&password=" + p, null, 6000);
                    JSONObject ui = new JSONObject(resp).optJSONObject("user_info");
                    if (ui != null) {
                        String status = ui.optString("status", "");
                        long exp = 0;
                        // exp_date is read as text and parsed, so numeric and quoted values both
                        // work. Unparseable text, including JSON null, leaves 0, which means no
                        // expiry.
                        try { exp = Long.parseLong(ui.optString("exp_date", "0").trim()); }
                        catch (Throwable ignored) { }
                        // exp is in seconds, hence the factor 1000. An exp of 0 is never expired
                        // and shows as "sin caducidad".
                        boolean expirado = exp > 0 && exp * 1000L < System.currentTimeMillis();
                        // An expired date overrides the status, and any other non-empty status is
                        // lower-cased. An empty status with no expiry leaves estado empty.
                        if (status.equalsIgnoreCase("Active") && !expirado) a.estado = "activo";
                        else if (expirado) a.estado = "caducado";
                        else if (status.length() > 0) a.estado = status.toLowerCase();
                        if (exp > 0) {
                            // Formatted in the device's default time zone, so the shown day can
                            // differ from the server's.
                            a.caducidad = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                    .format(new Date(exp * 1000L));
                        } else {
                            a.caducidad = "sin caducidad";
                        }
                        String act = ui.optString("active_cons", "");
                        String max = ui.optString("max_connections", "");
                        // A missing side stays blank: only max_connections 2 gives "/2".
                        if (act.length() > 0 || max.length() > 0) a.conexiones = act + "/" + max;
                    } else {
                        a.estado = "no se pudo leer";
                    }
                } catch (Throwable t) {
                    // A failure of this lookup keeps the usuario and host already filled in.
                    a.estado = "sin respuesta del servidor";
                }
            }
        } catch (Throwable ignored) { }
        return a;
    }

    static String device(Context ctx) {
        // Null build fields become empty, and trimming removes the stray space when one is
        // missing. Device.kind is appended in parentheses only when non-empty.
        String s = ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                + " " + (Build.MODEL == null ? "" : Build.MODEL)).trim();
        String kind = "";
        try { kind = Device.kind(ctx); } catch (Throwable ignored) { }
        return (s + (kind.length() > 0 ? " (" + kind + ")" : "")).trim();
    }

    static String android() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    static int versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            // Any package lookup failure reports 0.
            return 0;
        }
    }

    // ---- Reportes ----

    // JSON del reporte. `ultimo_error` = lastError ya saneado (nunca URL completa ni
    // contraseña: se recoge vía recordError/sanitize).
    static JSONObject buildReport(Context ctx, Account a, String usuario, String categoria,
                                  String descripcion, String contacto) throws Exception {
        // usuario is a separate argument, not a.usuario, so the caller chooses the name that is
        // sent.
        JSONObject r = new JSONObject();
        r.put("app", APP);
        r.put("usuario", usuario);
        r.put("estado_cuenta", a.estado);
        r.put("caducidad", a.caducidad);
        // The same Settings.VERSION goes in the User-Agent header in http.
        r.put("version", Settings.VERSION);
        r.put("version_code", String.valueOf(versionCode(ctx)));
        r.put("dispositivo", device(ctx));
        r.put("android", android());
        r.put("servidor", a.host);
        // Only the scrubbed lastError is attached, and a.host has already been reduced by hostOf.
        r.put("ultimo_error", lastError == null ? "" : lastError);
        r.put("categoria", categoria);
        r.put("descripcion", descripcion);
        r.put("contacto", contacto);
        return r;
    }

    // POST al backend (hilo secundario). {ok, codigo, url_estado} | {error} sin traza.
    static String[] sendReport(JSONObject report) throws Exception {
        // Uses a 10-second timeout. HTTP errors surface as exceptions from http carrying the
        // server message, and a body without ok=true throws its error field.
        String resp = http("POST", BASE + "/api/reporte.php", report.toString(), 10000);
        JSONObject j = new JSONObject(resp);
        if (!j.optBoolean("ok", false)) throw new Exception(j.optString("error", "No se pudo enviar"));
        // Element 0 is the report code, empty when absent. Element 1 is the status URL, which
        // defaults to the estado page under BASE.
        return new String[] { j.optString("codigo", ""), j.optString("url_estado",
                BASE + "/estado.php") };
    }

    // ---- Comprobación de versión ----

    static final class Version {
        /**
         * True only when the server reports both ok and hay_version. Otherwise every other field
         * keeps its default.
         */
        boolean hay;
        String version = "";     // "1.2.0"
        int code;
        String url = "";         // siempre bajo BASE
        String novedades = "";
        boolean obligatoria;
    }

    // GET /api/version.php?app=satplaytv (hilo secundario). Cachea en `version`.
    static Version fetchVersion() {
        try {
            String resp = http("GET", BASE + "/api/version.php?app=" + APP, null, 4000);
            JSONObject j = new JSONObject(resp);
            Version v = new Version();
            // A response with ok=false still yields a Version with hay false and replaces the
            // cached value, unlike fetchInfo, which keeps the old one.
            v.hay = j.optBoolean("ok", false) && j.optBoolean("hay_version", false);
            if (v.hay) {
                v.version = cut(j.optString("version", ""), 20);
                // Defaults to 0 when the field is absent or not numeric.
                v.code = j.optInt("version_code", 0);
                String u = j.optString("url_descargas", BASE + "/descargas.php");
                // Any download URL not starting with BASE followed by a slash is replaced by the
                // fixed downloads page. The slash stops a host that merely begins with the same
                // text.
                v.url = u.startsWith(BASE + "/") ? u : (BASE + "/descargas.php");
                v.novedades = cut(j.optString("novedades", ""), 300);
                v.obligatoria = j.optBoolean("obligatoria", false);
            }
            version = v;
            return v;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Holder of static members only, and never instantiated.
     */
    private SupportClient() { }
}
