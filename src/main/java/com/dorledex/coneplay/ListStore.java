package com.dorledex.coneplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/** Almacena listas IPTV (M3U/M3U8/Xtream). */
final class ListStore {
    /**
     * Entry.kind holds one of these strings; the code compares them to choose the labels and the
     * way the playlist URL is built.
     */
    static final String KIND_FILE = "file";
    static final String KIND_JELLYFIN = "jellyfin";
    static final String KIND_M3U = "m3u";
    static final String KIND_XTREAM = "xtream";

    /**
     * Each field fills a fixed position in the line that encode writes and parse reads back; when
     * holds the time of the last upsert in milliseconds.
     */
    static final class Entry {
        String id;
        String kind;
        String name;
        String host;
        String user;
        String pass;
        String url;
        String output;
        /** Tipo de lista solicitada a Xtream: m3u_plus o m3u. */
        String listType;
        String token;
        String userId;
        long when;

        /**
         * The output format wins over everything else, then the list type, then the kind, then the
         * URL extension. For example output "m3u8" gives "M3U8 / HLS" for any kind, while output
         * "ts" with list type "m3u_plus" and kind xtream gives "Xtream + M3U+".
         */
        String modeLabel() {
            String out = output == null || output.length() == 0 ? "ts" : output;
            String type = listType == null || listType.length() == 0 ? "m3u_plus" : listType;
            if ("hls".equalsIgnoreCase(out) || "m3u8".equalsIgnoreCase(out)) return "M3U8 / HLS";
            if ("mpegts".equalsIgnoreCase(out)) return "MPEGTS";
            if ("m3u".equalsIgnoreCase(type)) return "M3U";
            if (KIND_XTREAM.equals(kind)) return "Xtream + M3U+";
            if (url != null) {
                String lower = url.toLowerCase();
                if (lower.contains(".m3u8")) return "M3U8";
                if (lower.contains(".m3u")) return "M3U";
            }
            return "M3U+";
        }

        String subtitle() {
            String mode = modeLabel();
            if (KIND_JELLYFIN.equals(kind)) {
                return "Jellyfin  ·  " + host + "  ·  " + user;
            } else if (KIND_XTREAM.equals(kind)) {
                return mode + "  ·  " + host + "  ·  " + user;
            } else if (KIND_FILE.equals(kind)) {
                return "Archivo M3U / M3U8";
            } else if (user != null && user.length() > 0) {
                // Entries that are not Xtream but carry a user show that user before the URL.
                return mode + "  ·  " + user + "  ·  " + (url == null ? "" : url);
            }
            if (url == null) return "Lista M3U / M3U8";
            return mode + "  ·  " + url;
        }

        /**
         * Never returns null. Xtream entries rebuild the URL on each call, so a change to output
         * or listType shows up without storing a new URL.
         */
        String playlistUrl() {
            if (KIND_JELLYFIN.equals(kind)) return host != null && host.length() > 0 ? host : (url == null ? "" : url);
            if (KIND_XTREAM.equals(kind)) return xtreamM3u(host, user, pass, output, listType);
            // Con credenciales y una URL de servidor (sin username=, no local ni .m3u),
            // se reconstruye el get.php desde servidor + usuario + contraseña.
            if (user != null && user.length() > 0
                    && url != null && url.length() > 0
                    && !url.contains("username=")
                    && !url.startsWith("content:")
                    && !url.startsWith("file:")) {
                String lower = url.toLowerCase();
                if (!lower.contains(".m3u") && !lower.contains(".m3u8")) {
                    // The host wins over the URL as the server; xtreamM3u normalizes either one
                    // and cuts any /get.php path from it.
                    String server = host != null && host.length() > 0 ? host : url;
                    return xtreamM3u(server, user, pass, output, listType);
                }
            }
            if (url != null) return url;
            return "";
        }
    }

    private static SharedPreferences prefs(Context c) {
        // Every read and write shares this one private file; commit writes it synchronously.
        return c.getSharedPreferences("coneplay", Context.MODE_PRIVATE);
    }

    static ArrayList<Entry> all(Context c) {
        ArrayList<Entry> out = new ArrayList<Entry>();
        String raw = prefs(c).getString("iptv_lists", "");
        if (raw == null || raw.length() == 0) return out;
        // Splitting on newlines keeps each entry whole because esc turns newlines inside fields
        // into spaces. Lines that parse rejects are left out without notice.
        String[] lines = raw.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Entry e = parse(lines[i]);
            if (e != null) out.add(e);
        }
        return out;
    }

    static void saveAll(Context c, ArrayList<Entry> entries) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(encode(entries.get(i)));
        }
        // The whole list is replaced. An empty list is stored as "", which all reads back as no
        // entries.
        prefs(c).edit().putString("iptv_lists", sb.toString()).commit();
    }

    /** Misma cuenta: mismo usuario y mismo host/url, aunque cambie el formato de salida. */
    static boolean sameLogin(Entry a, Entry b) {
        if (a == null || b == null) return false;
        String au = a.user == null ? "" : a.user;
        String bu = b.user == null ? "" : b.user;
        if (au.length() > 0 && au.equals(bu)) {
            String ah = a.host != null && a.host.length() > 0 ? a.host : normalizeHost(a.url);
            String bh = b.host != null && b.host.length() > 0 ? b.host : normalizeHost(b.url);
            if (ah.length() > 0 && ah.equalsIgnoreCase(bh)) return true;
        }
        String aUrl = a.url == null ? "" : a.url;
        String bUrl = b.url == null ? "" : b.url;
        return aUrl.length() > 0 && aUrl.equals(bUrl) && au.equals(bu);
    }

    /**
     * Stamps the time, then picks the id. A known id keeps the stored token and userId. With no
     * id, a stored entry with the same login lends its id. Failing both, the clock gives a new id.
     * The entry then goes first, its old copy is dropped, the list is cut to 30 and the entry
     * becomes active.
     */
    static void upsert(Context c, Entry e) {
        if (e == null) return;
        e.when = System.currentTimeMillis();
        ArrayList<Entry> all = all(c);
        if (e.id != null && e.id.length() != 0) {
            for (int j = 0; j < all.size(); j++) {
                if (e.id.equals(all.get(j).id)) {
                    // Mismo id: solo se conservan token y userId guardados.
                    keepSecrets(e, all.get(j));
                    break;
                }
            }
        } else {
            for (int j = 0; j < all.size(); j++) {
                if (sameLogin(all.get(j), e)) {
                    // Conserva el id existente; cambiar nombre/modo no crea una entrada nueva.
                    e.id = all.get(j).id;
                    keepSecrets(e, all.get(j));
                    break;
                }
            }
            if (e.id == null || e.id.length() == 0) {
                e.id = String.valueOf(System.currentTimeMillis());
            }
        }
        ArrayList<Entry> next = new ArrayList<Entry>();
        next.add(e);
        for (int i = 0; i < all.size(); i++) {
            if (!e.id.equals(all.get(i).id)) next.add(all.get(i));
        }
        while (next.size() > 30) next.remove(next.size() - 1);
        saveAll(c, next);
        setActive(c, e.id);
    }

    /**
     * Only fills token or userId when the new value is null or empty; a non-empty value in next
     * always wins.
     */
    private static void keepSecrets(Entry next, Entry old) {
        if (next == null || old == null) return;
        if ((next.token == null || next.token.length() == 0) && old.token != null) next.token = old.token;
        if ((next.userId == null || next.userId.length() == 0) && old.userId != null) next.userId = old.userId;
    }

    static void remove(Context c, String id) {
        ArrayList<Entry> all = all(c);
        ArrayList<Entry> next = new ArrayList<Entry>();
        for (int i = 0; i < all.size(); i++) {
            if (!id.equals(all.get(i).id)) next.add(all.get(i));
        }
        saveAll(c, next);
        // When the removed entry was active, the first remaining entry becomes active, or "" when
        // none are left. id must not be null.
        if (id.equals(activeId(c))) {
            setActive(c, next.size() > 0 ? next.get(0).id : "");
        }
    }

    static void setActive(Context c, String id) {
        prefs(c).edit().putString("iptv_active", id == null ? "" : id).commit();
    }

    static String activeId(Context c) {
        String id = prefs(c).getString("iptv_active", "");
        return id == null ? "" : id;
    }

    static Entry active(Context c) {
        return get(c, activeId(c));
    }

    /**
     * An unknown id falls back to the first stored entry, but a null or empty id returns null. So
     * active() gives null when no active id is saved, even if lists exist.
     */
    static Entry get(Context c, String id) {
        if (id == null || id.length() == 0) return null;
        ArrayList<Entry> all = all(c);
        for (int i = 0; i < all.size(); i++) {
            if (id.equals(all.get(i).id)) return all.get(i);
        }
        return all.size() > 0 ? all.get(0) : null;
    }

    /** Convierte una URL Xtream/get.php en una entrada. */
    static Entry fromPlaylistUri(String uri) {
        if (uri == null) return null;
        String lower = uri.toLowerCase();
        if (!lower.contains("get.php") && !lower.contains("player_api.php") && !lower.contains("username=")) return null;
        Entry e = new Entry();
        e.kind = KIND_XTREAM;
        e.host = normalizeHost(uri);
        e.user = query(uri, "username");
        e.pass = query(uri, "password");
        e.output = query(uri, "output");
        if (e.output.length() == 0) e.output = "ts";
        e.listType = query(uri, "type");
        if (e.listType.length() == 0) e.listType = "m3u_plus";
        // An entry needs both a host and a username.
        if (e.host.length() == 0 || e.user.length() == 0) return null;
        return e;
    }

    /**
     * Returns the URL-decoded value of the first matching parameter, the raw value if decoding
     * throws, and "" when there is no '?' or no match. The second check compares the lowercased
     * part, so "Username=x" matches the key "username".
     */
    static String query(String uri, String key) {
        int q = uri.indexOf('?');
        if (q < 0) return "";
        String[] parts = uri.substring(q + 1).split("&");
        String prefix = key + "=";
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].startsWith(prefix) && !parts[i].toLowerCase().startsWith(prefix)) continue;
            String v = parts[i].substring(parts[i].indexOf('=') + 1);
            try {
                return URLDecoder.decode(v, "UTF-8");
            } catch (Exception ex) {
                return v;
            }
        }
        return "";
    }

    static String xtreamM3u(String server, String user, String pass, String output, String listType) {
        String host = normalizeHost(server);
        if (host.length() == 0) return "";
        String lower = host.toLowerCase();
        // A server that still names get.php or .m3u after normalizing is taken as a full list URL
        // and returned unchanged.
        if (lower.contains("get.php") || lower.contains(".m3u")) return host;
        // Salida por defecto: ts.
        String out = output == null || output.length() == 0 ? "ts" : output;
        if ("m3u8".equalsIgnoreCase(out) || "hls".equalsIgnoreCase(out)) out = "hls";
        String type = listType == null || listType.length() == 0 ? "m3u_plus" : listType;
        // Solo se aceptan los tipos m3u y m3u_plus.
        if ("m3u8".equalsIgnoreCase(type) || "xtream_api".equalsIgnoreCase(type)) type = "m3u_plus";
        if (!"m3u".equalsIgnoreCase(type) && !"m3u_plus".equalsIgnoreCase(type)) type = "m3u_plus";
        return host + "/get.php?username=" + enc(user) + "&password=" + enc(pass)
                + "&type=" + enc(type) + "&output=" + enc(out);
    }

    /** Usa el tipo m3u_plus por defecto. */
    static String xtreamM3u(String server, String user, String pass, String output) {
        return xtreamM3u(server, user, pass, output, "m3u_plus");
    }

    /**
     * Uses the same host normalization as xtreamM3u and adds no type or output parameters.
     */
    static String xtreamApi(String server, String user, String pass) {
        String host = normalizeHost(server);
        if (host.length() == 0) return "";
        return host + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass);
    }

    static String normalizeHost(String raw) {
        if (raw == null) return "";
        String h = raw.trim();
        if (h.length() == 0) return "";
        if (!h.contains("://")) h = "http://" + h;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        int i = h.toLowerCase().indexOf("/get.php");
        if (i > 0) h = h.substring(0, i);
        i = h.toLowerCase().indexOf("/player_api.php");
        if (i > 0) h = h.substring(0, i);
        return h;
    }

    /**
     * Null becomes "". The value is form-encoded as UTF-8, so a space becomes '+'.
     */
    static String enc(String v) {
        if (v == null) return "";
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception ex) {
            return v;
        }
    }

    /**
     * Writes twelve fields in a fixed order. parse needs only the first eight, so lines with fewer
     * trailing fields still load.
     */
    private static String encode(Entry e) {
        return esc(e.id) + '\u001f' + esc(e.kind) + '\u001f' + esc(e.name) + '\u001f' +
                esc(e.host) + '\u001f' + esc(e.user) + '\u001f' + esc(e.pass) + '\u001f' +
                esc(e.url) + '\u001f' + esc(e.output) + '\u001f' + e.when + '\u001f' +
                esc(e.token) + '\u001f' + esc(e.userId) + '\u001f' + esc(e.listType);
    }

    private static Entry parse(String line) {
        if (line == null || line.length() == 0) return null;
        String[] p = split(line);
        if (p.length < 8) return null;
        Entry e = new Entry();
        e.id = unesc(p[0]);
        e.kind = unesc(p[1]);
        e.name = unesc(p[2]);
        e.host = unesc(p[3]);
        e.user = unesc(p[4]);
        e.pass = unesc(p[5]);
        e.url = unesc(p[6]);
        e.output = unesc(p[7]);
        try {
            // A missing or unreadable time becomes 0.
            e.when = p.length > 8 ? Long.parseLong(p[8]) : 0L;
        } catch (Exception ex) {
            e.when = 0L;
        }
        if (p.length > 9) e.token = unesc(p[9]);
        if (p.length > 10) e.userId = unesc(p[10]);
        if (p.length > 11) e.listType = unesc(p[11]);
        // An empty list type defaults to m3u_plus so modeLabel and xtreamM3u see a concrete value.
        if (e.listType == null || e.listType.length() == 0) e.listType = "m3u_plus";
        return e;
    }

    /**
     * Split by hand because String.split drops trailing empty strings, which would shift the count
     * of empty fields at the end. n separators always give n+1 parts.
     */
    private static String[] split(String s) {
        ArrayList<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u001f') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[out.size()]);
    }

    /**
     * Null becomes "", and newlines and separators become spaces, so a value can't break the line
     * or field layout. The change can't be undone.
     */
    private static String esc(String v) {
        if (v == null) return "";
        return v.replace("\n", " ").replace("\u001f", " ");
    }

    /**
     * Only turns null into ""; split never yields null.
     */
    private static String unesc(String v) {
        return v == null ? "" : v;
    }
}
