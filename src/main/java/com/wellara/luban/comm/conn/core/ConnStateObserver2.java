package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.connect.ConnectCancelResult;
import com.wellara.luban.comm.conn.core.connect.ConnectFailResult;

import java.util.List;

/**
 * An observer that gets the connect results with the other addresses' results of the same attempt; Connection
 * calls these instead of the two-argument forms.
 */
public abstract class ConnStateObserver2 implements ConnStateObserver {
    public void onConnectSuccess(ConnSocketAddress addr, long cost, List<ConnectFailResult> otherResults) {
    }

    public void onConnectFailed(ConnectFailResult result, List<ConnectFailResult> otherResults) {
    }

    public void onConnectCanceled(ConnectCancelResult result, List<ConnectCancelResult> otherResults) {
    }
}
