/*
 * Forwards QoS messages to the current connection at most once per publish id, using a
 * process-wide record shared by every instance. publish builds an id from level, message id and
 * uid and drops the message if that id is already recorded. Otherwise it records the id and hands
 * the original raw message to Connection.onChannelRead.
 */
package com.wellara.luban.comm.conn.core.handler.qosmsg.publish;

import android.content.Context;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.utils.storage.keystore.AgedKeyStore;
import com.wellara.luban.comm.utils.unique.AgedKeyUnique;
import com.meelive.ingkee.logger.IKLog;

import java.util.concurrent.ScheduledExecutorService;

public class QosMsgPublish {
    private static final String TAG = "QosMsgPublish";

    private static final AgedKeyUnique mGlobalAgedKeyUnique;

    static {
        //全局共享的去重记录
        Context context = ConfigurationManager.getAppContext();
        ScheduledExecutorService executor = ConfigurationManager.getConfig().executorService();
        mGlobalAgedKeyUnique = new AgedKeyUnique(new AgedKeyStore(context, executor));
    }

    private final ConnManager mConnManager;

    public QosMsgPublish(ConnManager connManager) {
        this.mConnManager = connManager;
    }

    public void publish(QosMsgProtocol msg) {
        final String pid = getPublishId(msg);

        if (!enableToPublish(pid)) {
            IKLog.v(TAG, "发现重复消息: inner publish id=" + pid);
            return;
        }

        Connection connection = mConnManager.getConnection();
        if (connection == null) {
            IKLog.w(TAG, "消息无法发布, 未找到Connection: inner publish id=" + pid);
            return;
        }

        // The id is recorded only after a connection is found. A message dropped for lack of a
        // connection is therefore not marked, and a later copy can still be published.
        recordPublishId(pid);
        IKLog.d(TAG, "发布消息: inner publish id=" + pid + ", qos-msg="+msg);
        connection.onChannelRead(msg.getOriginalMsg());
    }

    private boolean enableToPublish(String pid) {
        return !hasPublished(pid);
    }

    private String getPublishId(QosMsgProtocol msg) {
        // For example, level 1, message id "m7" and uid 42 give "1-m7-42". The same message id
        // from a different uid counts as a different message.
        return msg.getQosLevel() + "-" + msg.getQosMsgId() + "-" + msg.getUid();
    }

    private synchronized static boolean hasPublished(String pid) {
        return mGlobalAgedKeyUnique.isDuplicated(pid);
    }

    private synchronized static void recordPublishId(String pid) {
        // The configured cache timeout is passed as the age of the record for this id.
        long aged = ConfigurationManager.getConfig().qosMsgCacheTimeoutInSecond;
        mGlobalAgedKeyUnique.record(pid, aged);
    }

    /**
     * Forgets every recorded id, so any message seen before can be published again.
     */
    public  synchronized static void clearGlobalPublishRecords() {
        mGlobalAgedKeyUnique.clear();
    }


}
