/*
 * Builds a screen in code where the user types a stream URL and either plays it or opens it as a
 * playlist, with previously used URLs listed below. Both buttons call open, which normalizes the
 * text, records it with RecentsStore and hands it to PlaylistActivity or PlayerActivity. Recent
 * rows bypass open and go straight to the player.
 */
package com.dorledex.coneplay;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Abrir una URL de red: reproducir directo o como lista (M3U/M3U8/PLS).
 */
public class NetworkActivity extends BaseActivity {

    /**
     * Kept as a field because open and the recent-row listeners use it after onCreate returns.
     */
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root column holds a thin accent bar above a ScrollView, so only the form and the
        // recents scroll.
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);

        /* Acento arriba */
        View bar = new View(this);
        bar.setBackgroundColor(Ui.ORANGE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        int sp = Ui.dp(this, 20);
        col.setPadding(sp, sp, sp, sp);
        scroll.addView(col);
        root.addView(scroll);

        col.addView(Ui.label(this, getString(R.string.menu_net), Ui.TEXT, 22, true));

        TextView hint = Ui.label(this, getString(R.string.net_hint), Ui.MUTED, 13, false);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        col.addView(hint);

        input = new EditText(this);
        input.setHint("https://  rtsp://  udp://  rtmp://");
        input.setHintTextColor(0xFF757575);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(16);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        /* Marco con borde de acento */
        input.setBackground(Ui.roundStroke(Ui.CARD, Ui.ORANGE, 12, this));
        int p = Ui.dp(this, 12);
        input.setPadding(p, p, p, p);
        col.addView(input);

        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 8));
        TextView play = Ui.pill(this, Icons.PLAY, getString(R.string.net_play));
        TextView asList = Ui.ghostBtn(this, Icons.LIST, getString(R.string.net_as_list));
        row.addView(play);
        row.addView(Ui.hspace(this, 10));
        row.addView(asList);
        col.addView(row);

        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(false); }
        });
        asList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { open(true); }
        });

        TextView recentHead = Ui.label(this, getString(R.string.net_recent), Ui.MUTED, 12, true);
        recentHead.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        col.addView(recentHead);

        // The list is read only here in onCreate, so URLs added later by open show only when the
        // screen is built again.
        ArrayList<RecentsStore.Item> recent = RecentsStore.urls(this);
        if (recent.size() == 0) {
            col.addView(Ui.label(this, getString(R.string.net_empty), Ui.MUTED, 14, false));
        }
        for (int i = 0; i < recent.size(); i++) {
            // Declared final so the click listener below can capture it.
            final RecentsStore.Item it = recent.get(i);
            LinearLayout r = Ui.listRow(this, Icons.NETWORK, 0xFF29B6F6, it.title, it.uri);
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The field is filled, then the saved URI is played directly without open. It
                    // is therefore not recorded again and goes to the player even when it has a
                    // list extension.
                    input.setText(it.uri);
                    PlayerActivity.open(NetworkActivity.this, it.uri, MediaUtils.titleOf(it.uri));
                }
            });
            col.addView(r);
        }

        TextView credits = Ui.label(this, Ui.credits(this), 0xFF616161, 12, false);
        credits.setPadding(0, Ui.dp(this, 18), 0, 0);
        col.addView(credits);

        // The whole view tree is built before it becomes the content view; focus is requested once
        // the field is attached.
        setContentView(root);
        input.requestFocus();
    }

    private void open(boolean forceList) {
        String url = input.getText().toString().trim();
        // Blank input does nothing and is not recorded.
        if (url.length() == 0) return;
        if (!url.contains("://")) url = "http://" + url;
        // The URL is recorded before the next screen opens, whatever happens there.
        RecentsStore.addUrl(this, url);
        String name = MediaUtils.titleOf(url);
        if (forceList || MediaUtils.isList(name)) {
            PlaylistActivity.open(this, url, name);
        } else {
            PlayerActivity.open(this, url, name);
        }
    }
}
