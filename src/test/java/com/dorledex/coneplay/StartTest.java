/*
 * Tests the app's start from the manifest's launcher entry: the intro's timed hand-off to Home,
 * the tap that skips the intro, and Home's language picker. Timing comes from idling Robolectric's
 * main looper for set durations rather than from waiting in real time. Each started activity is
 * read from the shadow of the activity that launched it and then opened with Screens. The picker
 * test runs once for each of three languages and sets the language back to Spanish after every
 * pass, so each pass starts from the same state.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (launcher, intro, Home) and the language picker. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the manifest's launcher activity, lets the intro run, and prints the Home screen. */
    @Test public void launcherIntroOpensHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The start time is taken before the intro opens, so its setup time counts against the
        // 2700 ms: by then nothing has been started, and after 200 ms more the intro has finished
        // and started Home, which puts the hand-off inside that window.
        long start = SystemClock.uptimeMillis();
        Activity splash = Screens.open(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2700 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Activity home = Screens.follow(splash);
        assertTrue(home instanceof HomeActivity);
        String texts = Screens.text(home);
        assertTrue(texts.contains(home.getString(R.string.menu_iptv)));
        System.out.println("Home screen:\n" + texts);
    }

    @Test public void tapSkipsIntroOnce() throws Exception {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        // The click goes to the nearest clickable view that holds the credits text.
        Screens.clickable(Screens.find(splash, splash.getString(R.string.credits))).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After a skip, idling past the intro's timer must not start Home a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Choosing each language in Home's picker recreates Home in it, and the next screen keeps it. */
    @Test public void languagePickerSwitchesHomeAndNextScreen() throws Exception {
        String[] codes = { "en", "it", "pt" };
        for (int i = 0; i < codes.length; i++) {
            ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = c.get();
            String spanish = localized(home, "es", R.string.menu_settings);
            Screens.click(home, home.getString(R.string.menu_lang));
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // Picker items 1 to 3 are taken as en, it and pt, in the same order as codes[i].
            shadowOf(picker).clickOnItem(i + 1);
            Screens.idle();
            assertEquals(codes[i], Lang.get(home));
            assertTrue(home.isDestroyed());
            // After the pick, the controller's activity is the recreated Home; the test finds its
            // settings entry in the chosen language and follows it to the settings screen.
            HomeActivity again = c.get();
            String wanted = localized(again, codes[i], R.string.menu_settings);
            assertNotEquals(spanish, wanted);
            Screens.find(again, wanted);
            Screens.click(again, wanted);
            Activity settings = Screens.follow(again);
            Screens.find(settings, localized(settings, codes[i], R.string.set_title));
            // Setting the language back makes the next pass start in Spanish, so comparing against
            // the Spanish text still shows a change.
            Lang.set(home, Lang.ES);
        }
    }

    /**
     * Reads a string in another locale through a copy of the configuration, so the activity's own
     * resources keep their locale.
     */
    private static String localized(Context c, String code, int id) {
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(new Locale(code));
        return c.createConfigurationContext(conf).getString(id);
    }
}
