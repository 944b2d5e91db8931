/*
 * Applies the same batching to QoS-2 messages. ack records each link seq in this instance's queue,
 * a group-end message flushes the queue immediately, and a self-rescheduling task flushes the rest
 * at each configured interval. A flush sends the seqs as a JSON array under QOS_UA_CMD_ACK, with
 * qos-level 2 and the uid in the header.
 */
package com.wellara.luban.comm.conn.core.handler.qosmsg.ack;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.meelive.ingkee.logger.IKLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qos-2的消息处理
 */
public class Qos2MsgAck implements QosMsgAck {
    private static final String TAG = "Qos2MsgAck";

    /**
     * Unlike the QoS-1 batch, this queue belongs to the instance, so clear affects only this
     * handler's seqs.
     */
    private final ArrayList<Long> mAckQueue = new ArrayList<>();
    /**
     * Set only inside the synchronized block of scheduleAckTaskIfNeed and never reset, so each
     * instance starts at most one flush loop.
     */
    private boolean isScheduling = false;
    private final ConnManager mConnManager;

    public Qos2MsgAck(ConnManager connManager) {
        this.mConnManager = connManager;
    }

    @Override
    public void ack(QosMsgProtocol qosMsgProtocol) {
        if (qosMsgProtocol.getQosLevel() != QosMsgProtocol.QOS_LEVEL_2) {
            return;
        }
        // 如果是同组消息要求合并ack，则做好发包标记
        boolean reqGroupEnd = qosMsgProtocol.isGroupEnd();

        final long seq = qosMsgProtocol.getLinkSeq();
        // 记录这个seq
        appendPendingAck(seq);

        // 组合处理上一组rec-ack
        if (reqGroupEnd) {
            // The flush runs after the append, so the group-end seq itself is included in the
            // packet.
            reallyAck();
        }

        // 开启或者启动定时任务
        scheduleAckTaskIfNeed();
    }

    @Override
    public void clear() {
        synchronized (mAckQueue) {
            mAckQueue.clear();
        }
    }

    /**
     * ack
     */
    private void reallyAck() {
        final Long[] ackQueue = getAndClearPendingAck();
        if (ackQueue == null || ackQueue.length <= 0) {
            return;
        }

        // 否则需要发送ack
        UInt64 uid = mConnManager.getUid();
        JSONObject jsonBody = new JSONObject();
        JSONObject jsonHeader = new JSONObject();
        try {
            jsonHeader.put("qos-level", QosMsgProtocol.QOS_LEVEL_2);
            // long-uid falls back to 0 when the manager has no uid.
            jsonHeader.put("long-uid", uid == null ? 0L : uid.longValue());
            jsonBody.put("seq", new JSONArray(ackQueue));
            mConnManager.send(Cmd.QOS_UA_CMD_ACK, jsonBody, jsonHeader, new Callback() {
                @Override
                public void onFail(int code, Throwable throwable, JSONObject json) {
                    // Only logged: the seqs taken for this packet are not put back in the queue,
                    // so this class does not send them again.
                    ConnLog.d(TAG, "qos2 msg ack failed: cause=" + throwable);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    ConnLog.d(TAG, "qos2 msg ack success: " + Arrays.toString(ackQueue));
                }
            });
        } catch (JSONException e) {
            IKLog.e(TAG, "impossible: json put exp", e);
        }
    }

    private void appendPendingAck(long seq) {
        synchronized (mAckQueue) {
            this.mAckQueue.add(seq);
        }
    }

    private Long[] getAndClearPendingAck() {
        synchronized (mAckQueue) {
            if (mAckQueue.isEmpty()) {
                return null;
            }
            // Snapshot and clear share the lock used by appendPendingAck, so no seq is dropped or
            // sent twice between them.
            Long[] ackQueue = mAckQueue.toArray(new Long[0]);
            mAckQueue.clear();
            return ackQueue;
        }
    }

    /**
     * ack-2 schedule task has not start, start.
     */
    private void scheduleAckTaskIfNeed() {
        // Fast path without the lock; the synchronized recheck decides which caller starts the
        // loop.
        if (this.isScheduling) {
            return;
        }

        synchronized (this) {
            if (this.isScheduling) {
                return;
            }

            // start schedule
            this.isScheduling = true;
            scheduleAckTask();
        }
    }

    /**
     * 指定下一次ack任务
     */
    private void scheduleAckTask() {
        final ConnectionConfiguration config = ConfigurationManager.getConfig();
        long interval = config.qosMsgAckIntervalInSecond;
        // Each run flushes and then schedules the next run, re-reading the interval from
        // configuration. Nothing in this class cancels the loop, so it keeps running after clear.
        config.executorService().schedule(
                () -> {
                    // ack all
                    reallyAck();
                    // schedule next
                    scheduleAckTask();
                }, interval, TimeUnit.SECONDS
        );
    }
}
