/*
 * Drives the settings screen through its code-built views with the Screens helpers and checks what
 * each control stores through Settings: the server address field, the buffer chips and the cache
 * clear. Each screen test builds a fresh SettingsActivity, types or clicks, then checks the stored
 * value, the field, the chip colors or the toast. The last test calls Settings' static rules
 * directly, with no screen.
 */
package com.dorledex.coneplay;

import static com.dorledex.coneplay.HomeScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: server, buffer mode, cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Runs create, start and resume so the views exist before a test searches them.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test public void saveNormalizesServerAndRefusesASpace() {
        SettingsActivity s = settings();
        // An empty hint picks the first visible text field, which these tests use as the server
        // field.
        EditText server = Screens.field(s, "");
        server.setText("  tv.example.org// ");
        Screens.click(s, s.getString(R.string.set_save));
        assertEquals("https://tv.example.org", Settings.server(s));
        assertEquals("https://tv.example.org", server.getText().toString());
        assertEquals(s.getString(R.string.set_saved), ShadowToast.getTextOfLatestToast());
        // An inner space is refused with the bad-URL toast, and the previously stored server is
        // kept.
        server.setText("tv example.org");
        Screens.click(s, s.getString(R.string.set_save));
        assertEquals(s.getString(R.string.set_bad_url), ShadowToast.getTextOfLatestToast());
        assertEquals("https://tv.example.org", Settings.server(s));
    }

    @Test public void useOpensListManagerAndClearEmptiesServer() {
        SettingsActivity s = settings();
        EditText server = Screens.field(s, "");
        server.setText("http://127.0.0.1:8080/");
        // Use saves the address before it opens the list manager; once the server is cleared, the
        // same button starts nothing.
        Screens.click(s, s.getString(R.string.set_use));
        started(s, IptvListsActivity.class);
        assertEquals("http://127.0.0.1:8080", Settings.server(s));
        Screens.click(s, s.getString(R.string.set_clear));
        assertEquals("", Settings.server(s));
        assertEquals("", server.getText().toString());
        Screens.click(s, s.getString(R.string.set_use));
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test public void bufferChipLightsAloneAndIsStored() {
        SettingsActivity s = settings();
        Screens.click(s, s.getString(R.string.set_buf_stable));
        assertEquals("stable", Settings.bufferMode(s));
        // The tapped chip's text color differs from the other two chips, which share one color, so
        // only one chip shows as chosen.
        assertEquals(0xFF101010, Screens.find(s, s.getString(R.string.set_buf_stable)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, Screens.find(s, s.getString(R.string.set_buf_fast)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, Screens.find(s, s.getString(R.string.set_buf_normal)).getCurrentTextColor());
    }

    @Test public void cacheSizeShowsAndClearEmptiesIt() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A 2048-byte file is written into the logos cache before the screen is built, so the size
        // line shows 2 KB.
        try (FileOutputStream out = new FileOutputStream(new File(Settings.cacheDir(c, "logos"), "x.png"))) {
            out.write(new byte[2048]);
        }
        SettingsActivity s = settings();
        Screens.find(s, s.getString(R.string.set_cache_size, "2 KB"));
        Screens.click(s, s.getString(R.string.set_cache_btn));
        assertEquals(0, Settings.cacheSize(c));
        Screens.find(s, s.getString(R.string.set_cache_size, "0 B"));
        assertEquals(s.getString(R.string.set_cache_done), ShadowToast.getTextOfLatestToast());
    }

    /** Server rules, unknown buffer modes and the size words the screen shows. */
    @Test public void serverBufferAndSizeRules() {
        assertEquals("", Settings.normalizeServer(null));
        assertEquals("", Settings.normalizeServer("   "));
        assertEquals("HTTP://Tv.Example.org", Settings.normalizeServer("HTTP://Tv.Example.org///"));
        assertNull(Settings.normalizeServer("ftp://tv.example.org"));
        assertNull(Settings.normalizeServer("http://ab"));
        Context c = RuntimeEnvironment.getApplication();
        // An unknown mode reads back as normal.
        Settings.setBufferMode(c, "turbo");
        assertEquals("normal", Settings.bufferMode(c));
        // Counts under 1 KB are shown in bytes; 1536 bytes, which is 1.5 KB, shows as 1 KB with no
        // fraction, while 5242880 bytes shows one decimal as 5.0 MB.
        assertEquals("512 B", Settings.humanSize(512));
        assertEquals("1 KB", Settings.humanSize(1536));
        assertEquals("5.0 MB", Settings.humanSize(5242880));
    }
}
