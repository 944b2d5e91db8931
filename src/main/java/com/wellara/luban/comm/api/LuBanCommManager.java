package com.wellara.luban.comm.api;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.facade.config.ConnConfig;

/**
 * What the config refresh and the tracking need of the library: the address connected to (null
 * when none) and taking a refreshed connection config.
 */
public interface LuBanCommManager {
    ConnSocketAddress getConnectedAddr();

    void refresh(ConnConfig config);
}
