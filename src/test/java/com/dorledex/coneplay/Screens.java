package com.dorledex.coneplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Helpers for driving the app's code-built screens in tests. */
final class Screens {
    private Screens() {}

    /** Opens the activity an intent names, through create, start and resume. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The activity that a started the last, opened. */
    static <T extends Activity> T follow(Activity a) throws Exception {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) fail("no activity started from " + a.getClass().getSimpleName());
        return open(next);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Every visible text of the screen, one a line. */
    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(root(a), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first visible TextView whose text contains the given text. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView find(Activity a, String text) {
        TextView t = find(root(a), text);
        if (t == null) fail("no view with text '" + text + "' in:\n" + text(a));
        return t;
    }

    /** The first visible text field whose hint is the given text ("" for the first field). */
    static EditText field(Activity a, String hint) {
        EditText e = field(root(a), hint);
        if (e == null) fail("no field with hint '" + hint + "'");
        return e;
    }

    private static EditText field(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && (hint.isEmpty() || hint.equals(String.valueOf(((EditText) v).getHint())))) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = field(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view holding the text. */
    static void click(Activity a, String text) {
        clickable(find(a, text)).performClick();
        idle();
    }

    static boolean longClick(Activity a, String text) {
        boolean r = clickable(find(a, text)).performLongClick();
        idle();
        return r;
    }

    static View clickable(View v) {
        View c = v;
        while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        return c != null && c.isClickable() ? c : v;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(30);
        }
    }

    /** Waits until the screen shows the text. */
    static void waitText(Activity a, String text) throws InterruptedException {
        waitFor("'" + text + "' on " + a.getClass().getSimpleName(), () -> find(root(a), text) != null);
    }
}
