/*
 * Sorts file names and URLs into kinds (video, audio, playlist, image, subtitle, disc image,
 * archive) by extension, and formats titles, durations and sizes for display. Every predicate goes
 * through ext, which lowercases the text after the last dot of the final path segment, and then
 * through hasExt, which looks that text up in one extension table. kindOf tries the tables in a
 * fixed order, so an extension listed in two tables gets the earlier kind. kindLabel and
 * kindAccent turn a kind into a label and a colour.
 */
package com.dorledex.coneplay;

import android.content.Context;

import java.net.URLDecoder;
import java.util.Locale;

final class MediaUtils {

    /**
     * Kind codes start at 1 so that a filter of 0 or less in matchesFilter can mean every kind.
     */
    static final int KIND_VIDEO = 1;
    static final int KIND_AUDIO = 2;
    static final int KIND_LIST  = 3;
    static final int KIND_IMAGE = 4;
    static final int KIND_SUB   = 5;
    static final int KIND_DISC  = 6;
    static final int KIND_ARCHIVE = 7;
    static final int KIND_OTHER = 8;

    /**
     * Entries must be lowercase and have no dot, because hasExt compares them with equals against
     * the lowercased result of ext.
     */
    static final String[] VIDEO = {
            "mp4", "m4v", "mkv", "mk3d", "avi", "mov", "qt", "wmv", "asf",
            "flv", "f4v", "webm", "ts", "m2ts", "mts", "m2t", "tp", "trp",
            "mpg", "mpeg", "mpe", "m1v", "m2v", "mpv", "mp2v", "mp4v", "3gp",
            "3g2", "3gpp", "vob", "evo", "ogv", "ogm", "rmvb", "rm", "divx",
            "xvid", "mxf", "nut", "dat", "vdr", "pva", "nsv", "amv", "dvr-ms",
            "wtv", "rec", "m2p", "ps", "tod", "mod", "dv", "dif", "h264",
            "h265", "hevc", "264", "265", "yuv", "y4m", "gxf", "r3d", "braw",
            "mjpg", "mjpeg", "mp2", "mts", "mpls", "clpi", "bdmv", "ifo",
            "bik", "roq", "ivf", "avs", "f4p"
    };

    static final String[] AUDIO = {
            "mp3", "mp2", "mpga", "aac", "flac", "wav", "wave", "ogg", "oga",
            "ogx", "m4a", "m4b", "m4p", "m4r", "wma", "wax", "opus", "aiff",
            "aif", "aifc", "ac3", "eac3", "dts", "dtshd", "amr", "awb",
            "3ga", "mka", "ape", "wv", "mpc", "tta", "ra", "ram", "au",
            "snd", "mid", "midi", "kar", "mod", "s3m", "xm", "it", "spx",
            "voc", "gsm", "caf", "mlp", "truehd", "tak", "dsf", "dff", "aob",
            "cda", "opus", "weba", "adts", "loas", "thd", "oma", "aa", "aax"
    };

    static final String[] LISTS = { "m3u", "m3u8", "pls", "xspf", "asx", "wpl", "b4s" };
    static final String[] IMAGE = { "jpg", "jpeg", "jpe", "jfif", "png", "gif", "bmp", "webp", "tif", "tiff",
            "heic", "heif", "ico", "svg", "raw", "cr2", "nef", "arw", "dng", "psd", "avif", "jxl",
            "wbmp", "pcx", "tga", "exr" };
    static final String[] SUBS  = { "srt", "ass", "ssa", "sub", "idx", "vtt", "lrc", "smi", "sami",
            "mks", "sup", "pgs", "txt", "aqt", "jss", "psb", "rt", "sbt", "stl", "usf", "ssf" };
    static final String[] DISC  = { "iso", "img", "nrg", "bin", "cue", "mdf", "mds", "ccd", "cdi",
            "toast", "dmg", "vcd", "svcd", "b5t", "b6t", "bwt" };
    /**
     * kindOf checks DISC first, so a name ending in .iso comes back as KIND_DISC and never
     * KIND_ARCHIVE, while isArchive alone still accepts it.
     */
    static final String[] ARCHIVE = { "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "lz",
            "lzma", "cab", "iso" }; /* iso ya estaba en DISC */

    /**
     * Accepts only video, audio and playlist kinds; isPlayable below also accepts images and disc
     * images.
     */
    static boolean isMedia(String name) {
        int k = kindOf(name);
        return k == KIND_VIDEO || k == KIND_AUDIO || k == KIND_LIST;
    }

    static boolean isPlayable(String name) {
        int k = kindOf(name);
        return k == KIND_VIDEO || k == KIND_AUDIO || k == KIND_LIST || k == KIND_IMAGE || k == KIND_DISC;
    }

    static boolean isVideo(String name) { return hasExt(name, VIDEO); }
    static boolean isAudio(String name) { return hasExt(name, AUDIO); }
    static boolean isList (String name) { return hasExt(name, LISTS); }
    static boolean isImage(String name) { return hasExt(name, IMAGE); }
    static boolean isSub  (String name) { return hasExt(name, SUBS);  }
    static boolean isDisc (String name) { return hasExt(name, DISC);  }
    static boolean isArchive (String name) { return hasExt(name, ARCHIVE); }

    /**
     * Order decides names found in two tables: "mod" and "mp2" are in both VIDEO and AUDIO, so
     * they give KIND_VIDEO. A null or extensionless name falls through to KIND_OTHER.
     */
    static int kindOf(String name) {
        if (isVideo(name)) return KIND_VIDEO;
        if (isAudio(name)) return KIND_AUDIO;
        if (isList(name))  return KIND_LIST;
        if (isImage(name)) return KIND_IMAGE;
        if (isSub(name))   return KIND_SUB;
        if (isDisc(name))  return KIND_DISC;
        if (isArchive(name)) return KIND_ARCHIVE;
        return KIND_OTHER;
    }

    /**
     * KIND_ARCHIVE has no case here, so archives share the generic file label with KIND_OTHER and
     * any unknown code.
     */
    static String kindLabel(Context c, int kind) {
        switch (kind) {
            case KIND_VIDEO: return c.getString(R.string.f_video);
            case KIND_AUDIO: return c.getString(R.string.f_audio);
            case KIND_LIST:  return c.getString(R.string.kind_list);
            case KIND_IMAGE: return c.getString(R.string.kind_image);
            case KIND_SUB:   return c.getString(R.string.kind_sub);
            case KIND_DISC:  return c.getString(R.string.kind_disc);
            default:         return c.getString(R.string.kind_file);
        }
    }

    /**
     * Each kind maps to a fixed opaque ARGB colour; unlike in kindLabel, archives get their own
     * colour.
     */
    static int kindAccent(int kind) {
        switch (kind) {
            case KIND_VIDEO: return 0xFFFF8800;
            case KIND_AUDIO: return 0xFF29B6F6;
            case KIND_LIST:  return 0xFF66BB6A;
            case KIND_IMAGE: return 0xFFAB47BC;
            case KIND_DISC:  return 0xFFFFCA28;
            case KIND_SUB:   return 0xFF26C6DA;
            case KIND_ARCHIVE: return 0xFF8D6E63;
            default:         return 0xFF9E9E9E;
        }
    }

    /**
     * A positive filter must equal the kind exactly, so KIND_OTHER (8) passes only filter 8.
     */
    static boolean matchesFilter(int kind, int filter) {
        if (filter <= 0) return true;
        return kind == filter;
    }

    /**
     * The scan is linear and case-sensitive, and it returns false at once when ext finds no
     * extension.
     */
    static boolean hasExt(String name, String[] exts) {
        String e = ext(name);
        if (e.length() == 0) return false;
        for (int i = 0; i < exts.length; i++) if (exts[i].equals(e)) return true;
        return false;
    }

    /**
     * Both / and \ separate segments. When the last dot is at or before the last separator there
     * is no extension, so "dir.v/readme" gives "". "a." also gives "", and "Clip.MKV" gives "mkv".
     * A query stays attached, so "x.mp4?a=1" gives "mp4?a=1".
     */
    static String ext(String name) {
        if (name == null) return "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= slash) return "";
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Nombre visible de una ruta de archivo o URL de red. */
    static String titleOf(String path) {
        if (path == null) return "";
        int q = path.indexOf('?');
        String base = q >= 0 ? path.substring(0, q) : path;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        String name = slash >= 0 && slash + 1 < base.length() ? base.substring(slash + 1) : base;
        try {
            // A malformed percent escape makes decode throw, and the undecoded segment is kept.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception ignored) { }
        // An empty result, as for "/", falls back to the whole input.
        return name.length() != 0 ? name : path;
    }

    /**
     * Negative times clamp to zero and milliseconds are truncated. Hours appear only when nonzero,
     * so 65000 gives "01:05" and 3725000 (1 h, 2 min, 5 s) gives "1:02:05".
     */
    static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Units are powers of 1024. B, KB and MB use truncating integer division, so 1536 gives "1
     * KB"; from 1 GiB up one decimal is shown, so 1610612736 gives "1.5 GB".
     */
    static String prettySize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return (bytes / 1024) + " KB";
        if (bytes < 1073741824) return (bytes / 1048576) + " MB";
        return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
    }
}
