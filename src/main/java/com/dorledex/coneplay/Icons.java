/*
 * Draws small icons into new square ARGB bitmaps with Canvas shapes, placing every point as a
 * fraction of the side length so each glyph keeps its shape at any pixel size. forUri and forKind
 * choose a glyph id from a media kind or from a name and url. render draws that id, and badge and
 * drawable wrap its bitmap for views. letters and initials build a monogram tile in the same way.
 * The class keeps no state, and each call allocates a fresh Bitmap.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Tiny vector glyphs, all drawn with Canvas primitives. Render any glyph
 *  as an ImageView badge or a Drawable. */
final class Icons {

    /**
     * Glyph ids used by render's switch. They must stay distinct, because two equal constants
     * would be duplicate case labels and fail to compile. Any id that no case matches, such as 0
     * or a negative value, reaches the default branch and draws the PLAY triangle.
     */
    static final int FILE = 1, FOLDER = 2, NETWORK = 3, LIST = 4, VIDEO = 5, AUDIO = 6,
            PLAY = 7, PAUSE = 8, PREV = 9, NEXT = 10, REW = 11, FWD = 12,
            SUBS = 13, SPEED = 14, ASPECT = 15, EQ = 16, SYNC = 17,
            SUBFILE = 18, UP = 19, USB = 20, IMAGE = 21, ARCHIVE = 22,
            DISC = 23, SEARCH = 24, DOC = 25, STAR = 26, LIVE = 27,
            MOVIE = 28, SERIES = 29;

    /** Map a {@link MediaUtils} file kind to a glyph. */
    static int forKind(int kind) {
        // Kind values follow MediaUtils.kindOf. Any kind not listed here, including KIND_VIDEO,
        // maps to VIDEO.
        switch (kind) {
            // Kind constants that are not listed, KIND_VIDEO among them, take the default branch.
            case MediaUtils.KIND_AUDIO: return AUDIO;
            case MediaUtils.KIND_LIST: return LIST;
            case MediaUtils.KIND_IMAGE: return IMAGE;
            case MediaUtils.KIND_SUB: return SUBFILE;
            case MediaUtils.KIND_DISC: return DISC;
            case MediaUtils.KIND_ARCHIVE: return ARCHIVE;
            case MediaUtils.KIND_OTHER: return DOC;
            default: return VIDEO;
        }
    }

    /** Pick a glyph for a file or stream: known kinds by extension; for KIND_VIDEO
     *  and KIND_OTHER, {@code name} containing ".m3u" → LIST, streaming-protocol
     *  names with no media suffix → NETWORK, else FILE (KIND_OTHER) or VIDEO. */
    static int forUri(String name, String url) {
        // The url takes priority for kind detection, but only name is checked for ".m3u" and
        // protocol prefixes. For example, name "Live.M3U8" with a null url probes the name itself.
        String probe = url != null ? url : name;
        // With both arguments null there is nothing to classify, so the generic video glyph is
        // used.
        if (probe == null) return VIDEO;
        int k = MediaUtils.kindOf(probe);
        // Only KIND_VIDEO and KIND_OTHER go on to the name checks. KIND_OTHER therefore never
        // reaches forKind's DOC mapping here; it ends as LIST, NETWORK or FILE.
        if (k != MediaUtils.KIND_OTHER && k != MediaUtils.KIND_VIDEO) return forKind(k);
        if (name != null) {
            // Lowercasing lets ".M3U" match, and ".m3u8" also contains ".m3u", so both give LIST.
            String n = name.toLowerCase();
            if (n.contains(".m3u")) return LIST;
            // This is a plain prefix test on the name, not on the url, so any name whose first
            // letters are "http", "rtsp" and so on counts, and "rtp" also matches "rtps". The
            // suffix checks run on probe, so a stream url that ends in a media extension keeps
            // VIDEO.
            if ((n.startsWith("http") || n.startsWith("rtsp") || n.startsWith("rtmp")
                    || n.startsWith("udp") || n.startsWith("rtp") || n.startsWith("mms"))
                    && !MediaUtils.isVideo(probe) && !MediaUtils.isAudio(probe))
                return NETWORK;
        }
        // For example, an unrecognised local name such as "notes" with kind KIND_OTHER gives FILE,
        // while a KIND_VIDEO probe that fails both name checks gives VIDEO.
        return k == MediaUtils.KIND_OTHER ? FILE : VIDEO;
    }

    /**
     * Builds a white glyph on a rounded square filled with color, sized px by px from Ui.dp. The
     * layout params are LinearLayout ones, so the view is meant for a LinearLayout parent. If
     * color has a zero alpha byte, render skips the background and only the white glyph shows.
     */
    static ImageView badge(Context c, int type, int color, int sizeDp) {
        int px = Ui.dp(c, sizeDp);
        ImageView v = new ImageView(c);
        v.setImageBitmap(render(px, type, 0xFFFFFFFF, color));
        v.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        v.setAdjustViewBounds(true);
        return v;
    }

    /**
     * Builds a glyph in color on a transparent background, because bgColor 0 fails render's alpha
     * test. Bounds are set to the full px square so code that draws the Drawable without setting
     * bounds itself still gets the whole glyph.
     */
    static BitmapDrawable drawable(Context c, int type, int color, int sizeDp) {
        int px = Ui.dp(c, sizeDp);
        BitmapDrawable d = new BitmapDrawable(c.getResources(), render(px, type, color, 0));
        d.setBounds(0, 0, px, px);
        return d;
    }

    /**
     * px must be positive, because Bitmap.createBitmap throws for a zero or negative size.
     * Coordinates are fractions of s. For example, at px 48 the folder tab's top edge sits at 0.3
     * × 48 = 14.4.
     */
    static Bitmap render(int px, int type, int glyphColor, int bgColor) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        // The unsigned shift isolates the alpha byte, so 0xFF... gives 255 rather than -1. A fully
        // transparent bgColor such as 0 leaves the bitmap's pixels transparent. The corner radius
        // is 22% of the side, so 48 px gives 10.56.
        if ((bgColor >>> 24) != 0) {
            p.setColor(bgColor);
            float r = px * 0.22f;
            cv.drawRoundRect(new RectF(0, 0, px, px), r, r, p);
        }
        // p stays a fill paint in the glyph color throughout. Cases that need a stroke or another
        // color copy it with new Paint(p), so later fills in the same case still see the original
        // settings.
        p.setColor(glyphColor);
        float s = px;
        switch (type) {
            // FOLDER and USB share this outline: a tab rising from x 0.2 to 0.42, then a slope
            // down to the body's top at y 0.38.
            case FOLDER: case USB: {           // folder: tabbed body (chassis for USB)
                Path f = new Path();
                f.moveTo(s * 0.2f, s * 0.38f);
                f.lineTo(s * 0.2f, s * 0.3f);
                f.lineTo(s * 0.42f, s * 0.3f);
                f.lineTo(s * 0.5f, s * 0.38f);
                f.lineTo(s * 0.8f, s * 0.38f);
                f.lineTo(s * 0.8f, s * 0.78f);
                f.lineTo(s * 0.2f, s * 0.78f);
                f.close();
                cv.drawPath(f, p);
                if (type == USB) { // port nub
                    // The nub copies p so it keeps anti-aliasing and fill, and only its color
                    // changes to a translucent white.
                    Paint nub = new Paint(p);
                    nub.setColor(0x99FFFFFF);
                    cv.drawCircle(s * 0.5f, s * 0.56f, s * 0.07f, nub);
                }
                break;
            }
            case AUDIO: {                      // speaker + waves
                Path sp = new Path();
                sp.moveTo(s * 0.28f, s * 0.42f);
                sp.lineTo(s * 0.42f, s * 0.42f);
                sp.lineTo(s * 0.56f, s * 0.3f);
                sp.lineTo(s * 0.56f, s * 0.7f);
                sp.lineTo(s * 0.42f, s * 0.58f);
                sp.lineTo(s * 0.28f, s * 0.58f);
                sp.close();
                cv.drawPath(sp, p);
                // drawArc angles are in degrees, with 0 at the 3 o'clock position and the sweep
                // running clockwise. Both waves therefore span roughly -60 to +60 degrees on the
                // speaker's right side.
                Paint w = new Paint(p);
                w.setStyle(Paint.Style.STROKE);
                w.setStrokeWidth(s * 0.055f);
                w.setStrokeCap(Paint.Cap.ROUND);
                w.setStrokeJoin(Paint.Join.ROUND);
                cv.drawArc(new RectF(s * 0.5f, s * 0.36f, s * 0.78f, s * 0.64f), -60, 120, false, w);
                cv.drawArc(new RectF(s * 0.42f, s * 0.26f, s * 0.9f, s * 0.74f), -55, 110, false, w);
                break;
            }
            // The two back screens use a fixed corner radius of 4 pixels, so they look rounder at
            // small sizes than the scaled front screen does.
            case SERIES: {                      // stacked screens labelled "TV"
                cv.drawRoundRect(new RectF(s * 0.28f, s * 0.26f, s * 0.72f, s * 0.36f),
                        4, 4, p);
                cv.drawRoundRect(new RectF(s * 0.22f, s * 0.34f, s * 0.78f, s * 0.44f),
                        4, 4, p);
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.42f, s * 0.8f, s * 0.76f),
                        s * 0.06f, s * 0.06f, p);
                Paint tp = new Paint(p);
                // The label and the other inner marks in later cases use a fixed dark color
                // whatever glyphColor is, so they read best against a light glyph such as badge's
                // white.
                tp.setColor(0xFF101010);
                tp.setTextSize(s * 0.16f);
                tp.setFakeBoldText(true);
                tp.setTextAlign(Paint.Align.CENTER);
                cv.drawText("TV", s * 0.5f, s * 0.64f, tp);
                break;
            }
            case FILE: {                       // page with folded corner + play wedge
                Path page = new Path();
                // The fold cuts the top-right corner diagonally. At s 100 the cut runs from (62,
                // 20) to (80, 38).
                float fold = s * 0.18f;
                page.moveTo(s * 0.22f, s * 0.2f);
                page.lineTo(s * 0.8f - fold, s * 0.2f);
                page.lineTo(s * 0.8f, s * 0.2f + fold);
                page.lineTo(s * 0.8f, s * 0.8f);
                page.lineTo(s * 0.22f, s * 0.8f);
                page.close();
                cv.drawPath(page, p);
                Paint shade = new Paint(p);
                // A translucent black triangle over the cut corner darkens the glyph color beneath
                // it to suggest the folded flap.
                shade.setColor(0x33000000);         // folded-corner shading
                Path fl = new Path();
                fl.moveTo(s * 0.8f - fold, s * 0.2f);
                fl.lineTo(s * 0.8f, s * 0.2f + fold);
                fl.lineTo(s * 0.8f - fold, s * 0.2f + fold);
                fl.close();
                cv.drawPath(fl, shade);
                Paint tp = new Paint(p);
                tp.setColor(0xFF101010);
                Path tri = new Path();
                tri.moveTo(s * 0.4f, s * 0.4f);
                tri.lineTo(s * 0.4f, s * 0.68f);
                tri.lineTo(s * 0.64f, s * 0.54f);
                tri.close();
                cv.drawPath(tri, tp);
                break;
            }
            case NETWORK: {                    // globe: outline + meridian + parallels
                // The globe radius is 30% of the side. The meridian oval is 0.9 r wide. The
                // parallels sit at ±0.45 r with a half-length of 0.82 r, just inside the circle's
                // chord there of about 0.89 r, so they don't poke out.
                float c = s / 2f, r = s * 0.3f;
                Paint sw = new Paint(p);
                sw.setStyle(Paint.Style.STROKE);
                sw.setStrokeWidth(s * 0.065f);
                sw.setStrokeCap(Paint.Cap.ROUND);
                sw.setStrokeJoin(Paint.Join.ROUND);
                cv.drawCircle(c, c, r, sw);
                cv.drawOval(new RectF(c - r * 0.45f, c - r, c + r * 0.45f, c + r), sw);
                cv.drawLine(c - r, c, c + r, c, sw);
                cv.drawLine(c - r * 0.82f, c - r * 0.45f, c + r * 0.82f, c - r * 0.45f, sw);
                cv.drawLine(c - r * 0.82f, c + r * 0.45f, c + r * 0.82f, c + r * 0.45f, sw);
                break;
            }
            case LIST: {                       // filled bars + play wedge
                // h is half a bar's height, so each bar is 0.08 s tall and centered on y 0.32, 0.5
                // or 0.68. The last bar is shorter and ends at x 0.72.
                float h = s * 0.04f;
                cv.drawRoundRect(new RectF(s * 0.42f, s * 0.32f - h, s * 0.8f, s * 0.32f + h), 4, 4, p);
                cv.drawRoundRect(new RectF(s * 0.42f, s * 0.5f - h, s * 0.8f, s * 0.5f + h), 4, 4, p);
                cv.drawRoundRect(new RectF(s * 0.42f, s * 0.68f - h, s * 0.72f, s * 0.68f + h), 4, 4, p);
                Path tri = new Path();
                tri.moveTo(s * 0.21f, s * 0.3f);
                tri.lineTo(s * 0.21f, s * 0.72f);
                tri.lineTo(s * 0.36f, s * 0.51f);
                tri.close();
                cv.drawPath(tri, p);
                break;
            }
            case STAR: {                       // five-point star
                Path st = new Path();
                float c = s / 2f, outer = s * 0.32f;
                // The outline alternates outer points every 72 degrees, starting at -90 (the top),
                // with inner points offset by 36 degrees at 0.42 of the outer radius. At s 100 the
                // first point is (50, 18), giving ten vertices in all.
                for (int i = 0; i < 5; i++) {
                    double a1 = Math.toRadians(-90 + i * 72);
                    float x1 = c + (float) Math.cos(a1) * outer;
                    float y1 = c + (float) Math.sin(a1) * outer;
                    if (i == 0) st.moveTo(x1, y1); else st.lineTo(x1, y1);
                    double a2 = Math.toRadians(-90 + i * 72 + 36);
                    st.lineTo(c + (float) Math.cos(a2) * outer * 0.42f,
                              c + (float) Math.sin(a2) * outer * 0.42f);
                }
                st.close();
                cv.drawPath(st, p);
                break;
            }
            case SEARCH: {                     // magnifier
                // The lens center is at 0.44 s with a radius of 0.2 s, so its rim along the
                // diagonal lies at about 0.44 + 0.2/√2 ≈ 0.58. The handle therefore starts right
                // at the rim.
                Paint sp = new Paint(p);
                sp.setStyle(Paint.Style.STROKE);
                sp.setStrokeWidth(s * 0.08f);
                sp.setStrokeCap(Paint.Cap.ROUND);
                sp.setStrokeJoin(Paint.Join.ROUND);
                float lens = s * 0.2f;
                cv.drawCircle(s * 0.44f, s * 0.44f, lens, sp);
                cv.drawLine(s * 0.58f, s * 0.58f, s * 0.76f, s * 0.76f, sp);
                break;
            }
            case DOC: {                        // text page with ruled lines
                // This is the same page and folded corner as FILE, but with three dark ruled lines
                // of shrinking length in place of the play wedge.
                Path page = new Path();
                float fold = s * 0.18f;
                page.moveTo(s * 0.22f, s * 0.2f);
                page.lineTo(s * 0.8f - fold, s * 0.2f);
                page.lineTo(s * 0.8f, s * 0.2f + fold);
                page.lineTo(s * 0.8f, s * 0.8f);
                page.lineTo(s * 0.22f, s * 0.8f);
                page.close();
                cv.drawPath(page, p);
                Paint shade = new Paint(p);
                shade.setColor(0x33000000);
                Path fl = new Path();
                fl.moveTo(s * 0.8f - fold, s * 0.2f);
                fl.lineTo(s * 0.8f, s * 0.2f + fold);
                fl.lineTo(s * 0.8f - fold, s * 0.2f + fold);
                fl.close();
                cv.drawPath(fl, shade);
                Paint lines = new Paint(p);
                lines.setColor(0xFF101010);
                float x0 = s * 0.32f;
                cv.drawRoundRect(new RectF(x0, s * 0.46f, s * 0.68f, s * 0.51f), 3, 3, lines);
                cv.drawRoundRect(new RectF(x0, s * 0.56f, s * 0.62f, s * 0.61f), 3, 3, lines);
                cv.drawRoundRect(new RectF(x0, s * 0.66f, s * 0.58f, s * 0.71f), 3, 3, lines);
                break;
            }
            case ARCHIVE: {                    // archive box + lid + zip slot
                // The lid spans y 0.24 to 0.44 and overlaps the body, which starts at y 0.40. The
                // translucent slot at x 0.46 to 0.54 then darkens only the lid.
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.4f, s * 0.8f, s * 0.78f),
                        s * 0.06f, s * 0.06f, p);
                cv.drawRoundRect(new RectF(s * 0.3f, s * 0.24f, s * 0.7f, s * 0.44f),
                        s * 0.05f, s * 0.05f, p);
                Paint cut = new Paint(p);
                cut.setColor(0x33000000);
                cv.drawRect(s * 0.46f, s * 0.26f, s * 0.54f, s * 0.42f, cut);
                break;
            }
            case DISC: {                       // disc with a center hole
                float c = s / 2f;
                cv.drawCircle(c, c, s * 0.32f, p);
                // The hole is painted dark, not cleared, so the center is opaque even when the
                // background is transparent.
                Paint hole = new Paint(p);
                hole.setColor(0xFF101010);
                cv.drawCircle(c, c, s * 0.1f, hole);
                Paint ring = new Paint(p);
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeCap(Paint.Cap.ROUND);
                ring.setStrokeJoin(Paint.Join.ROUND);
                ring.setStrokeWidth(s * 0.035f);
                ring.setColor(0x66FFFFFF);
                cv.drawCircle(c, c, s * 0.2f, ring);
                break;
            }
            case IMAGE: {                      // frame + mountain + sun
                // The frame is stroked while the sun and mountains use the fill paint p. The
                // mountain path's base at y 0.7 sits just inside the frame's lower edge at 0.74.
                Paint sw = new Paint(p);
                sw.setStyle(Paint.Style.STROKE);
                sw.setStrokeCap(Paint.Cap.ROUND);
                sw.setStrokeJoin(Paint.Join.ROUND);
                sw.setStrokeWidth(s * 0.07f);
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.28f, s * 0.8f, s * 0.74f),
                        s * 0.08f, s * 0.08f, sw);
                cv.drawCircle(s * 0.36f, s * 0.42f, s * 0.07f, p);
                Path mt = new Path();
                mt.moveTo(s * 0.23f, s * 0.7f);
                mt.lineTo(s * 0.4f, s * 0.48f);
                mt.lineTo(s * 0.56f, s * 0.6f);
                mt.lineTo(s * 0.74f, s * 0.42f);
                mt.lineTo(s * 0.77f, s * 0.7f);
                mt.close();
                cv.drawPath(mt, p);
                break;
            }
            case MOVIE: {                      // film strip + play wedge
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.3f, s * 0.8f, s * 0.7f), s * 0.08f, s * 0.08f, p);
                // The dark hole paint is also reused for the play wedge, so the sprocket holes and
                // the wedge share one color.
                Paint hole = new Paint(p);
                hole.setColor(0xFF101010);
                float hr = s * 0.045f;
                cv.drawCircle(s * 0.28f, s * 0.4f, hr, hole);
                cv.drawCircle(s * 0.28f, s * 0.52f, hr, hole);
                cv.drawCircle(s * 0.28f, s * 0.64f, hr, hole);
                cv.drawCircle(s * 0.72f, s * 0.4f, hr, hole);
                cv.drawCircle(s * 0.72f, s * 0.52f, hr, hole);
                cv.drawCircle(s * 0.72f, s * 0.64f, hr, hole);
                Path play = new Path();
                play.moveTo(s * 0.44f, s * 0.4f);
                play.lineTo(s * 0.44f, s * 0.6f);
                play.lineTo(s * 0.62f, s * 0.5f);
                play.close();
                cv.drawPath(play, hole);
                break;
            }
            case LIVE: {                       // TV set on a stand
                // The dark inner screen leaves a border of the glyph color. The neck and base
                // below are filled in the glyph color and stack from y 0.66 to 0.78.
                RectF tv = new RectF(s * 0.2f, s * 0.28f, s * 0.8f, s * 0.66f);
                cv.drawRoundRect(tv, s * 0.07f, s * 0.07f, p);
                Paint scr = new Paint(p);
                scr.setColor(0xFF101010);
                cv.drawRoundRect(new RectF(s * 0.28f, s * 0.36f, s * 0.72f, s * 0.58f), 4, 4, scr);
                cv.drawRoundRect(new RectF(s * 0.42f, s * 0.66f, s * 0.58f, s * 0.72f), 3, 3, p);
                cv.drawRoundRect(new RectF(s * 0.3f, s * 0.72f, s * 0.7f, s * 0.78f), 4, 4, p);
                break;
            }
            case VIDEO: {                      // screen with a play wedge
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.3f, s * 0.8f, s * 0.7f), s * 0.08f, s * 0.08f, p);
                Paint tp = new Paint(p);
                tp.setColor(0xFF101010);
                Path t = new Path();
                t.moveTo(s * 0.42f, s * 0.4f);
                t.lineTo(s * 0.42f, s * 0.6f);
                t.lineTo(s * 0.62f, s * 0.5f);
                t.close();
                cv.drawPath(t, tp);
                break;
            }
            // default shares this branch with PLAY, so any unknown type draws a play triangle. The
            // break is needed because the cases that follow would otherwise run as fall-through.
            case PLAY: default: { // filled triangle
                Path t = new Path();
                t.moveTo(s * 0.34f, s * 0.26f);
                t.lineTo(s * 0.34f, s * 0.74f);
                t.lineTo(s * 0.76f, s * 0.5f);
                t.close();
                cv.drawPath(t, p);
                break;
            }
            case PAUSE: {                      // two heavy bars
                // Each bar is 0.14 s wide, with a gap from 0.44 to 0.56. The corner radius is a
                // fixed 6 pixels, not scaled.
                float bar = s * 0.14f;
                cv.drawRoundRect(new RectF(s * 0.3f, s * 0.26f, s * 0.3f + bar, s * 0.74f), 6, 6, p);
                cv.drawRoundRect(new RectF(s * 0.56f, s * 0.26f, s * 0.56f + bar, s * 0.74f), 6, 6, p);
                break;
            }
            case PREV: {                       // bar + left triangle
                // The bar ends at x 0.36 and the triangle's tip sits at x 0.38, leaving a thin
                // gap. NEXT mirrors this layout.
                float bar = s * 0.1f, r = 4;
                cv.drawRoundRect(new RectF(s * 0.26f, s * 0.26f, s * 0.26f + bar, s * 0.74f), r, r, p);
                Path t = new Path();
                t.moveTo(s * 0.7f, s * 0.26f);
                t.lineTo(s * 0.7f, s * 0.74f);
                t.lineTo(s * 0.38f, s * 0.5f);
                t.close();
                cv.drawPath(t, p);
                break;
            }
            case NEXT: {                       // right triangle + bar
                Path t = new Path();
                t.moveTo(s * 0.3f, s * 0.26f);
                t.lineTo(s * 0.3f, s * 0.74f);
                t.lineTo(s * 0.62f, s * 0.5f);
                t.close();
                cv.drawPath(t, p);
                float bar = s * 0.1f, r = 4;
                cv.drawRoundRect(new RectF(s * 0.64f, s * 0.26f, s * 0.64f + bar, s * 0.74f), r, r, p);
                break;
            }
            case REW: {                        // double left triangle
                // The two triangles overlap slightly, with the first's base at x 0.52 and the
                // second's tip at 0.5, so they read as one double arrow. FWD mirrors this layout.
                Path a = new Path();
                a.moveTo(s * 0.52f, s * 0.28f);
                a.lineTo(s * 0.52f, s * 0.72f);
                a.lineTo(s * 0.24f, s * 0.5f);
                a.close();
                Path b = new Path();
                b.moveTo(s * 0.78f, s * 0.28f);
                b.lineTo(s * 0.78f, s * 0.72f);
                b.lineTo(s * 0.5f, s * 0.5f);
                b.close();
                cv.drawPath(a, p);
                cv.drawPath(b, p);
                break;
            }
            case FWD: {                        // double right triangle
                Path a = new Path();
                a.moveTo(s * 0.22f, s * 0.28f);
                a.lineTo(s * 0.22f, s * 0.72f);
                a.lineTo(s * 0.5f, s * 0.5f);
                a.close();
                Path b = new Path();
                b.moveTo(s * 0.48f, s * 0.28f);
                b.lineTo(s * 0.48f, s * 0.72f);
                b.lineTo(s * 0.76f, s * 0.5f);
                b.close();
                cv.drawPath(a, p);
                cv.drawPath(b, p);
                break;
            }
            case SUBS: case SUBFILE: {         // rounded rect with "CC" ("S" for a subtitle file)
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.34f, s * 0.8f, s * 0.7f), s * 0.08f, s * 0.08f, p);
                Paint tp = new Paint(p);
                tp.setColor(0xFF101010);
                tp.setTextSize(s * 0.22f);
                tp.setFakeBoldText(true);
                tp.setTextAlign(Paint.Align.CENTER);
                // SUBFILE draws a single "S" in place of "CC". The baseline at y 0.58 places the
                // text roughly in the middle of the box, which spans 0.34 to 0.70.
                cv.drawText(type == SUBFILE ? "S" : "CC", s * 0.5f, s * 0.58f, tp);
                break;
            }
            case SPEED: {                      // speedometer: stroked dial
                Paint sw = new Paint(p);
                sw.setStyle(Paint.Style.STROKE);
                sw.setStrokeCap(Paint.Cap.ROUND);
                sw.setStrokeJoin(Paint.Join.ROUND);
                sw.setStrokeWidth(s * 0.07f);
                // The dial radius is 0.28 s. The needle runs from the center toward the upper
                // right, ending at (0.68, 0.36) inside the ring, and a small filled hub covers its
                // base.
                float c = s / 2f, r = s * 0.28f;
                cv.drawCircle(c, c, r, sw);
                cv.drawLine(c, c, s * 0.68f, s * 0.36f, sw);
                cv.drawCircle(c, c, s * 0.06f, p);
                break;
            }
            case ASPECT: {                     // landscape frame crossed by a portrait block
                Paint sw = new Paint(p);
                sw.setStyle(Paint.Style.STROKE);
                sw.setStrokeCap(Paint.Cap.ROUND);
                sw.setStrokeJoin(Paint.Join.ROUND);
                sw.setStrokeWidth(s * 0.07f);
                // The outlined landscape frame and the filled portrait block cross at the center,
                // with the block extending above and below the frame.
                cv.drawRoundRect(new RectF(s * 0.2f, s * 0.34f, s * 0.8f, s * 0.66f),
                        s * 0.06f, s * 0.06f, sw);
                cv.drawRoundRect(new RectF(s * 0.34f, s * 0.22f, s * 0.66f, s * 0.78f),
                        s * 0.05f, s * 0.05f, p);
                break;
            }
            case EQ: {                         // three level bars
                // All three bars share a bottom at y 0.74 and differ only in top height: 0.48,
                // 0.28 and 0.40.
                float bw = s * 0.1f, r = 4;
                cv.drawRoundRect(new RectF(s * 0.26f, s * 0.48f, s * 0.26f + bw, s * 0.74f), r, r, p);
                cv.drawRoundRect(new RectF(s * 0.45f, s * 0.28f, s * 0.45f + bw, s * 0.74f), r, r, p);
                cv.drawRoundRect(new RectF(s * 0.64f, s * 0.4f, s * 0.64f + bw, s * 0.74f), r, r, p);
                break;
            }
            case SYNC: {                       // circular arrows
                Paint sw = new Paint(p);
                sw.setStyle(Paint.Style.STROKE);
                sw.setStrokeCap(Paint.Cap.ROUND);
                sw.setStrokeJoin(Paint.Join.ROUND);
                sw.setStrokeWidth(s * 0.07f);
                // The arc starts at 40 degrees, clockwise from 3 o'clock, and sweeps 260, ending
                // at 300, which is the upper right. On the 0.3 s circle that end point is about
                // (0.65, 0.24), beside which the arrowhead triangle is placed.
                cv.drawArc(new RectF(s * 0.2f, s * 0.2f, s * 0.8f, s * 0.8f), 40, 260, false, sw);
                Path head = new Path();
                head.moveTo(s * 0.68f, s * 0.22f);
                head.lineTo(s * 0.8f, s * 0.38f);
                head.lineTo(s * 0.58f, s * 0.4f);
                head.close();
                cv.drawPath(head, p);
                break;
            }
            case UP: {                         // filled up-arrow
                // The arrow is a seven-point outline: a head from y 0.26 to 0.52 spanning x 0.24
                // to 0.76, and a shaft 0.24 s wide reaching down to y 0.74.
                Path a = new Path();
                a.moveTo(s * 0.5f, s * 0.26f);
                a.lineTo(s * 0.76f, s * 0.52f);
                a.lineTo(s * 0.62f, s * 0.52f);
                a.lineTo(s * 0.62f, s * 0.74f);
                a.lineTo(s * 0.38f, s * 0.74f);
                a.lineTo(s * 0.38f, s * 0.52f);
                a.lineTo(s * 0.24f, s * 0.52f);
                a.close();
                cv.drawPath(a, p);
                break;
            }
        }
        // The caller owns the returned bitmap, and no cache keeps it, so repeated calls redraw and
        // reallocate.
        return bmp;
    }

    /** Monogram bitmap of a name's initials on a rounded square. */
    static Bitmap letters(int px, String text, int bgColor) {
        // Unlike render, this always fills the background with bgColor with no alpha test, and the
        // text is always opaque white.
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(bgColor);
        // The corner radius is 18% of the side, slightly tighter than render's 22%.
        float r = px * 0.18f;
        cv.drawRoundRect(new RectF(0, 0, px, px), r, r, p);
        p.setColor(0xFFFFFFFF);
        p.setFakeBoldText(true);
        p.setTextAlign(Paint.Align.CENTER);
        String t = initials(text);
        // Two letters get a smaller size (38% of the side) than one letter (46%), so a pair fits
        // the tile's width.
        p.setTextSize(px * (t.length() > 1 ? 0.38f : 0.46f));
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative and descent positive in font metrics, so subtracting their average
        // from the center moves the baseline down until the glyphs' visual middle sits at px/2.
        cv.drawText(t, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, p);
        return bmp;
    }

    /**
     * Returns "?" for a null or blank name. Otherwise it returns the first letters of the first
     * two whitespace-separated words, so "red fox" gives "RF" and "red fox den" also gives "RF". A
     * single word gives its first one or two characters, so "zed" gives "ZE" and "x" gives "X".
     */
    static String initials(String name) {
        if (name == null) return "?";
        // Trimming first means split never yields a leading empty part, so parts[0] starts at the
        // first non-space character.
        name = name.trim();
        if (name.length() == 0) return "?";
        // Splitting on runs of whitespace treats tabs or several spaces between words the same as
        // a single space.
        String[] parts = name.split("\\s+");
        if (parts.length >= 2 && parts[0].length() > 0 && parts[1].length() > 0)
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase();
        return name.substring(0, Math.min(2, name.length())).toUpperCase();
    }
}
