/*
 * Runs the periodic heartbeat on the config's executor. A login success schedules beat; each beat
 * stamps lastSendTime and sends HEART_BEAT_USER_CONNECTION, and onChannelRead turns the matching
 * reply into a HeartbeatEvent. Every stop path cancels the shared future under the object lock.
 */
package com.wellara.luban.comm.conn.core.handler.heartbeat;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * After login, sends a heartbeat every heartbeatPeriodInSec; its reply fires HeartbeatEvent(rtt). Stops when the
 * channel drops, on logout and on shutdown.
 */
public class Heartbeat implements ConnStateObserver {
    private static final String TAG = "Heartbeat";
    private final ConnManager mConnManager;
    private final ConnectionConfiguration config;
    /**
     * Guarded by the synchronized onLoginSuccess and stop.
     */
    private ScheduledFuture<?> beatFuture;
    /**
     * Volatile because beat writes it on the executor while onChannelRead reads it on the channel
     * thread.
     */
    private volatile long lastSendTime;

    public Heartbeat(ConnManager connManager, ConnectionConfiguration config) {
        this.mConnManager = connManager;
        this.config = config;
    }

    @Override
    public synchronized void onLoginSuccess(long uid) {
        // Cancelling first keeps a repeated login from leaving two schedules running.
        stop();
        long period = config.heartbeatPeriodInSec;
        // Fixed delay: the first beat comes one period after login, and each next one a period
        // after the previous beat ends.
        beatFuture = config.executorService().scheduleWithFixedDelay(this::beat, period, period, TimeUnit.SECONDS);
    }

    private void beat() {
        // One shared stamp, so a reply arriving after the next beat went out is measured from that
        // later send.
        lastSendTime = ConnUtils.nowInMills();
        InkeProtocol out = mConnManager.create(Cmd.HEART_BEAT_USER_CONNECTION);
        mConnManager.send(out, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                // A failed send is only logged; the schedule keeps running.
                ConnLog.w(TAG, "heartbeat send failed: " + code + ", " + cause);
            }

            @Override
            public void onSuccess(JSONObject result) {
            }
        });
    }

    @Override
    public void onChannelRead(InkeProtocol protocol) {
        if (Cmd.HEART_BEAT_USER_CONNECTION.equals(protocol.cmd)) {
            mConnManager.fireUserEvent(new HeartbeatEvent(ConnUtils.nowInMills() - lastSendTime));
        }
    }

    private synchronized void stop() {
        ConnUtils.cancelFuture(beatFuture);
        beatFuture = null;
    }

    @Override
    public void onChannelInActive() {
        // A new schedule starts only at the next login success.
        stop();
    }

    @Override
    public void onLogoutSuccess() {
        stop();
    }

    @Override
    public void onShutdown() {
        stop();
    }
}
