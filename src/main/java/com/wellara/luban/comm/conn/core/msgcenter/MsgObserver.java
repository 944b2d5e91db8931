/*
 * Receives each message a matching MsgDispatcher hands over.
 */
package com.wellara.luban.comm.conn.core.msgcenter;

import org.json.JSONObject;

public interface MsgObserver {
    void onNewMsg(JSONObject msg);
}
