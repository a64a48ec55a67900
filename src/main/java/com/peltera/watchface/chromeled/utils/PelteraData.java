package com.peltera.watchface.chromeled.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store for the data the app fetches for the face (weather), kept in the private
 * preferences file given by name. The password is taken for the callers' sake only: values are
 * stored as they are.
 */
public class PelteraData {
    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String password) {
        // Every instance opened with the same name reads the same file. The weather service and
        // its readers both use "data".
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // commit writes before it returns, so the value is stored once the call ends.
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
