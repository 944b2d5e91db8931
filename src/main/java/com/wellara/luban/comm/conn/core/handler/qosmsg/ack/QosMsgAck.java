package com.wellara.luban.comm.conn.core.handler.qosmsg.ack;

import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;

/**
 * Qos的消息处理
 */
interface QosMsgAck {

    /**
     * qos-ack, 由1/2的实现者决定应该做什么ack
     *
     * @param qosMsgProtocol qos消息
     */
    void ack(QosMsgProtocol qosMsgProtocol);

    /**
     * 清空记录，相当于重置
     */
    void clear();
}
