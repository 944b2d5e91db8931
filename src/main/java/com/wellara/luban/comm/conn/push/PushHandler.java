/*
 * Handles the two push commands that arrive on the long connection and ignores every other
 * command. For a PUSH, the arrival is reported first, then the ack send is started, then the
 * messages are dispatched, so dispatch does not wait for the ack's result. The ack's outcome
 * reaches the listener later, through the send callback. The ConnManager is taken from the
 * supplier at each use rather than once at construction. The uid is read once per push, so every
 * report for that push carries the same value.
 */
package com.wellara.luban.comm.conn.push;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.push.handler.passthrough.PassThroughHandler;
import com.wellara.luban.comm.push.log.PushLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xin.banana.base.Supplier;

/**
 * 长链推送: a PUSH carries one push message or an array of them in bus_buf, each with its
 * "taskid". The arrival is reported, the task ids are answered with PUSH_ACK_TO_SERVER
 * ({"taskids": [...]}) and the send result reported, and each message goes to PassThroughHandler
 * as channel type 6. The server's PUSH_SYNC_FROM_SERVER ({"taskids": [...]}) is reported too.
 */
public class PushHandler implements ConnStateObserver {
    private static final String TAG = "PushHandler";
    private static final int CHANNEL_TYPE = 6;
    /**
     * Read on each use rather than held, so the handler talks to whatever ConnManager the supplier
     * returns at that moment.
     */
    private final Supplier<ConnManager> connManager;
    private final OnPushAckStatusChangedListener listener;

    public PushHandler(Supplier<ConnManager> connManager, OnPushAckStatusChangedListener listener) {
        this.connManager = connManager;
        this.listener = listener;
    }

    @Override
    public void onChannelRead(InkeProtocol protocol) {
        if (Cmd.PUSH.equals(protocol.cmd)) {
            List<JSONObject> msgs = new ArrayList<>();
            // Collects everything parseBusBufJson delivers before acting on it, so the whole batch
            // is reported and acked together.
            ConnUtils.parseBusBufJson(protocol.text, msgs::add);
            onPush(msgs);
        } else if (Cmd.PUSH_SYNC_FROM_SERVER.equals(protocol.cmd)) {
            // A missing or non-array "taskids" gives an empty id list rather than an error,
            // because taskIds treats null as empty.
            ConnUtils.parseBusBufJson(protocol.text, json -> listener.onRevAckResult(uid(), taskIds(json.optJSONArray("taskids"))));
        }
    }

    private void onPush(List<JSONObject> msgs) {
        final long uid = uid();
        final List<String> msgIds = new ArrayList<>();
        for (JSONObject msg : msgs) {
            // A message with no "taskid" adds an empty string, so msgIds stays matched one-to-one
            // with msgs.
            msgIds.add(msg.optString("taskid"));
        }
        PushLog.i(TAG, "push arrived: " + msgIds);
        listener.onPushArrive(uid, msgIds);
        JSONObject ack = new JSONObject();
        try {
            // For example, ids a and b give {"taskids":["a","b"]}; put throws only for a null key
            // or a non-finite number, and neither can happen here.
            ack.put("taskids", new JSONArray(msgIds));
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
        connManager.get().send(Cmd.PUSH_ACK_TO_SERVER, ack, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject result) {
                PushLog.e(TAG, "push ack failed: " + code + ", " + cause);
                // The failure code and cause are passed through unchanged, while a success is
                // reported as code 0 with no cause.
                listener.onSendSynResult(uid, msgIds, code, cause);
            }

            @Override
            public void onSuccess(JSONObject result) {
                listener.onSendSynResult(uid, msgIds, 0, null);
            }
        });
        for (JSONObject msg : msgs) {
            // Each message is handed over as its JSON text with channel type 6, right after the
            // ack send is started and whatever its result.
            PassThroughHandler.handle(ConfigurationManager.getAppContext(), CHANNEL_TYPE, msg.toString());
        }
    }

    private long uid() {
        UInt64 uid = connManager.get().getUid();
        // A missing uid is reported as 0.
        return uid == null ? 0 : uid.rawValue;
    }

    private static List<String> taskIds(JSONArray array) {
        List<String> ids = new ArrayList<>();
        // The null check sits in the loop condition, so a null array ends the loop at once and
        // gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }
}
