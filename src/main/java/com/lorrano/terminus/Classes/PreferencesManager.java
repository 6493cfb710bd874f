/*
 * Stores and reads boolean flags in one private shared-preferences file named by TAG; a key that
 * was never written reads as false.
 */
package com.lorrano.terminus.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    public static String TAG = "PreferencesManager";
    public static String keyDarkMode = "enableDarkMode";

    public static void setPreference(Activity activity, String key, boolean value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // checkPreference right after sees the new value.
        editor.apply();
    }

    // check for a given possible preference key
    public static boolean checkPreference(Activity activity, String key) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }
}
