/*
 * Applies, saves and reads the app's UI locale through a single shared instance. saveLocale stores
 * a language code in the locale_setting preferences file; loadLocale reads it back and, if
 * present, applies it through setLocale, returning the context callers should use. From API 24 on,
 * the locale is carried by a new configuration context, so the returned context must replace the
 * old one; on earlier versions the given context's resources are updated in place.
 */
package ua.jalnedex.nokk.cb.data.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleManager {

    private static final LocaleManager ourInstance = new LocaleManager();

    private static final String KEY_LOCALE_SETTING = "locale_setting";
    private static final String KEY_LOCALE_CODE = "locale_code";

    public static LocaleManager getInstance() {
        return ourInstance;
    }

    private LocaleManager() {
    }

    public Context setLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Configuration.setLocale exists from API 17; older versions only have the public locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, null);
        }

        return context;
    }

    private Context setLocale(Context context, String languageCode) {
        // Lower-casing makes "EN" and "en" give the same Locale.
        return setLocale(context, new Locale(languageCode.toLowerCase()));
    }

    public Context loadLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KEY_LOCALE_SETTING, Context.MODE_PRIVATE);

        // Without a saved code the context is returned unchanged, so the system locale stays in
        // effect.
        if (preferences.contains(KEY_LOCALE_CODE)) {
            String language = preferences.getString(KEY_LOCALE_CODE, "en");
            return setLocale(context, language);
        } else {
            return context;
        }
    }

    public void saveLocale(Context context, String languageCode) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                KEY_LOCALE_SETTING, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LOCALE_CODE, languageCode);
        // apply writes to disk in the background, but the in-memory preferences are updated at
        // once, so a following loadLocale sees the new code.
        editor.apply();
    }

    public Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a list of locales; the first entry is the one in
            // use.
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }
}
