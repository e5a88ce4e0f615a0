/*
 * Builds the app's views in code from a shared ARGB palette. Small factories such as label, row,
 * col and the spacers are composed into cards, action rows, list rows, buttons, chips and inputs.
 * Every interactive widget goes through focusable, which swaps a plain rounded background for an
 * orange-stroked one and scales the view slightly on focus, so D-pad navigation shows where focus
 * sits. Sizes are given in dp and sp and converted against the display density. Icon badges and
 * drawables come from Icons, selected by an int id.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared colors + view helpers built in code. */
final class Ui {

    /**
     * Colors are ARGB ints. The high byte is alpha, so CARD's 0xCC is 204 of 255, about 80%
     * opaque, and the background shows through cards.
     */
    static final int BG = 0xFF000000;
    static final int TEXT = 0xFFFFFFFF;
    static final int MUTED = 0xFFC8B8A0;
    static final int CARD = 0xCC1A1208;
    static final int CARD2 = 0xE6281C10;
    /**
     * Same value as ORANGE, but it is a separate constant: changing one does not change the other.
     */
    static final int NETFLIX = 0xFFE8913A;
    static final int ORANGE = 0xFFE8913A;
    static final int ORANGE_DIM = 0x33E8913A;
    static final int DANGER = 0xFFFF5252;

    /** Credit line centralized here: do not leave copies in each activity. */
    static String credits(Context c) {
        // Read from the string resource on each call, so it follows the current locale.
        return c.getString(R.string.credits);
    }

    static int dp(Context c, int v) {
        // Rounds to the nearest pixel. At density 2.75, 14 dp is 38.5 and becomes 39 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, int radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /**
     * The stroke width is always 2 dp, whatever the radius. The stroke argument is the stroke
     * color.
     */
    static GradientDrawable roundStroke(int color, int stroke, int radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        g.setStroke(dp(c, 2), stroke);
        return g;
    }

    /** Turns any view into a focusable element that gives feedback on focus. */
    static void focusable(final View v, final int rest, final int focus, final int r, final Context c) {
        v.setFocusable(true);
        // Also focusable in touch mode. By standard View behavior, the first tap on an unfocused
        // view takes focus rather than clicking.
        v.setFocusableInTouchMode(true);
        v.setBackground(round(rest, r, c));
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean has) {
                // A new drawable is built on every focus change rather than reused. The focused
                // view grows 2% in both axes and returns to 1 on blur.
                view.setBackground(has ? roundStroke(focus, ORANGE, r, c) : round(rest, r, c));
                view.setScaleX(has ? 1.02f : 1f);
                view.setScaleY(has ? 1.02f : 1f);
            }
        });
    }

    static TextView label(Context c, String text, int color, int sizeSp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Non-bold labels keep the TextView's default typeface.
        if (bold) t.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        return t;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static android.view.View spacer(Context c, int heightDp) {
        android.view.View v = new android.view.View(c);
        // -1 is MATCH_PARENT, so the spacer spans the parent's width at a fixed dp height. The
        // params are LinearLayout ones, so the parent should be a LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(c, heightDp)));
        return v;
    }
    static android.view.View hspace(Context c, int widthDp) {
        android.view.View v = new android.view.View(c);
        // Fixed dp width and 1 px height, used as a horizontal gap inside rows.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, widthDp), 1));
        return v;
    }

    /** Playlist/option card: big title + subtitle, focusable. */
    static LinearLayout actionCard(Context c, String title, String subtitle, int accent) {
        // Stacks the title, subtitle and a 36 by 3 dp accent bar in a padded column with a 10 dp
        // bottom margin. It makes the column focusable and clickable, then returns it through
        // wrap.
        LinearLayout col = col(c);
        int p = dp(c, 16);
        col.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        col.setLayoutParams(lp);
        TextView t = label(c, title, TEXT, 17, true);
        t.setPadding(0, 0, 0, dp(c, 4));
        TextView s = label(c, subtitle, MUTED, 13, false);
        col.addView(t);
        col.addView(s);
        android.view.View bar = new android.view.View(c);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(c, 36), dp(c, 3));
        bl.topMargin = dp(c, 10);
        bar.setLayoutParams(bl);
        bar.setBackgroundColor(accent);
        col.addView(bar);
        focusable(col, CARD, CARD2, 14, c);
        col.setClickable(true);
        return wrap(col);
    }

    /** Stores the card as its own tag and returns the card. */
    static LinearLayout wrap(LinearLayout layout) {
        layout.setTag(layout);
        return layout;
    }

    /** Big action row with icon + title + subtitle (main menu). */
    static LinearLayout makeAction(Context c, String title, String subtitle, int accent) {
        // Delegates with PLAY as the default icon.
        return makeAction(c, Icons.PLAY, title, subtitle, accent);
    }
    static LinearLayout makeAction(Context c, int ic, String title, String subtitle, int accent) {
        LinearLayout r = row(c);
        int p = dp(c, 14);
        r.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        r.setLayoutParams(lp);
        r.addView(Icons.badge(c, ic, accent, 52));
        r.addView(hspace(c, 14));
        LinearLayout col = col(c);
        // Zero width with weight 1 gives the text column all space left after the 52 dp badge and
        // the 14 dp gap.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(label(c, title, TEXT, 17, true));
        TextView sub = label(c, subtitle, MUTED, 13, false);
        sub.setPadding(0, dp(c, 3), 0, 0);
        col.addView(sub);
        r.addView(col);
        focusable(r, CARD, CARD2, 14, c);
        r.setClickable(true);
        return r;
    }

    /** Channel/row card with icon badge (hub lists). */
    static LinearLayout listRow(Context c, String title, String subtitle) {
        // Delegates with the VIDEO icon and the ORANGE accent.
        return listRow(c, Icons.VIDEO, Ui.ORANGE, title, subtitle);
    }
    static LinearLayout listRow(Context c, int ic, int accent, String title, String subtitle) {
        LinearLayout r = row(c);
        int p = dp(c, 12);
        r.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 8);
        r.setLayoutParams(lp);
        r.addView(Icons.badge(c, ic, accent, 40));
        r.addView(hspace(c, 12));
        LinearLayout col = col(c);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView t = label(c, title, TEXT, 16, true);
        // The title may wrap to two lines. The subtitle stays on one line and is added only when
        // non-empty, so rows without one are shorter.
        t.setMaxLines(2);
        col.addView(t);
        if (subtitle != null && subtitle.length() > 0) {
            TextView s = label(c, subtitle, MUTED, 12, false);
            s.setPadding(0, dp(c, 3), 0, 0);
            s.setMaxLines(1);
            col.addView(s);
        }
        r.addView(col);
        focusable(r, CARD, CARD2, 12, c);
        r.setClickable(true);
        return r;
    }

    /** Orange primary button. */
    static TextView pill(Context c, String text) {
        return pill(c, Icons.PLAY, text);
    }
    static TextView pill(Context c, int ic, String text) {
        // Near-black text and icon on an orange fill, with focus switching to a lighter orange
        // plus the stroke.
        TextView b = label(c, text, 0xFF000000, 14, true);
        b.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        b.setGravity(Gravity.CENTER);
        applyIcon(b, c, ic, 0xFF101010, 20);
        focusable(b, ORANGE, 0xFFFFA733, 10, c);
        b.setClickable(true);
        return b;
    }

    /** Selectable chip (genre / country). */
    static TextView chip(Context c, String text, boolean selected) {
        // Selected chips invert colors, with dark text on orange. Unselected chips use white on
        // CARD2. -2 is WRAP_CONTENT, and the 8 dp right margin spaces chips in a row.
        TextView b = label(c, text, selected ? 0xFF101010 : TEXT, 13, true);
        b.setPadding(dp(c, 12), dp(c, 7), dp(c, 12), dp(c, 7));
        b.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(c, 8);
        b.setLayoutParams(lp);
        focusable(b, selected ? ORANGE : CARD2, selected ? 0xFFFFA733 : 0xFF333333, 18, c);
        b.setClickable(true);
        return b;
    }

    /** Small secondary button. */
    static TextView ghostBtn(Context c, String text) {
        return ghostBtn(c, Icons.PLAY, text);
    }
    /**
     * Same layout as pill but with white text and icon on CARD2, slightly smaller.
     */
    static TextView ghostBtn(Context c, int ic, String text) {
        TextView b = label(c, text, TEXT, 13, true);
        b.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        b.setGravity(Gravity.CENTER);
        applyIcon(b, c, ic, 0xFFFFFFFF, 18);
        focusable(b, CARD2, 0xFF333333, 10, c);
        b.setClickable(true);
        return b;
    }

    /**
     * Single-line, with the caller's InputType flags. It does not go through focusable, so its
     * orange 2 dp stroke shows at all times, not only on focus.
     */
    static EditText input(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(MUTED);
        e.setTextColor(TEXT);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setBackground(roundStroke(CARD, ORANGE, 12, c));
        int p = dp(c, 12);
        e.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        e.setLayoutParams(lp);
        return e;
    }

    /** Icon + text with explicit compound padding, so it 'adheres' to the text. */
    static void applyIcon(TextView v, Context c, int icon, int color, int sizeDp) {
        // Only the start slot is filled and the other three are cleared. setCompoundDrawables uses
        // the drawable's existing bounds, so the icon size comes from how Icons.drawable bounds
        // it.
        v.setCompoundDrawables(Icons.drawable(c, icon, color, sizeDp), null, null, null);
        v.setCompoundDrawablePadding(dp(c, 6));
        // Re-centers after the icon is set so icon and text stay centered together.
        v.setGravity(Gravity.CENTER);
    }
}
