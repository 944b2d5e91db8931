package com.wellara.luban.comm.conn.subscribe.httpback;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellara.luban.comm.conn.ConfigurationManager;

/**
 * Keeps the single-channel HTTP backup URIs in the "Connection_Http_Back" preferences file, ";"-joined.
 */
public class HttpBackManager {
    private static final String DEFAULT_NAME = "Connection_Http_Back";
    private static final String KEY_URIS = "single_backup_uri";

    private static SharedPreferences pref() {
        return ConfigurationManager.getAppContext().getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null or empty array leaves the stored URIs in place.
     */
    public static void update(String[] uris) {
        if (uris == null || uris.length < 1) {
            return;
        }
        String joined = TextUtils.join(";", uris);
        if (!joined.equals(pref().getString(KEY_URIS, ""))) {
            pref().edit().putString(KEY_URIS, joined).apply();
        }
    }

    public static void cleanCache() {
        pref().edit().clear().commit();
    }
}
