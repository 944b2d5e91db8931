/*
 * Sends the LOGIN command for one ConnManager and tracks the result. login sends the atom-info
 * JSON and arms a timeout that fires TimeoutEvent code 1; the JSON is marked is_reload after a
 * RE_HANDSHAKE reply has been seen. A LOGIN reply stops that timeout. On success it also resets
 * the backoff, sets the logged-in flag and saves the gid, and every handled reply fires a
 * LoginResultEvent with the elapsed time. refreshAtomInfo sends the same command but sets a flag
 * so that the next reply is swallowed without any event. reLogin schedules login through the
 * backoff. Channel loss clears the logged-in flag, and shutdown also cancels any pending retry and
 * timeout.
 */
package com.wellara.luban.comm.conn.core.handler.login;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.time.Backoff;
import com.wellara.luban.comm.conn.core.time.Timeout;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    private static final String TAG = "Login";

    /**
     * Backoff behind reLogin. It is reset only by a successful login and cancelled on shutdown, so
     * delays keep growing across repeated failures.
     */
    private final Backoff retry = new Backoff(400, 1.5f, 2000);
    /**
     * Set again on each login call and used to work out the elapsed time reported in
     * LoginResultEvent.
     */
    private volatile long loginStartTime = ConnUtils.nowInMills();
    private volatile boolean isLoginSuccess;
    /**
     * Set by any non-LOGIN reply with RE_HANDSHAKE rescode and consumed by the next login call.
     */
    private volatile boolean isReload  = false;
    /**
     * True while a refresh reply is expected; the next LOGIN reply is then consumed silently.
     */
    private volatile boolean isRefreshAtomInfo = false;
    private final ConnManager mConnManager;
    private final ConnectionConfiguration config;
    private final Connection mConnection;
    private final Timeout timeout;

    public Login(ConnManager connManager) {
        this.mConnManager = connManager;
        this.config = ConfigurationManager.getConfig();
        this.mConnection = connManager.getConnection();
        this.timeout = new Timeout(config.executorService(), config.getLoginTimeoutInMills(), TimeUnit.MILLISECONDS);
    }

    public void login(final Callback callback) {
        // Cleared first so the reply to this login is not swallowed as a refresh reply, even if a
        // refresh was still pending.
        isRefreshAtomInfo = false;
        loginStartTime = ConnUtils.nowInMills();
        JSONObject json = config.getAtomInfo();

        if (isReload) {
            markReload(json);
            isReload = false;
        }
        // This callback reports only whether the send went out; the login outcome arrives later as
        // a LoginResultEvent.
        mConnManager.send(Cmd.LOGIN, json, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                ConnLog.e(TAG, "login send failed", cause);
                callback.onFail(code, cause, result);
            }

            @Override
            public void onSuccess(JSONObject result) {
                ConnLog.i(TAG, "login send success");
                callback.onSuccess(result);
            }
        });

        // 1 为登录超时
        timeout.startCheck(() -> {
            // The timeout is reported through the ConnManager user-event path instead of the
            // callback, so LoginHelper's onUserEvent sees it.
            TimeoutEvent timeoutEvent = new TimeoutEvent(1, timeout.getTimeoutInMills());
            mConnManager.fireUserEvent(timeoutEvent);
        });
    }

    public void refreshAtomInfo() {
        // Set before sending so the reply is recognised, and cleared on send failure so a later
        // real LOGIN reply is not dropped.
        this.isRefreshAtomInfo = true;
        JSONObject json = config.getAtomInfo();
        mConnManager.send(Cmd.LOGIN, json, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                isRefreshAtomInfo = false;
                ConnLog.e(TAG, "refreshAtomInfo send failed", cause);
            }

            @Override
            public void onSuccess(JSONObject result) {
                ConnLog.i(TAG, "refreshAtomInfo send success");
            }
        });
    }

    private void markReload(JSONObject json) {
        try {
            json.put("is_reload", true);
        } catch (JSONException e) {
            // org.json's put of a boolean under a fixed non-null key does not fail, so the checked
            // exception is rethrown unchecked.
            throw new RuntimeException("impossible", e);
        }
    }

    public void onChannelRead(InkeProtocol protocol) {
        if (Cmd.LOGIN.equals(protocol.cmd)) {
            onLoginResponse(protocol);
        } else {
            // The rescode is checked only for non-LOGIN messages; it marks the next login as a
            // reload.
            if (protocol.rescode.equals(ResCode.RE_HANDSHAKE)) {
                isReload = true;
            }
        }
    }

    private void onLoginResponse(InkeProtocol protocol) {
        ConnLog.i(TAG, "login response: " + protocol);

        // Returns before timeout.cancel, so a refresh reply leaves any running login timeout
        // untouched and fires no event.
        if (isRefreshAtomInfo) {
            isRefreshAtomInfo = false;
            return;
        }
        // Every login reply stops the timeout; a success also resets the backoff, so retries
        // after failures grow. Retrying after a failure is left to whoever handles
        // LoginResultEvent.
        timeout.cancel();
        if (ConnUtils.isSuccess(protocol)) {
            retry.reset();
            isLoginSuccess = true;
            parseAndSaveGid(protocol);
        } else {
            ConnLog.w(TAG, "login failed, reLogin");
        }
        // Elapsed time since the last login call, e.g. a start at 5000 and a reply at 5230 give
        // 230 ms; a failed reply also fires the event.
        long diff = ConnUtils.nowInMills() - loginStartTime;
        mConnManager.fireUserEvent(new LoginResultEvent(protocol.text, protocol.rescode, diff));
    }

    /**
     * 重新登录
     */
    public void reLogin(final Callback callback) {
        // A null callback is replaced with Callback.empty so that login's forwarding never calls
        // into null.
        Callback target = callback == null ? Callback.empty : callback;
        // Runs login on the configured executor after the backoff's current delay.
        retry.retry(config.executorService(), new Runnable() {
            @Override
            public void run() {
                login(target);
            }
        });
    }

    private void parseAndSaveGid(InkeProtocol protocol) {
        ConnUtils.parseBusBufJson(protocol.text, json -> {
            // optString gives an empty string when gid is missing, and optInt gives 0 for a
            // missing retcode.
            String gid = json.optString("gid");
            int retCode = json.optInt("retcode");
            ConnLog.i(TAG, "login result, gid: " + gid + ", retCode: " + retCode);

            UInt64 uid = mConnManager.getUid();
            // Without a uid, 0 is passed as the id.
            long idLong = uid == null ? 0 : uid.rawValue;
            mConnection.setGid(gid, idLong);
        });
    }

    public boolean isLogin() {
        return isLoginSuccess;
    }

    public void onChannelInActive() {
        // Clears only the flag; a scheduled retry or running timeout continues.
        this.isLoginSuccess = false;
    }

    public void onShutdown() {
        this.isLoginSuccess = false;
        retry.cancelRetry();
        timeout.cancel();
    }
}
