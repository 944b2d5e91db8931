/*
 * Observes one connection's lifecycle and logs timing and counters: connect attempts and
 * successes, the time from connect start, connect success and channel activation to the first
 * message, and how long the channel stayed active. The counters are changed and read inside
 * synchronized callbacks on the same instance and are never reset, so totals accumulate across
 * reconnects. The failure, cancel, exception and user-event callbacks only log.
 */
package com.wellara.luban.comm.conn.extend.log;

import com.wellara.luban.comm.conn.core.ConnStateObserver2;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.connect.ConnectCancelResult;
import com.wellara.luban.comm.conn.core.connect.ConnectFailResult;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;

public class ConnStatLog extends ConnStateObserver2 {

    private final String tag;
    private long activeTime;
    private long connectedTime;
    private int receiveMsgCount = 0;
    private int totalConnectTimes = 0;
    private int successConnectTimes = 0;
    private int successConnectTotalCost = 0;

    /**
     * Stays -1 until the first onConnectStart, so the first logged interval is simply the current
     * uptime plus one.
     */
    private volatile long lastConnectTime = -1;

    public ConnStatLog(String tag) {
        this.tag = tag;
    }

    @Override
    public synchronized void onShutdown() {
        ConnLog.i(tag, "onShutdown() called");
        ConnLog.i(tag, "stat: total receiveMsgCount: " + receiveMsgCount
                + ", totalConnectTimes: " + totalConnectTimes
                + ", successConnectTimes: " + successConnectTimes);
    }

    @Override
    public synchronized void onConnectStart() {
        // Logs the gap before lastConnectTime is overwritten, so the value is the time between two
        // consecutive connect starts.
        ConnLog.i(tag, "onConnectStart() called, cost since last connect: " + (ConnUtils.nowInMills() - lastConnectTime));
        lastConnectTime = ConnUtils.nowInMills();
        totalConnectTimes++;
    }

    @Override
    public synchronized void onConnectSuccess(ConnSocketAddress addr, long connectConsuming, List<ConnectFailResult> otherResults) {
        ConnLog.i(tag, "onConnectSuccess，addr: " + addr + ", cost: " + connectConsuming + ", existed failed result: " + otherResults);
        connectedTime = ConnUtils.nowInMills();
        successConnectTimes++;
        successConnectTotalCost += connectConsuming;
    }

    @Override
    public void onConnectFailed(ConnectFailResult record, List<ConnectFailResult> otherRecords) {
        ConnLog.i(tag, "onConnectFailed() called with: record = [" + record + "], other failed record = [" + otherRecords + "]");
    }

    @Override
    public void onConnectCanceled(ConnectCancelResult record, List<ConnectCancelResult> otherRecords) {
        ConnLog.i(tag, "onConnectCanceled() called with: record = [" + record + "], other cancel record = [" + otherRecords + "]");
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnLog.i(tag, "onExceptionCaught() called with: cause = [" + cause + "]");
    }

    @Override
    public synchronized void onChannelActive() {
        ConnLog.i(tag, "onChannelActive() called");
        activeTime = ConnUtils.nowInMills();
    }

    @Override
    public synchronized void onChannelInActive() {
        ConnLog.i(tag, "onChannelInActive() called");
        // activeTime comes from the latest onChannelActive, while receiveMsgCount is the running
        // total for this instance, not for this channel alone.
        ConnLog.i(tag, "active time: " + (ConnUtils.nowInMills() - activeTime) + ", receiveMsgCount: " + receiveMsgCount);
    }

    @Override
    public void onUserEvent(Object evt) {
        ConnLog.i(tag, "onUserEvent() called with: evt = [" + evt + "]");
    }

    @Override
    public synchronized void onChannelRead(InkeProtocol protocol) {
        receiveMsgCount++;

        // Because receiveMsgCount is never reset, only the first message this observer ever sees
        // logs these latencies, not the first message after each reconnect.
        if (receiveMsgCount == 1) {
            long nowInMills = ConnUtils.nowInMills();
            ConnLog.i(tag, "receive first msg, cost since connected: " + (nowInMills - connectedTime) + ", cost since last active: " + (nowInMills - activeTime));
        }

        // A message with a non-success code is only logged as a warning; it has already been
        // counted above.
        if (!protocol.rescode.equals(ResCode.SUCCESS)) {
            ConnLog.w(tag, "收到resCode不成功的消息: " + protocol);
        }
    }

}
