/*
 * Sends a logout command through the connection manager and tracks what comes back. logout sends
 * the request, passes the send result on to the caller's callback, and starts a timeout that fires
 * a TimeoutEvent unless something cancels it first. onChannelRead routes LOGOUT responses to
 * onLogoutResponse, which cancels that timeout, resets the retry backoff and fires a
 * LogoutResultEvent with the elapsed time. reLogout reruns logout through the backoff, and
 * onShutdown stops both a pending retry and the timeout.
 */
package com.wellara.luban.comm.conn.core.handler.login;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.time.Backoff;
import com.wellara.luban.comm.conn.core.time.Timeout;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@Deprecated
public class Logout {
    private static final String TAG = "Logout";

    final private ConnectionConfiguration config;
    final private Backoff retry = new Backoff(400, 1.5F, 2000);

    final private Connection mConnection;
    final private ConnManager mConnManager;
    final private Timeout timeout;
    private volatile boolean isLoginSuccess;
    /**
     * Start time of the most recent logout call; the response's cost is measured from here, so
     * after a retry it covers only the latest attempt.
     */
    private volatile long logoutStartTime = ConnUtils.nowInMills();

    public Logout(ConnManager connManager) {
        this.mConnManager = connManager;
        config = ConfigurationManager.getConfig();
        mConnection = connManager.getConnection();
        // The timeout reuses the configured login timeout as its wait; there is no separate logout
        // value.
        timeout = new Timeout(config.executorService(),
                config.getLoginTimeoutInMills(), TimeUnit.MILLISECONDS);
    }

    public void logout(final Callback callback) {
        this.logoutStartTime = ConnUtils.nowInMills();
        final JSONObject json = config.getAtomInfo();
        mConnManager.send(Cmd.LOGOUT, json,
                new Callback() {
                    @Override
                    public void onFail(int code, Throwable throwable, JSONObject json) {
                        ConnLog.e(TAG, "logout send failed", throwable);
                        if (callback != null) {
                            callback.onFail(code, throwable, json);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        ConnLog.i(TAG, "logout send success");
                        if (callback != null) {
                            callback.onSuccess(json);
                        }
                    }
                });

        // Started right after the send is issued; only a LOGOUT response through onChannelRead or
        // onShutdown cancels it, and a send failure leaves it running.
        timeout.startCheck(
                () -> {
                    // logout timeout
                    TimeoutEvent event = new TimeoutEvent(4, timeout.getTimeoutInMills());
                    mConnManager.fireUserEvent(event);
                }
        );
    }

    public void onChannelRead(InkeProtocol msg) {
        if (Cmd.LOGOUT.equals(msg.cmd)) {
            onLogoutResponse(msg);
        }
    }

    private void onLogoutResponse(InkeProtocol msg) {
        ConnLog.i(TAG, "logout response: " + msg);

        // Example: logout called at 1000 ms and the response read at 1350 ms gives a cost of 350.
        long cost = ConnUtils.nowInMills() - this.logoutStartTime;

        // reset
        retry.reset();
        // Reset and cancel run on every LOGOUT response, whether its result code is success or
        // not.
        timeout.cancel();

        if (ConnUtils.isSuccess(msg)) {
            // logged out
            this.isLoginSuccess = false;
        }

        // Fired for failed results too; listeners read the outcome from the event's success field.
        LogoutResultEvent event = new LogoutResultEvent(msg.text, msg.rescode, cost);
        mConnManager.fireUserEvent(event);
    }

    public void reLogout(Callback callback) {
        // A null callback is swapped for Callback.empty before the deferred logout call runs.
        final Callback finalCallback = callback == null ? Callback.empty : callback;
        retry.retry(config.executorService(), new Runnable() {
            @Override
            public void run() {
                logout(finalCallback);
            }
        });
    }

    public void onShutdown() {
        retry.cancelRetry();
        timeout.cancel();
    }
}
