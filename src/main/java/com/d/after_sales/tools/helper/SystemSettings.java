/*
 * Wraps Settings.System with the content resolver from XToolApplication.getInstance(), so every
 * method throws if called before the application's onCreate.
 */
package com.d.after_sales.tools.helper;

import android.provider.Settings;

import com.d.after_sales.tools.XToolApplication;

public class SystemSettings {

    public static int getInt(String key) {
        // Missing or non-integer values fall back to 0.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return Settings.System.getInt(XToolApplication.getInstance().getContentResolver(), key, defValue);
    }

    public static String getString(String key) {
        // Null when the key is not set.
        return Settings.System.getString(XToolApplication.getInstance().getContentResolver(), key);
    }

    public static void putInt(String key, int value) {
        Settings.System.putInt(XToolApplication.getInstance().getContentResolver(), key, value);
    }

    public static void putString(String key, String value) {
        Settings.System.putString(XToolApplication.getInstance().getContentResolver(), key, value);
    }

    public static void putLong(String key, long value) {
        Settings.System.putLong(XToolApplication.getInstance().getContentResolver(), key, value);
    }
}
