/*
 * Home screen that builds a full-screen menu over a dimmed background image, loads notices on a
 * worker thread, and refreshes a short list of recent items each time it resumes. onCreate fixes
 * the orientation, builds the layout (or a minimal fallback screen if that throws), then starts
 * the notice check, which posts showNotices back to the UI thread. Actions that need storage go
 * through askStorageThen, which keeps the action in afterPerm until the settings screen or the
 * permission dialog returns. Documents picked by the user come back through onActivityResult and
 * open in the playlist or the player.
 */
package com.dorledex.coneplay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity {
    /**
     * Request codes matched in onActivityResult; REQ_ALL_FILES marks the return from the storage
     * settings screen and is handled before the result-code check.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_LIST = 1002;
    private static final int REQ_ALL_FILES = 1003;
    /**
     * Set only by buildHome, so it stays null after the fallback screen; fillRecents returns early
     * in that case.
     */
    private LinearLayout recentsBox;
    /**
     * Same rule as recentsBox: null after the fallback screen, and showNotices then does nothing.
     */
    private LinearLayout noticeBox;
    /**
     * Action waiting on a storage permission outcome; each path clears it right after running it,
     * so it runs at most once.
     */
    private Runnable afterPerm;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OBLIGA landscape en TV Box.
        try {
            // TV devices are forced to landscape and every other device follows the sensor; a
            // failure here is ignored and the default orientation stays.
            if (Device.isTv(this)) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } catch (Throwable ignored) {}
        // If building the full layout throws, a minimal screen with only the IPTV lists entry is
        // shown so the app still opens.
        try { buildHome(); }
        catch (Throwable t) { showFallback(t); }
        // Started after the layout is built, so noticeBox already exists when the posted
        // showNotices runs.
        startSupportCheck();
    }

    /* ==== Avisos + aviso de actualización del panel de soporte (no rompe si el servidor cae) ==== */
    private void startSupportCheck() {
        // Both fetches run off the UI thread; any exception, from the fetch or from starting the
        // thread, is swallowed, so a server that does not answer simply leaves the notice area
        // empty.
        try {
            new Thread(new Runnable() { public void run() {
                try {
                    SupportClient.fetchInfo();
                    SupportClient.fetchVersion();
                    runOnUiThread(new Runnable() { public void run() {
                        // Skipped if the activity is finishing by the time the fetch completes.
                        try { if (!isFinishing()) showNotices(); } catch (Throwable ignored) {}
                    }});
                } catch (Throwable ignored) {}
            }}).start();
        } catch (Throwable ignored) {}
    }

    private void showNotices() {
        if (noticeBox == null) return;
        // Cleared first so a repeated call rebuilds the notices instead of adding duplicates.
        noticeBox.removeAllViews();
        // Aviso de actualización (se oculta al pulsarlo).
        final SupportClient.Version v = SupportClient.version;
        // The update notice needs a newer version code that has not been dismissed; its dismissal
        // is stored under the negated code (42 is stored as -42), apart from notice ids, which are
        // only checked when positive.
        if (v != null && v.hay && v.code > SupportClient.versionCode(this) && !SupportClient.dismissed(this, -v.code)) {
            // Copied into finals so the click listener keeps the values read at build time.
            final String url = v.url; final int code = v.code;
            TextView tv = notice(getString(R.string.sup_update, v.version));
            tv.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View view) {
                // The dismissal is saved before the link opens, so the notice stays hidden even if
                // no app can handle the URL.
                SupportClient.dismiss(HomeActivity.this, -code);
                noticeBox.removeView(view);
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))); } catch (Throwable ignored) {}
            }});
            noticeBox.addView(tv);
        }
        // Avisos del panel.
        final SupportClient.Info info = SupportClient.info;
        if (info != null) for (int i = 0; i < info.avisos.size(); i++) {
            final SupportClient.Aviso a = info.avisos.get(i);
            // Notices with an id of 0 or less are never stored as dismissed, so they come back
            // each time showNotices runs.
            if (a.id > 0 && SupportClient.dismissed(this, a.id)) continue;
            // The title line is added only when the title is not empty; the dismiss hint always
            // closes the text.
            TextView tv = notice((a.titulo.length() > 0 ? a.titulo + "\n" : "") + a.mensaje + "\n" + getString(R.string.sup_dismiss));
            tv.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View view) {
                if (a.id > 0) SupportClient.dismiss(HomeActivity.this, a.id);
                noticeBox.removeView(view);
            }});
            noticeBox.addView(tv);
        }
    }

    private TextView notice(String text) {
        // Dark text, 13 size, padded 12 by 10 dp, with an orange focus style, so it can be reached
        // and clicked with a D-pad.
        TextView tv = Ui.label(this, text, 0xFF101010, 13, false);
        tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.focusable(tv, Ui.ORANGE, 0xFFFFA733, 10, this);
        tv.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full width with a 10 dp gap under each notice.
        lp.bottomMargin = Ui.dp(this, 10); tv.setLayoutParams(lp);
        return tv;
    }

    private void showFallback(Throwable t) {
        // Built from plain views with pixel padding, so it needs nothing but a title and one
        // button.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // -1 is MATCH_PARENT; the background is skipped when logoBackground returns null.
        ImageView bg = logoBackground(); if (bg != null) root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this); scrim.setBackgroundColor(0x99000000); root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(48, 48, 48, 48);
        col.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("SatPlayTV");
        title.setTextColor(Ui.ORANGE);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        TextView iptv = new TextView(this);
        iptv.setText("IPTV / M3U");
        iptv.setTextColor(0xFF101010);
        iptv.setTextSize(18);
        iptv.setPadding(32, 24, 32, 24);
        iptv.setBackgroundColor(Ui.ORANGE);
        iptv.setFocusable(true);
        iptv.setFocusableInTouchMode(true);
        iptv.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { try { startActivity(new android.content.Intent(HomeActivity.this, IptvListsActivity.class)); } catch (Throwable ignored) {} } });
        col.addView(iptv);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        iptv.requestFocus();
    }

    private ImageView logoBackground() {
        try {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding at half size in 16-bit RGB_565 cuts memory: a 1920x1080 image becomes
            // 960x540 at 2 bytes per pixel, about 1 MB instead of about 8 MB.
            opts.inSampleSize = 2;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.satplay_bg, opts);
            // If decoding gives null, the ImageView loads the resource itself; any throwable makes
            // the method return null.
            if (logo != null) bg.setImageBitmap(logo); else bg.setImageResource(R.drawable.satplay_bg);
            return bg;
        } catch (Throwable ignored) { return null; }
    }

    private void buildHome() {
        FrameLayout root = new FrameLayout(this);
        // Layers from back to front: black root, background image, a scrim of 0xAA black, then the
        // menu column.
        root.setBackgroundColor(Color.BLACK);
        ImageView bg = logoBackground();
        if (bg != null) root.addView(bg, new FrameLayout.LayoutParams(-1, -1));

        View scrim = new View(this);
        scrim.setBackgroundColor(0xAA000000);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = Ui.col(this);
        // Banda de color superior.
        View topBar = new View(this); topBar.setBackgroundColor(Ui.ORANGE);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
        col.addView(topBar);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout content = Ui.col(this);
        boolean phone = Device.isPhone(this), tablet = Device.isTablet(this);
        // Padding in dp by device: phone 18 side, 14 top, 20 bottom; tablet 36, 24, 28; any other
        // device, TV included, 28, 18, 28.
        int side = phone ? 18 : tablet ? 36 : 28;
        int vTop = phone ? 14 : tablet ? 24 : 18;
        content.setPadding(Ui.dp(this, side), Ui.dp(this, vTop), Ui.dp(this, side), Ui.dp(this, phone ? 20 : 28));
        sv.addView(content);

        // Tablet: columna centrada (70% del ancho, max 720dp).
        if (tablet) {
            LinearLayout wrap = Ui.row(this); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                Math.min(dm.widthPixels * 70 / 100, Ui.dp(this, 720)), -1);
            sv.setLayoutParams(sl);
            wrap.addView(sv);
            // Height 0 with weight 1 lets the scroll area fill the height left under the 3 dp top
            // bar.
            col.addView(wrap, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        }

        TextView title = Ui.label(this, "SatPlayTV", Ui.ORANGE, tablet ? 26 : phone ? 20 : 22, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setLetterSpacing(0.12f);
        content.addView(title);
        TextView sub = Ui.label(this, getString(R.string.home_sub), Ui.MUTED, 14, false);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 18));
        content.addView(sub);

        // Placed above the actions and filled later by showNotices once the fetch ends.
        noticeBox = Ui.col(this);
        content.addView(noticeBox);

        // IPTV = lista activa actual. Si no hay lista, va al gestor.
        LinearLayout iptv = Ui.makeAction(this, Icons.LIST,
            getString(R.string.menu_iptv), getString(R.string.menu_iptv_sub), Ui.ORANGE);
        iptv.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            openIptv();
        }});
        content.addView(iptv);

        LinearLayout net = Ui.makeAction(this, Icons.NETWORK,
            getString(R.string.menu_net), getString(R.string.menu_net_sub), 0xFF29B6F6);
        net.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            startActivity(new android.content.Intent(HomeActivity.this, NetworkActivity.class));
        }});
        content.addView(net);

        LinearLayout files = Ui.makeAction(this, Icons.FOLDER,
            getString(R.string.menu_files), getString(R.string.menu_files_sub), 0xFFFFB74D);
        files.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            // Opening the file browser is first routed through the storage permission flow.
            askStorageThen(new Runnable() { public void run() { startActivity(new android.content.Intent(HomeActivity.this, BrowserActivity.class)); } });
        }});
        content.addView(files);

        LinearLayout open = Ui.makeAction(this, Icons.FILE,
            getString(R.string.menu_open), getString(R.string.menu_open_sub), 0xFFFFB74D);
        open.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            // Any MIME type; the chosen document comes back in onActivityResult under REQ_FILE.
            pick("*/*", REQ_FILE);
        }});
        content.addView(open);

        LinearLayout jelly = Ui.makeAction(this, Icons.NETWORK,
            getString(R.string.menu_jelly), getString(R.string.menu_jelly_sub), 0xFF00A4DC);
        jelly.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            Intent it = new Intent(HomeActivity.this, IptvListsActivity.class);
            // Same lists screen as the IPTV entry, with a service extra that selects the other
            // kind of source.
            it.putExtra("service", "jellyfin");
            startActivity(it);
        }});
        content.addView(jelly);

        LinearLayout lang = Ui.makeAction(this, Icons.SEARCH,
            getString(R.string.menu_lang), Lang.label(this), 0xFFCE93D8);
        lang.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            pickLanguage();
        }});
        content.addView(lang);

        LinearLayout settings = Ui.makeAction(this, Icons.EQ,
            getString(R.string.menu_settings), getString(R.string.menu_settings_sub), 0xFF9E9E9E);
        settings.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            startActivity(new android.content.Intent(HomeActivity.this, SettingsActivity.class));
        }});
        content.addView(settings);

        LinearLayout support = Ui.makeAction(this, Icons.STAR,
            getString(R.string.menu_support), getString(R.string.menu_support_sub), 0xFF4DB6AC);
        support.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            startActivity(new android.content.Intent(HomeActivity.this, SupportActivity.class));
        }});
        content.addView(support);

        // ============ RECIENTES ============
        TextView recTitle = Ui.label(this, getString(R.string.recents),
            Ui.MUTED, 12, true);
        recTitle.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 8));
        content.addView(recTitle);
        recentsBox = Ui.col(this);
        // Left empty here; onResume, which runs after onCreate, fills it and refills it on every
        // return.
        content.addView(recentsBox);

        TextView credit = Ui.label(this, getString(R.string.credits),
            Ui.ORANGE, 13, true);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 8));
        content.addView(credit);
        if (Device.isTv(this)) {
            TextView help = Ui.label(this, "TV Box: OK / atras / izq-der", 0xFF9E9E9E, 11, false);
            help.setGravity(Gravity.CENTER_HORIZONTAL);
            content.addView(help);
        } else if (Device.isTablet(this)) {
            TextView help = Ui.label(this, "Tablet · táctil / teclado", 0xFF9E9E9E, 11, false);
            help.setGravity(Gravity.CENTER_HORIZONTAL);
            content.addView(help);
        }
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Initial focus on the IPTV entry so D-pad navigation starts at the top of the menu.
        iptv.requestFocus();
    }

    /** IPTV con lista activa → playlist de esa lista. Sin lista → gestor. */
    private void openIptv() {
        try {
            // Any failure while reading the store falls through to the lists screen below.
            ListStore.Entry active = ListStore.active(this);
            if (active != null) {
                String url = active.playlistUrl();
                // A null or empty playlist URL also falls through to the lists screen.
                if (url != null && url.length() > 0) {
                    PlaylistActivity.open(this, url, active.name);
                    return;
                }
            }
        } catch (Throwable ignored) {}
        startActivity(new android.content.Intent(HomeActivity.this, IptvListsActivity.class));
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshes the recents on every return to this screen, for example after playback, and
        // ignores failures.
        try { fillRecents(); } catch (Throwable ignored) {}
    }

    private void fillRecents() {
        if (recentsBox == null) return;
        recentsBox.removeAllViews();
        final ArrayList<RecentsStore.Item> items = RecentsStore.list(this);
        // An empty store shows a single muted message instead of rows.
        if (items.size() == 0) {
            recentsBox.addView(Ui.label(this, getString(R.string.recents_empty),
                Ui.MUTED, 14, false));
            return;
        }
        // Shows at most 8 items in the order the store returns them; with 12 stored, only the
        // first 8 appear.
        for (int i = 0, n = Math.min(items.size(), 8); i < n; i++) {
            final RecentsStore.Item it = items.get(i);
            int iconType = Icons.forUri(it.uri, it.title);
            // The AUDIO icon gets blue, LIST green, and all others orange.
            int iconColor = iconType == Icons.AUDIO ? 0xFF29B6F6
                : iconType == Icons.LIST ? 0xFF66BB6A : Ui.ORANGE;
            LinearLayout row = Ui.listRow(this, iconType, iconColor, it.title, it.uri);
            row.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
                // Each listener captures its own final item, so a row always opens the entry it
                // shows.
                PlayerActivity.open(HomeActivity.this, it.uri, it.title);
            }});
            recentsBox.addView(row);
        }
    }

    private void pickLanguage() {
        final String[] codes = new String[] { "es", "en", "it", "pt" };
        // Labels desde los strings i18n.
        String[] labels = new String[] { getString(R.string.lang_es), getString(R.string.lang_en),
            getString(R.string.lang_it), getString(R.string.lang_pt) };
        String cur = Lang.get(this);
        int checked = 0;
        // Preselects the saved language; an unknown code leaves the first entry selected.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(cur)) checked = i;
        new AlertDialog.Builder(this).setTitle(R.string.lang_title)
            .setSingleChoiceItems(labels, checked, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dlg, int which) {
                    Lang.set(HomeActivity.this, codes[which]);
                    dlg.dismiss();
                    // The choice is saved, then the activity is recreated so the whole screen is
                    // rebuilt with it.
                    recreate();
                }})
            .setNegativeButton(R.string.cancel, null).show();
    }

    private void pick(String type, int req) {
        try {
            // Uses the system document picker with read access; if no app handles the intent, the
            // exception sends the user to the app's own file browser.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, req);
        } catch (Exception e) {
            // Fallback: si no hay SAF provider, ir al explorador propio
            startActivity(new android.content.Intent(this, BrowserActivity.class));
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Returning from the all-files settings screen runs the pending action once, whatever the
        // result code or the user's choice.
        if (req == REQ_ALL_FILES) {
            if (afterPerm != null) { afterPerm.run(); afterPerm = null; }
            return;
        }
        // Cancelled results and results with no data or no URI are ignored.
        if (res != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // Asks to keep read access to the URI beyond this session; providers that refuse throw,
        // and that is ignored.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ok) {}
        String title = MediaUtils.titleOf(uri.toString());
        // REQ_LIST, or a title that MediaUtils treats as a list, opens the playlist screen;
        // anything else opens the player.
        if (req == REQ_LIST || MediaUtils.isList(title)) PlaylistActivity.open(this, uri.toString(), title);
        else PlayerActivity.open(this, uri.toString(), title);
    }

    private void askStorageThen(final Runnable action) {
        // Stored first so whichever path finishes the request can run it later.
        afterPerm = action;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // On API 30 and up, without all-files access, it opens the per-app settings page
                // and, if that fails, the general one; it then returns and the action waits in
                // afterPerm.
                if (!Environment.isExternalStorageManager()) {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:"+getPackageName()));
                        startActivityForResult(i, REQ_ALL_FILES); return;
                    } catch (Exception e) {
                        try { startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQ_ALL_FILES); return; }
                        catch (Exception e2) {}
                    }
                }
            } catch (Throwable ignored) {}
            // Reached when access is already granted or neither settings page can open: the action
            // runs at once and is cleared.
            action.run(); afterPerm = null; return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            // API 23 to 29 ask for read storage at runtime with request code 41, and the answer
            // arrives in onRequestPermissionsResult; below API 23 the action runs at once.
            try { requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 41); return; }
            catch (Throwable ignored) {}
        }
        action.run(); afterPerm = null;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // The request code and grants are not inspected: a stored action runs and is cleared; with
        // nothing stored, the storage message is shown instead.
        if (afterPerm != null) { afterPerm.run(); afterPerm = null; }
        else Toast.makeText(this, getString(R.string.perm_storage), Toast.LENGTH_SHORT).show();
    }
}
