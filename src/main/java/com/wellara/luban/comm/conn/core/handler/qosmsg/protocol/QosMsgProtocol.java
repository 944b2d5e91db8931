/*
 * Wraps a raw InkeProtocol whose JSON header carries QoS fields. maybeFrom is the only way to
 * build one, and it returns null for any message without a valid QoS header, so callers can use
 * null to tell plain messages from QoS ones. The parsed level, message id, link sequence, flag and
 * long-uid are kept together with the original message, so that message can be forwarded unchanged
 * later.
 */
package com.wellara.luban.comm.conn.core.handler.qosmsg.protocol;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.InkeProtocol;

import org.json.JSONObject;

/**
 * 带qos头部的消息
 */
public class QosMsgProtocol {
    public static final int QOS_LEVEL_1 = 1,  QOS_LEVEL_2 = 2;
    private static final String KEY_QOS_LEVEL = "qos-level";
    private static final String KEY_QOS_MSG_ID = "qos-msgid";
    private static final String KEY_LINK_SEQ = "link-seq";
    private static final String KEY_QOS_FLAG = "qos-flag";

    private static final String KEY_LONG_UID = "long-uid";
    /**
     * 消息分组结束标记
     */
    private static final int QOS_GROUP_END_FLAG = 1;

    /**
     * 未设置qos-flag时的默认值
     */
    private static final int DEFAULT_QOS_FLAG = -1;

    /**
     * Default for a missing qos-level. It lies outside the accepted values 1 and 2, so the level
     * check in maybeFrom rejects it.
     */
    private static final int INVALIDED_QOS_LEVEL = -1;

    private int qosLevel;
    private String qosMsgId;
    private long linkSeq;
    /**
     * Stays at DEFAULT_QOS_FLAG (-1) when the header has no qos-flag, which makes isGroupEnd
     * return false.
     */
    private int qosFlag;
    //头部字段long-uid
    private long uid;

    private InkeProtocol originalMsg;

    /**
     * Private, so every instance comes from maybeFrom with the required fields already checked.
     */
    private QosMsgProtocol() {
    }

    /**
     * 分组消息的最后一条
     *
     * @return true是最后一条
     */
    public boolean isGroupEnd() {
        return qosFlag == QOS_GROUP_END_FLAG;
    }

    public int getQosLevel() {
        return qosLevel;
    }

    public long getUid() {
        return uid;
    }

    public String getQosMsgId() {
        return qosMsgId;
    }

    public long getLinkSeq() {
        return linkSeq;
    }

    public InkeProtocol getOriginalMsg() {
        return originalMsg;
    }

    public static QosMsgProtocol maybeFrom(InkeProtocol rawMsg) {
        // rawMsg must be non-null, because this read sits outside the try and a null message
        // throws instead of returning null.
        String jsonData = rawMsg.headerInJson;
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        // Any JSON parse error below falls through to the catch and yields null, the same result
        // as a header without QoS fields.
        try {
            JSONObject holder = new JSONObject(jsonData);
            int qosLevel = holder.optInt(KEY_QOS_LEVEL, INVALIDED_QOS_LEVEL);

            if (qosLevel != QOS_LEVEL_1 && qosLevel != QOS_LEVEL_2) {
                return null;
            }

            String qosMsgId = holder.optString(KEY_QOS_MSG_ID);

            if (TextUtils.isEmpty(qosMsgId)) {
                return null;
            }

            // link-seq only has to be present. It is read with optLong, so a value that cannot be
            // read as a number becomes 0.
            if (!holder.has(KEY_LINK_SEQ)) {
                return null;
            }

            QosMsgProtocol ret = new QosMsgProtocol();
            ret.linkSeq = holder.optLong(KEY_LINK_SEQ);
            ret.qosLevel = qosLevel;
            ret.qosMsgId = qosMsgId;
            ret.qosFlag = holder.optInt(KEY_QOS_FLAG, DEFAULT_QOS_FLAG);
            // long-uid is optional and reads as 0 when absent. It still forms part of the publish
            // id used for de-duplication.
            ret.uid = holder.optLong(KEY_LONG_UID);
            ret.originalMsg = rawMsg;

            return ret;
        } catch (Exception ignore) {

        }

        return null;
    }

    @Override
    public String toString() {
        return "QosMsgProtocol{" +
                "uid=" + uid +
                ", qosLevel=" + qosLevel +
                ", qosMsgId='" + qosMsgId + '\'' +
                ", linkSeq=" + linkSeq +
                ", qosFlag=" + qosFlag +
                '}';
    }
}
