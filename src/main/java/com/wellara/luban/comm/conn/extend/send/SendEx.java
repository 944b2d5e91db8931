/*
 * Sends a command with a JSON payload over the connection and reports the outcome to the message's
 * callback. A request protocol is built by the manager, and a temporary observer is registered on
 * the connection to catch the reply that callbackSupport matches to it; only then is the request
 * sent. The reply, a failed send, the optional timeout or the returned Cancellable each
 * unregisters that observer. Replies are parsed through BusbufJsonParser and passed on with their
 * response code. A deprecated path wraps the callback to resend failed messages at a fixed
 * interval up to a retry limit.
 */
package com.wellara.luban.comm.conn.extend.send;

import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.parser.BusbufJsonParser;
import com.wellara.luban.comm.conn.core.util.parser.ParserReceiver;
import com.meelive.ingkee.logger.IKLog;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class SendEx {

    private static final String TAG = "SendEx";

    private final ConnectionConfiguration config;

    private final ConnManager mConnManager;

    private final Connection mConnection;

    /**
     * Decides whether an incoming protocol is the reply to a given request; the one-argument
     * constructor uses DefaultCallbackSupport.INSTANCE.
     */
    private final CallbackSupport callbackSupport;

    public SendEx(ConnManager connManager) {
        this(connManager, DefaultCallbackSupport.INSTANCE);
    }
    
    
    /**
     * The configuration and connection are read once here, so this instance does not see later
     * changes to the manager's connection.
     */
    public SendEx(ConnManager connManager, CallbackSupport callbackSupport) {
        this.callbackSupport = callbackSupport;
        this.mConnManager = connManager;
        this.config = ConfigurationManager.getConfig();
        this.mConnection = connManager.getConnection();
    }

    /**
     * Sends once, with no retry; the returned Cancellable can stop the pending send, the timeout
     * and the reply observer.
     */
    public Cancellable send(Msg msg) {
        return sendWithoutRetry(msg);
    }

    private Cancellable sendWithoutRetry(Msg msg) {
        InkeProtocol protocol = createRequestProtocol(msg.cmd, msg.data);
        return observeSendCallback(msg, protocol);
    }

    /**
     * The observer lives until the first of: a matching response, a failed send, the timeout, or
     * cancel(). Each of these unregisters it so later reads are not matched against this request.
     */
    private Cancellable observeSendCallback(Msg msg, final InkeProtocol request) {

        // Set only after the send is issued and only when a timeout is configured, so the response
        // handler and cancel read it through this reference and allow for null.
        final AtomicReference<ScheduledFuture> timeoutFuture = new AtomicReference<>(null);

        final ConnStateObserver observer = new ConnStateObserver() {

            @Override
            public void onChannelRead(final InkeProtocol protocol) {
                // While the observer is registered, every read on the connection reaches it;
                // anything that does not match the request is ignored.
                if (!callbackSupport.isSeqResponse(request, protocol)){
                    return;
                }
                IKLog.i(TAG, "收到上行消息回包，数据为：" + protocol.toString());
                ScheduledFuture scheduledFuture = timeoutFuture.get();
                if (scheduledFuture != null && !scheduledFuture.isDone()) {
                    scheduledFuture.cancel(true);
                }
                // unregister observer
                mConnection.unregisterConnStateObserver(this);

                final String text = protocol.text;
                // A missing response code is reported as -1.
                final int rspCode = protocol.rescode != null ? protocol.rescode.intValue() : -1;
                // Both branches pass rspCode through. errMsg only marks the result as success or
                // failure; on a parse error the parser's text is appended and no JSON object is
                // passed.
                BusbufJsonParser.parse(text, new ParserReceiver() {
                    @Override
                    public void onParse(JSONObject jsonObject) {
                        String errMsg = ConnUtils.isSuccess(protocol) ? "成功" : "失败";
                        msg.callback.onResponse(rspCode, errMsg, jsonObject);
                    }

                    @Override
                    public void onError(String errMsg) {
                        errMsg = (ConnUtils.isSuccess(protocol) ? "成功：" : "失败：") + errMsg;
                        msg.callback.onResponse(rspCode, errMsg, null);
                    }
                });
            }
        };

        mConnection.registerConnStateObserver(observer);
        // Sent once the observer is in place, so a fast reply is not missed.
        Future<Void> future = mConnManager.send(request, new Callback() {
            @Override
            public void onFail(int code, Throwable exception, JSONObject json) {
                // No reply comes after a failed send, so the observer goes with it.
                mConnection.unregisterConnStateObserver(observer);
                // A null exception gives an empty message.
                msg.callback.onResponse(code, exception == null ? "" : exception.getMessage(), json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                ConnLog.w(TAG, "发送成功, msg: " + msg.id);
            }
        });

        // A null future comes only after onFail, which has unregistered the observer.
        if (future == null) {
            return Cancellable.empty;
        }

        // With timeoutInSec <= 0 no timeout is scheduled, and the observer stays registered until
        // a response arrives or the send fails or is cancelled.
        if (msg.timeoutInSec > 0) {
            timeoutFuture.set(config.executorService().schedule(() -> {
                // Code 1001 is reported while the send itself is still pending, or when the
                // request went out but no reply came; a failed send was already reported.
                if (!future.isDone() || future.isSuccess()) {
                    future.cancel(true);
                    msg.callback.onResponse(1001, "发送超时", null);
                }
                // unregister observer
                mConnection.unregisterConnStateObserver(observer);
            }, msg.timeoutInSec, TimeUnit.SECONDS));
        }

        // Cancelling stops a pending send, removes the observer and stops a pending timeout; it
        // never calls msg.callback.
        return Cancellable.of(() -> {
            if (!future.isDone()) {
                future.cancel(true);
            }
            mConnection.unregisterConnStateObserver(observer);
            ScheduledFuture scheduledFuture = timeoutFuture.get();
            if (scheduledFuture != null && !scheduledFuture.isDone()) {
                scheduledFuture.cancel(true);
            }
        });
    }

    /**
     * wrapAsOutBoundMsg turns the payload into the outgoing text, and create(cmd) supplies the
     * protocol that this text is set on.
     */
    private InkeProtocol createRequestProtocol(UInt16 cmd, JSONObject data) {
        String text = mConnManager.wrapAsOutBoundMsg(data);
        InkeProtocol protocol = mConnManager.create(cmd);
        protocol.text = text;
        return protocol;
    }

    /**
     * Looks for an error object under "b": a nonzero "err" is reported with "c" as the message, a
     * zero or missing "err" reports nothing, and a missing "b" object reports 1001.
     */
    private void setResultCallback(final JSONObject ret, final ConnCallback callback) {

        JSONObject err = ret.optJSONObject("b");
        if (err != null) {
            int errCode = err.optInt("err"); // 0表示成功 或 无err对象(兼容)
            if (errCode != 0) {
                callback.onResponse(errCode, err.optString("c"), ret);
            }
        } else {
            callback.onResponse(1001, "发送失败", ret);
        }
    }

    @Deprecated
    private Cancellable sendWithRetry(final Msg msg) {

        // Retrying needs a timeout, a positive interval and a positive limit; if any check fails,
        // it throws before anything is sent.
        ConnUtils.checkState(msg.timeoutInSec > 0);
        ConnUtils.checkArgument(msg.minRetryIntervalInSec > 0);
        ConnUtils.checkArgument(msg.maxRetryTimes > 0);

        final AtomicInteger failCount = new AtomicInteger(0);
        final List<Cancellable> cancellables = new ArrayList<>();
        
        final ConnCallback originCallback = msg.callback;
        // Replaces msg.callback, so every send of this msg, including resends through
        // sendWithoutRetry, reports through this wrapper.
        msg.callback = (code, msgText, resultData) -> {

            if (code == 0) {
                originCallback.onResponse(code, msgText, resultData);
                return;
            }

            // With maxRetryTimes = 2, the first two failures (counts 0 and 1) each schedule a
            // resend, and the third failure (count 2) goes to the original callback, so at most
            // three sends are made.
            int curFailCount = failCount.getAndIncrement();

            if (curFailCount >= msg.maxRetryTimes) {
                originCallback.onResponse(code, msgText, resultData);
                return;
            }

            // retry
            ScheduledFuture<?> future = config.executorService().schedule(() -> {
                Cancellable cancellable = sendWithoutRetry(msg);
                updateCancellable(cancellables, cancellable);
            }, msg.minRetryIntervalInSec, TimeUnit.SECONDS);
            // The scheduled resend is tracked as well, so cancel() can stop it before it fires.
            updateCancellable(cancellables, Cancellable.of(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }));
        };

        Cancellable initial = sendWithoutRetry(msg);
        updateCancellable(cancellables, initial);

        // cancel() walks every collected Cancellable under the SendEx lock, the same lock that
        // updateCancellable takes, so the list cannot change while it is being walked.
        return new Cancellable() {
            @Override
            public void cancel() {
                super.cancel();
                synchronized (SendEx.this) {
                    for (Cancellable cancellable : cancellables) {
                        if (!cancellable.isCanceled()) {
                            cancellable.cancel();
                        }
                    }
                }
            }
        };
    }

    /**
     * Shares the instance lock with the cancel loop, so appends from the scheduler thread do not
     * overlap with iteration.
     */
    private void updateCancellable(List<Cancellable> cancellables, Cancellable cancellable) {
        synchronized (SendEx.this) {
            cancellables.add(cancellable);
        }
    }
}
