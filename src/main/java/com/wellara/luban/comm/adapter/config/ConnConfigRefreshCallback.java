package com.wellara.luban.comm.adapter.config;

import com.wellara.luban.comm.facade.config.ConnConfig;

/**
 * The outcome of one connection-config refresh.
 */
public interface ConnConfigRefreshCallback {
    /**
     * status: 1 when refreshing is stopped, 1001 network failure, 1002 HTTP or server error,
     * 1003 no usable address.
     */
    void onFailed(int status, String msg);

    void onSuccess(ConnConfig connConfig);
}
