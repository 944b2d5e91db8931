/*
 * Drives one connection per manager. The constructor builds the Connection from the factory;
 * connect() registers login, heartbeat, identity validation and this manager as state observers
 * and opens the socket; onChannelActive() then calls start() to run handshake and login. The uid
 * field is shared state: connect() refuses a second run while it is set, message wrapping and
 * header building read it, and logout() clears it. Outgoing messages are built by create(),
 * optionally wrapped by wrapAsOutBoundMsg, then passed to Connection.send.
 */
package com.wellara.luban.comm.conn.conn;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Basic;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.Mark;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.handler.heartbeat.Heartbeat;
import com.wellara.luban.comm.conn.core.handler.login.ILoginListener;
import com.wellara.luban.comm.conn.core.handler.login.LoginHelper;
import com.wellara.luban.comm.conn.core.handler.qosmsg.QosMsgHandler;
import com.wellara.luban.comm.conn.core.handler.validate.ValidateIdentity;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.subscribe.Subscriber;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnManager implements ConnStateObserver {
    private static final String TAG = "ConnManager";
    private volatile Connection mConnection;
    private UInt64 uid = null;
    private LoginHelper mLoginHelper;
    private Callback loginCallback;
    /**
     * Taken from ConfigurationManager when the manager is built, not from the factory arguments.
     */
    private final ConnectionConfiguration configuration = ConfigurationManager.getConfig();

    public ConnManager(ConnFactory connFactory, List<ConnStateObserver> connStateObservers) {
        mConnection = connFactory.create(connStateObservers);
    }

    /**
     * The uid check makes a repeated connect fail through the callback with code 2001 until
     * logout() resets uid to null; the callback is kept for the first onChannelActive.
     */
    public synchronized void connect(final UInt64 uid, Callback loginCallback, Map<String, Subscriber> subscribers) {
        if (this.uid != null) {
            loginCallback.onFail(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        this.uid = uid;
        this.loginCallback = loginCallback;

        mLoginHelper = new LoginHelper(this, new ILoginListener() {
            @Override
            public void handshakeSuccess() {
                // The flow sets status numbers in this order: 3 on start, 4 then 5 after
                // handshake, 6 after login, 7 on logout, 8 on shutdown.
                mConnection.setConnectionStatus(4);
                mConnection.setConnectionStatus(5);
            }

            @Override
            public void loginSuccess() {
                mConnection.setConnectionStatus(6);
                mConnection.onLoginSuccess(uid.rawValue);
                // 订阅频道
                if (subscribers != null && subscribers.size() > 0) {
                    for (Subscriber subscriber : subscribers.values()) {
                        subscriber.subscribe(Callback.empty);
                    }
                }
            }

            @Override
            public void logoutSuccess() {
                logout();
            }
        });
        mConnection.registerConnStateObserver(mLoginHelper);
        mConnection.registerConnStateObserver(new Heartbeat(this, configuration));
        mConnection.registerConnStateObserver(new ValidateIdentity(this, configuration));
        mConnection.registerConnStateObserver(this);

        // The login helper also serves as the connection's encryption provider.
        mConnection.setEncrypt(mLoginHelper);
        mConnection.setQosMsgHandler(new QosMsgHandler(this));
        mConnection.createConnect(uid.rawValue, "process start");
    }

    public synchronized void start(final UInt64 uid, Callback callback) {
        // connect() must run first, because mLoginHelper is created there and login() is called on
        // it. Once status 3 is set below, later calls fail this > 2 test with code 2001.
        if (getConnection().getConnectStatus() > 2 || isLogin()) {
            callback.onFail(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }

        ConnLog.d(TAG, "start handshake & login: " + uid);
        mConnection.setConnectionStatus(3);
        setUid(uid);

        mLoginHelper.login(callback);
    }

    @Deprecated
    public synchronized void stop(Callback callback) {
        ConnLog.d(TAG, "start, logout: by deprecated method.");
        logout();
        shutdown();
        callback.onSuccess(null);
    }

    public Future<Void> send(UInt16 cmd, JSONObject busBuf, JSONObject header, Callback callback) {
        String msg = wrapAsOutBoundMsg(busBuf);

        InkeProtocol out = create(cmd);
        out.text = msg;
        // The caller's header replaces, rather than merges with, the long-uid header that create()
        // built.
        out.headerInJson = header.toString();
        return mConnection.send(out, callback);
    }

    public Future<Void> send(UInt16 cmd, JSONObject busBuf, Callback callback) {
        String msg = wrapAsOutBoundMsg(busBuf);

        InkeProtocol out = create(cmd);
        out.text = msg;
        return mConnection.send(out, callback);
    }

    public Future<Void> send(InkeProtocol out, Callback callback) {
        return mConnection.send(out, callback);
    }

    /**
     * Produces {"uid": ..., "bus_buf": busBuf}. With a non-empty gid it also adds gid to the body
     * and writes gid and clientId into the caller's busBuf, which shows up inside bus_buf because
     * org.json keeps the object by reference. For example, with uid 7 and gid "g" the result
     * carries gid both at the top level and inside bus_buf. uid must be set, and on a JSON error
     * the bare busBuf string is returned.
     */
    public String wrapAsOutBoundMsg(JSONObject busBuf) {
        String gid = mConnection.getGid();
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid.rawValue);
            body.put("bus_buf", busBuf);
            if (!TextUtils.isEmpty(gid)) {
                body.put("gid", gid);
                if (busBuf != null) {
                    busBuf.put("gid", gid);
                    busBuf.put("clientId", ConnUtils.getClientId(uid.rawValue));
                }
            }
            return body.toString();
        } catch (JSONException e) {
            ConnLog.e(TAG, "上行消息包装异常", e);
            return busBuf.toString();
        }
    }

    /**
     * Array payloads get only uid and bus_buf, without gid or clientId.
     */
    public String wrapAsOutBoundMsg(JSONArray busBuf) {
        try {
            JSONObject body = new JSONObject();
            body.put("uid", uid.rawValue);
            body.put("bus_buf", busBuf);
            return body.toString();
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    public void setUid(UInt64 userId) {
        uid = userId;
    }

    public UInt64 getUid() {
        return uid;
    }

    public InkeProtocol create(UInt16 cmd) {
        InkeProtocol protocol = new InkeProtocol();
        protocol.version = mConnection.getProtocolVersion();
        protocol.basic = Basic.NORMAL;
        protocol.cmd = cmd;
        protocol.session = configuration.getApkSession();
        protocol.seq = ConnUtils.genSeq();
        // The fixed-width uid field stays 0; the user id travels in the long-uid header instead.
        protocol.uid = UInt32.of(0L);
        protocol.rescode = ResCode.REQUEST_RESPONSE;
        protocol.body = InkeProtocol.EMPTY_BODY;
        /* 默认消息都带header. */
        protocol.mark = Mark.MARK_WITH_HEADER;

        JSONObject header = new JSONObject();
        try {
            // Without a uid the header goes out as an empty object, and the error is logged with a
            // new Throwable to record the calling stack.
            if (uid != null) {
                header.put("long-uid", uid.rawValue);
            } else {
                ConnLog.e(TAG, "uid 不能为null", new Throwable("uid 不能为null"));
            }
        } catch (JSONException e) {
            ConnLog.e(TAG, "协议构建异常", e);
        }
        protocol.headerInJson = header.toString();
        return protocol;
    }

    public boolean isLogin() {
        if (mLoginHelper == null) {
            return false;
        }
        return mLoginHelper.isLogin();
    }

    public void refreshAtomInfo() {
        mLoginHelper.refreshAtomInfo();
    }

    public void syncHistoryMsg(String liveId, Callback callback) {
        InkeProtocol out = create(Cmd.SYNC);
        try {
            String header = out.headerInJson;
            JSONObject headerJson;
            // create() normally fills the header, so liveid is added next to long-uid; if parsing
            // or putting fails, the message is still sent without liveid.
            if (TextUtils.isEmpty(header)) {
                headerJson = new JSONObject();
            } else {
                headerJson = new JSONObject(header);
            }
            headerJson.put("liveid", liveId);
            out.headerInJson = headerJson.toString();
        } catch (Exception e) {
            ConnLog.e(TAG, "添加liveid发生异常", e);
        }
        mConnection.send(out, callback);
    }

    public void fireUserEvent(Object event) {
        mConnection.fireUserEvent(event);
    }

    public synchronized void logout() {
        mConnection.setConnectionStatus(7);
        // Clearing uid is what lets connect() accept a new run.
        setUid(null);
        mConnection.onLogout();
    }

    public synchronized void shutdown() {
        if (mConnection != null) {
            mConnection.setConnectionStatus(8);
            mConnection.shutdown();
        }
        // After this, getConnection() returns null, and mConnection is set again only by
        // constructing a new manager.
        mConnection = null;
    }

    public synchronized Connection getConnection() {
        return mConnection;
    }

    @Override
    public void onChannelActive() {
        // The callback given to connect() serves only the first activation; later activations
        // start with the empty callback.
        if (loginCallback != null) {
            start(uid, loginCallback);
            loginCallback = null;
        } else {
            start(uid, Callback.empty);
        }
    }
}
