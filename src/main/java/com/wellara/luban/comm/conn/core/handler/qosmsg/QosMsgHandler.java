/*
 * Entry point for server pushes that may carry QoS. handleQosMsg parses the push, hands level 1
 * and level 2 messages to the shared publisher and then to the matching ack batcher, and reports
 * whether it took the message. A connection state observer empties both batchers' pending seqs on
 * shutdown and at each connect start, so seqs from an old link are not acknowledged on a new one.
 */
package com.wellara.luban.comm.conn.core.handler.qosmsg;

import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.handler.qosmsg.ack.Qos1MsgAck;
import com.wellara.luban.comm.conn.core.handler.qosmsg.ack.Qos2MsgAck;
import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.core.handler.qosmsg.publish.QosMsgPublish;

public class QosMsgHandler {

    private final QosMsgPublish mQosMsgPublisher;
    private final Qos1MsgAck mQos1Ack;
    private final Qos2MsgAck mQos2Ack;

    public QosMsgHandler(ConnManager connManager) {
        this.mQosMsgPublisher = new QosMsgPublish(connManager);
        this.mQos1Ack = new Qos1MsgAck(connManager);
        this.mQos2Ack = new Qos2MsgAck(connManager);
        Connection connection = connManager.getConnection();
        // Without a connection no observer is registered, and the pending seqs are emptied only
        // when they are sent.
        if (connection != null) {
            connection.registerConnStateObserver(new ConnStateObserver() {
                @Override
                public void onShutdown() {
                    mQos1Ack.clear();
                    mQos2Ack.clear();
                }

                @Override
                public void onConnectStart() {
                    mQos1Ack.clear();
                    mQos2Ack.clear();
                }
            });
        }
    }

    /**
     * 收到消息，尝试进行Qos操作
     *
     * @param src 服务器push消息
     * @return 如果src是Qos消息，则返回true，否则返回false
     */
    public boolean handleQosMsg(InkeProtocol src) {
        if (src == null) {
            return false;
        }
        QosMsgProtocol msg = QosMsgProtocol.maybeFrom(src);
        if (msg == null) {
            // not a qos message
            return false;
        }

        final int qosLevel = msg.getQosLevel();

        // For both levels, publishing comes before acking, so a seq is queued for ack only after
        // its message has been handed on.
        if (qosLevel == QosMsgProtocol.QOS_LEVEL_2) {
            mQosMsgPublisher.publish(msg);
            // handle ack
            mQos2Ack.ack(msg);
            return true;
        }
        if (qosLevel == QosMsgProtocol.QOS_LEVEL_1) {
            mQosMsgPublisher.publish(msg);
            // handle ack
            mQos1Ack.ack(msg);
            return true;
        }

        // A message that parses as QoS but is neither level 1 nor level 2 is not published or
        // acked, and reports false.
        return false;
    }

    /**
     * 清空记录，相当于重置
     */
    public static void clearGlobalMsgPublishRecords() {
        QosMsgPublish.clearGlobalPublishRecords();
    }
}
