/*
 * Turns playlist text into Item entries with a URL, title, group, logo and channel number, and
 * sorts entries into live, movie and series sections. parse sends text that starts with a
 * [playlist] header to parsePls and reads anything else as M3U line by line. There, tag lines fill
 * pending fields, and the next line not starting with '#' becomes an entry that takes them, after
 * which they are cleared. M3U entry paths are resolved against the playlist's location, and
 * entries without a group get one from inferGroup. sectionOfItem and sectionOf classify items
 * apart from parsing.
 */
package com.dorledex.coneplay;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Parser de listas IPTV: M3U / M3U8 / M3U PLUS y PLS.
 * Lee atributos de EXTINF (tvg-logo, group-title, tvg-group, tvg-chno)
 * y los prefijos #EXTGRP, #PLAYLIST y #EXTLOGO.
 */
final class PlaylistParser {

    /* Secciones automáticas por grupo/categoría */
    static final int SECTION_LIVE   = 1;
    static final int SECTION_MOVIES = 2;
    static final int SECTION_SERIES = 3;

    /**
     * The constructor sets section to 0 and seriesId to empty, meaning unset; sectionOfItem then
     * falls back to URL and group heuristics.
     */
    static final class Item {
        String url;
        String title;
        String group;
        String logo;
        String chno;
        int section;
        String seriesId;

        Item(String url, String title, String group, String logo, String chno) {
            this.url = url;
            this.title = title;
            this.group = group;
            this.logo = logo;
            this.chno = chno;
            this.section = 0;
            this.seriesId = "";
        }
    }

    /**
     * The check ignores case, and any one of these four HLS tags anywhere in the text is enough.
     */
    static boolean isHls(String text) {
        if (text == null) return false;
        String up = text.toUpperCase(Locale.US);
        return up.contains("#EXT-X-STREAM-INF") || up.contains("#EXT-X-TARGETDURATION")
                || up.contains("#EXT-X-MEDIA-SEQUENCE") || up.contains("#EXT-X-PLAYLIST-TYPE");
    }

    static ArrayList<Item> parse(String text, String baseUrl) {
        ArrayList<Item> out = new ArrayList<Item>();
        if (text == null) return out;

        String t = text.trim();
        // Only a leading [playlist] header, compared without case, selects PLS parsing.
        if (t.startsWith("[playlist]") || t.toLowerCase(Locale.US).startsWith("[playlist]")) {
            return parsePls(text);
        }

        // CRLF, CR and LF line endings are all normalised before splitting.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        /* datos pendientes del próximo #EXTINF / #EXTGRP */
        String pTitle = null;
        String pGroup = "";
        String pLogo = "";
        String pChno = "";

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0) continue;
            if (line.startsWith("#EXTM3U")) continue;

            if (line.startsWith("#EXTINF:")) {
                // A later #EXTINF overwrites all four pending fields, even with empty values. An
                // #EXTGRP or #EXTLOGO therefore sticks only when it comes after the #EXTINF of its
                // entry.
                pTitle = extinfTitle(line);
                pGroup = attr(line, "group-title");
                if (pGroup.length() == 0) pGroup = attr(line, "tvg-group");
                if (pGroup.length() == 0) pGroup = attr(line, "group");
                pLogo = attr(line, "tvg-logo");
                pChno = attr(line, "tvg-chno");
                if (pChno.length() == 0) pChno = attr(line, "channel-number");
                continue;
            }
            if (line.startsWith("#EXTGRP:")) {
                pGroup = line.substring(8).trim();
                continue;
            }
            if (line.startsWith("#PLAYLIST:")) {
                // #PLAYLIST only fills an empty group, and like every pending field it is cleared
                // after the next entry.
                if (pGroup.length() == 0) pGroup = line.substring(10).trim();
                continue;
            }
            if (line.startsWith("#EXTLOGO:")) {
                pLogo = line.substring(9).trim();
                continue;
            }
            // Any other # line is skipped.
            if (line.startsWith("#")) continue;

            String url = resolve(baseUrl, line);
            String title = pTitle;
            if (title == null || title.length() == 0) title = MediaUtils.titleOf(url);
            String group = pGroup == null ? "" : pGroup.trim();
            if (group.length() == 0) group = inferGroup(title);
            Item it = new Item(url, title, group, pLogo == null ? "" : pLogo, pChno == null ? "" : pChno);
            out.add(it);
            // Pending fields are reset after each URL, so one entry's attributes do not carry into
            // the next.
            pTitle = null;
            pGroup = "";
            pLogo = "";
            pChno = "";
        }
        return out;
    }

    private static ArrayList<Item> parsePls(String text) {
        ArrayList<Item> out = new ArrayList<Item>();
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        /* entradas File1..File255 / Title1..Title255 */
        String[] files = new String[256];
        String[] titles = new String[256];
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            int eq = l.indexOf('=');
            // Skips lines with no '=' or with '=' first, such as the [playlist] header.
            if (eq < 1) continue;
            String key = l.substring(0, eq).trim().toLowerCase(Locale.US);
            String val = l.substring(eq + 1).trim();
            if (key.startsWith("file")) {
                // Keys are lowercased, so File1 and file1 both match. A non-numeric suffix makes
                // num return 0, which is rejected, and a repeated number keeps its last value.
                int n = num(key.substring(4));
                if (n > 0 && n < 256) {
                    files[n] = val;
                    if (n > max) max = n;
                }
            } else if (key.startsWith("title")) {
                int n = num(key.substring(5));
                if (n > 0 && n < 256) titles[n] = val;
            }
        }
        // Walks up to the highest File index seen and skips gaps. A Title with no matching File is
        // dropped, and PLS paths are kept as written, without resolve.
        for (int n = 1; n <= max; n++) {
            String f = files[n];
            if (f == null) continue;
            String ti = titles[n];
            if (ti == null || ti.length() == 0) ti = MediaUtils.titleOf(f);
            out.add(new Item(f, ti, "", "", ""));
        }
        return out;
    }

    /**
     * 0 doubles as the failure value, which callers reject because entries start at 1.
     */
    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String extinfTitle(String line) {
        /* #EXTINF:duracion attrs,Nombre del canal */
        // The title is the text after the first comma outside an attribute's quotes, so
        // "#EXTINF:-1 group-title=\"News, Sports\",Hello, Dolly!" gives "Hello, Dolly!".
        int comma = -1;
        char quote = 0;
        for (int i = 0; i < line.length() && comma < 0; i++) {
            char c = line.charAt(i);
            // A quote opens only right after '=', so a stray apostrophe elsewhere does not hide
            // the separating comma.
            if (quote != 0) { if (c == quote) quote = 0; }
            else if ((c == '"' || c == '\'') && i > 0 && line.charAt(i - 1) == '=') quote = c;
            else if (c == ',') comma = i;
        }
        // No comma, or nothing after it, gives an empty title, which parse replaces with the URL's
        // own name.
        if (comma < 0 || comma + 1 >= line.length()) return "";
        return line.substring(comma + 1).trim();
    }

    /** Infiere grupo por prefijo "[Grupo]", "Grupo | Canal" o "Grupo / Canal". */
    static String inferGroup(String title) {
        // "[Sports] ESPN" gives "Sports", while "[] x" has an empty tag and falls through. "UK |
        // BBC One" gives "UK". A separator must start between positions 1 and 40, and " | " is
        // tried before " / ".
        if (title == null) return "";
        String t = title.trim();
        if (t.startsWith("[")) {
            int e = t.indexOf(']');
            if (e > 1) return t.substring(1, e).trim();
        }
        int pipe = t.indexOf(" | ");
        if (pipe > 0 && pipe <= 40) return t.substring(0, pipe).trim();
        int slash = t.indexOf(" / ");
        if (slash > 0 && slash <= 40) return t.substring(0, slash).trim();
        return "";
    }

    /** Detecta sección por nombre de grupo. */
    static int sectionOf(String group) {
        if (group == null) return SECTION_LIVE;
        String g = group.toLowerCase(Locale.US);
        // Series words are checked before movie words, so "Movies and Series" goes to
        // SECTION_SERIES. Matching is by substring, so "serie" also covers "series". Null or
        // unmatched groups are live.
        if (g.contains("serie") || g.contains("novela") || g.contains("telenovela") || g.contains("tv show")
                || g.contains("shows") || g.contains("temporada") || g.contains("season") || g.contains("anime")) {
            return SECTION_SERIES;
        }
        if (g.contains("peli") || g.contains("movie") || g.contains("cine") || g.contains("film")
                || g.contains("vod") || g.contains("cinema") || g.contains("estreno") || g.contains("on demand")) {
            return SECTION_MOVIES;
        }
        return SECTION_LIVE;
    }

    static int sectionOfItem(Item it) {
        if (it == null) return SECTION_LIVE;
        if (it.section == SECTION_MOVIES || it.section == SECTION_SERIES || it.section == SECTION_LIVE) {
            return it.section;
        }
        if (it.seriesId != null && it.seriesId.length() > 0) return SECTION_SERIES;
        String u = it.url == null ? "" : it.url.toLowerCase(Locale.US);
        if (u.startsWith("series:") || u.contains("/series/") || u.contains("/show/")) return SECTION_SERIES;
        if (u.contains("/movie/") || u.contains("/movies/") || u.contains("/vod/") || u.contains("/film/") || u.contains("/films/")) {
            return SECTION_MOVIES;
        }
        return sectionOf(it.group);
    }

    private static String attr(String line, String name) {
        // Tries a double-quoted value, then a single-quoted one, then an unquoted one, matching
        // the key without case. An unclosed quote gives "".
        String key = name + "=\"";
        int i = indexOfIgnore(line, key);
        if (i >= 0) {
            int s = i + key.length();
            int e = line.indexOf('"', s);
            return e < 0 ? "" : line.substring(s, e).trim();
        }
        key = name + "='";
        i = indexOfIgnore(line, key);
        if (i >= 0) {
            int s = i + key.length();
            int e = line.indexOf('\'', s);
            return e < 0 ? "" : line.substring(s, e).trim();
        }
        /* atributo sin comillas: tvg-chno=101 */
        key = name + "=";
        i = indexOfIgnore(line, key);
        if (i >= 0) {
            int s = i + key.length();
            if (s >= line.length()) return "";
            int e = s;
            // An unquoted value ends at a space or comma, so "tvg-chno=101 tvg-name=x" gives
            // "101".
            while (e < line.length()) {
                char c = line.charAt(e);
                if (c == ' ' || c == ',') break;
                e++;
            }
            return line.substring(s, e).trim();
        }
        return "";
    }

    private static int indexOfIgnore(String text, String needle) {
        return text.toLowerCase(Locale.US).indexOf(needle.toLowerCase(Locale.US));
    }

    static String resolve(String base, String ref) {
        if (ref == null) return "";
        // Absolute URLs of any scheme, /storage paths and content: URIs pass through unchanged.
        if (ref.contains("://") || ref.startsWith("/storage") || ref.startsWith("content:")) return ref;
        if (base == null || base.length() == 0) return ref;
        try {
            if (base.startsWith("http://") || base.startsWith("https://")) {
                return new URL(new URL(base), ref).toString();
            }
        } catch (Exception ignored) {}
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        // Other bases get their folder prefixed, so "/sdcard/tv/a.m3u" with "ch.ts" gives
        // "/sdcard/tv/ch.ts". A base with no separator, or an absolute path, leaves ref unchanged.
        if (slash >= 0 && !ref.startsWith("/")) return base.substring(0, slash + 1) + ref;
        return ref;
    }
}
