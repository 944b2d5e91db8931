/*
 * Receives raw messages from the connection, parses their body off the calling thread and hands
 * every parsed JSON object to each registered observer, with no filtering. onChannelRead queues
 * the work on the configured executor. publishNewMsg does the parsing and fan-out, and when called
 * directly it runs on the caller's thread.
 */
package com.wellara.luban.comm.conn.core.msgcenter;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 消息处理中心
 */
public class MessageCenter implements ConnStateObserver {
    /**
     * Copy-on-write, so observers can be added or removed while a dispatch is iterating. Each
     * dispatch sees the list as it was when it started.
     */
    private final List<MsgObserver> dispatcherList = new CopyOnWriteArrayList<>();
    private ExecutorService mExecutor;

    public MessageCenter() {
    }

    public void addMsgObserver(MsgObserver msgObserver) {
        dispatcherList.add(msgObserver);
    }

    public void removeMsgObserver(MsgObserver msgObserver) {
        for (MsgObserver dispatcher : dispatcherList) {
            // Compares by identity, so an observer added twice is removed in both places.
            if (dispatcher == msgObserver) {
                dispatcherList.remove(dispatcher);
            }
        }
    }

    @Override
    public void onChannelRead(InkeProtocol msg) {
        // The executor is fetched from config on the first message and reused afterwards.
        if (mExecutor == null) {
            mExecutor = ConfigurationManager.getConfig().executorService();
        }
        mExecutor.submit(() -> {
            publishNewMsg(msg);
        });
    }

    public final void publishNewMsg(InkeProtocol message) {
        // dispatcherMsg is the callback for the JSON that parseBusBufJson reads from the message
        // text.
        ConnUtils.parseBusBufJson(message.text, this::dispatcherMsg);
    }

    private void dispatcherMsg(JSONObject jbody) {
        for (MsgObserver dispatcher : dispatcherList) {
            dispatcher.onNewMsg(jbody);
        }
    }


}
