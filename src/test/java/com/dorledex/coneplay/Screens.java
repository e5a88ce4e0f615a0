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
import java.util.function.Predicate;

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

    /** The first visible view, depth first, that the test accepts. */
    static View first(View v, Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible TextView whose text contains the given text. */
    static TextView find(View v, String text) {
        return (TextView) first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text));
    }

    static TextView find(Activity a, String text) {
        TextView t = find(root(a), text);
        if (t == null) fail("no view with text '" + text + "' in:\n" + text(a));
        return t;
    }

    /** The first visible text field whose hint is the given text ("" for the first field). */
    static EditText field(Activity a, String hint) {
        EditText e = (EditText) first(root(a), x -> x instanceof EditText
                && (hint.isEmpty() || hint.equals(String.valueOf(((EditText) x).getHint()))));
        if (e == null) fail("no field with hint '" + hint + "'");
        return e;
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
