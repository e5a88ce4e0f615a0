/*
 * Presents one playlist on a single screen. It resolves credentials for the source, loads the
 * catalog on a background task (JellyfinApi, XtreamApi, or a plain read of the URI that uses a
 * ten-minute disk cache for http and https), parses it into items and sorts them in classify into
 * live, movie and series group maps. Two views share the screen: a home page built into portalBox,
 * and a guide in guideBox with tabs, search, a category page and a channel page. The fields tab,
 * selectedGroup and query decide what visibleChannels returns, while inGuide, inChannels and
 * inEpisodes record the page on show and drive onBackPressed. Playback goes to PlayerActivity and
 * list management to IptvListsActivity.
 */
package com.dorledex.coneplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The UI state below is read and written on the main thread. The background tasks read only creds,
 * plus the uri or series captured for them.
 */
public class PlaylistActivity extends BaseActivity {
    /**
     * Upper bound on rows built per list in fillChannels and openSeries. With 1000 visible items,
     * the first 800 become rows and a showing_limit note reports 800 and 1000.
     */
    private static final int MAX_CHANNELS = 800;
    /**
     * Tab ids are only compared for equality, in currentMap, tabTitle, fillCategories and catCard.
     * TAB_ALL reads allGroups, and TAB_FAV has no map of its own.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_LIVE = 1;
    private static final int TAB_MOVIES = 2;
    private static final int TAB_SERIES = 3;
    private static final int TAB_FAV = 4;
    /**
     * Value of selectedGroup meaning every group of the current map. visibleChannels treats null
     * and the empty string the same way, and "fav" is the other reserved value.
     */
    private static final String GROUP_ALL = "__all__";

    /**
     * Every parsed or API-loaded item in source order, replaced as a whole on each load. classify
     * derives the group maps from it, and findByUrl searches it to match favorites.
     */
    private final ArrayList<PlaylistParser.Item> items = new ArrayList<PlaylistParser.Item>();
    /**
     * Group name to items, one map per section plus allGroups for TAB_ALL. All four are rebuilt
     * together by classify and share the same Item objects.
     */
    private final LinkedHashMap<String, ArrayList<PlaylistParser.Item>> liveGroups =
            new LinkedHashMap<String, ArrayList<PlaylistParser.Item>>();
    private final LinkedHashMap<String, ArrayList<PlaylistParser.Item>> movieGroups =
            new LinkedHashMap<String, ArrayList<PlaylistParser.Item>>();
    private final LinkedHashMap<String, ArrayList<PlaylistParser.Item>> seriesGroups =
            new LinkedHashMap<String, ArrayList<PlaylistParser.Item>>();
    private final LinkedHashMap<String, ArrayList<PlaylistParser.Item>> allGroups =
            new LinkedHashMap<String, ArrayList<PlaylistParser.Item>>();

    /**
     * Current guide tab. It selects the map through currentMap, and the labels and units through
     * tabTitle, fillCategories and catCard. It starts on TAB_LIVE, and showGuide and the tab chips
     * replace it.
     */
    private int tab = TAB_LIVE; // por defecto TV
    /**
     * Group whose items the channel page shows: a key of the current map, GROUP_ALL, "fav", or the
     * empty string that showGuide and the tab chips set before a group is chosen.
     */
    private String selectedGroup = GROUP_ALL;
    /**
     * Trimmed search text, kept across page changes until a tab chip or back clears it. Matching
     * lowercases both sides with Locale.US, so "NEWS" finds "World News".
     */
    private String query = "";
    private ScrollView catScroll;
    private LinearLayout catList;
    private ScrollView chScroll;
    private LinearLayout chList;
    /**
     * True while chScroll is shown instead of catScroll. The search watcher uses it to choose
     * which page to refill, and back uses it to step to the category page.
     */
    private boolean inChannels;

    private LinearLayout portalBox;
    private LinearLayout guideBox;
    /**
     * Set by afterLoad once items exist, so back from the guide returns to the home page. Until
     * then it stays false and back leaves the activity.
     */
    private boolean hasPortal;

    private String heading;
    private String sourceUri;
    /**
     * Can be null. In that case loadList reads the URI as text, readAllNet sends no auth, and
     * openSeries only shows a toast.
     */
    private ListStore.Entry creds;   // para series/episodios (Xtream o Jellyfin)
    /**
     * True while chList holds a series' episodes rather than the group's items. Back then refills
     * the group list, and favorite toggles leave the rows as they are.
     */
    private boolean inEpisodes;
    private String seriesTitle = "";
    private TextView headingView;
    private TextView status;
    private EditText searchBox;
    private LinearLayout tabRow;

    /**
     * Entry point for other screens. onCreate reads the "uri" and "title" extras back, and an
     * absent or empty title falls back to the guide_title string.
     */
    static void open(Activity a, String uri, String name) {
        Intent i = new Intent(a, PlaylistActivity.class);
        i.putExtra("uri", uri);
        i.putExtra("title", name);
        a.startActivity(i);
    }

    /**
     * All views are built in code before the source is resolved, because loadList and its
     * callbacks write to status, headingView and the two boxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        heading = getIntent().getStringExtra("title");
        if (heading == null || heading.length() == 0) heading = getString(R.string.guide_title);
        sourceUri = getIntent().getStringExtra("uri");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.BG);

        View stripe = new View(this);
        stripe.setBackgroundColor(Ui.ORANGE);
        stripe.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
        root.addView(stripe);

        int pad = Ui.dp(this, 14);

        headingView = Ui.label(this, heading, Ui.TEXT, 20, true);
        headingView.setPadding(pad, pad, pad, Ui.dp(this, 2));
        root.addView(headingView);

        status = Ui.label(this, getString(R.string.loading_guide), Ui.MUTED, 13, false);
        status.setPadding(pad, 0, pad, Ui.dp(this, 8));
        root.addView(status);

        portalBox = Ui.col(this);
        portalBox.setPadding(pad, 0, pad, pad);
        // portalBox and guideBox both take the weighted space. showNetflixHome and showGuide each
        // show one and hide the other, so at most one of them is visible.
        root.addView(portalBox, new LinearLayout.LayoutParams(-1, 0, 1));

        guideBox = Ui.col(this);
        guideBox.setVisibility(View.GONE);
        root.addView(guideBox, new LinearLayout.LayoutParams(-1, 0, 1));

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setPadding(pad, 0, pad, Ui.dp(this, 8));
        tabRow = Ui.row(this);
        tabScroll.addView(tabRow);
        guideBox.addView(tabScroll);

        searchBox = new EditText(this);
        searchBox.setHint(getString(R.string.search_hint));
        searchBox.setHintTextColor(Ui.MUTED);
        searchBox.setTextColor(Ui.TEXT);
        searchBox.setSingleLine(true);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setBackground(Ui.round(Ui.CARD2, 10, this));
        int padP = Ui.dp(this, 12);
        int padV = Ui.dp(this, 8);
        searchBox.setPadding(padP, padV, padP, padV);
        searchBox.setCompoundDrawables(
                Icons.drawable(this, Icons.SEARCH, Ui.MUTED, 18), null, null, null);
        searchBox.setCompoundDrawablePadding(Ui.dp(this, 8));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = pad;
        sp.rightMargin = pad;
        sp.bottomMargin = Ui.dp(this, 8);
        searchBox.setLayoutParams(sp);
        // The watcher also fires on the setText("") calls in addTab and onBackPressed. Clearing
        // the box therefore refills the current page once before the code that follows rebuilds it
        // again.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                query = s == null ? "" : s.toString().trim();
                // On the home page inGuide is false, so only query is stored, and the next guide
                // page built uses it.
                if (inGuide && inChannels) fillChannels();
                else if (inGuide) fillCategories();
            }
        });
        guideBox.addView(searchBox);

        catScroll = new ScrollView(this);
        catList = Ui.col(this);
        catList.setPadding(pad, 0, pad, pad);
        catScroll.addView(catList);
        guideBox.addView(catScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        chScroll = new ScrollView(this);
        chScroll.setVisibility(View.GONE);
        chList = Ui.col(this);
        chList.setPadding(pad, 0, pad, pad);
        chScroll.addView(chList);
        guideBox.addView(chScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Credits sit in root under both boxes, so they show on the home page and in the guide
        // alike.
        TextView credits = Ui.label(this, Ui.credits(this), 0xFF616161, 11, false);
        credits.setGravity(Gravity.CENTER_HORIZONTAL);
        credits.setPadding(pad, Ui.dp(this, 4), pad, Ui.dp(this, 8));
        root.addView(credits);

        setContentView(root);

        // Without a uri extra, the active saved list is opened instead. With no usable active
        // list, the list manager is started and this activity finishes; the return keeps loadList
        // from running on a null URI.
        if (sourceUri == null || sourceUri.length() == 0) {
            ListStore.Entry a = ListStore.active(this);
            if (a != null && a.playlistUrl().length() > 0) {
                sourceUri = a.playlistUrl();
                heading = a.name;
                headingView.setText(heading);
            } else {
                startActivity(new Intent(this, IptvListsActivity.class));
                finish();
                return;
            }
        }
        loadList();
    }

    /** Resuelve credenciales para VOD/series (Xtream o Jellyfin). */
    private ListStore.Entry resolveCreds() {
        // The active entry counts only when it is the list being opened (its playlistUrl() equals
        // the source URI). Order of preference: such an entry of kind "jellyfin", then one with
        // both a user and a password, then whatever ListStore.fromPlaylistUri derives from the
        // source URI. A missing host is filled in on the active entry object itself, taken from
        // its url or else from the source URI.
        ListStore.Entry a = ListStore.active(this);
        // Comparing with playlistUrl() keeps the credentials of a different active list from being
        // applied to this source.
        if (a != null && !a.playlistUrl().equals(sourceUri)) a = null;
        if (a != null && "jellyfin".equals(a.kind)) {
            if (a.host == null || a.host.length() == 0) {
                a.host = JellyfinApi.normalize(
                        a.url != null && a.url.length() > 0 ? a.url : sourceUri);
            }
            return a;
        }
        if (a != null && a.user != null && a.user.length() > 0
                && a.pass != null && a.pass.length() > 0) {
            if (a.host == null || a.host.length() == 0) {
                // Here only a null url falls back to sourceUri. An empty url string goes to
                // normalizeHost as it is, unlike the jellyfin branch above.
                a.host = ListStore.normalizeHost(a.url != null ? a.url : sourceUri);
            }
            return a;
        }
        return ListStore.fromPlaylistUri(sourceUri);
    }

    /**
     * Runs the load on an AsyncTask whose result has one of three shapes: an ArrayList of items
     * from an API, the raw text of the source, or a String starting "ERROR:". onPostExecute tells
     * them apart in that order. For "ERROR:timeout", substring(6) drops the six-character prefix
     * and leaves "timeout" for the status line.
     */
    private void loadList() {
        creds = resolveCreds();
        // The source is copied into a final local, so the task and its callback use the same URI
        // for reading, for error reports and for opening the player.
        final String uri = sourceUri;
        // doInBackground reads the creds field assigned just above. That field is set before
        // execute() and is not reassigned anywhere else in this class.
        new AsyncTask<Void, Void, Object>() {
            protected Object doInBackground(Void... v) {
                // Jellyfin
                if (creds != null && "jellyfin".equals(creds.kind)) {
                    try {
                        ArrayList<PlaylistParser.Item> r = JellyfinApi.loadCatalog(creds);
                        // An entry of kind "jellyfin" never falls back to reading the URI. An
                        // empty catalog becomes the no_libs error, and a thrown one becomes its
                        // message.
                        if (r.size() > 0) return r;
                        return "ERROR:" + getString(R.string.no_libs);
                    } catch (Exception e) {
                        return "ERROR:" + e.getMessage();
                    }
                }
                // API Xtream (lista por usuario/contraseña)
                if (creds != null && !"jellyfin".equals(creds.kind)) {
                    // Example: kind "xtream" with any other listType, and an empty or failing API
                    // catalog, falls through to readAll as m3u. listType "xtream_api" turns the
                    // same outcomes into errors. A non-empty result is returned in both cases.
                    boolean wantApi = "xtream_api".equals(creds.listType)
                            || "xtream".equals(creds.kind);
                    if (wantApi) {
                        try {
                            ArrayList<PlaylistParser.Item> r = XtreamApi.loadCatalog(creds);
                            if (r.size() > 0) return r;
                            if ("xtream_api".equals(creds.listType)) {
                                return "ERROR:" + getString(R.string.verify_fail);
                            }
                        } catch (Exception e) {
                            if ("xtream_api".equals(creds.listType)) {
                                return "ERROR:" + e.getMessage();
                            }
                            // Si no es una lista solo-API, se sigue leyendo como m3u.
                        }
                    }
                }
                try {
                    return readAll(uri);
                } catch (Exception e) {
                    return "ERROR:" + e.getMessage();
                }
            }
            protected void onPostExecute(Object res) {
                // The task can finish after the user has left. A finishing activity ignores the
                // result instead of touching its views.
                if (isFinishing()) return;
                // Only the API branches return a list, so the unchecked cast matches what
                // doInBackground produces.
                if (res instanceof ArrayList) {
                    items.clear();
                    items.addAll((ArrayList<PlaylistParser.Item>) res);
                    // Persistir sesión Jellyfin (user id / token).
                    if (creds != null && "jellyfin".equals(creds.kind)
                            && creds.token != null && creds.token.length() > 0) {
                        ListStore.upsert(PlaylistActivity.this, creds);
                    }
                    classify();
                    afterLoad();
                    return;
                }
                String content = res == null ? null : String.valueOf(res);
                if (content == null) {
                    SupportClient.recordError("No se pudo leer la lista", uri, null);
                    status.setText(getString(R.string.read_fail));
                    return;
                }
                if (content.startsWith("ERROR:")) {
                    SupportClient.recordError("No cargó la lista", uri, content.substring(6));
                    status.setText(content.substring(6));
                    return;
                }
                // When PlaylistParser.isHls accepts the text, the URI is handed to the player as a
                // single stream and this screen finishes instead of parsing it.
                if (PlaylistParser.isHls(content)) {
                    PlayerActivity.open(PlaylistActivity.this, uri, heading);
                    finish();
                    return;
                }
                items.clear();
                // Text results take the same route as API lists from here: items are replaced, the
                // maps rebuilt, then the home page or the empty message is shown.
                items.addAll(PlaylistParser.parse(content, uri));
                classify();
                afterLoad();
            }
        }.execute();
    }

    /**
     * Rebuilds all four maps from items. Every item goes into allGroups and into exactly one other
     * map: SECTION_SERIES goes to series, SECTION_MOVIES to movies, anything else to live. Items
     * without a group share the localized "general" bucket. LinkedHashMap keeps groups in
     * first-seen order, which is the order shown on screen.
     */
    private void classify() {
        // Clearing first lets classify run again after a reload without carrying over groups from
        // the previous catalog.
        liveGroups.clear();
        movieGroups.clear();
        seriesGroups.clear();
        allGroups.clear();
        for (int i = 0; i < items.size(); i++) {
            PlaylistParser.Item it = items.get(i);
            String g = (it.group == null || it.group.length() == 0) ? getString(R.string.general) : it.group;
            put(allGroups, g, it);
            int sec = PlaylistParser.sectionOfItem(it);
            if (sec == PlaylistParser.SECTION_SERIES) put(seriesGroups, g, it);
            else if (sec == PlaylistParser.SECTION_MOVIES) put(movieGroups, g, it);
            else put(liveGroups, g, it);
        }
    }

    /**
     * Creates the group's list when its first item is seen, so the LinkedHashMap keeps groups in
     * the order their first item appears.
     */
    private void put(LinkedHashMap<String, ArrayList<PlaylistParser.Item>> map, String g, PlaylistParser.Item it) {
        ArrayList<PlaylistParser.Item> list = map.get(g);
        if (list == null) { list = new ArrayList<PlaylistParser.Item>(); map.put(g, list); }
        list.add(it);
    }

    /**
     * With no items, the status shows empty_list and nothing else is built. Otherwise hasPortal is
     * set before the home page is built. If building throws (Throwable, so errors too), the guide
     * opens on the live tab with the title and group counts on the status line.
     */
    private void afterLoad() {
        if (items.size() == 0) {
            SupportClient.recordError("Lista vacía o no válida", sourceUri, null);
            status.setText(getString(R.string.empty_list));
            return;
        }
        hasPortal = true;
        try {
            showNetflixHome();
        } catch (Throwable e) {
            status.setText(getString(R.string.titles_cats, items.size(), allGroups.size()));
            showGuide(TAB_LIVE);
        }
    }

    /**
     * Used by back from the guide. The home page is rebuilt from scratch on every call rather than
     * shown again.
     */
    private void showPortal() {
        showNetflixHome();
    }

    /** Inicio estilo streaming: hero + filas de títulos + grilla de secciones. */
    private void showNetflixHome() {
        inGuide = false;
        inChannels = false;
        inEpisodes = false;
        portalBox.setVisibility(View.VISIBLE);
        guideBox.setVisibility(View.GONE);
        headingView.setText("SatPlayTV");
        headingView.setTextColor(Ui.ORANGE);
        status.setText(getString(R.string.titles_cats, items.size(), allGroups.size()));

        portalBox.removeAllViews();

        // Todo el contenido de inicio va dentro de un solo scroll.
        ScrollView homeScroll = new ScrollView(this);
        homeScroll.setFillViewport(true);
        LinearLayout home = Ui.col(this);
        homeScroll.addView(home);
        portalBox.addView(homeScroll, new LinearLayout.LayoutParams(-1, -1));

        home.addView(netflixTopBar());

        // --- Hero (aislado) ---
        PlaylistParser.Item featured = pickHero();
        if (featured != null) {
            try {
                home.addView(netflixHero(featured));
            } catch (Throwable ignored) {}
        }

        // --- Grilla de secciones ---
        LinearLayout sections = Ui.col(this);
        int m = Ui.dp(this, 14);
        sections.setPadding(m, 0, m, m);
        // The live card appears only when there are live items. Movies, series and favorites are
        // always shown, with a fallback subtitle when their section is empty.
        if (count(liveGroups) > 0) {
            sections.addView(portalCard(Icons.LIVE, Ui.ORANGE, getString(R.string.live),
                    getString(R.string.channels_cats, count(liveGroups), liveGroups.size()), TAB_LIVE));
        }
        sections.addView(portalCard(Icons.MOVIE, 0xFFAB47BC, getString(R.string.movies),
                count(movieGroups) > 0
                        ? getString(R.string.titles_n, count(movieGroups), movieGroups.size())
                        : getString(R.string.vod_fallback), TAB_MOVIES));
        sections.addView(portalCard(Icons.SERIES, 0xFF29B6F6, getString(R.string.series),
                count(seriesGroups) > 0
                        ? getString(R.string.titles_n, count(seriesGroups), seriesGroups.size())
                        : getString(R.string.series_fallback), TAB_SERIES));
        // Favorites are counted from RecentsStore at build time, so the figure is current each
        // time the home page is rebuilt.
        sections.addView(portalCard(Icons.STAR, 0xFFFFCA28, getString(R.string.favorites),
                getString(R.string.fav_count, RecentsStore.favs(PlaylistActivity.this).size()), TAB_FAV));
        home.addView(sections);

        // --- Filas de títulos ---
        try {
            // Up to 12 items per section, drawn by takeItems in group order. Each row's see-all
            // opens every group of its tab, and live rows use landscape cards since vod is false.
            ArrayList<PlaylistParser.Item> mov = takeItems(movieGroups, 12);
            if (mov.size() > 0) home.addView(netflixRow(getString(R.string.movies), mov, TAB_MOVIES, GROUP_ALL, true));
            ArrayList<PlaylistParser.Item> ser = takeItems(seriesGroups, 12);
            if (ser.size() > 0) home.addView(netflixRow(getString(R.string.series), ser, TAB_SERIES, GROUP_ALL, true));
            ArrayList<PlaylistParser.Item> liv = takeItems(liveGroups, 12);
            if (liv.size() > 0) home.addView(netflixRow(getString(R.string.live_long), liv, TAB_LIVE, GROUP_ALL, false));
        } catch (Throwable ignored) {}

        // Finishing after starting the list manager means back from there does not return to this
        // list.
        LinearLayout change = Ui.makeAction(PlaylistActivity.this, Icons.LIST,
                getString(R.string.change_list), getString(R.string.change_list_sub), 0xFF8D6E63);
        change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(PlaylistActivity.this, IptvListsActivity.class));
                finish();
            }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 20));
        change.setLayoutParams(cp);
        home.addView(change);
    }

    /**
     * Walks the groups in map order and takes items with a non-null url until max is reached. With
     * groups of 5 and 10 items and max 12, all 5 of the first group and the first 7 of the second
     * are taken, then the outer break skips any later group. A null map or a max of zero or less
     * gives an empty list.
     */
    private ArrayList<PlaylistParser.Item> takeItems(
            LinkedHashMap<String, ArrayList<PlaylistParser.Item>> groups, int max) {
        ArrayList<PlaylistParser.Item> out = new ArrayList<PlaylistParser.Item>();
        if (groups == null || max <= 0) return out;
        for (ArrayList<PlaylistParser.Item> list : groups.values()) {
            if (list == null) continue;
            for (int i = 0; i < list.size() && out.size() < max; i++) {
                PlaylistParser.Item it = list.get(i);
                // Evitar filas con ítems null (evita NPE al pintar).
                if (it != null && it.url != null) out.add(it);
            }
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Barra superior tipo Netflix: logo + accesos de sección. */
    private LinearLayout netflixTopBar() {
        LinearLayout bar = Ui.row(this);
        int m = Ui.dp(this, 14);
        bar.setPadding(m, Ui.dp(this, 4), m, Ui.dp(this, 8));

        TextView logo = Ui.label(this, "SatPlayTV", Ui.ORANGE, 20, true);
        logo.setLetterSpacing(0.06f);
        bar.addView(logo);
        bar.addView(Ui.hspace(this, 16));

        HorizontalScrollView nav = new HorizontalScrollView(this);
        nav.setHorizontalScrollBarEnabled(false);
        LinearLayout links = Ui.row(this);
        links.addView(navLink(getString(R.string.live), TAB_LIVE));
        links.addView(navLink(getString(R.string.movies), TAB_MOVIES));
        links.addView(navLink(getString(R.string.series), TAB_SERIES));
        links.addView(navLink(getString(R.string.favorites), TAB_FAV));
        TextView lists = Ui.label(this, getString(R.string.tab_lists), Ui.MUTED, 14, true);
        int lp = Ui.dp(this, 10);
        lists.setPadding(lp, Ui.dp(this, 6), lp, Ui.dp(this, 6));
        lists.setFocusable(true);
        lists.setClickable(true);
        lists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(PlaylistActivity.this, IptvListsActivity.class));
                finish();
            }
        });
        links.addView(lists);
        nav.addView(links);
        bar.addView(nav, new LinearLayout.LayoutParams(0, -2, 1));
        return bar;
    }

    /**
     * Each link opens the guide on its tab through showGuide, which also resets the selected
     * group.
     */
    private TextView navLink(String text, final int goTab) {
        TextView t = Ui.label(this, text, Ui.TEXT, 14, true);
        int p = Ui.dp(this, 10);
        t.setPadding(p, Ui.dp(this, 6), p, Ui.dp(this, 6));
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showGuide(goTab);
            }
        });
        return t;
    }

    /** Elige un destacado con poster si existe (prioriza películas). */
    private PlaylistParser.Item pickHero() {
        ArrayList<PlaylistParser.Item> pool = takeItems(movieGroups, 30);
        if (pool.size() == 0) pool = takeItems(seriesGroups, 30);
        if (pool.size() == 0) pool = takeItems(liveGroups, 30);
        if (pool.size() == 0) return null;
        // Preferir uno con logo/poster conocido.
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).logo != null && pool.get(i).logo.length() > 8) return pool.get(i);
        }
        return pool.get(0);
    }

    /**
     * Stacks three layers in one frame: the image, a dark overlay, and the text block pinned to
     * the bottom. The letters bitmap goes to LogoCache.bindHero together with the logo. Play goes
     * through playItem, so a series opens its episodes instead.
     */
    private LinearLayout netflixHero(final PlaylistParser.Item it) {
        LinearLayout box = Ui.col(this);
        int m = Ui.dp(this, 14);
        box.setPadding(m, 0, m, Ui.dp(this, 18));

        FrameLayout frame = new FrameLayout(this);
        int h = Ui.dp(this, 210);
        frame.setLayoutParams(new LinearLayout.LayoutParams(-1, h));
        frame.setBackground(Ui.round(Ui.CARD, 8, this));

        ImageView img = new ImageView(this);
        img.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap ph = Icons.letters(Ui.dp(this, 120), it.title, Ui.ORANGE);
        LogoCache.bindHero(img, it.logo, ph);
        frame.addView(img);

        // Capa negra semitransparente sobre la imagen para legibilidad del texto.
        View shade = new View(this);
        shade.setBackgroundColor(0x99000000);
        frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout info = Ui.col(this);
        info.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        info.setLayoutParams(ip);

        // The kicker names the item's section from sectionOfItem. Anything that is neither series
        // nor movie is labelled live.
        int sec = PlaylistParser.sectionOfItem(it);
        TextView kicker = Ui.label(this,
                sec == PlaylistParser.SECTION_SERIES ? getString(R.string.series) :
                        (sec == PlaylistParser.SECTION_MOVIES ? getString(R.string.movies) : getString(R.string.live)),
                Ui.ORANGE, 12, true);
        info.addView(kicker);

        TextView t = Ui.label(this, it.title, Ui.TEXT, 22, true);
        t.setMaxLines(2);
        info.addView(t);

        TextView g = Ui.label(this,
                it.group == null || it.group.length() == 0 ? getString(R.string.general) : it.group,
                Ui.MUTED, 13, false);
        g.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 10));
        info.addView(g);

        TextView play = Ui.pill(this, Icons.PLAY, getString(R.string.play));
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { playItem(it, 0); }
        });
        info.addView(play);

        frame.addView(info);
        box.addView(frame);
        return box;
    }

    /**
     * Adds one row for each group that has at least two items, stopping after maxRows rows. Only
     * TAB_LIVE rows use landscape cards, and each row's see-all opens its own group.
     */
    private void addCategoryRows(LinearLayout home,
            LinkedHashMap<String, ArrayList<PlaylistParser.Item>> groups, int kind, int maxRows) {
        int shown = 0;
        for (Map.Entry<String, ArrayList<PlaylistParser.Item>> e : groups.entrySet()) {
            if (shown >= maxRows) break;
            ArrayList<PlaylistParser.Item> list = e.getValue();
            if (list == null || list.size() < 2) continue; // evitar categorías con 1 solo ítem
            if (kind == TAB_LIVE) {
                home.addView(netflixRow(e.getKey(), list, kind, e.getKey(), false));
            } else {
                home.addView(netflixRow(e.getKey(), list, kind, e.getKey(), true));
            }
            shown++;
        }
    }

    /** Fila horizontal estilo Netflix con cabecera (título + ver todo). */
    private LinearLayout netflixRow(String title,
            ArrayList<PlaylistParser.Item> list, final int kind, final String cat, final boolean vod) {
        LinearLayout box = Ui.col(this);
        int m = Ui.dp(this, 14);
        LinearLayout head = Ui.row(this);
        head.setPadding(m, Ui.dp(this, 6), m, Ui.dp(this, 6));
        TextView t = Ui.label(this, title, Ui.TEXT, 17, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        t.setLayoutParams(tp);
        head.addView(t);
        TextView all = Ui.label(this, getString(R.string.see_all), Ui.ORANGE, 13, true);
        all.setFocusable(true);
        all.setClickable(true);
        all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showGuide(kind);
                // showGuide must run first. It sets the tab and builds the category page, and
                // openCategory then switches to the channel page of cat.
                if (cat != null && cat.length() > 0) openCategory(cat);
            }
        });
        head.addView(all);
        box.addView(head);

        HorizontalScrollView sc = new HorizontalScrollView(this);
        sc.setHorizontalScrollBarEnabled(false);
        sc.setPadding(m, 0, m, Ui.dp(this, 10));
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        // uris and names are filled in step with the cards, so they hold the same first 12 items
        // in the same order.
        int count = Math.min(list.size(), 12);
        ArrayList<String> uris = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            PlaylistParser.Item it = list.get(i);
            uris.add(it.url);
            names.add(it.title);
            row.addView(posterCard(it, i, uris, names, vod));
        }
        sc.addView(row);
        box.addView(sc);
        return box;
    }

    /** Tarjeta de póster: imagen (vertical para VOD) + título debajo. */
    private LinearLayout posterCard(final PlaylistParser.Item it, final int index,
            final ArrayList<String> uris, final ArrayList<String> names, boolean vod) {
        LinearLayout card = Ui.col(this);
        int w = Ui.dp(this, vod ? 110 : 150);
        int h = Ui.dp(this, vod ? 160 : 90);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(w, -2);
        cp.rightMargin = Ui.dp(this, 10);
        card.setLayoutParams(cp);

        ImageView img = new ImageView(this);
        img.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(Ui.round(Ui.CARD2, 6, this));
        Bitmap ph = Icons.letters(Ui.dp(this, 64), it.title,
                RecentsStore.isFav(this, it.url) ? 0xFFFFCA28 : Ui.ORANGE);
        if (vod) LogoCache.bindPoster(img, it.logo, ph);
        else LogoCache.bind(img, it.logo, ph);
        card.addView(img);

        TextView label = Ui.label(this, it.title, Ui.TEXT, 12, false);
        label.setMaxLines(2);
        label.setPadding(0, Ui.dp(this, 6), 0, 0);
        card.addView(label);

        Ui.focusable(card, Ui.CARD, Ui.CARD2, 8, this);
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { playItem(it, index); }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                RecentsStore.toggleFav(PlaylistActivity.this, it.url, it.title);
                boolean on = RecentsStore.isFav(PlaylistActivity.this, it.url);
                Toast.makeText(PlaylistActivity.this,
                        getString(on ? R.string.fav_added : R.string.fav_removed),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        return card;
    }

    /**
     * A non-empty seriesId marks a series, which is not played directly: the guide opens on the
     * series tab with all its groups, then openSeries fetches the episodes. Any other item plays
     * alone, as a one-entry playlist starting at 0.
     */
    private void playItem(PlaylistParser.Item it, int index) {
        if (it == null) return;
        if (it.seriesId != null && it.seriesId.length() > 0) {
            // Series: ir a la guía y abrir episodios.
            showGuide(TAB_SERIES);
            // Order matters: openCategory fills the series list before the episodes arrive, so
            // back from the episodes can refill that list.
            openCategory(GROUP_ALL);
            openSeries(it);
            return;
        }
        ArrayList<String> uris = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        uris.add(it.url);
        names.add(it.title);
        PlayerActivity.openPlaylist(PlaylistActivity.this, uris, names, 0);
    }

    /**
     * Home section card; a click opens the guide on goTab.
     */
    private LinearLayout portalCard(int icon, int accent, String title, String sub, final int goTab) {
        LinearLayout card = Ui.makeAction(this, icon, title, sub, accent);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showGuide(goTab); }
        });
        return card;
    }

    /**
     * True from showGuide until showNetflixHome. While it is false the search watcher refills
     * nothing, and back returns home only when it is true.
     */
    private boolean inGuide;

    /**
     * Enters the guide on tab t with no group chosen. query is not cleared, so text typed earlier
     * still filters the category page.
     */
    private void showGuide(int t) {
        inGuide = true;
        inChannels = false;
        tab = t;
        selectedGroup = "";
        portalBox.setVisibility(View.GONE);
        guideBox.setVisibility(View.VISIBLE);
        headingView.setTextColor(Ui.TEXT);
        headingView.setText(tabTitle(tab));
        rebuildTabs();
        showCategoryPage();
    }

    /**
     * Always starts on the category list, refilled for the current tab and query. The favorites
     * tab has no groups to pick, so it moves straight on to the "fav" channel page. On other tabs,
     * focus goes to the first card, the All card, for remote-control navigation.
     */
    private void showCategoryPage() {
        inChannels = false;
        catScroll.setVisibility(View.VISIBLE);
        chScroll.setVisibility(View.GONE);
        headingView.setText(tabTitle(tab));
        fillCategories();
        if (tab == TAB_FAV) {
            openCategory("fav");
        } else if (catList.getChildCount() > 0) {
            catList.getChildAt(0).requestFocus();
        }
    }

    /**
     * group is a map key, GROUP_ALL or "fav". The heading becomes all_of with the tab title, the
     * favorites string, or the group name itself. Scrolling to the top drops the position left by
     * the previous group, and focus goes to the first row when there is one.
     */
    private void openCategory(String group) {
        selectedGroup = group;
        inChannels = true;
        catScroll.setVisibility(View.GONE);
        chScroll.setVisibility(View.VISIBLE);
        if (GROUP_ALL.equals(group)) headingView.setText(getString(R.string.all_of, tabTitle(tab)));
        else if ("fav".equals(group)) headingView.setText(getString(R.string.favorites));
        else headingView.setText(group);
        fillChannels();
        chScroll.scrollTo(0, 0);
        if (chList.getChildCount() > 0) chList.getChildAt(0).requestFocus();
    }

    /**
     * TAB_LIVE and any unknown id fall to the default live_long title.
     */
    private String tabTitle(int t) {
        switch (t) {
            case TAB_ALL: return getString(R.string.categories);
            case TAB_MOVIES: return getString(R.string.movies);
            case TAB_SERIES: return getString(R.string.series);
            case TAB_FAV: return getString(R.string.favorites);
            default: return getString(R.string.live_long);
        }
    }

    /**
     * Chips are recreated rather than updated, because each chip's selected look is fixed when it
     * is made, from tab == id.
     */
    private void rebuildTabs() {
        tabRow.removeAllViews();
        addTab(getString(R.string.live), TAB_LIVE, true);
        addTab(getString(R.string.movies), TAB_MOVIES, true);
        addTab(getString(R.string.series), TAB_SERIES, true);
        addTab(getString(R.string.categories), TAB_ALL, true);
        addTab(getString(R.string.favorites), TAB_FAV, true);
        TextView lists = Ui.chip(this, getString(R.string.tab_lists), false);
        lists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(PlaylistActivity.this, IptvListsActivity.class));
                finish();
            }
        });
        tabRow.addView(lists);
    }

    /**
     * With all false, only the favorites, categories and live chips would be added; every call in
     * rebuildTabs passes true. A click clears query and the search box, rebuilds the chips so the
     * new one is selected, and opens the category page.
     */
    private void addTab(String label, final int id, boolean all) {
        if (!all && id != TAB_FAV && id != TAB_ALL && id != TAB_LIVE) return;
        TextView tv = Ui.chip(this, label, tab == id);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tab = id;
                selectedGroup = "";
                query = "";
                searchBox.setText("");
                headingView.setText(tabTitle(tab));
                rebuildTabs();
                showCategoryPage();
            }
        });
        tabRow.addView(tv);
    }

    /**
     * TAB_FAV also falls to liveGroups. visibleChannels handles favorites before calling this, and
     * on that tab the category page gives way to the fav channel page right after it is filled.
     */
    private LinkedHashMap<String, ArrayList<PlaylistParser.Item>> currentMap() {
        if (tab == TAB_MOVIES) return movieGroups;
        if (tab == TAB_SERIES) return seriesGroups;
        if (tab == TAB_ALL) return allGroups;  // "Categorías" = todas (TV+Cine+Series)
        return liveGroups; // TV en vivo por defecto
    }

    /**
     * Lists the groups of the current map that match query. A group stays when its name or any
     * item title contains the lowercased text, so for "news" a group "Sport" holding "Sport News"
     * is kept. Each card shows the group's full size, not its number of matches, and the status
     * line counts the whole map whatever the query.
     */
    private void fillCategories() {
        catList.removeAllViews();
        LinkedHashMap<String, ArrayList<PlaylistParser.Item>> map = currentMap();
        status.setText(getString(R.string.cats_status, map.size(), count(map)));
        String q = query.toLowerCase(Locale.US);
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> counts = new ArrayList<Integer>();
        for (Map.Entry<String, ArrayList<PlaylistParser.Item>> e : map.entrySet()) {
            String name = e.getKey();
            int cnt = e.getValue().size();
            if (q.length() > 0) {
                boolean hit = name.toLowerCase(Locale.US).contains(q);
                if (!hit) {
                    for (int i = 0; i < e.getValue().size(); i++) {
                        if (e.getValue().get(i).title.toLowerCase(Locale.US).contains(q)) { hit = true; break; }
                    }
                }
                if (!hit) continue;
            }
            names.add(name);
            counts.add(cnt);
        }
        // The All card's icon, colour and label follow the tab. TAB_ALL and TAB_FAV use the live
        // ones.
        int allIcon = tab == TAB_MOVIES ? Icons.MOVIE : (tab == TAB_SERIES ? Icons.SERIES : Icons.LIVE);
        int allAccent = tab == TAB_MOVIES ? 0xFFAB47BC : (tab == TAB_SERIES ? 0xFF29B6F6 : Ui.ORANGE);
        String allLabel = tab == TAB_MOVIES ? getString(R.string.all_movies)
                : (tab == TAB_SERIES ? getString(R.string.all_series) : getString(R.string.all_channels));
        // The All card is added even when no group matches, so catList is never empty after this.
        catList.addView(catCard(GROUP_ALL, allLabel, count(map), allIcon, allAccent));
        if (names.size() == 0) {
            catList.addView(Ui.label(this,
                    q.length() > 0 ? getString(R.string.no_cat_match) : getString(R.string.no_cats),
                    Ui.MUTED, 14, false));
            return;
        }
        // Tablet (ancho grande) = grilla de 2 columnas; teléfono angosto = lista.
        boolean grid = getResources().getDisplayMetrics().widthPixels >= Ui.dp(this, 520);

        LinearLayout row = null;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int cnt = counts.get(i);
            // Each card's icon comes from its group name through sectionOf, not from the tab, so
            // on TAB_ALL movie and series groups keep their own icons.
            int section = PlaylistParser.sectionOf(name);
            int groupIcon;
            int groupAccent;
            if (section == PlaylistParser.SECTION_MOVIES) { groupIcon = Icons.MOVIE; groupAccent = 0xFFAB47BC; }
            else if (section == PlaylistParser.SECTION_SERIES) { groupIcon = Icons.SERIES; groupAccent = 0xFF29B6F6; }
            else { groupIcon = Icons.FOLDER; groupAccent = Ui.ORANGE; }

            LinearLayout card = catCard(name, name, cnt, groupIcon, groupAccent);
            if (!grid) {
                catList.addView(card);
            } else {
                // Cada fila de la grilla se agrega una vez (j==0, columna izquierda) y guarda
                // su referencia: el derecho (j==1) reutiliza esa misma fila.
                int j = i % 2;
                if (j == 0) {
                    row = Ui.row(this);
                    row.setGravity(Gravity.TOP);
                    row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    catList.addView(row);
                }
                // Width 0 with weight 1 splits each row evenly. With five names, rows hold cards
                // 0–1, 2–3 and 4, and the pad view added after the loop fills the empty right
                // half, so card 4 stays half width.
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1);
                if (j == 0) rp.rightMargin = Ui.dp(this, 8);
                rp.bottomMargin = Ui.dp(this, 8);
                card.setLayoutParams(rp);
                row.addView(card);
            }
        }
        // Si sobró una columna sola en la última fila, agrega un hueco para mantener la grilla alineada.
        if (grid && names.size() % 2 == 1 && row != null) {
            View pad = new View(this);
            pad.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            row.addView(pad);
        }
        // The first child is the All card, so it takes focus.
        if (catList.getChildCount() > 0) catList.getChildAt(0).requestFocus();
    }

    /**
     * A cnt of 1 picks the one_* resource, and any other count, 0 included, the many_* one. The
     * unit is chosen by tab, and TAB_ALL and TAB_FAV use the channel units.
     */
    private LinearLayout catCard(final String group, String title, int cnt, int icon, int accent) {
        String unit = getString(tab == TAB_MOVIES ? R.string.one_movie
                : (tab == TAB_SERIES ? R.string.one_series : R.string.one_channel));
        String units = getString(tab == TAB_MOVIES ? R.string.many_movies
                : (tab == TAB_SERIES ? R.string.many_series : R.string.many_channels));
        LinearLayout card = Ui.makeAction(this, icon, title, cnt + (cnt == 1 ? unit : units), accent);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openCategory(group); }
        });
        return card;
    }

    /**
     * Rebuilds the channel page from visibleChannels. The status line gives the visible count
     * against every loaded item, for example 25 of 1200, even when one group is selected.
     */
    private void fillChannels() {
        chList.removeAllViews();
        ArrayList<PlaylistParser.Item> visible = visibleChannels();
        status.setText(getString(R.string.on_screen, visible.size(), items.size()));
        if (visible.size() == 0) {
            String msg = tab == TAB_FAV ? getString(R.string.no_favs)
                    : (query.length() > 0 ? getString(R.string.no_match) : getString(R.string.no_channels));
            chList.addView(Ui.label(this, msg, Ui.MUTED, 14, false));
            return;
        }
        // uris and names grow as rows are made, and every row keeps the same two lists. The loop
        // ends before any click can be handled, so a click passes the full list and the row's
        // index to the player.
        ArrayList<String> uris = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        int count = Math.min(visible.size(), MAX_CHANNELS);
        for (int i = 0; i < count; i++) {
            PlaylistParser.Item it = visible.get(i);
            uris.add(it.url);
            names.add(it.title);
            // Solo las primeras 40 filas cargan el logo; el resto usa letras.
            chList.addView(channelRow(it, i, uris, names, i < 40));
        }
        // Rows beyond MAX_CHANNELS are not built; the note says how many of the matches are shown.
        if (visible.size() > MAX_CHANNELS) {
            chList.addView(Ui.label(this,
                    getString(R.string.showing_limit, MAX_CHANNELS, visible.size()), Ui.MUTED, 12, false));
        }
    }

    /**
     * On the favorites tab or the "fav" group, favorites come from RecentsStore in its order and
     * are matched by url against the loaded items. A favorite missing from this catalog is still
     * listed, as a new Item with the stored uri and title under the favorites group. Otherwise the
     * pool is the selected group, or every group when none or GROUP_ALL is chosen. Both paths keep
     * items whose title or group contains the lowercased query.
     */
    private ArrayList<PlaylistParser.Item> visibleChannels() {
        ArrayList<PlaylistParser.Item> out = new ArrayList<PlaylistParser.Item>();
        String q = query.toLowerCase(Locale.US);
        if (tab == TAB_FAV || "fav".equals(selectedGroup)) {
            ArrayList<RecentsStore.Item> favs = RecentsStore.favs(this);
            for (int i = 0; i < favs.size(); i++) {
                RecentsStore.Item f = favs.get(i);
                PlaylistParser.Item it = findByUrl(f.uri);
                if (it == null) it = new PlaylistParser.Item(f.uri, f.title, getString(R.string.favorites), "", "");
                if (q.length() == 0 || it.title.toLowerCase(Locale.US).contains(q)
                        || (it.group != null && it.group.toLowerCase(Locale.US).contains(q)))
                    out.add(it);
            }
            return out;
        }
        LinkedHashMap<String, ArrayList<PlaylistParser.Item>> map = currentMap();
        ArrayList<PlaylistParser.Item> pool;
        if (GROUP_ALL.equals(selectedGroup) || selectedGroup == null || selectedGroup.length() == 0) {
            pool = flatten(map);
        } else {
            // A key missing from the current map gives an empty pool rather than null.
            pool = map.get(selectedGroup);
            if (pool == null) pool = new ArrayList<PlaylistParser.Item>();
        }
        for (int i = 0; i < pool.size(); i++) {
            PlaylistParser.Item it = pool.get(i);
            if (q.length() == 0 || it.title.toLowerCase(Locale.US).contains(q)
                    || (it.group != null && it.group.toLowerCase(Locale.US).contains(q)))
                out.add(it);
        }
        return out;
    }

    /**
     * Concatenates the groups in map order, so the All page lists items group by group rather than
     * in source order.
     */
    private ArrayList<PlaylistParser.Item> flatten(
            LinkedHashMap<String, ArrayList<PlaylistParser.Item>> map) {
        ArrayList<PlaylistParser.Item> all = new ArrayList<PlaylistParser.Item>();
        for (ArrayList<PlaylistParser.Item> group : map.values()) all.addAll(group);
        return all;
    }

    /**
     * Linear search returning the first item with that url. url must not be null, since equals is
     * called on it.
     */
    private PlaylistParser.Item findByUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url.equals(items.get(i).url)) return items.get(i);
        }
        return null;
    }

    /**
     * Builds one focusable row: number, logo, title and subtitle. index is the row's position in
     * uris and names, used both as the player's start position and for the fallback number.
     */
    private LinearLayout channelRow(final PlaylistParser.Item it, final int index,
            final ArrayList<String> uris, final ArrayList<String> names, boolean loadLogo) {
        LinearLayout row = Ui.row(this);
        int p = Ui.dp(this, 10);
        row.setPadding(p, p, p, p);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = Ui.dp(this, 8);
        row.setLayoutParams(rp);

        // A missing chno shows index + 1, so the third row reads "3".
        TextView num = Ui.label(this, it.chno == null || it.chno.length() == 0
                ? String.valueOf(index + 1) : it.chno, Ui.MUTED, 13, true);
        num.setMinWidth(Ui.dp(this, 36));
        num.setGravity(Gravity.CENTER);
        row.addView(num);
        row.addView(Ui.hspace(this, 8));

        int logoSize = Ui.dp(this, 44);
        ImageView logo = new ImageView(this);
        logo.setLayoutParams(new LinearLayout.LayoutParams(logoSize, logoSize));
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap ph = Icons.letters(logoSize, it.title,
                RecentsStore.isFav(this, it.url) ? 0xFFFFCA28 : Ui.ORANGE);
        // With loadLogo false, the letters bitmap is set directly and LogoCache is not involved.
        if (loadLogo) LogoCache.bind(logo, it.logo, ph);
        else logo.setImageBitmap(ph);
        row.addView(logo);
        row.addView(Ui.hspace(this, 10));

        LinearLayout texts = Ui.col(this);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = Ui.label(this, it.title, Ui.TEXT, 16, true);
        title.setMaxLines(2);
        texts.addView(title);
        String subText = it.group == null || it.group.length() == 0 ? getString(R.string.general) : it.group;
        // Subtitle precedence: series items show series_tap, movies wrap the group in
        // movie_prefix, and others show the group or general. A favorite gets a star in front of
        // any of these.
        boolean isSeriesItem = it.seriesId != null && it.seriesId.length() > 0;
        boolean isMovie = !isSeriesItem && PlaylistParser.sectionOfItem(it) == PlaylistParser.SECTION_MOVIES;
        if (isSeriesItem) subText = getString(R.string.series_tap);
        else if (isMovie) subText = getString(R.string.movie_prefix, subText);
        if (RecentsStore.isFav(this, it.url)) subText = "★  " + subText;
        TextView sub = Ui.label(this, subText, Ui.MUTED, 12, false);
        sub.setPadding(0, Ui.dp(this, 3), 0, 0);
        sub.setMaxLines(1);
        texts.addView(sub);
        row.addView(texts);

        // La fila recibe el foco (navegación con control remoto) y maneja clic y clic largo.
        Ui.focusable(row, Ui.CARD, Ui.CARD2, 12, this);
        row.setClickable(true);
        // Series rows open their episodes. Any other row starts the player on the shared list at
        // this row's position.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (it.seriesId != null && it.seriesId.length() > 0) {
                    openSeries(it);
                    return;
                }
                PlayerActivity.openPlaylist(PlaylistActivity.this, uris, names, index);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                RecentsStore.toggleFav(PlaylistActivity.this, it.url, it.title);
                boolean on = RecentsStore.isFav(PlaylistActivity.this, it.url);
                Toast.makeText(PlaylistActivity.this,
                        getString(on ? R.string.fav_added : R.string.fav_removed),
                        Toast.LENGTH_SHORT).show();
                // The list is rebuilt so the star and the placeholder colour reflect the new
                // state. On the favorites tab the category page is refilled as well. An episode
                // list is left as it is, since fillChannels would replace it.
                if (!inEpisodes) fillChannels();
                if (tab == TAB_FAV) fillCategories();
                return true;
            }
        });
        // Acting only on ACTION_DOWN keeps one key press from toggling twice, since the matching
        // ACTION_UP reaches the listener too. Returning true consumes the key, MENU included, for
        // the focused row. Unlike the long press, no toast is shown.
        row.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Las teclas BOOKMARK, BUTTON_Y y MENU alternan el favorito.
                if (keyCode == KeyEvent.KEYCODE_BOOKMARK || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_MENU) {
                    RecentsStore.toggleFav(PlaylistActivity.this, it.url, it.title);
                    if (!inEpisodes) fillChannels();
                    return true;
                }
                return false;
            }
        });
        return row;
    }

    /** Lista los episodios de una serie (Jellyfin o Xtream) y los muestra para reproducir. */
    private void openSeries(final PlaylistParser.Item series) {
        if (creds == null) {
            Toast.makeText(this, getString(R.string.no_seasons), Toast.LENGTH_SHORT).show();
            return;
        }
        status.setText(getString(R.string.loading_seasons, series.title));
        new AsyncTask<Void, Void, Object>() {
            protected Object doInBackground(Void... v) {
                try {
                    if (creds != null && "jellyfin".equals(creds.kind)) {
                        return JellyfinApi.episodes(creds, series.seriesId, series.title);
                    }
                    return XtreamApi.episodes(creds, series.seriesId, series.title);
                } catch (Exception e) {
                    return "ERROR:" + e.getMessage();
                }
            }
            protected void onPostExecute(Object res) {
                if (isFinishing()) return;
                if (!(res instanceof ArrayList)) {
                    // Failures show the text as returned, including its "ERROR:" prefix. A null
                    // result shows eps_fail.
                    status.setText(res == null ? getString(R.string.eps_fail) : String.valueOf(res));
                    return;
                }
                ArrayList<PlaylistParser.Item> eps = (ArrayList<PlaylistParser.Item>) res;
                // An empty list only updates the status. The current page stays, and inEpisodes is
                // not set.
                if (eps.size() == 0) {
                    status.setText(getString(R.string.no_eps));
                    return;
                }
                inEpisodes = true;
                seriesTitle = series.title;
                headingView.setText(series.title);
                chList.removeAllViews();
                ArrayList<String> uris = new ArrayList<String>();
                ArrayList<String> names = new ArrayList<String>();
                // Same cap and logo limit as fillChannels. The status reports the full episode
                // count even past the cap.
                int count = Math.min(eps.size(), MAX_CHANNELS);
                for (int i = 0; i < count; i++) {
                    PlaylistParser.Item it = eps.get(i);
                    uris.add(it.url);
                    names.add(it.title);
                    chList.addView(channelRow(it, i, uris, names, i < 40));
                }
                status.setText(getString(R.string.eps_ok, eps.size()));
                if (chList.getChildCount() > 0) chList.getChildAt(0).requestFocus();
            }
        }.execute();
    }

    /**
     * Total items over all groups of a map; groups of 3 and 5 give 8.
     */
    private int count(LinkedHashMap<String, ArrayList<PlaylistParser.Item>> map) {
        int total = 0;
        for (ArrayList<PlaylistParser.Item> group : map.values()) total += group.size();
        return total;
    }

    /** Lee toda la lista; las URL http(s) usan caché en disco (10 min) y recurren a él si falla la red. */
    private String readAll(String uri) throws Exception {
        Uri u = Uri.parse(uri);
        String scheme = u.getScheme();
        boolean isHttp = "http".equals(scheme) || "https".equals(scheme);
        // Sources other than http and https, such as file and content URIs, are read directly with
        // no cache.
        if (!isHttp) {
            return readAllNet(uri);
        }
        // One cache file per URI, named by Settings.hash(uri) in the lists cache directory.
        File cache = new File(Settings.cacheDir(this, "lists"), Settings.hash(uri));
        long age = System.currentTimeMillis() - cache.lastModified();
        // A cache hit needs an existing file over 10 bytes, written less than 600000 ms (ten
        // minutes) ago. For a missing file lastModified gives 0, so the age is huge anyway. If
        // reading the cache throws, the network is tried next.
        if (cache.exists() && cache.length() > 10 && age < 600000L) {
            try {
                return readText(new FileInputStream(cache));
            } catch (Exception ignored) {}
        }
        String content;
        try {
            content = readAllNet(uri);
            // Content of 10 characters or fewer is returned without being cached.
            if (content == null || content.length() <= 10) {
                return content;
            }
            // looksM3u sees only the first 4000 characters. Anything it rejects is returned but
            // not cached.
            String head = content.substring(0, Math.min(content.length(), 4000));
            if (!XtreamApi.looksM3u(head)) {
                return content; // no parece m3u: se devuelve sin guardar en caché
            }
        } catch (Exception e) {
            // On a network error, a cached copy of any age is used when one exists. Otherwise the
            // exception propagates to loadList, which turns it into an "ERROR:" result.
            if (cache.exists() && cache.length() > 10) {
                return readText(new FileInputStream(cache));
            }
            throw e;
        }
        // A failed cache write is ignored, because the content already read is returned either
        // way. The stream is closed and the partial file removed, so it is never served.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cache);
            out.write(content.getBytes("UTF-8"));
            out.close();
        } catch (Exception ex) {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            cache.delete();
        }
        return content;
    }

    private String readText(InputStream in) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"), 65536);
        StringBuilder sb = new StringBuilder();
        String line;
        int read = 0;
        // Reading stops once the counter passes 120000. The line that brings it to 120001 is
        // appended before the break, so at most 120001 lines are kept. readLine drops each line
        // terminator, and a single '\n' is appended in its place.
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
            if (++read > 120000) break; // tope de ~120k líneas
        }
        br.close();
        return sb.toString();
    }

    /**
     * Opens a stream by scheme. http and https use a 15 s connect and 25 s read timeout, follow
     * redirects, and get XtreamApi.applyAuth with creds' user and pass when creds is set. file
     * URIs open by path, and content URIs through the ContentResolver. Anything else opens as a
     * plain file path if that exists, else through the ContentResolver. The text is then read line
     * by line under the same cap as readText.
     */
    private String readAllNet(String uri) throws Exception {
        InputStream in;
        Uri u = Uri.parse(uri);
        String scheme = u.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(25000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ConePlay/1.0 (LibVLC)");
            if (creds != null) {
                XtreamApi.applyAuth(conn, creds.user, creds.pass, true);
            }
            in = conn.getInputStream();
        } else if ("file".equals(scheme)) {
            in = new FileInputStream(new File(u.getPath()));
        } else if ("content".equals(scheme)) {
            in = getContentResolver().openInputStream(u);
        } else {
            File f = new File(uri);
            in = f.exists() ? new FileInputStream(f) : getContentResolver().openInputStream(u);
        }

        // ContentResolver.openInputStream may return null; this turns that case into an exception,
        // which loadList reports as an error.
        if (in == null) throw new Exception("sin datos");

        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        int read = 0;
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
            if (++read > 120000) break; // mismo tope que el caché: evita congelar en listas gigantes
        }
        br.close();
        return sb.toString();
    }

    /**
     * Back steps out one level at a time: episodes to their group list, channel page to category
     * page, guide to home page. Only from the home page, or before any load has succeeded, does it
     * leave the activity.
     */
    @Override
    public void onBackPressed() {
        // fillChannels rebuilds the group's items from tab, selectedGroup and query, which
        // openSeries left as they were.
        if (inEpisodes) {
            inEpisodes = false;
            fillChannels();
            // The heading goes back to the group name, or to the tab title for GROUP_ALL or no
            // group.
            headingView.setText(selectedGroup != null && selectedGroup.length() > 0 && !GROUP_ALL.equals(selectedGroup)
                    ? selectedGroup : tabTitle(tab));
            return;
        }
        // The favorites tab has no category page of its own, so back leaves the tab.
        if (inChannels && tab != TAB_FAV) {
            // query is cleared before the box, so the category page is filled unfiltered.
            query = "";
            searchBox.setText("");
            showCategoryPage();
            return;
        }
        // Leaving the guide also clears the search, so the next guide page starts unfiltered.
        if (inGuide && hasPortal) {
            query = "";
            searchBox.setText("");
            showPortal();
            return;
        }
        // Default handling finishes the activity.
        super.onBackPressed();
    }
}
