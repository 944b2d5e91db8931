package com.wellara.luban.comm.conn.core.msgcenter;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a message to its observer when the event matches: an empty mainEvent takes every event. With an empty
 * subEvent the observer gets the whole body; otherwise it gets each entry of "ms" whose "tp" equals subEvent.
 */
public class MsgDispatcher {
    public final String mainEvent;
    public final String subEvent;
    public final MsgObserver msgObserver;

    public MsgDispatcher(String mainEvent, String subEvent, MsgObserver msgObserver) {
        this.mainEvent = mainEvent;
        this.subEvent = subEvent;
        this.msgObserver = msgObserver;
    }

    public void dispatch(String ev, JSONArray ms, JSONObject body) {
        if (!TextUtils.isEmpty(mainEvent) && !mainEvent.equals(ev)) {
            return;
        }
        if (TextUtils.isEmpty(subEvent)) {
            msgObserver.onNewMsg(body);
            return;
        }
        int len = ms == null ? 0 : ms.length();
        for (int i = 0; i < len; i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m != null && subEvent.equals(m.optString("tp"))) {
                msgObserver.onNewMsg(m);
            }
        }
    }
}
