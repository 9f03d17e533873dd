/*
 * Stores a static context and preferences file name so that cached promo JSON can be written and
 * read without passing a context each time. The file name comes from app_name, the same file
 * AppStorage's preference helpers use, so both share one set of keys.
 */
package velsalia.tool.app.boomerateloop.promo;

import android.content.Context;
import android.content.SharedPreferences;

import velsalia.video.maker.forandroidfreemakevideo.R;

/**
 * Static SharedPreferences wrapper. getInstance must run first, because putString and getString
 * use the context and file name it stores.
 */
public final class PrefsHelper {
    private static Context context;
    private static PrefsHelper instance;
    public static String prefsName = null;

    public static PrefsHelper getInstance(Context context) {
        // Each call replaces the stored context, so later reads and writes use the most recent
        // caller's context.
        PrefsHelper.context = context;
        prefsName = context.getString(R.string.app_name);
        if (instance == null)
            PrefsHelper.instance = new PrefsHelper();
        return instance;
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously, so the cached JSON is on disk before the response handler
        // goes on.
        prefsEditor.commit();
    }

    public static String getString(String key) {
        // Returns an empty string when the key is absent or when getInstance has not yet stored a
        // context.
        return (context != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "") : "");
    }
}
