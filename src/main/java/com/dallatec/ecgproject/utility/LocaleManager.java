/*
 * Keeps the chosen language code in private shared preferences under one key, defaulting to "en",
 * and builds a context whose configuration carries that locale. Callers must use the context these
 * methods return, because the context passed in keeps its old configuration.
 */
package com.dallatec.ecgproject.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's language ("en" or "fa"): kept in preferences, so that it lasts across restarts, and
 * applied to a context's configuration.
 */
public class LocaleManager {
    private static final String PREFS = "LocaleManager", KEY_LANGUAGE = "language";
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, "en");
    }

    public Context setLocale(Context context) {
        return updateResources(context, getLanguage());
    }

    public Context setNewLocale(Context context, String language) {
        // commit() writes synchronously, so a later getLanguage or setLocale sees the new value at
        // once.
        prefs.edit().putString(KEY_LANGUAGE, language).commit();
        return updateResources(context, language);
    }

    private Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // This also changes the JVM-wide default locale, which affects formatting done outside the
        // returned context.
        Locale.setDefault(locale);
        // Copy the configuration so the original context's configuration object is not modified.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
