/*
 * Keeps the chosen UI language code (es, en, it or pt) in a private SharedPreferences file and
 * applies it to an activity's resources. get always returns one of the four codes and defaults to
 * Spanish; applyToActivity sets the process default Locale and the activity's Resources
 * configuration.
 */
package com.dorledex.coneplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class Lang {
    public static final String ES = "es";
    public static final String EN = "en";
    public static final String IT = "it";
    public static final String PT = "pt";
    private static final String PREFS = "coneplay_lang";
    private static final String KEY = "code";

    private Lang() {}

    public static String get(Context c) {
        try {
            String code = prefs(c).getString(KEY, ES);
            // Missing, unknown or unreadable stored values all yield ES.
            if (EN.equals(code) || IT.equals(code) || PT.equals(code) || ES.equals(code)) return code;
        } catch (Throwable ignored) {}
        return ES;
    }

    public static void set(Context c, String code) {
        try {
            // commit() writes synchronously, so an immediate get sees the new value. A null code
            // is stored as ES, and other unsupported codes are stored but read back as ES.
            prefs(c).edit().putString(KEY, code == null ? ES : code).commit();
        } catch (Throwable ignored) {}
    }

    public static String label(Context c){
        String code=get(c);
        try{
            // If a string resource cannot be loaded, the raw code is returned as the label.
            return EN.equals(code)?c.getString(R.string.lang_en): IT.equals(code)?c.getString(R.string.lang_it): PT.equals(code)?c.getString(R.string.lang_pt): c.getString(R.string.lang_es);
        }catch(Throwable t){return code;}
    }

    /**
     * Only resources read after this call use the new locale; errors leave the current
     * configuration as it is.
     */
    public static void applyToActivity(Activity a) {
        if (a == null) return;
        try {
            Locale target = localeOf(get(a));
            Locale.setDefault(target);
            Resources res = a.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            conf.setLocale(target);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the given context unchanged.
     */
    public static Context wrap(Context c) {
        return c;
    }

    private static Locale localeOf(String code) {
        if (EN.equals(code)) return new Locale("en");
        if (IT.equals(code)) return new Locale("it");
        if (PT.equals(code)) return new Locale("pt");
        return new Locale("es");
    }

    /**
     * The application context is preferred, so every caller reaches the same preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        try {
            Context app = c.getApplicationContext();
            if (app != null) c = app;
        } catch (Throwable ignored) {}
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
