/*
 * Drives the connection-time sequence of handshake first, then login. As a ConnStateObserver it
 * receives channel reads and user events, and as an IEncrypt it delegates to the handshake's
 * cipher. login stores the caller's callback and starts the handshake. A successful
 * HandshakeResultEvent starts Login.login, while a failed one reports 2003 and handshakes again. A
 * successful LoginResultEvent delivers the parsed reply JSON and notifies the listener, while a
 * failed one reports 2004 and schedules reLogin. TimeoutEvent codes 0 and 1 report 2003 and 2004.
 * Most outcomes clear mLoginCallback after delivering to it, so each handled result reaches the
 * caller once.
 */
package com.wellara.luban.comm.conn.core.handler.login;

import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.IEncrypt;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.handler.handshake.Handshake;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeResultEvent;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import org.json.JSONObject;

public class LoginHelper implements ConnStateObserver , IEncrypt {
    private static final String TAG = "LoginHelper";

    private final ILoginListener mLoginListener;
    /**
     * Caller's callback from login, kept until an outcome is delivered. It is cleared after
     * handshake failure, login result or a timeout, but not after send failures.
     */
    private Callback mLoginCallback;

    private final Handshake handshake;
    /**
     * Protected so that subclasses can reach the Login instance directly.
     */
    protected final Login login;

    public LoginHelper(ConnManager connManager, ILoginListener loginListener) {
        this.mLoginListener = loginListener;
        this.handshake = new Handshake(connManager, Cmd.HAND_SHAKE_USER_CONNECTION);
        this.login = new Login(connManager);
    }

    public boolean isLogin() {
        return login.isLogin();
    }

    public void refreshAtomInfo() {
        login.refreshAtomInfo();
    }

    public void login(Callback callback) {
        ConnLog.i(TAG, "1. channelActive, start handshake");
        this.mLoginCallback = callback;
        // The handshake reports its result as a HandshakeResultEvent through onUserEvent, not
        // through this callback.
        handshake(callback);
    }

    private void handshake(final Callback callback) {
        handshake.handshake(new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                // A send failure reports straight to the caller without clearing mLoginCallback,
                // then retries with the same callback, so that callback can receive onFail again.
                callback.onFail(code, cause, result);
                handshake.reHandshake("send handshake fail", callback);
            }

            @Override
            public void onSuccess(JSONObject result) {

            }
        });
    }

    @Deprecated
    public void logout(Callback callback) {
        // Always fails with code -1 and sends nothing.
        callback.onFail(-1, new IllegalAccessException("该方法已废弃请不要使用"), null);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return handshake.encrypt(data);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return handshake.decrypt(data);
    }

    @Override
    public void onChannelRead(InkeProtocol protocol) {
        // Every message goes to both handlers, handshake first.
        handshake.onChannelRead(protocol);
        login.onChannelRead(protocol);
    }

    // channel 断开
    @Override
    public void onChannelInActive() {
        // Only the login flag is reset; the handshake state is left as it is.
        login.onChannelInActive();
    }

    @Override
    public void onShutdown() {
        handshake.onShutdown();
        login.onShutdown();
    }

    @Override
    public void onUserEvent(Object event) {
        if (event instanceof HandshakeResultEvent) {
            HandshakeResultEvent hre = (HandshakeResultEvent) event;
            // Listener notifications are skipped when no listener was supplied.
            if (hre.success) {
                ConnLog.i(TAG, "2. handshake success, start login");
                if (this.mLoginListener != null){
                    mLoginListener.handshakeSuccess();
                }
                // This callback forwards only login send failures and leaves mLoginCallback set
                // for the later LoginResultEvent.
                login.login( new Callback() {
                    @Override
                    public void onFail(int code, Throwable cause, JSONObject result) {
                        if (mLoginCallback != null) {
                            mLoginCallback.onFail(code, cause, result);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {

                    }
                });
            } else {
                ConnLog.i(TAG, "2. handshake fail");
                if (mLoginCallback != null) {
                    mLoginCallback.onFail(2003, new InkeConnException("握手失败," + hre.resCode + "正在重试.."),null);
                    mLoginCallback = null;
                }
                // Retries with an empty callback because the caller was already notified and
                // cleared above.
                handshake.reHandshake("handshake failed", Callback.empty);
            }
        }

        // Checked independently of the handshake branch rather than as an else-if, so each event
        // type is handled on its own.
        if (event instanceof LoginResultEvent) {
            final LoginResultEvent lre = (LoginResultEvent) event;
            if (lre.success) {
                ConnLog.i(TAG, "3. login success, prepared for business msg. Oh Ye!");
                // The callback and listener notifications run inside the parse callback, so they
                // happen only when the reply text yields JSON.
                ConnUtils.parseBusBufJson(lre.text, json -> {
                    if (mLoginCallback != null) {
                        mLoginCallback.onSuccess(json);
                        mLoginCallback = null;
                    }
                    if (mLoginListener != null){
                        mLoginListener.loginSuccess();
                    }
                });
            } else {
                ConnLog.i(TAG, "3. login fail");
                if (mLoginCallback != null) {
                    mLoginCallback.onFail(2004, new InkeConnException("登录失败," + lre.resCode +"正在重试.."), null);
                    mLoginCallback = null;
                }
                //登陆失败 重试
                login.reLogin(Callback.empty);
            }
        }

        if (event instanceof TimeoutEvent) {
            int code = ((TimeoutEvent) event).code;
            // 0 为握手超时
            if (code == 0) {
                // A timeout with no pending callback is dropped, and nothing here starts a retry.
                if (mLoginCallback != null) {
                    mLoginCallback.onFail(2003, new InkeConnException("握手超时"), null);
                    mLoginCallback = null;
                }
            }

            // 1 为登录超时
            if (code == 1) {
                if (mLoginCallback != null) {
                    mLoginCallback.onFail(2004, new InkeConnException("登录超时"), null);
                    mLoginCallback = null;
                }
            }
        }
    }

}
