/*
 * Builds the screen where the user adds an IPTV or Jellyfin source and opens or deletes saved
 * ones, using ListStore for storage and PlaylistActivity for playback. Three chip groups write the
 * shared fields listType, output and service, and paintModes repaints all of them from those
 * fields. "Save" builds an entry with buildEntry and stores it with no network access. "Enter"
 * runs detect on a background AsyncTask, which probes the server in a fixed order and stores the
 * first confirmed kind. The M3U8 button and the file picker skip detection and open their entry at
 * once, and openEntry marks the entry active and finishes this activity.
 */
package com.dorledex.coneplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Pantalla principal: alta de lista IPTV (Xtream/M3U/archivo) y Jellyfin, con modo de
 *  salida (TS/HLS) y autodetección. */
public class IptvListsActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks to recognise the document picker's answer.
     */
    private static final int REQ_FILE = 2101;
    private EditText nameIn, urlIn, userIn, passIn;
    private TextView status;
    private LinearLayout savedBox;
    /**
     * Chip-driven state read by buildEntry, detect and the M3U8 button; output is "ts", "hls" or
     * "mpegts", listType is "m3u_plus", "m3u" or "xtream_api", and service is "auto", "iptv" or
     * "jellyfin".
     */
    private String output = "ts";      // salida por defecto
    private String listType = "m3u_plus";
    private String service = "auto";
    /**
     * Assigned during onCreate; paintChip skips null views, so paintModes can run before every
     * chip exists.
     */
    private TextView chipTs, chipHls, chipMpeg, chipPlus, chipM3u, chipApi, autoChip, iptvChip, jfChip;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);
        // línea de acento SatPlayTV
        View accent = new View(this);
        accent.setBackgroundColor(Ui.ORANGE);
        // -1 is MATCH_PARENT, so the accent strip spans the full width at 3 dp high.
        accent.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
        root.addView(accent);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.col(this);
        int pad = Ui.dp(this, 16); content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        // El scroll ocupa TODO el espacio restante.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Servicio preseleccionado por el intent: "jellyfin" o nada.
        String prefill = getIntent() == null ? "" : getIntent().getStringExtra("service");
        // getStringExtra returns null when the extra is absent, and "jellyfin".equals(null) is
        // false, so service stays "auto" unless the intent asks for Jellyfin.
        if ("jellyfin".equals(prefill)) service = "jellyfin";
        TextView brand = Ui.label(this, "SatPlayTV", Ui.ORANGE, 14, true);
        brand.setLetterSpacing(0.12f); content.addView(brand);
        content.addView(Ui.label(this, getString(R.string.iptv_title), Ui.TEXT, 22, true));
        TextView hint = Ui.label(this, getString(R.string.iptv_hint), Ui.MUTED, 13, false);
        hint.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 14));
        content.addView(hint);

        nameIn = Ui.input(this, getString(R.string.hint_name),
                android.text.InputType.TYPE_CLASS_TEXT);
        urlIn = Ui.input(this, getString(R.string.hint_url),
                android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        // La dirección de un servidor suele ser muy larga: mostrarla entera
        // (no en una sola línea con cola "...").
        urlIn.setSingleLine(false); urlIn.setMinLines(2);
        userIn = Ui.input(this, getString(R.string.hint_user),
                android.text.InputType.TYPE_CLASS_TEXT);
        passIn = Ui.input(this, getString(R.string.hint_pass),
                android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        content.addView(nameIn); content.addView(urlIn);
        content.addView(userIn); content.addView(passIn);

        // Modo de LISTA (no de salida de vídeo).
        TextView mp = Ui.label(this, getString(R.string.mode_title), Ui.MUTED, 12, true);
        mp.setPadding(0, 0, 0, Ui.dp(this, 6));
        content.addView(mp);
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout modeRow = Ui.row(this);
        // Starts highlighted to match the default listType "m3u_plus"; paintModes at the end of
        // the chip setup re-syncs every chip anyway.
        chipPlus = Ui.chip(this, "M3U+", true);
        chipM3u = Ui.chip(this, "M3U", false);
        chipApi = Ui.chip(this, "Xtream API", false);
        // Each list-type chip sets listType and repaints all nine chips, so exactly one chip per
        // group shows as active.
        chipPlus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            listType = "m3u_plus"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_m3u_plus), Toast.LENGTH_SHORT).show(); } });
        chipM3u.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            listType = "m3u"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_m3u), Toast.LENGTH_SHORT).show(); } });
        chipApi.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            listType = "xtream_api"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_xtream_api), Toast.LENGTH_SHORT).show(); } });
        modeRow.addView(chipPlus); modeRow.addView(chipM3u); modeRow.addView(chipApi);
        hsv.addView(modeRow); content.addView(hsv);

        // ── Modo de salida: TS / HLS / MPEGTS ──
        TextView mt = Ui.label(this, getString(R.string.output_title), Ui.MUTED, 12, true);
        mt.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 6));
        content.addView(mt);
        LinearLayout modes = Ui.row(this);
        modes.setPadding(0, 0, 0, Ui.dp(this, 10));
        // Starts highlighted to match the default output "ts"; "TS / MPEGTS" and "MPEGTS" store
        // different values, "ts" and "mpegts".
        chipTs = Ui.chip(this, "TS / MPEGTS", true);
        chipHls = Ui.chip(this, "HLS / M3U8", false);
        chipMpeg = Ui.chip(this, "MPEGTS", false);
        chipTs.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            output = "ts"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_ts), Toast.LENGTH_SHORT).show(); } });
        chipHls.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            output = "hls"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_hls), Toast.LENGTH_SHORT).show(); } });
        chipMpeg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            output = "mpegts"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_mpeg), Toast.LENGTH_SHORT).show(); } });
        modes.addView(chipTs); modes.addView(chipHls); modes.addView(chipMpeg);
        content.addView(modes);

        // ── Motor del enlace: Auto · IPTV · Jellyfin ──
        TextView st = Ui.label(this, getString(R.string.service_title), Ui.MUTED, 12, true);
        st.setPadding(0, 0, 0, Ui.dp(this, 6)); content.addView(st);
        LinearLayout svc = Ui.row(this);
        svc.setPadding(0, 0, 0, Ui.dp(this, 10));
        // The initial state is read from service, which the intent may already have set to
        // "jellyfin".
        autoChip = Ui.chip(this, "Auto", "auto".equals(service));
        iptvChip = Ui.chip(this, "IPTV", "iptv".equals(service));
        jfChip = Ui.chip(this, "Jellyfin", "jellyfin".equals(service));
        autoChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            service = "auto"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_auto), Toast.LENGTH_SHORT).show(); } });
        iptvChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            service = "iptv"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_iptv), Toast.LENGTH_SHORT).show(); } });
        jfChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            service = "jellyfin"; paintModes();
            Toast.makeText(IptvListsActivity.this, getString(R.string.toast_jelly), Toast.LENGTH_SHORT).show(); } });
        svc.addView(autoChip); svc.addView(iptvChip); svc.addView(jfChip);
        content.addView(svc);
        // Runs after all nine chips exist so their colours match the current field values,
        // including a service preset by the intent.
        paintModes();

        // ── Acciones de lista ──
        LinearLayout act = Ui.row(this);
        // "Enter" calls saveLogin(true), which detects and then opens; "Save" calls
        // saveLogin(false), which only stores.
        TextView enter = Ui.pill(this, Icons.PLAY, getString(R.string.btn_enter));
        TextView save = Ui.ghostBtn(this, Icons.LIST, getString(R.string.btn_save));
        act.addView(enter); act.addView(Ui.hspace(this, 10)); act.addView(save);
        content.addView(act);

        LinearLayout act2 = Ui.row(this);
        act2.setPadding(0, Ui.dp(this, 8), 0, 0);
        TextView m3u = Ui.ghostBtn(this, Icons.FILE, getString(R.string.btn_m3u));
        TextView m3u8 = Ui.ghostBtn(this, Icons.NETWORK, getString(R.string.btn_m3u8));
        act2.addView(m3u); act2.addView(Ui.hspace(this, 8)); act2.addView(m3u8);
        content.addView(act2);

        enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveLogin(true); } });
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveLogin(false); } });
        m3u.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickFile(); } });
        m3u8.setOnClickListener(new View.OnClickListener() {
            // Skips detection: the entry is always stored with kind "m3u" under the current output
            // and listType, then opened at once.
            public void onClick(View v) {
                String url = urlIn.getText().toString().trim();
                if (url.length() == 0) { Toast.makeText(IptvListsActivity.this,
                        getString(R.string.missing_url), Toast.LENGTH_SHORT).show(); return; }
                if (!url.contains("://")) url = "http://" + url;
                ListStore.Entry e = new ListStore.Entry();
                e.kind = "m3u"; e.url = url;
                e.name = nameIn.getText().toString().trim();
                // With no typed name, the title comes from MediaUtils.titleOf applied to the URL.
                if (e.name.length() == 0) e.name = MediaUtils.titleOf(url);
                e.user = userIn.getText().toString().trim();
                e.pass = passIn.getText().toString().trim();
                e.output = output; e.listType = listType;
                // The entry is stored before openEntry, which marks it active by its id and then
                // leaves this screen.
                ListStore.upsert(IptvListsActivity.this, e);
                openEntry(e);
            } });

        status = Ui.label(this, getString(R.string.iptv_status), Ui.MUTED, 13, false);
        status.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 8));
        content.addView(status);

        // Listas guardadas
        TextView saveTitle = Ui.label(this, getString(R.string.saved_title), Ui.MUTED, 12, true);
        saveTitle.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        content.addView(saveTitle);
        savedBox = Ui.col(this);
        content.addView(savedBox);

        TextView credits = Ui.label(this, Ui.credits(this), 0xFF616161, 11, false);
        credits.setPadding(0, Ui.dp(this, 16), 0, 0); content.addView(credits);

        setContentView(root);
        // Builds the saved rows once here; onResume calls fillSaved again, and the removeAllViews
        // at its start stops the rows being duplicated.
        fillSaved();

        // Enlace recibido por el intent: se pre-rellena el campo URL
        // para agregarlo con un toque.
        try {
            // A "prefill_url" extra takes precedence; Settings.server is only the fallback, and
            // neither is written if the URL field already has text.
            String pre = (getIntent() == null) ? null : getIntent().getStringExtra("prefill_url");
            if (pre == null || pre.length() == 0) {
                // sin enlace recibido: precarga el servidor guardado en los ajustes
                pre = Settings.server(this);
            }
            if (pre != null && pre.length() > 0 && urlIn.getText().length() == 0) {
                urlIn.setText(pre);
                urlIn.setSelection(urlIn.getText().length());
            }
        } catch (Throwable ignored) {}
        urlIn.requestFocus();
    }

    /**
     * Rebuilds the saved rows every time the activity returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); fillSaved(); }

    /**
     * Recomputes all nine chips from the three fields by equality, so the on-screen selection
     * cannot drift from the stored values.
     */
    private void paintModes() {
        paintChip(chipPlus, "m3u_plus".equals(listType));
        paintChip(chipM3u, "m3u".equals(listType));
        paintChip(chipApi, "xtream_api".equals(listType));
        paintChip(chipTs, "ts".equals(output));
        paintChip(chipHls, "hls".equals(output));
        paintChip(chipMpeg, "mpegts".equals(output));
        paintChip(autoChip, "auto".equals(service));
        paintChip(iptvChip, "iptv".equals(service));
        paintChip(jfChip, "jellyfin".equals(service));
    }

    // Listas guardadas
    private void fillSaved() {
        // Cleared first because this runs from onCreate, onResume, and after each save or delete.
        savedBox.removeAllViews();
        ArrayList<ListStore.Entry> lists = ListStore.all(this);
        // With no stored lists, a single placeholder label is shown and no rows are built.
        if (lists.size() == 0) {
            savedBox.addView(Ui.label(this, getString(R.string.saved_empty), Ui.MUTED, 14, false));
            return;
        }
        String active = ListStore.activeId(this);
        for (int i = 0; i < lists.size(); i++) {
            final ListStore.Entry e = lists.get(i);
            boolean act = e.id.equals(active);
            // Marca por proveedor + color del nombre según el tipo (API / archivo / Jellyfin)
            int marker = "jellyfin".equals(e.kind) ? Icons.NETWORK
                    : ("xtream".equals(e.kind) ? Icons.NETWORK : ("file".equals(e.kind) ? Icons.FILE : Icons.LIST));
            // The active entry is always orange whatever its kind; otherwise Jellyfin and Xtream
            // have their own colours and every other kind shares green.
            int nameColor = act ? Ui.ORANGE
                    : ("jellyfin".equals(e.kind) ? 0xFF00A4DC
                    : ("xtream".equals(e.kind) ? 0xFF29B6F6 : 0xFF66BB6A));
            LinearLayout row = Ui.listRow(this, marker,
                    nameColor, (act ? "●  " : "") + e.name, e.subtitle());
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openEntry(e); } });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                // Returning true consumes the long press, so the plain click that opens the entry
                // does not also fire.
                public boolean onLongClick(View v) { confirmDelete(e); return true; } });
            savedBox.addView(row);
        }
    }

    /**
     * With enter false, the entry is built and stored immediately with no network access; with
     * enter true, detect probes the server off the UI thread first.
     */
    private void saveLogin(final boolean enter) {
        final String name = nameIn.getText().toString().trim();
        String url = urlIn.getText().toString().trim();
        final String user = userIn.getText().toString().trim();
        final String pass = passIn.getText().toString().trim();
        // An empty URL stops here with a toast; name, user and password may all be empty.
        if (url.length() == 0) { Toast.makeText(this, getString(R.string.missing_url), Toast.LENGTH_SHORT).show(); return; }
        // Agrega "http://" si la URL no tiene esquema explícito.
        if (!url.contains("://") && !url.startsWith("content:") && !url.startsWith("file:"))
            url = "http://" + url;
        // URL-embedded credentials fill in a missing user or password.
        ListStore.Entry parsed = ListStore.fromPlaylistUri(url);
        // Typed credentials take priority; the values parsed from the URL only fill a field left
        // empty, and only when fromPlaylistUri returned an entry.
        String uu = user, up = pass;
        if ((uu.length() == 0 || up.length() == 0) && parsed != null) {
            if (uu.length() == 0) uu = parsed.user;
            if (up.length() == 0) up = parsed.pass;
            // The URL is replaced by the parsed host only inside this branch, that is only when a
            // credential was missing.
            if (parsed.host.length() > 0) url = parsed.host; // canonical from parsed entry
        }
        // Clean the URL: strip a user:pass@ prefix.
        final String cleanUrl = stripUserInfo(url, uu, up);
        // Save path: no probing, so the kind comes only from buildEntry's rules about service, URL
        // shape and credentials.
        if (!enter) {
            ListStore.Entry e = buildEntry(name, cleanUrl, uu, up);
            ListStore.upsert(this, e);
            fillSaved();
            status.setText(getString(R.string.saved_ok, e.name, e.user));
            Toast.makeText(this, getString(R.string.saved_toast), Toast.LENGTH_LONG).show();
            return;
        }
        status.setText(getString(R.string.detecting));
        // Final copies so the anonymous AsyncTask can read the possibly-filled credentials.
        final String fUser = uu, fPass = up;
        new AsyncTask<Void, Void, ListStore.Entry>() {
            // Written by detect on the background thread and read in onPostExecute; it is set only
            // by a failed Jellyfin login or by a failure in probe 5.
            String err;
            @Override protected ListStore.Entry doInBackground(Void... p) {
                return detect(name, cleanUrl, fUser, fPass);
            }
            @Override protected void onPostExecute(ListStore.Entry e) {
                // Null comes only from detect's last line: no credentials, not Jellyfin, and
                // nothing verified.
                if (e == null) {
                    // Nothing verified: keep the list anyway (user fills data later),
                    // but WARN instead of pretending it works.
                    ListStore.Entry dead = buildEntry(name, cleanUrl, fUser, fPass);
                    ListStore.upsert(IptvListsActivity.this, dead);
                    fillSaved();
                    SupportClient.recordError("No se pudo verificar la lista", cleanUrl, err);
                    status.setText(getString(R.string.saved_anyway,
                            err != null ? err : getString(R.string.verify_fail)));
                    Toast.makeText(IptvListsActivity.this, getString(R.string.saved_later), Toast.LENGTH_LONG).show();
                    return;
                }
                // Any non-null result is stored and opened, including the Jellyfin entry returned
                // after a failed login.
                ListStore.upsert(IptvListsActivity.this, e);
                fillSaved();
                status.setText(getString(R.string.saved_open, e.kind));
                openEntry(e);
            }
            // Decide qué tipo de lista es, con pruebas reales al servidor.
            private ListStore.Entry detect(String n, String url, String u, String p) {
                // Starts from buildEntry, so host, name and a provisional kind are set before any
                // probe changes them.
                ListStore.Entry e = buildEntry(n, url, u, p);
                // ── JELLYFIN ─────────────────────────────────────────────
                boolean jf = !"iptv".equals(service)
                        && ("jellyfin".equals(service) || JellyfinApi.looksUrl(url)
                            || "jellyfin".equals(e.kind));
                // The public-info probe runs only when the service is "auto" and neither the URL
                // shape nor the provisional kind pointed to Jellyfin; any exception leaves jf
                // false.
                if (!jf && !"iptv".equals(service)) {
                    // El usuario puede no poder deducir el tipo desde la URL:
                    // si la dirección responde como Jellyfin, conectamos como tal.
                    try { jf = JellyfinApi.looksPublic(JellyfinApi.publicInfo(e.host)); }
                    catch (Exception ignored) { }
                }
                // A failed login still returns the entry as kind "jellyfin" with err set, so
                // onPostExecute takes its success branch and opens it.
                if (jf) {
                    try { return JellyfinApi.login(e); }
                    catch (Exception ex) { err = "Jellyfin: " + ex.getMessage();
                        e.kind = "jellyfin"; return e; } // guardar igual; el usuario reintenta
                }
                if ("jellyfin".equals(service)) return e;
                // ── IPTV ─────────────────────────────────────────────────
                boolean apiMode = "xtream_api".equals(listType);
                // Probes 1 to 4 need both a user and a password; without them only probe 5 runs.
                boolean hasCreds = (u.length() > 0 && p.length() > 0);
                // 1) Panel Xtream vía API.
                if (hasCreds && !"m3u".equals(listType)) {
                    try {
                        String xurl = ListStore.xtreamApi(e.host, u, p);
                        String body = XtreamApi.peek(xurl, u, p, false);
                        if (XtreamApi.looksXtream(body) || apiMode) {
                            e.kind = "xtream"; e.listType = apiMode ? "xtream_api" : listType;
                            return e; // panel Xtream confirmado
                        }
                    } catch (Exception ex) { if (apiMode) { e.kind = "xtream"; e.listType = "xtream_api"; return e; } }
                }
                // 2) Lista Xtream (m3u_plus/m3u).
                if (hasCreds) {
                    try {
                        // "xtream_api" maps to "m3u_plus" here; only "m3u" keeps plain M3U, and
                        // the chosen output is passed through to the generated URL.
                        String gurl = ListStore.xtreamM3u(e.host, u, p, output,
                                "m3u".equals(listType) ? "m3u" : "m3u_plus");
                        String body = XtreamApi.peek(gurl, u, p, false);
                        if (XtreamApi.looksM3u(body) || PlaylistParser.isHls(body)) {
                            // Confirmado → se guarda con la URL de la lista
                            e.kind = "xtream"; e.url = gurl;
                            e.listType = "m3u".equals(listType) ? "m3u" : "m3u_plus";
                            return e;
                        }
                    } catch (Exception ignored) { }
                    // 3) La URL tal cual.
                    try {
                        String body = XtreamApi.peek(url, u, p, true);
                        if (XtreamApi.looksM3u(body) || PlaylistParser.isHls(body)) {
                            e.kind = "m3u"; return e;
                        }
                    } catch (Exception ignored) { }
                    // 4) La URL con ?username=&password= agregados (si no los trae ya).
                    try {
                        String qurl = url.contains("username=") ? url
                                : url + (url.contains("?") ? "&" : "?") + "username=" + ListStore.enc(u)
                                + "&password=" + ListStore.enc(p);
                        String body = XtreamApi.peek(qurl, u, p, false);
                        if (XtreamApi.looksM3u(body) || PlaylistParser.isHls(body)) {
                            e.kind = "m3u"; e.url = qurl; return e;
                        }
                    } catch (Exception ignored) { }
                }
                // 5) La URL tal cual (M3U pública).
                try {
                    // Runs for every non-Jellyfin case, with or without credentials; its last
                    // argument is true only when a user name was entered.
                    String body = XtreamApi.peek(url, u, p, u.length() > 0);
                    if (XtreamApi.looksM3u(body) || PlaylistParser.isHls(body)) {
                        e.kind = "m3u"; return e;  // M3U confirmada
                    }
                } catch (Exception ex) { err = "Error: " + ex.getMessage(); }
                // 6) Si llegó hasta aquí y no se pudo verificar nada, pero SÍ tiene
                //    credenciales: guardarlo igual como xtream.
                if (hasCreds) {
                    // With credentials but no probe confirmed, the entry is still returned as
                    // "xtream", so onPostExecute opens it instead of warning.
                    e.kind = "xtream";
                    return e;
                }
                return null; // sin nada útil → reportar fallo de verificación
            }
        }.execute();
    }

    /**
     * Builds an entry from the form and chip state with no network access; detect uses it as its
     * starting point and the Save path stores it as is.
     */
    private ListStore.Entry buildEntry(String n, String url, String u, String p) {
        ListStore.Entry e = new ListStore.Entry();
        // The host is normalised from the URL first; the Jellyfin branch below replaces both host
        // and url with JellyfinApi.normalize.
        e.host = ListStore.normalizeHost(url);
        e.user = u; e.pass = p;
        e.url = url; // dirección exacta
        e.output = output;
        // API mode starts as "m3u_plus" and is switched to "xtream_api" only in the Xtream branch,
        // so a Jellyfin entry built in API mode keeps "m3u_plus".
        e.listType = "xtream_api".equals(listType) ? "m3u_plus" : listType;
        // A Jellyfin-looking URL wins over every other rule here, even when the service chip is
        // "iptv".
        if ("jellyfin".equals(service) || JellyfinApi.looksUrl(url)) {
            e.kind = "jellyfin";
            e.host = JellyfinApi.normalize(url);
            e.url = e.host;
        } else if ("xtream_api".equals(listType)) {
            e.kind = "xtream"; e.listType = "xtream_api";
        } else {
            // Both user and password must be non-empty for "xtream"; anything less gives "m3u".
            e.kind = (u != null && u.length() > 0 && p != null && p.length() > 0) ? "xtream" : "m3u";
        }
        // Name precedence: typed name, then "Jellyfin" with " · user" when a user exists, then the
        // user name, then the host with its scheme removed, then the fallback string.
        if (n != null && n.length() > 0) e.name = n;
        else if ("jellyfin".equals(e.kind)) {
            e.name = "Jellyfin" + (u != null && u.length() > 0 ? " · " + u : "");
        } else {
            if (u != null && u.length() > 0) {
                // Xtream panel with user: username is the most identifying short name
                e.name = u;
            } else {
                // M3U or bare URL: friendlier than the complete URL
                e.name = e.host.replace("http://", "").replace("https://", "");
                // The fallback covers a host that was empty or consisted only of a scheme.
                if (e.name.length() == 0) e.name = getString(R.string.list_fallback);
            }
        }
        return e;
    }

    /**
     * Active chips get dark text on orange; inactive ones get the theme text colour on the card
     * colour.
     */
    private void paintChip(TextView v, boolean active) {
        // null-safe: no pinta chips que aún no existen.
        if (v == null) return;
        v.setTextColor(active ? 0xFF101010 : Ui.TEXT);
        Ui.focusable(v, active ? Ui.ORANGE : Ui.CARD2,
                active ? 0xFFFF3D3D : 0xFF333333, 18, this);
    }

    // Remove a user:pass@ prefix from the authority. An '@' past the first '/' belongs to the path
    // or query and is left alone.
    private String stripUserInfo(String url, String user, String pass) {
        int schemeEnd = url.indexOf("://");
        int atSign = url.indexOf('@');
        int slash = url.indexOf('/', schemeEnd + 3);
        if (schemeEnd >= 0 && atSign > schemeEnd + 3 && (slash < 0 || atSign < slash)) {
            String authority = url.substring(schemeEnd + 3, atSign);
            if (authority.indexOf(':') >= 0) {
                url = url.substring(0, schemeEnd + 3) + url.substring(atSign + 1);
            }
        }
        return url;
    }

    /**
     * setActive runs before the playlistUrl check, so an entry is marked active even when it has
     * no URL to open.
     */
    private void openEntry(ListStore.Entry e) {
        ListStore.setActive(this, e.id);
        String target = e.playlistUrl();
        if (target == null || target.length() == 0) {
            Toast.makeText(this, getString(R.string.incomplete), Toast.LENGTH_SHORT).show(); return;
        }
        // finish() closes this screen once the playlist screen is launched.
        PlaylistActivity.open(this, target, e.name); finish();
    }

    /**
     * Deletion happens only on the positive button; the null negative listener just dismisses the
     * dialog.
     */
    private void confirmDelete(final ListStore.Entry e) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.delete_title));
        b.setMessage(getString(R.string.delete_msg, e.name));
        b.setPositiveButton(getString(R.string.delete_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                ListStore.remove(IptvListsActivity.this, e.id);
                fillSaved();
            } });
        b.setNegativeButton(getString(R.string.cancel), null); b.show();
    }

    /**
     * Opens the system document picker for any MIME type; if starting it throws, the in-app
     * browser opens instead and its result does not come back to onActivityResult.
     */
    private void pickFile() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ_FILE);
        } catch (Exception e) {
            // sin selector de documentos: explorador interno
            startActivity(new Intent(this, BrowserActivity.class));
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful answer to REQ_FILE that carries a URI is handled; cancellation does
        // nothing.
        if (req == REQ_FILE && res == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // A persistable read grant lets the stored content URI stay readable later; if the
            // grant fails, the entry is still stored.
            try { getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            ListStore.Entry e = new ListStore.Entry();
            // File entries ignore the chip state and carry only kind, URI and a title from
            // MediaUtils.titleOf.
            e.kind = "file"; e.url = uri.toString();
            e.name = MediaUtils.titleOf(uri.toString());
            ListStore.upsert(this, e); openEntry(e);
        }
    }
}
