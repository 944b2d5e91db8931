/*
 * Watches the default network through ConnectivityManager and, when the network comes back after a
 * loss, asks ConnConfigRefreshExecutor on the main thread for a config refresh with a null
 * callback.
 */
package com.wellara.luban.comm.adapter.config;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * Refreshes the connection config when the network comes back after it was lost.
 */
public final class ConnConfigAutoRefresh {

    private ConnConfigAutoRefresh() {
    }

    public static void registerBy(Application application) {
        final Handler main = new Handler(Looper.getMainLooper());
        application.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            // Starts false, so the network that is already available when the callback is
            // registered causes no refresh; only an onLost followed by onAvailable does.
            private volatile boolean lost;

            @Override
            public void onLost(Network network) {
                lost = true;
            }

            @Override
            public void onAvailable(Network network) {
                if (lost) {
                    lost = false;
                    main.post(() -> ConnConfigRefreshExecutor.getInstance().refreshConfig(null));
                }
            }
        });
    }
}
