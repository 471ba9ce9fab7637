/*
 * Static access to the private "jshtv_prefs" store. init must run first, which App.onCreate does;
 * otherwise every other method fails on a null store. A missing user or password reads as an empty
 * string.
 */
package br.com.fenvitia.jshtv.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("jshtv_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return sPrefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static String getSavedUser() {
        return getString("username", "");
    }

    public static String getSavedPass() {
        return getString("password", "");
    }
}
