/*
 * Shows a folder browser that lists either a "places" page of storage roots, public directories
 * and mounted drives, or the contents of one folder, with media-kind filter chips and a live name
 * search. Every change of folder, chip or search text clears the list and rebuilds it through
 * openDir, or through showRoots when no folder is open. The field current holds the open folder
 * and is null on the places page. A tapped file goes to PlaylistActivity or PlayerActivity, with a
 * same-kind queue taken from the folder, and a long press or an info key opens a detail dialog.
 */
package com.dorledex.coneplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/** File browser with type filters and name search. */
public class BrowserActivity extends BaseActivity {

  private static final int FILTER_ALL = 0;
  /**
   * Entry i pairs with filterLabels[i]. rebuildChips loops over filterLabels and reads this array
   * at the same index, so both arrays must keep the same order and length.
   */
  private static final int[] FILTER_KINDS =
      new int[] {
        FILTER_ALL,
        MediaUtils.KIND_VIDEO,
        MediaUtils.KIND_AUDIO,
        MediaUtils.KIND_LIST,
        MediaUtils.KIND_IMAGE,
        MediaUtils.KIND_SUB,
        MediaUtils.KIND_DISC,
        MediaUtils.KIND_OTHER
      };

  /** Cap on rendered rows per folder. */
  private static final int MAX_ROWS = 1500;

  private LinearLayout list;
  private LinearLayout chipRow;
  private TextView pathLabel;
  private TextView statsLabel;
  private EditText searchBox;

  /**
   * Null means the places page is showing. The search watcher and the chip clicks test it to
   * choose between openDir and showRoots.
   */
  private File current;
  private int filter = FILTER_ALL;
  /**
   * Trimmed search text. An empty string means no name filter.
   */
  private String query = "";
  private String[] filterLabels;

  /**
   * Used only by showInfo, to format a file's last-modified time.
   */
  private final SimpleDateFormat dateFmt =
      new SimpleDateFormat("dd/MM/yyyy  HH:mm", java.util.Locale.getDefault());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // BaseActivity.onCreate applies the app language first, so every getString below reads the
    // chosen language.
    super.onCreate(savedInstanceState);

    LinearLayout root = Ui.col(this);
    root.setBackgroundColor(Ui.BG);

    View accent = new View(this);
    accent.setBackgroundColor(Ui.ORANGE);
    accent.setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
    root.addView(accent);

    int pad = Ui.dp(this, 16);
    TextView title = Ui.label(this, getString(R.string.browser_title), Ui.TEXT, 20, true);
    title.setPadding(pad, pad, pad, Ui.dp(this, 2));
    root.addView(title);

    pathLabel = Ui.label(this, "", Ui.MUTED, 13, false);
    pathLabel.setPadding(pad, 0, pad, Ui.dp(this, 2));
    root.addView(pathLabel);

    statsLabel = Ui.label(this, "", Ui.MUTED, 12, false);
    statsLabel.setPadding(pad, 0, pad, Ui.dp(this, 8));
    root.addView(statsLabel);

    HorizontalScrollView chipScroll = new HorizontalScrollView(this);
    chipScroll.setHorizontalScrollBarEnabled(false);
    chipScroll.setPadding(pad, 0, pad, Ui.dp(this, 8));
    chipRow = Ui.row(this);
    chipScroll.addView(chipRow);
    root.addView(chipScroll);

    // Must be filled before rebuildChips runs, because that method loops over this array.
    filterLabels =
        new String[] {
          getString(R.string.f_all),
          getString(R.string.f_video),
          getString(R.string.f_audio),
          getString(R.string.f_lists),
          getString(R.string.f_image),
          getString(R.string.f_subs),
          getString(R.string.f_disc),
          getString(R.string.f_other)
        };
    rebuildChips();

    searchBox = new EditText(this);
    searchBox.setHint(getString(R.string.browser_search));
    searchBox.setHintTextColor(Ui.MUTED);
    searchBox.setTextColor(Ui.TEXT);
    searchBox.setSingleLine(true);
    searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    searchBox.setBackground(Ui.round(Ui.CARD2, 10, this));
    int sp = Ui.dp(this, 12);
    searchBox.setPadding(sp, Ui.dp(this, 10), sp, Ui.dp(this, 10));
    searchBox.setCompoundDrawables(Icons.drawable(this, Icons.SEARCH, Ui.MUTED, 18), null, null, null);
    searchBox.setCompoundDrawablePadding(Ui.dp(this, 8));
    LinearLayout.LayoutParams sbLp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sbLp.leftMargin = pad;
    sbLp.rightMargin = pad;
    sbLp.bottomMargin = Ui.dp(this, 8);
    searchBox.setLayoutParams(sbLp);
    // Each edit stores the query and rebuilds the open folder. On the places page nothing is
    // redrawn, because showRoots ignores the query. The stored text takes effect once a folder is
    // opened.
    searchBox.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int c, int d) {}

          public void onTextChanged(CharSequence s, int a, int b2, int c) {}

          public void afterTextChanged(Editable e) {
            query = e == null ? "" : e.toString().trim();
            if (current != null) openDir(current);
          }
        });
    root.addView(searchBox);

    ScrollView sv = new ScrollView(this);
    list = Ui.col(this);
    list.setPadding(pad, 0, pad, pad);
    sv.addView(list);
    // Height 0 with weight 1 lets the scroll view take all the space left between the search box
    // and the credits line.
    root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

    TextView credits = Ui.label(this, Ui.credits(this), 0xFF616161, 11, false);
    credits.setGravity(Gravity.CENTER_HORIZONTAL);
    credits.setPadding(pad, Ui.dp(this, 6), pad, Ui.dp(this, 10));
    root.addView(credits);

    setContentView(root);

    // An intent extra named "path" opens that folder directly. Without it, the places page is
    // shown.
    String deep = getIntent().getStringExtra("path");
    if (deep != null) openDir(new File(deep));
    else showRoots();
  }

  /**
   * Removes and recreates every chip so that the selected state follows filter. A click sets
   * filter, redraws the chips and then redraws the current view, which is either the open folder
   * or the places page.
   */
  private void rebuildChips() {
    chipRow.removeAllViews();
    for (int i = 0; i < filterLabels.length; i++) {
      final int kindValue = FILTER_KINDS[i];
      TextView chip = Ui.chip(this, filterLabels[i], filter == kindValue);
      final int idx = i;
      chip.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              filter = FILTER_KINDS[idx];
              rebuildChips();
              if (current != null) openDir(current);
              else showRoots();
            }
          });
      chipRow.addView(chip);
    }
  }

  /**
   * Each root row is added only if addDirRow receives a non-null File. Mount folders that cannot
   * be listed add nothing.
   */
  private void showRoots() {
    current = null;
    pathLabel.setText(getString(R.string.places));
    statsLabel.setText(getString(R.string.places_sub));
    list.removeAllViews();

    addDirRow(getString(R.string.storage), Environment.getExternalStorageDirectory(),
        Icons.FOLDER, Ui.ORANGE);
    addPublic(getString(R.string.downloads), Environment.DIRECTORY_DOWNLOADS, Icons.FOLDER,
        0xFFFFB74D);
    addPublic(getString(R.string.movies_dir), Environment.DIRECTORY_MOVIES, Icons.VIDEO,
        Ui.ORANGE);
    addPublic(getString(R.string.music), Environment.DIRECTORY_MUSIC, Icons.AUDIO, 0xFF29B6F6);
    addPublic(getString(R.string.photos), Environment.DIRECTORY_DCIM, Icons.IMAGE, 0xFFAB47BC);
    addPublic(getString(R.string.images), Environment.DIRECTORY_PICTURES, Icons.IMAGE, 0xFFAB47BC);
    addPublic(getString(R.string.documents), Environment.DIRECTORY_DOCUMENTS, Icons.DOC,
        0xFF9E9E9E);
    addPublic(getString(R.string.podcasts), Environment.DIRECTORY_PODCASTS, Icons.AUDIO,
        0xFF29B6F6);

    // Removable / USB drives.
    addStorageKids(new File("/storage"));
    addStorageKids(new File("/mnt/media_rw"));
    addStorageKids(new File("/mnt/usb"));
    addStorageKids(new File("/mnt/sdcard"));
    // Gives focus to the first row so that key navigation starts inside the list.
    if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
  }

  private void addPublic(String name, String typeName, int iconId, int color) {
    // Only a null result is skipped. The row is added whether or not the folder exists on disk.
    File d = Environment.getExternalStoragePublicDirectory(typeName);
    if (d != null) addDirRow(name, d, iconId, color);
  }

  private void addStorageKids(File root) {
    File[] kids = root.listFiles();
    if (kids == null) return;
    for (final File d : kids) {
      String n = d.getName();
      // Skips these four names and any entry that is not a directory. For example, a folder
      // /storage/1A2B-3C4D becomes a row labelled "USB / 1A2B-3C4D".
      if ("emulated".equals(n) || "self".equals(n) || ".".equals(n) || "sdcard0".equals(n)) continue;
      if (d.isDirectory()) addDirRow("USB / " + n, d, Icons.USB, 0xFF66BB6A);
    }
  }

  private void addDirRow(String name, final File dir, int iconId, int color) {
    if (dir == null) return;
    LinearLayout row = Ui.listRow(this, iconId, color, name, dir.getAbsolutePath());
    row.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            openDir(dir);
          }
        });
    list.addView(row);
  }

  /**
   * Sets current first so that later clicks, chip changes and search edits redraw this folder. The
   * up row is always the first child of the list.
   */
  private void openDir(File dir) {
    current = dir;
    pathLabel.setText(dir.getAbsolutePath());
    list.removeAllViews();

    // The subtitle shows the parent path, or the places label when the folder has no parent.
    LinearLayout up =
        Ui.listRow(
            this,
            Icons.UP,
            0xFF757575,
            getString(R.string.up),
            dir.getParent() == null ? getString(R.string.places) : dir.getParent());
    up.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            goUp();
          }
        });
    list.addView(up);

    File[] kids = dir.listFiles();
    // A null listing shows the no-permission text and leaves only the up row.
    if (kids == null) {
      statsLabel.setText(getString(R.string.no_read_perm));
      list.addView(Ui.label(this, getString(R.string.no_read), Ui.MUTED, 14, false));
      up.requestFocus();
      return;
    }
    // Folders come before files, and each group is ordered by name ignoring case. For example, a
    // folder "b" sorts ahead of a file "A.mp4".
    Arrays.sort(
        kids,
        new Comparator<File>() {
          public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
          }
        });

    int folders = 0;
    int files = 0;
    int filtered = 0;
    // Both the query and the file names are lower-cased with Locale.US, so matching does not
    // depend on the device locale's case rules.
    String q = query.toLowerCase(java.util.Locale.US);

    for (int i = 0; i < kids.length; i++) {
      final File f = kids[i];
      // Dot-names are skipped before any counting, so they do not appear in any tally.
      if (f.getName().startsWith(".")) continue;
      if (!(q.length() <= 0 || f.getName().toLowerCase(java.util.Locale.US).contains(q))) continue;
      // Folders pass the search but are never filtered by kind or stopped by the cap. They still
      // count toward the cap.
      if (f.isDirectory()) {
        LinearLayout row =
            Ui.listRow(this, Icons.FOLDER, 0xFFFFB74D, "/" + f.getName(), folderHint(f));
        row.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                openDir(f);
              }
            });
        list.addView(row);
        folders++;
        continue;
      }
      int kind = MediaUtils.kindOf(f.getName());
      // Files rejected by the type filter are counted separately and reported as hidden in the
      // stats line.
      if (!MediaUtils.matchesFilter(kind, filter)) {
        filtered++;
        continue;
      }
      // The cap counts folder rows as well as file rows.
      if (folders + files >= MAX_ROWS) {
        // Skipped files are not counted in filtered. For example, with 1400 folders and 300
        // matching files, only 100 file rows are drawn and the stats line gets the row-limit note.
        continue;
      }
      String hint = fileHint(f, kind);
      LinearLayout row =
          Ui.listRow(this, Icons.forKind(kind), MediaUtils.kindAccent(kind), f.getName(), hint);
      row.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              openFile(f);
            }
          });
      row.setOnLongClickListener(
          new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
              showInfo(f);
              return true;
            }
          });
      // Gives remote and keyboard users the same detail dialog that a long press opens.
      bindInfoKey(row, f);
      list.addView(row);
      files++;
    }

    // For example, 3 folders, 10 files and 4 files hidden by the filter give the folders_files
    // text followed by the hidden text for 4.
    String hint = "";
    if (filtered > 0) hint += getString(R.string.hidden, filtered);
    if (folders + files >= MAX_ROWS) hint += getString(R.string.row_limit, MAX_ROWS);
    statsLabel.setText(getString(R.string.folders_files, folders, files) + hint);

    // The empty-list message checks the search query first, then whether a type filter is active.
    if (folders + files == 0) {
      String msg =
          q.length() > 0
              ? getString(R.string.no_query, query)
              : filter == FILTER_ALL ? getString(R.string.empty_folder) : getString(R.string.no_type);
      list.addView(Ui.label(this, msg, Ui.MUTED, 14, false));
    }
    up.requestFocus();
  }

  /**
   * Lists each folder one level deep to count its entries, leaving out dot-names. For example, 5
   * entries that include ".nomedia" give "4" followed by the many_items text. A folder that cannot
   * be listed gets the plain folder label.
   */
  private String folderHint(File d) {
    File[] sub = d.listFiles();
    if (sub == null) return getString(R.string.folder);
    int n = 0;
    for (int i = 0; i < sub.length; i++) {
      if (!sub[i].getName().startsWith(".")) n++;
    }
    // The one_item text is used only when n is 1. Zero uses many_items.
    return n + getString(n == 1 ? R.string.one_item : R.string.many_items);
  }

  private String fileHint(File f, int kind) {
    String ext = MediaUtils.ext(f.getName());
    // A name with no extension shows the no_ext label, upper-cased like any extension.
    ext = ext.length() == 0 ? getString(R.string.no_ext) : ext;
    ext = ext.toUpperCase(java.util.Locale.US);
    return ext + "  ·  " + MediaUtils.kindLabel(this, kind) + "  ·  " + MediaUtils.prettySize(f.length());
  }

  private void bindInfoKey(View row, final File f) {
    row.setOnKeyListener(
        new View.OnKeyListener() {
          public boolean onKey(View v, int keyCode, KeyEvent ev) {
            // Only key-down events are handled. Returning true consumes the info, menu or Y key so
            // it does not act a second time.
            if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_INFO
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
              showInfo(f);
              return true;
            }
            return false;
          }
        });
  }

  /**
   * Checks run in order: playlists, then subtitles with a matching video, then the same-kind
   * queue, and finally a single open.
   */
  private void openFile(File f) {
    String name = f.getName();
    final String mainUri = Uri.fromFile(f).toString();

    if (MediaUtils.isList(name)) {
      PlaylistActivity.open(this, mainUri, name);
      return;
    }

    // Picked a subtitle directly: open its media sibling instead.
    if (MediaUtils.isSub(name)) {
      File pair = findPair(f, MediaUtils.KIND_VIDEO);
      if (pair != null) {
        PlayerActivity.open(this, Uri.fromFile(pair).toString(), pair.getName());
        return;
      }
    }

    // Build a queue of same-kind files from the current folder.
    ArrayList<String> uris = new ArrayList<String>();
    ArrayList<String> names = new ArrayList<String>();
    int kind = MediaUtils.kindOf(name);
    int startIdx = 0;
    // Queues are built only for video, audio, image and disc kinds. They ignore the search query,
    // type filter and row cap, and sort by name only. Picking b among same-kind a, b, c gives
    // startIdx 1.
    File[] sibs = current != null ? current.listFiles() : null;
    if (sibs != null && (kind == MediaUtils.KIND_VIDEO || kind == MediaUtils.KIND_AUDIO
        || kind == MediaUtils.KIND_IMAGE || kind == MediaUtils.KIND_DISC)) {
      Arrays.sort(
          sibs,
          new Comparator<File>() {
            public int compare(File a, File b) {
              return a.getName().compareToIgnoreCase(b.getName());
            }
          });
      for (int i = 0; i < sibs.length; i++) {
        File s = sibs[i];
        if (s.isDirectory() || s.getName().startsWith(".")) continue;
        if (MediaUtils.kindOf(s.getName()) != kind) continue;
        // The picked file is found by its absolute path, and its position in the queue becomes the
        // start index.
        if (s.getAbsolutePath().equals(f.getAbsolutePath())) startIdx = uris.size();
        uris.add(Uri.fromFile(s).toString());
        names.add(s.getName());
      }
    }
    // With zero or one match, the picked file opens alone.
    if (uris.size() > 1) {
      PlayerActivity.openPlaylist(this, uris, names, startIdx);
    } else {
      PlayerActivity.open(this, mainUri, name);
    }
  }

  /**
   * Strips the last extension from both names, compares the rest ignoring case, and returns the
   * first match in listing order. "Film.EN.srt" gives the base "Film.EN", which does not match
   * "Film.mkv". A name whose only dot is at position 0 keeps its full text.
   */
  private File findPair(File subFile, int wantKind) {
    File dir = subFile.getParentFile();
    if (dir == null) return null;
    String base = subFile.getName();
    int dot = base.lastIndexOf('.');
    if (dot > 0) base = base.substring(0, dot);
    File[] kids = dir.listFiles();
    if (kids == null) return null;
    for (int i = 0; i < kids.length; i++) {
      File s = kids[i];
      if (s.isDirectory()) continue;
      if (MediaUtils.kindOf(s.getName()) != wantKind) continue;
      String otherBase = s.getName();
      int otherDot = otherBase.lastIndexOf('.');
      if (otherDot > 0) otherBase = otherBase.substring(0, otherDot);
      if (otherBase.equalsIgnoreCase(base)) return s;
    }
    return null;
  }

  private void showInfo(final File f) {
    // Folders get kind -1 and "-" for extension and size. The "none" label therefore appears only
    // for files with no extension.
    int kind = f.isDirectory() ? -1 : MediaUtils.kindOf(f.getName());
    String type = f.isDirectory() ? getString(R.string.folder_type) : MediaUtils.kindLabel(this, kind);
    String ext = f.isDirectory() ? "-" : MediaUtils.ext(f.getName());
    ext = ext.length() == 0 ? getString(R.string.none) : ext;
    String size = f.isDirectory() ? "-" : MediaUtils.prettySize(f.length());
    String detail =
        getString(R.string.lbl_name) + ": " + f.getName() + "\n"
            + getString(R.string.lbl_type) + ": " + type + "\n"
            + getString(R.string.lbl_ext) + ": " + ext.toUpperCase(java.util.Locale.US) + "\n"
            + getString(R.string.lbl_size) + ": " + size + "\n"
            + getString(R.string.lbl_date) + ": " + dateFmt.format(new Date(f.lastModified()))
            + "\n" + getString(R.string.lbl_path) + ": " + f.getAbsolutePath();
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(getString(R.string.detail));
    b.setMessage(detail);
    // Only files get the play button, and it reuses openFile, including its queue building.
    if (!f.isDirectory()) {
      b.setPositiveButton(
          getString(R.string.net_play),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
              openFile(f);
            }
          });
    }
    b.setNegativeButton(getString(R.string.close), null);
    b.show();
  }

  /**
   * On the places page the activity finishes. A missing or unreadable parent leads to the places
   * page.
   */
  private void goUp() {
    if (current == null) {
      finish();
      return;
    }
    File parent = current.getParentFile();
    if (parent == null || !parent.canRead()) showRoots();
    else openDir(parent);
  }

  /**
   * Unlike goUp, Back on the places page passes to the default handling. Otherwise it moves to the
   * parent, and openDir sets current again after it is cleared here.
   */
  @Override
  public void onBackPressed() {
    if (current != null) {
      File parent = current.getParentFile();
      current = null;
      if (parent == null || !parent.canRead()) showRoots();
      else openDir(parent);
    } else {
      super.onBackPressed();
    }
  }
}
