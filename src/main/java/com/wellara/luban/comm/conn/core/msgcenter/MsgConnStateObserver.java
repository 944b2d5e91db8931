/*
 * Routes incoming messages by event. Each observer is registered with a main and sub event and
 * wrapped in a MsgDispatcher. Every message body is offered to every dispatcher together with its
 * event name and ms array, and the matching itself is left to MsgDispatcher.dispatch. Messages
 * arrive through onChannelRead, are parsed on the configured executor and fanned out in
 * registration order.
 */
package com.wellara.luban.comm.conn.core.msgcenter;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息处理中心
 */
public class MsgConnStateObserver implements ConnStateObserver {
    private final List<MsgDispatcher> dispatcherList = new CopyOnWriteArrayList<>();
    private ExecutorService mExecutor;

    public MsgConnStateObserver() {
    }

    public void registerMsgObserver(String mainEvent, String subEvent, MsgObserver msgObserver) {
        // Registering the same observer under several event pairs adds one dispatcher for each
        // pair.
        dispatcherList.add(new MsgDispatcher(mainEvent, subEvent , msgObserver));
    }

    public void unregisterMsgObserver(MsgObserver msgObserver) {
        for (MsgDispatcher dispatcher : dispatcherList) {
            // Removes every dispatcher that wraps this observer, whatever events it was registered
            // for.
            if (dispatcher.msgObserver == msgObserver) {
                dispatcherList.remove(dispatcher);
            }
        }
    }

    @Override
    public void onChannelRead(InkeProtocol msg) {
        if (mExecutor == null) {
            mExecutor = ConfigurationManager.getConfig().executorService();
        }
        mExecutor.submit(() -> {
            publishNewMsg(msg);
        });
    }

    public final void publishNewMsg(InkeProtocol message) {
        ConnUtils.parseBusBufJson(message.text, this::dispatcherMsg);
    }

    private void dispatcherMsg(JSONObject jbody) {
        String ev = getEv(jbody);
        // Null when the body has no ms array, and dispatchers receive it as it is.
        JSONArray ms = jbody.optJSONArray("ms");

        for (MsgDispatcher dispatcher : dispatcherList) {
            dispatcher.dispatch(ev, ms, jbody);
        }
    }

    /**
     * Reads ev from the nested b object. It returns an empty string when b is missing, and
     * optString also gives an empty string when ev is absent.
     */
    private static String getEv(JSONObject jbody) {
        JSONObject bd = jbody.optJSONObject("b");
        if (bd == null) {
            return "";
        }

        return bd.optString("ev");
    }
}
