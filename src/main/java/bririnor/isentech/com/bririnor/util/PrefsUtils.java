/*
 * Reads and writes app settings in the private SharedPreferences file "wifi_ad", under the keys
 * topChar, replace_model, content_last_post and wifi_pass. Writes use commit, so they reach
 * storage before the call returns.
 */
package bririnor.isentech.com.bririnor.util;

import android.app.Activity;
import android.content.Context;

import bririnor.isentech.com.bririnor.MyApplication;

public class PrefsUtils {
    /**
     * A null context turns the write into a no-op, and the matching getter then returns the
     * caller's default.
     */
    public static void putString(Context context, String key, String value) {
        if (context != null)
            context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).edit().remove(key).putString(key, value)
                    .commit();
    }

    public static String getString(Context context, String key, String value) {
        if (context != null)
            return context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).getString(key, value);
        else
            return value;
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        if (context != null)
            context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).edit().remove(key)
                    .putBoolean(key, value).commit();
    }

    /**
     * The Boolean default is unboxed on its way to SharedPreferences and to the return value, so
     * it must not be null.
     */
    public static boolean getBoolean(Context context, String key, Boolean value) {
        if (context != null)
            return context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).getBoolean(key,
                    value);
        else
            return value;
    }

    public static void setTopChar(Context context, String c) {
        putString(context, "topChar", c);
    }

    public static String getTopChar(Context context, String c) {
        return getString(context, "topChar", c);
    }

    public static void setReplaceModel(Context context, boolean b) {
        putBoolean(context, "replace_model", b);
    }

    public static boolean getReplaceModel(Context context, boolean b) {
        return getBoolean(context, "replace_model", b);
    }

    /**
     * Stores the current wall-clock time in milliseconds. These two methods get their context from
     * MyApplication.getInstance() instead of a parameter.
     */
    public static void markContentPosted() {
        MyApplication context = MyApplication.getInstance();
        context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).edit().remove("content_last_post")
                .putLong("content_last_post", System.currentTimeMillis()).commit();
    }

    public static long getContentLastPost() {
        MyApplication context = MyApplication.getInstance();
        // Returns 0 if markContentPosted has never run.
        return context.getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).getLong("content_last_post", 0);
    }

    /**
     * Stores the given password string as is under wifi_pass.
     */
    public static void setWifiPass(Context context, String pass) {
        putString(context, "wifi_pass", pass);
    }

    public static String getWifiPass(Context context, String defaultValue) {
        return getString(context, "wifi_pass", defaultValue);
    }
}
