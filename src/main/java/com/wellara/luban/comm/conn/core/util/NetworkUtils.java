package com.wellara.luban.comm.conn.core.util;

import android.content.Context;

import com.wellara.luban.comm.conn.ConfigurationManager;

public final class NetworkUtils {
    /**
     * Whether the device has a connected network; defaultValue when the library has no context yet.
     */
    public static boolean hasConnection(boolean defaultValue) {
        Context context = ConfigurationManager.getAppContext();
        return context == null ? defaultValue : ConnUtils.isNetworkConnected(context);
    }
}
