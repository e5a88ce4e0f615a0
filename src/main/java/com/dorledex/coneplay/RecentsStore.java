/*
 * Keeps three newest-first lists (recent items, typed URLs and favorites) as one string each under
 * separate keys in a private SharedPreferences file. Every change loads the whole list through
 * load, builds a new list, trims it to a cap and writes it back through save. In add and addKeyed
 * the new entry goes first and any older entry with the same uri is dropped; toggleFav either
 * removes the uri or puts it first. Rows are "when|uri|title" with only the title escaped, so load
 * finds where the uri ends by scanning back for the last unescaped bar.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Simple recents/favorites in SharedPreferences.
 * Stored as newline-joined "timestamp|uri|title" rows (unescape/escape guard `|`/newlines).
 */
final class RecentsStore {
    /**
     * One stored row; when is the epoch time in milliseconds at which the entry was added or last
     * moved to the front.
     */
    static final class Item {
        final String uri;
        final String title;
        final long when;
        Item(String uri, String title, long when) {
            this.uri = uri;
            this.title = title;
            this.when = when;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("coneplay", Context.MODE_PRIVATE);
    }

    /**
     * A null or empty uri is ignored, and a missing title falls back to the uri. Re-adding a uri
     * moves it to the front with a fresh time, and at most 40 entries are kept, dropping the
     * oldest from the end.
     */
    static void add(Context c, String uri, String title) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        ArrayList<Item> items = list(c);
        ArrayList<Item> out = new ArrayList<Item>();
        out.add(new Item(uri, title == null || title.length() == 0 ? uri : title, System.currentTimeMillis()));
        for (int i = 0; i < items.size(); i++) {
            if (!uri.equals(items.get(i).uri)) {
                out.add(items.get(i));
            }
        }
        while (out.size() > 40) {
            out.remove(out.size() - 1);
        }
        save(c, "recents", out);
    }

    static ArrayList<Item> list(Context c) {
        return load(c, "recents");
    }

    // Recently entered URLs, newest first.
    static void addUrl(Context c, String url) {
        addKeyed(c, "urls", url, url);
    }

    static ArrayList<Item> urls(Context c) {
        return load(c, "urls");
    }

    static boolean isFav(Context c, String uri) {
        if (uri == null || uri.length() == 0) {
            return false;
        }
        ArrayList<Item> favs = load(c, "favs");
        for (int i = 0; i < favs.size(); i++) {
            if (uri.equals(favs.get(i).uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the uri if it is present, otherwise inserts it at the front, so two calls in a row
     * leave the set as it was; at most 200 favorites are kept.
     */
    static void toggleFav(Context c, String uri, String title) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        ArrayList<Item> favs = load(c, "favs");
        ArrayList<Item> out = new ArrayList<Item>();
        boolean found = false;
        for (int i = 0; i < favs.size(); i++) {
            if (uri.equals(favs.get(i).uri)) {
                found = true;
            } else {
                out.add(favs.get(i));
            }
        }
        if (!found) {
            out.add(0, new Item(uri, title == null || title.length() == 0 ? uri : title,
                    System.currentTimeMillis()));
        }
        while (out.size() > 200) {
            out.remove(out.size() - 1);
        }
        save(c, "favs", out);
    }

    static ArrayList<Item> favs(Context c) {
        return load(c, "favs");
    }

    /**
     * Same move-to-front and de-duplication as add, but capped at 30 entries and with the title
     * stored as given.
     */
    private static void addKeyed(Context c, String key, String uri, String title) {
        ArrayList<Item> items = load(c, key);
        ArrayList<Item> out = new ArrayList<Item>();
        out.add(new Item(uri, title, System.currentTimeMillis()));
        for (int i = 0; i < items.size(); i++) {
            if (!uri.equals(items.get(i).uri)) {
                out.add(items.get(i));
            }
        }
        while (out.size() > 30) {
            out.remove(out.size() - 1);
        }
        save(c, key, out);
    }

    private static ArrayList<Item> load(Context c, String key) {
        ArrayList<Item> out = new ArrayList<Item>();
        String raw = prefs(c).getString(key, "");
        if (raw == null || raw.length() == 0) {
            return out;
        }
        String[] rows = raw.split("\n");
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            int sep1 = row.indexOf('|');
            // The uri is stored as given and may hold '|', while the title escapes its own, so
            // the uri ends at the last '|' that is not escaped (an even run of backslashes).
            int sep2 = row.length();
            int slashes;
            do {
                // Example: for row "5|a|b|c\|d", sep1 is 1; the bar at 8 has one backslash before
                // it, so the scan moves back to the bar at 5, giving uri "a|b" and title "c|d".
                sep2 = row.lastIndexOf('|', sep2 - 1);
                slashes = 0;
                while (sep2 - slashes > 0 && row.charAt(sep2 - slashes - 1) == '\\') slashes++;
            } while (sep2 > sep1 && slashes % 2 == 1);
            // sep1 <= 0 rejects rows with no '|' or an empty timestamp. sep2 <= sep1 rejects rows
            // with only one '|'.
            if (sep1 <= 0 || sep2 <= sep1) {
                continue;
            }
            // A timestamp that is not a valid long throws here, and only that row is skipped.
            try {
                long when = Long.parseLong(row.substring(0, sep1));
                String uri = row.substring(sep1 + 1, sep2);
                String title = unescape(row.substring(sep2 + 1));
                out.add(new Item(uri, title, when));
            } catch (Exception e) {
                // skip malformed row
            }
        }
        return out;
    }

    private static void save(Context c, String key, ArrayList<Item> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(it.when).append('|').append(it.uri).append('|').append(escape(it.title));
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following load already sees the new list.
        prefs(c).edit().putString(key, sb.toString()).apply();
    }

    private static String escape(String s) {
        // Backslashes are doubled before bars are escaped, so the backslashes added for bars are
        // not doubled again; newlines become spaces because they separate rows.
        return s.replace("\\", "\\\\").replace("|", "\\|").replace("\n", " ");
    }

    private static String unescape(String s) {
        // Reverses escape for bars and backslashes; newlines that save turned into spaces stay
        // spaces.
        return s.replace("\\|", "|").replace("\\\\", "\\");
    }
}
