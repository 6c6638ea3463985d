/*
 * Process-wide wrapper over one private SharedPreferences file that holds string values.
 */
package com.ixrevik.etraf.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrevik.etraf.MainApplication;

public final class PreferenceStore {
    /**
     * Created eagerly when the class loads, so MainApplication.getInstance() must already return
     * the application by then.
     */
    private final static PreferenceStore instance = new PreferenceStore();
    private final SharedPreferences preferences;

    private PreferenceStore() {
        preferences = MainApplication.getInstance().getSharedPreferences("PREF_SGYIT_COMMON_DATA", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    public String getString(String key) {
        // Null means the key was never stored.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but the new value is readable at once.
        editor.apply();
    }
}
