package com.sytavio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the API origin and authorization in the app's private SharedPreferences of the given
 * name, so they outlive a single ApiClient.
 */
public final class SecureStore {
    private final SharedPreferences prefs;

    public SecureStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Returns null when the key is absent. */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
