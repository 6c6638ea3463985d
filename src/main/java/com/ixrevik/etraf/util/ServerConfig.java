/*
 * Holds the server addresses as a lazily built singleton. The first getInstance reads both strings
 * from resources, and later calls return the same values for the life of the process.
 */
package com.ixrevik.etraf.util;

import android.content.Context;

import com.ixrevik.etraf.MainApplication;
import com.ixrevik.etraf.R;

/**
 * Server addresses, read from the settings in res/values/config.xml. Built on first use, so
 * MainApplication.getInstance() must already be set.
 */
public final class ServerConfig {
    private static ServerConfig instance;
    private final String apiBaseUrl;
    private final String cmbBindUrl;

    private ServerConfig(Context context) {
        apiBaseUrl = context.getString(R.string.api_base_url);
        cmbBindUrl = context.getString(R.string.cmb_bind_url);
    }

    /**
     * Synchronized, so two first calls on different threads build only one instance.
     */
    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig(MainApplication.getInstance());
        }
        return instance;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getCmbBindUrl() {
        return cmbBindUrl;
    }
}
