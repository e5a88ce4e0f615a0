/*
 * Builds the settings screen entirely in code, in one vertical scrolling column with a server URL
 * field, three buffer-mode chips, a cache size line and an About block. Every value is read and
 * written through static Settings calls; the screen keeps no copy of its own. The fields keep the
 * views that the helper methods repaint. They must be assigned in onCreate before paintBuf and
 * refreshCache first run. saveServer is shared by the Save and Use buttons, and its boolean result
 * decides whether Use opens the list screen.
 */
package com.dorledex.coneplay;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The Settings screen. Solid background with an accent line at the top.
 * Settings control: buffer mode, cache cleanup, the server URL, plus an
 * About section with version and credits.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Read by saveServer and emptied by the Clear button; assigned in onCreate before any listener
     * can fire.
     */
    private EditText serverIn;
    /**
     * Must be assigned before the first refreshCache call, which writes into it.
     */
    private TextView cacheInfo;
    /**
     * paintBuf touches all three chips, so they must all exist before it first runs and before any
     * chip can be clicked.
     */
    private TextView chipFast, chipNormal, chipStable;

    /** Section header label. */
    private TextView section(String t) {
        // Orange bold 12sp label with 20dp above and 8dp below, which spaces the sections apart.
        TextView h = Ui.label(this, t, Ui.ORANGE, 12, true);
        h.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 8));
        return h;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Settings: SOLID black background.
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);

        // Accent line at the top.
        View accent = new View(this);
        accent.setBackgroundColor(Ui.ORANGE);
        accent.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        root.addView(accent);

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.col(this);
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);
        sv.addView(body);
        // A height of 0 with weight 1 lets the ScrollView take all the height left under the 3dp
        // accent line.
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView brand = Ui.label(this, "SatPlayTV", Ui.ORANGE, 14, true);
        brand.setLetterSpacing(0.12f);
        body.addView(brand);
        TextView title = Ui.label(this, getString(R.string.set_title), Ui.TEXT, 22, true);
        title.setPadding(0, 0, 0, Ui.dp(this, 12));
        body.addView(title);

        // ---------- Server ----------
        body.addView(section(getString(R.string.set_server)));
        TextView si = Ui.label(this, getString(R.string.set_server_info), Ui.MUTED, 13, false);
        si.setPadding(0, 0, 0, Ui.dp(this, 8));
        body.addView(si);
        serverIn = Ui.input(this, getString(R.string.set_server_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefills the field with the stored server, so an unchanged Save stores the normalized
        // form of the current value.
        serverIn.setText(Settings.server(this));
        body.addView(serverIn);
        LinearLayout srv = Ui.row(this);
        final TextView save  = Ui.pill(this, Icons.LIST, getString(R.string.set_save));
        final TextView use   = Ui.ghostBtn(this, Icons.NETWORK, getString(R.string.set_use));
        final TextView clear = Ui.ghostBtn(this, Icons.UP, getString(R.string.set_clear));
        srv.addView(save); srv.addView(Ui.hspace(this, 8));
        srv.addView(use);  srv.addView(Ui.hspace(this, 8));
        srv.addView(clear);
        body.addView(srv);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveServer(); } });
        // Navigates only when the save succeeds and the stored value is non-empty. A value that
        // normalizes to an empty string saves without error but still does not open the list
        // screen.
        use.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (saveServer() && Settings.server(SettingsActivity.this).length() > 0) {
                startActivity(new Intent(SettingsActivity.this, IptvListsActivity.class));
            }
        }});
        // Stores an empty string directly, without normalizeServer, so clearing can never be
        // rejected as a bad URL.
        clear.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Settings.setServer(SettingsActivity.this, "");
            serverIn.setText("");
            Toast.makeText(SettingsActivity.this, getString(R.string.set_cleared), Toast.LENGTH_SHORT).show();
        }});

        // ---------- Buffer mode ----------
        body.addView(section(getString(R.string.set_buffer)));
        LinearLayout br = Ui.row(this);
        // Chips are created unselected; paintBuf sets the real highlight from the stored mode
        // afterwards.
        chipFast   = Ui.chip(this, getString(R.string.set_buf_fast),   false);
        chipNormal = Ui.chip(this, getString(R.string.set_buf_normal), false);
        chipStable = Ui.chip(this, getString(R.string.set_buf_stable), false);
        // Each chip stores its own mode, one of the Settings.BUF_* names that paintBuf compares
        // against.
        chipFast.setOnClickListener(bufClick(Settings.BUF_FAST));
        chipNormal.setOnClickListener(bufClick(Settings.BUF_NORMAL));
        chipStable.setOnClickListener(bufClick(Settings.BUF_STABLE));
        br.addView(chipFast); br.addView(chipNormal); br.addView(chipStable);
        body.addView(br);
        TextView bi = Ui.label(this, getString(R.string.set_buf_info), Ui.MUTED, 12, false);
        bi.setPadding(0, Ui.dp(this, 6), 0, 0);
        body.addView(bi);
        // Runs only after all three chips exist, since it paints each of them.
        paintBuf();

        // ---------- Cache ----------
        body.addView(section(getString(R.string.set_cache)));
        cacheInfo = Ui.label(this, "", Ui.MUTED, 13, false);
        cacheInfo.setPadding(0, 0, 0, Ui.dp(this, 8));
        body.addView(cacheInfo);
        TextView ccb = Ui.ghostBtn(this, Icons.ARCHIVE, getString(R.string.set_cache_btn));
        body.addView(ccb);
        // Clears first and then refreshes, so the label shows the size after cleanup and not the
        // old figure.
        ccb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Settings.clearCache(SettingsActivity.this);
            Toast.makeText(SettingsActivity.this, getString(R.string.set_cache_done), Toast.LENGTH_SHORT).show();
            refreshCache();
        }});
        refreshCache();

        // ---------- About ----------
        body.addView(section(getString(R.string.set_about)));
        // set_version is a format string filled with Settings.VERSION.
        body.addView(Ui.label(this, getString(R.string.set_version, Settings.VERSION), Ui.TEXT, 14, true));
        TextView cr = Ui.label(this, getString(R.string.credits), Ui.MUTED, 12, false);
        cr.setPadding(0, Ui.dp(this, 6), 0, 0);
        body.addView(cr);
        TextView hn = Ui.label(this, getString(R.string.home_note), 0xFF616161, 11, false);
        hn.setPadding(0, Ui.dp(this, 10), 0, 0);
        body.addView(hn);

        setContentView(root);
        // Gives the Save pill initial focus once the layout is attached.
        save.requestFocus();
    }

    /**
     * Each listener captures its own mode. It stores that mode and repaints every chip, so the
     * previously selected chip loses its highlight.
     */
    private View.OnClickListener bufClick(final String mode) {
        return new View.OnClickListener() { public void onClick(View v) {
            Settings.setBufferMode(SettingsActivity.this, mode);
            paintBuf();
        }};
    }

    /**
     * Highlights the chip whose BUF_* name equals the stored mode. If the stored value matches
     * none of them, all three stay unhighlighted.
     */
    private void paintBuf() {
        String m = Settings.bufferMode(this);
        paint(chipFast, Settings.BUF_FAST.equals(m));
        paint(chipNormal, Settings.BUF_NORMAL.equals(m));
        paint(chipStable, Settings.BUF_STABLE.equals(m));
    }

    /**
     * Selected chips get dark text on an orange background; unselected ones get the normal text
     * colour on CARD2.
     */
    private void paint(TextView c, boolean on) {
        c.setTextColor(on ? 0xFF101010 : Ui.TEXT);
        Ui.focusable(c, on ? Ui.ORANGE : Ui.CARD2, on ? 0xFFFFA733 : 0xFF333333,
                18, this);
    }

    /**
     * Reads the current cache size and formats it with humanSize into the set_cache_size string.
     */
    private void refreshCache() {
        cacheInfo.setText(getString(R.string.set_cache_size,
                Settings.humanSize(Settings.cacheSize(this))));
    }

    /**
     * A null from normalizeServer means the input was rejected. Nothing is stored, a bad-URL toast
     * shows, and the method returns false. On success the normalized text is written back into the
     * field, so the user sees exactly what was stored.
     */
    private boolean saveServer() {
        String n = Settings.normalizeServer(serverIn.getText().toString());
        if (n == null) {
            Toast.makeText(this, getString(R.string.set_bad_url), Toast.LENGTH_SHORT).show();
            return false;
        }
        Settings.setServer(this, n);
        serverIn.setText(n);
        Toast.makeText(this, getString(R.string.set_saved), Toast.LENGTH_SHORT).show();
        return true;
    }
}
