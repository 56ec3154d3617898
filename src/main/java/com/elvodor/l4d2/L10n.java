/*
 * Stores an optional app language code and applies it by wrapping a context in a configuration
 * with that locale. The SYSTEM code leaves the device locale untouched.
 */
package com.elvodor.l4d2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

final class L10n {
    static final String SYSTEM = "";
    static final String ENGLISH = "en";
    static final String SPANISH = "es";
    static final String PORTUGUESE = "pt";

    private static final String PREFS = "app_prefs";
    private static final String KEY = "language";

    private L10n() {
    }

    static String get(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM);
    }

    static void set(Activity act, String code) {
        // apply writes asynchronously but updates the in-memory preferences at once, so wrap in
        // the recreated activity already reads the new code.
        act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply();
        act.recreate();
    }

    static Context wrap(Context base) {
        String code = get(base);
        if (code.isEmpty()) return base;
        Locale locale = new Locale(code);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(locale);
        return base.createConfigurationContext(cfg);
    }
}
