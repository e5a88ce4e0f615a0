/*
 * Builds the support screen entirely in code, fills it with account and panel data loaded on a
 * background thread, and submits a problem report over the network. onCreate builds the view tree
 * first, and only a successful build starts loadAsync, whose worker hands its results back to the
 * UI thread to fill the account card, notices, contact buttons and preview. Sending runs
 * confirmSend, then a confirmation dialog, then doSend on a worker, then showSent back on the UI
 * thread. The fields acc, cat and sending are shared between click handlers and those callbacks.
 */
package com.dorledex.coneplay;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
 * Soporte dentro de SatPlayTV:
 *  - tarjeta de cuenta (usuario · estado/caducidad · conexiones · servidor),
 *  - selector de tipo de problema + descripcion,
 *  - campos tecnicos AUTOMATICOS y visibles antes de enviar,
 *  - acuse con el ticket y enlace al estado,
 *  - tarjetas de avisos + contacto WhatsApp/Telegram/web.
 */
public class SupportActivity extends BaseActivity {

    // Clave de tipo de problema que se envia en el informe
    private static final String[] CAT_KEYS = {"no_canal", "no_pelicula", "login", "otro"};

    /**
     * Every view field below is assigned in build, so methods that touch them assume build has
     * already run.
     */
    private TextView accountView;
    private EditText userIn;
    private EditText descIn;
    private EditText contactIn;
    private TextView previewView;
    private TextView sendBtn;
    private TextView statusView;
    private LinearLayout avisosBox;
    private LinearLayout contactRow;
    /**
     * Chip positions line up with CAT_KEYS and with the label arrays in build and pickCat; chip 0
     * is created selected to match the initial cat of 0.
     */
    private final TextView[] chips = new TextView[4];

    /**
     * Index into CAT_KEYS, set only by pickCat and read by doSend; for example, pickCat(2) makes
     * the report carry "login".
     */
    private int cat = 0;
    /**
     * Blocks a second submission while one is in flight: doSend sets it and the worker's UI-thread
     * callback clears it.
     */
    private volatile boolean sending = false;
    /**
     * Starts as a freshly constructed Account rather than null and is replaced as a whole by
     * loadAsync; readers copy the reference into a local so one render uses a single object.
     */
    private volatile SupportClient.Account acc = new SupportClient.Account();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // La UI se construye LOCALMENTE y no puede tumbar la app.
        try {
            // Any failure while building shows its message (String.valueOf turns a null message
            // into "null") and closes the screen; the return keeps loadAsync from running against
            // half-built views.
            build();
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.sup_fail, String.valueOf(t.getMessage())),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        loadAsync();
    }

    // ════════════════════════════════════════════════════════════════════════
    // UI
    // ════════════════════════════════════════════════════════════════════════

    private void build() {
        // The root column holds a 3dp orange bar fixed at the top, then a scroll view that takes
        // all remaining height through a zero height and weight 1.
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);

        View bar = new View(this);
        bar.setBackgroundColor(Ui.ORANGE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.col(this);
        int p = Ui.dp(this, 16);
        content.setPadding(p, p, p, p);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView brand = Ui.label(this, "SatPlayTV", Ui.ORANGE, 14, true);
        brand.setLetterSpacing(0.12f);
        content.addView(brand);
        TextView h = Ui.label(this, getString(R.string.sup_title), Ui.TEXT, 22, true);
        h.setPadding(0, 0, 0, Ui.dp(this, 8));
        content.addView(h);

        // Zona de AVISOS (se rellena al recibir el info)
        avisosBox = Ui.col(this);
        content.addView(avisosBox);

        content.addView(section(getString(R.string.sup_account)));
        accountView = Ui.label(this, getString(R.string.sup_loading), Ui.TEXT, 14, false);
        accountView.setPadding(0, 0, 0, Ui.dp(this, 8));
        content.addView(accountView);
        userIn = Ui.input(this, getString(R.string.sup_user_hint), InputType.TYPE_CLASS_TEXT);
        content.addView(userIn);

        content.addView(section(getString(R.string.sup_problem)));
        LinearLayout row1 = Ui.row(this);
        LinearLayout row2 = Ui.row(this);
        String[] labels = {
                getString(R.string.sup_cat_channel), getString(R.string.sup_cat_movie),
                getString(R.string.sup_cat_login), getString(R.string.sup_cat_other)};
        // Chips 0 and 1 go in the first row and 2 and 3 in the second; idx copies the loop index
        // into a final local so each click lambda keeps its own value.
        for (int i = 0; i < 4; i++) {
            chips[i] = Ui.chip(this, labels[i], i == 0);
            final int idx = i;
            chips[i].setOnClickListener(v -> pickCat(idx));
            (i < 2 ? row1 : row2).addView(chips[i]);
        }
        content.addView(row1);
        content.addView(Ui.spacer(this, 8));
        content.addView(row2);
        content.addView(Ui.spacer(this, 10));

        descIn = Ui.input(this, getString(R.string.sup_desc_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        descIn.setSingleLine(false);
        descIn.setMinLines(3);
        descIn.setGravity(android.view.Gravity.TOP);
        content.addView(descIn);
        contactIn = Ui.input(this, getString(R.string.sup_contact_hint), InputType.TYPE_CLASS_TEXT);
        content.addView(contactIn);

        // Caja TRANSPARENTE: se ve todo lo que se envia
        content.addView(section(getString(R.string.sup_what)));
        previewView = Ui.label(this, "", Ui.MUTED, 12, false);
        previewView.setPadding(0, 0, 0, Ui.dp(this, 6));
        content.addView(previewView);
        TextView priv = Ui.label(this, getString(R.string.sup_privacy), Ui.TEXT, 12, true);
        priv.setPadding(0, 0, 0, Ui.dp(this, 10));
        content.addView(priv);

        sendBtn = Ui.pill(this, Icons.UP, getString(R.string.sup_send));
        sendBtn.setLayoutParams(wide());
        sendBtn.setOnClickListener(v -> confirmSend());
        content.addView(sendBtn);
        statusView = Ui.label(this, "", Ui.MUTED, 13, false);
        statusView.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        content.addView(statusView);

        TextView web = Ui.ghostBtn(this, Icons.NETWORK, getString(R.string.sup_web));
        web.setLayoutParams(wide());
        web.setOnClickListener(v -> openUrl(webUrl()));
        content.addView(web);

        TextView st = Ui.ghostBtn(this, Icons.SEARCH, getString(R.string.sup_ticket));
        st.setLayoutParams(wide());
        // When a ticket code was saved after an earlier send, it is URL-encoded into the c
        // parameter (a code "AB 12" becomes "?c=AB%2012"); otherwise only the app id is passed.
        st.setOnClickListener(v -> {
            String t = SupportClient.lastTicket(this);
            openUrl("https://helpdesk.example/estado.php"
                    + (t.length() > 0 ? "?c=" + Uri.encode(t) : "?app=" + SupportClient.APP));
        });
        content.addView(st);

        // Contacto (se rellena con el info)
        contactRow = Ui.col(this);
        content.addView(contactRow);

        TextView close = Ui.ghostBtn(this, Icons.PREV, getString(R.string.close));
        close.setLayoutParams(wide());
        close.setOnClickListener(v -> finish());
        content.addView(close);

        setContentView(root);
        // Initial render from the static SupportClient.info snapshot; if that is null, the notice
        // and contact areas stay empty until loadAsync delivers data.
        refreshPreview();
        showAvisos(SupportClient.info);
        showContacts(SupportClient.info);
    }

    /**
     * Returns a new params object on each call: full width, content height, with an 8dp gap below.
     */
    private LinearLayout.LayoutParams wide() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 8);
        return lp;
    }

    private TextView section(String title) {
        TextView t = Ui.label(this, title, Ui.ORANGE, 12, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        return t;
    }

    /**
     * Updates the selection and restyles all four chips, so exactly one is highlighted: the chosen
     * one gets dark text on orange, the rest theme text on the card color.
     */
    private void pickCat(int i) {
        cat = i;
        String[] labels = {
                getString(R.string.sup_cat_channel), getString(R.string.sup_cat_movie),
                getString(R.string.sup_cat_login), getString(R.string.sup_cat_other)};
        for (int k = 0; k < 4; k++) {
            boolean on = (k == i);
            chips[k].setTextColor(on ? 0xFF101010 : Ui.TEXT);
            Ui.focusable(chips[k],
                    on ? Ui.ORANGE : Ui.CARD2,
                    on ? 0xFFFFA733 : 0xFF333333, 18, this);
            chips[k].setText(labels[k]);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Carga en segundo plano (cuenta + info del panel)
    // ════════════════════════════════════════════════════════════════════════

    private void loadAsync() {
        // The worker captures the application context instead of the activity.
        final Context app = getApplicationContext();
        new Thread(() -> {
            // The account lookup and the info fetch run one after the other on the same worker,
            // and both finish before any view is updated.
            final SupportClient.Account a = SupportClient.account(app, true);
            final SupportClient.Info info = SupportClient.fetchInfo();
            runOnUiThread(() -> {
                // Results that arrive after the screen started closing are dropped without
                // touching the views.
                if (isFinishing()) return;
                acc = a;
                // The username is prefilled only when the field is still empty and the account has
                // one, so text the user already typed is kept.
                if (userIn.getText().length() == 0 && a.usuario.length() > 0) {
                    userIn.setText(a.usuario);
                }
                showAccount();
                refreshPreview();
                // A null info leaves the notices and contacts drawn in build as they are.
                if (info != null) {
                    showAvisos(info);
                    showContacts(info);
                }
            });
        }).start();
    }

    /**
     * With no username, the card shows only the no-account message; otherwise each non-empty field
     * adds one "label: value" line, e.g. a user and a host but no state gives two lines.
     */
    private void showAccount() {
        SupportClient.Account a = acc;
        StringBuilder sb = new StringBuilder();
        if (a.usuario.length() == 0) {
            sb.append(getString(R.string.sup_no_account));
        } else {
            sb.append(getString(R.string.sup_user_label)).append(": ").append(a.usuario);
            if (a.estado.length() > 0) sb.append("\n").append(getString(R.string.sup_state_label))
                    .append(": ").append(a.estado);
            if (a.caducidad.length() > 0) sb.append("\n").append(getString(R.string.sup_expiry_label))
                    .append(": ").append(a.caducidad);
            if (a.conexiones.length() > 0) sb.append("\n").append(getString(R.string.sup_conn_label))
                    .append(": ").append(a.conexiones);
            if (a.host.length() > 0) sb.append("\n").append(getString(R.string.sup_server_label))
                    .append(": ").append(a.host);
        }
        accountView.setText(sb.toString());
    }

    /**
     * Returns early when the container does not exist yet, then clears it so repeated calls never
     * stack duplicate cards.
     */
    private void showAvisos(SupportClient.Info info) {
        if (avisosBox == null) return;
        avisosBox.removeAllViews();
        if (info == null) return;
        for (int i = 0; i < info.avisos.size(); i++) {
            SupportClient.Aviso a = info.avisos.get(i);
            // The title takes its own line only when present: title "Corte" and message "Hoy" give
            // "Corte\nHoy", and an empty title gives just "Hoy".
            String txt = (a.titulo.length() > 0 ? a.titulo + "\n" : "") + a.mensaje;
            TextView card = Ui.label(this, txt, 0xFF101010, 13, false);
            card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            card.setBackground(Ui.round(Ui.ORANGE, 10, this));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 8);
            avisosBox.addView(card, lp);
        }
    }

    /**
     * Rebuilt from scratch on each call; a button appears only for a non-empty link, and each
     * click lambda captures its own final copy of the URL.
     */
    private void showContacts(SupportClient.Info info) {
        if (contactRow == null) return;
        contactRow.removeAllViews();
        if (info == null) return;
        if (info.whatsappUrl.length() > 0) {
            final String u = info.whatsappUrl;
            TextView b = Ui.ghostBtn(this, Icons.PLAY, getString(R.string.sup_wa));
            b.setLayoutParams(wide());
            b.setOnClickListener(v -> openUrl(u));
            contactRow.addView(b);
        }
        if (info.telegramUrl.length() > 0) {
            final String u = info.telegramUrl;
            TextView b = Ui.ghostBtn(this, Icons.PLAY, getString(R.string.sup_tg));
            b.setLayoutParams(wide());
            b.setOnClickListener(v -> openUrl(u));
            contactRow.addView(b);
        }
        if (info.horario.length() > 0) {
            TextView h = Ui.label(this, info.horario, Ui.MUTED, 12, false);
            h.setPadding(0, 0, 0, Ui.dp(this, 8));
            contactRow.addView(h);
        }
    }

    /**
     * A typed, trimmed name takes priority; if the field is blank or not built yet, it falls back
     * to the loaded account's username, which may itself be empty.
     */
    private String userName() {
        String u = userIn == null ? "" : userIn.getText().toString().trim();
        if (u.length() == 0) u = acc.usuario;
        return u;
    }

    /**
     * Lists the technical fields the report will carry, with a dash for each missing value; the
     * final bullet is only a label, so the typed description itself is not repeated here.
     */
    private void refreshPreview() {
        if (previewView == null) return;
        SupportClient.Account a = acc;
        StringBuilder sb = new StringBuilder();
        sb.append("• ").append(getString(R.string.sup_user_label)).append(": ")
                .append(userName().length() > 0 ? userName() : "—");
        sb.append("\n• ").append(getString(R.string.sup_state_label)).append(" / ")
                .append(getString(R.string.sup_expiry_label)).append(": ")
                .append(a.estado.length() > 0 ? a.estado : "—").append(" / ")
                .append(a.caducidad.length() > 0 ? a.caducidad : "—");
        sb.append("\n• ").append(getString(R.string.sup_app_label)).append(": SatPlayTV ")
                .append(Settings.VERSION);
        sb.append("\n• ").append(getString(R.string.sup_device_label)).append(": ")
                .append(SupportClient.device(this)).append(" · ").append(SupportClient.android());
        sb.append("\n• ").append(getString(R.string.sup_server_label)).append(": ")
                .append(a.host.length() > 0 ? a.host : "—");
        // The last error is read once into a local so the null check and the appended value see
        // the same string.
        String err = SupportClient.lastError;
        sb.append("\n• ").append(getString(R.string.sup_lasterr_label)).append(": ")
                .append(err == null || err.length() == 0 ? "—" : err);
        sb.append("\n• ").append(getString(R.string.sup_text_label));
        previewView.setText(sb.toString());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Web / abrir enlaces
    // ════════════════════════════════════════════════════════════════════════

    private String webUrl() {
        // The username is added only when known, and every value goes through Uri.encode so spaces
        // or ampersands cannot break the query string.
        StringBuilder u = new StringBuilder("https://helpdesk.example/?app=" + SupportClient.APP);
        String un = userName();
        if (un.length() > 0) u.append("&usuario=").append(Uri.encode(un));
        u.append("&version=").append(Uri.encode(Settings.VERSION));
        u.append("&dispositivo=").append(Uri.encode(SupportClient.device(this)));
        return u.toString();
    }

    /**
     * If no app can open the link, the URL is copied to the clipboard and a toast tells the user;
     * a failure in that fallback is swallowed so a link tap never crashes the screen.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            try {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("url", url));
                Toast.makeText(this, getString(R.string.sup_no_browser), Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Envio (main -> fila; worker -> red; volver al main para la UI)
    // ════════════════════════════════════════════════════════════════════════

    private void confirmSend() {
        // The preview is refreshed first so the dialog shows current values, and no dialog opens
        // without a username to attach to the report.
        if (sending) return;
        refreshPreview();
        if (userName().length() == 0) {
            Toast.makeText(this, getString(R.string.sup_need_user), Toast.LENGTH_LONG).show();
            userIn.requestFocus();
            return;
        }
        // The dialog message joins the confirmation text, the full preview and the privacy note,
        // separated by blank lines.
        new AlertDialog.Builder(this)
                .setTitle(R.string.sup_confirm_title)
                .setMessage(getString(R.string.sup_confirm_msg) + "\n\n"
                        + previewView.getText() + "\n\n" + getString(R.string.sup_privacy))
                .setPositiveButton(R.string.sup_send, (d, w) -> doSend())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void doSend() {
        // Checked again because doSend is reached through the dialog, after confirmSend's check
        // has already passed.
        if (sending) return;
        sending = true;
        sendBtn.setEnabled(false);
        statusView.setText(getString(R.string.sup_sending));
        // All inputs and the account are captured on the UI thread before the worker starts, so
        // the worker reads no views.
        final String user = userName();
        final String desc = descIn.getText().toString().trim();
        final String contact = contactIn.getText().toString().trim();
        final String catKey = CAT_KEYS[cat];
        final SupportClient.Account a = acc;
        final Context app = getApplicationContext();
        new Thread(() -> {
            String err = null;
            String[] res = null;
            try {
                res = SupportClient.sendReport(
                        SupportClient.buildReport(app, a, user, catKey, desc, contact));
            } catch (Throwable t) {
                // A message-less throwable is reported by its simple class name, so the status
                // line always has some text.
                err = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            }
            final String e = err;
            final String[] r = res;
            runOnUiThread(() -> {
                // The flag and button are reset before the isFinishing check, so they are restored
                // even when the result is dropped.
                sending = false;
                sendBtn.setEnabled(true);
                if (isFinishing()) return;
                // Success needs both no error and a result; r[0] is used as the ticket code and
                // r[1] as the status link passed to showSent.
                if (e == null && r != null) {
                    // Saving the code lets the ticket-status button built in build link straight
                    // to it through lastTicket.
                    SupportClient.saveTicket(app, r[0]);
                    statusView.setText(getString(R.string.sup_sent_short, r[0]));
                    showSent(r[0], r[1]);
                } else {
                    statusView.setText(getString(R.string.sup_fail, e == null ? "?" : e));
                }
            });
        }).start();
    }

    /**
     * Offers three actions: copy the ticket code, open its status page, or close.
     */
    private void showSent(final String ticket, final String url) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sup_sent_title)
                .setMessage(getString(R.string.sup_sent_msg, ticket))
                .setPositiveButton(R.string.sup_copy, (d, w) -> {
                    // The toast repeats the copied code; clipboard errors are ignored.
                    try {
                        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("ticket", ticket));
                        Toast.makeText(this, ticket, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {
                    }
                })
                .setNeutralButton(R.string.sup_ticket, (d, w) -> {
                    // Nunca abrir nada que no venga del panel (host fijo).
                    String u = (url != null && url.startsWith("https://helpdesk.example/"))
                            ? url : "https://helpdesk.example/estado.php";
                    openUrl(u);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }
}
