/*
 * Batches the link seqs of received QoS-1 messages and sends them to the server in one
 * QOS_UA_CMD_ACK packet. ack records each seq, and a group-end message flushes the batch at once.
 * A repeating task, started by the first ack, flushes whatever has built up at each configured
 * interval. A flush takes and clears the batch under its lock, so each recorded seq goes into at
 * most one packet.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qos-1的消息处理
 */
public class Qos1MsgAck implements QosMsgAck {
    private static final String TAG = "Qos1PushAck";
    /**
     * Static, so every instance shares one batch: a flush or clear from any instance also covers
     * seqs recorded by the others.
     */
    private static final List<Long> mSeqRecords = new ArrayList<>();

    /**
     * Per instance; once set it stays true, because the scheduled task keeps rescheduling itself.
     */
    private volatile boolean isScheduling = false;

    private final ConnManager mConnManager;

    public Qos1MsgAck(ConnManager connManager) {
        this.mConnManager = connManager;
    }

    /**
     * 记录一个seq等待ack
     *
     * @param seq qos msg seq
     */
    private void recordPendingSeq(long seq) {
        synchronized (mSeqRecords) {
            mSeqRecords.add(seq);
        }
    }

    /**
     * 获取需要ack的消息数组记录
     */
    private Long[] getAndClearPendingAck() {
        Long[] seqArray = null;
        synchronized (mSeqRecords) {
            if (mSeqRecords.isEmpty()) {
                return null;
            }
            // Copying and clearing happen inside the same lock, so a seq recorded at the same
            // moment lands either in this snapshot or in the next one and is never lost between
            // them.
            seqArray = mSeqRecords.toArray(new Long[0]);
            mSeqRecords.clear();
        }
        if (seqArray == null || seqArray.length <= 0) {
            return null;
        }
        return seqArray;
    }

    @Override
    public void ack(QosMsgProtocol qosMsgProtocol) {
        if (qosMsgProtocol.getQosLevel() != QosMsgProtocol.QOS_LEVEL_1) {
            return;
        }
        final long seq = qosMsgProtocol.getLinkSeq();

        // 如果是同组消息要求合并ack，则做好发包标记
        boolean reqGroup = qosMsgProtocol.isGroupEnd();

        // 记录这个seq
        recordPendingSeq(seq);

        // 组合处理上一组rec-ack
        if (reqGroup) {
            // Example: seqs 5 and 6 arrive without the group-end flag and wait in the batch; seq 7
            // with the flag then sends [5, 6, 7] immediately.
            reallyAck();
        }

        // 开启或者启动定时任务
        scheduleAckTaskIfNeed();
    }

    @Override
    public void clear() {
        synchronized (mSeqRecords) {
            mSeqRecords.clear();
        }
    }

    /**
     * 真正发送ack
     */
    private void reallyAck() {
        final Long[] seqRecords = getAndClearPendingAck();
        if (seqRecords == null || seqRecords.length <= 0) {
            return;
        }
        // 否则需要发送ack
        UInt64 uid = mConnManager.getUid();
        JSONObject jsonBody = new JSONObject();
        JSONObject jsonHeader = new JSONObject();
        try {
            jsonHeader.put("qos-level", QosMsgProtocol.QOS_LEVEL_1);
            // A missing uid is sent as 0.
            jsonHeader.put("long-uid", uid == null ? 0L : uid.longValue());
            jsonBody.put("seq", new JSONArray(seqRecords));
            mConnManager.send(Cmd.QOS_UA_CMD_ACK, jsonBody, jsonHeader, new Callback() {
                @Override
                public void onFail(int code, Throwable throwable, JSONObject json) {
                    // Only logged: the seqs were already removed from the batch and are not
                    // recorded again.
                    ConnLog.d(TAG, "qos1 msg ack failed: cause=" + throwable);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    ConnLog.d(TAG, "qos1 msg ack success: seq array = "
                            + Arrays.toString(seqRecords));
                }
            });
        } catch (JSONException e) {
            // ignore. cannot reach
            ConnLog.e(TAG, "ack qos1 push failed (impossible)", e);
        }
    }

    /**
     * ack-1 schedule task has not start, start.
     */
    private void scheduleAckTaskIfNeed() {
        // The unlocked volatile read skips the lock on every ack after the first; the locked
        // recheck stops two first calls from both starting the task.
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
        // The interval is read from configuration on every run, so a changed value takes effect
        // from the next scheduling.
        long interval = config.qosMsgAckIntervalInSecond;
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
