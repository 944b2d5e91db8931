package com.wellara.luban.comm.conn.push;

import java.util.List;

/**
 * Follows the push messages of the long connection; msgIds are the messages' task ids.
 */
public interface OnPushAckStatusChangedListener {
    /**
     * Push messages arrived from the server.
     */
    void onPushArrive(long uid, List<String> msgIds);

    /**
     * The result of answering them to the server; code 0 is success.
     */
    void onSendSynResult(long uid, List<String> msgIds, int code, Throwable cause);

    /**
     * The server's answer to that.
     */
    void onRevAckResult(long uid, List<String> msgIds);
}
