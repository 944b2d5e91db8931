/*
 * Sends one subscribe or unsubscribe request for a fixed topic and settles its callback only once,
 * from whichever happens first: the matching reply, a send failure or the timeout. A one-shot
 * observer on the current Connection watches for the reply. The AtomicBoolean done decides which
 * path wins, and each winning path removes that observer. The observer is registered before the
 * send, so a fast reply cannot be missed. The timer starts after the send, and only if nothing has
 * settled the request by then.
 */
package com.wellara.luban.comm.conn.subscribe;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.time.Timeout;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.parser.BusbufJsonParser;
import com.wellara.luban.comm.conn.core.util.parser.ParserReceiver;
import com.wellara.luban.comm.conn.subscribe.event.SubscribeResultEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One topic. Sends SUBSCRIBE with bus_buf {"topic", "action"}; the reply with the same seq gives a
 * SubscribeResultEvent and the callback's result (a failed rescode fails with that code). No reply within
 * subscribeTimeoutInMills gives TimeoutEvent(2) and a failure with 3002.
 */
public class Subscriber {
    public static final int ACTION_SUBSCRIBE = 1;
    public static final int ACTION_UNSUBSCRIBE = 2;

    private final ConnManager mConnManager;
    private final String topic;

    public Subscriber(ConnManager connManager, String topic) {
        this.mConnManager = connManager;
        this.topic = topic;
    }

    public void subscribe(Callback callback) {
        request(ACTION_SUBSCRIBE, callback);
    }

    public void unSubscribe(Callback callback) {
        request(ACTION_UNSUBSCRIBE, callback);
    }

    private void request(final int action, final Callback callback) {
        // Read at call time; its executor and subscribe timeout drive the timer below.
        ConnectionConfiguration config = ConfigurationManager.getConfig();
        JSONObject busBuf = new JSONObject();
        try {
            // For example, topic "room_1" with ACTION_SUBSCRIBE gives
            // {"topic":"room_1","action":1}.
            busBuf.put("topic", topic).put("action", action);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
        // The reply is matched against out.seq, so this same object must be the one sent below.
        final InkeProtocol out = mConnManager.create(Cmd.SUBSCRIBE);
        out.text = mConnManager.wrapAsOutBoundMsg(busBuf);
        // Captured once, so the observer is added to and removed from this same Connection
        // instance.
        final Connection connection = mConnManager.getConnection();
        // Start of the cost in SubscribeResultEvent: for example, sent at 1000 ms and answered at
        // 1250 ms gives a cost of 250.
        final long startTime = ConnUtils.nowInMills();
        // Shared by the reply, send-failure and timeout paths; the first compareAndSet(false,
        // true) wins and the later ones do nothing.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Timeout timeout = new Timeout(config.executorService(), config.getSubscribeTimeoutInMills(), TimeUnit.MILLISECONDS);
        final ConnStateObserver observer = new ConnStateObserver() {
            @Override
            public void onChannelRead(InkeProtocol protocol) {
                // Replies to other commands or other requests are skipped, and so is any repeat
                // reply after the request has settled.
                if (!Cmd.SUBSCRIBE.equals(protocol.cmd) || !out.seq.equals(protocol.seq) || !done.compareAndSet(false, true)) {
                    return;
                }
                // Stops the timer and drops this observer before reporting, so neither a timeout
                // nor a second reply can follow.
                timeout.cancel();
                connection.unregisterConnStateObserver(this);
                // Fired for every matching reply, including ones with a failed rescode; the event
                // works out success itself.
                mConnManager.fireUserEvent(new SubscribeResultEvent(action, topic, protocol.rescode, ConnUtils.nowInMills() - startTime));
                // The result object is the reply's bus_buf when it has one; empty or unparsable
                // text still settles the callback, with null.
                BusbufJsonParser.parse(protocol.text, new ParserReceiver() {
                    @Override
                    public void onParse(JSONObject json) {
                        report(json);
                    }

                    @Override
                    public void onError(String errMsg) {
                        report(null);
                    }

                    private void report(JSONObject json) {
                        // Success or failure follows the reply's rescode, not whether its text
                        // parsed.
                        if (ConnUtils.isSuccess(protocol)) {
                            callback.onSuccess(json);
                        } else {
                            callback.onFail(protocol.rescode.intValue(), new InkeConnException("subscribe failed: " + topic), json);
                        }
                    }
                });
            }
        };
        // Registered before the send so that a reply arriving during send() is still seen.
        connection.registerConnStateObserver(observer);
        // Only a send failure is handled here; a successful send does nothing, since the answer
        // comes through the observer.
        mConnManager.send(out, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                if (done.compareAndSet(false, true)) {
                    connection.unregisterConnStateObserver(observer);
                    callback.onFail(code, cause, result);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
            }
        });
        // If a reply or a failure already settled the request during send, no timer is started.
        if (done.get()) {
            return;
        }
        // On expiry with no reply yet, it drops the observer, fires TimeoutEvent(2, ...) and fails
        // with 3002 and a null result.
        timeout.startCheck(() -> {
            if (done.compareAndSet(false, true)) {
                connection.unregisterConnStateObserver(observer);
                mConnManager.fireUserEvent(new TimeoutEvent(2, timeout.getTimeoutInMills()));
                callback.onFail(3002, new InkeConnException("subscribe timeout: " + topic), null);
            }
        });
    }
}
