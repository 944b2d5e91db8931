/*
 * Singleton whose init attaches one PushHandler to LuBanComm's connection observers, wired to the
 * client's launcher and to a TrackCa listener.
 */
package com.wellara.luban_comm;

import com.wellara.luban.comm.adapter.track.TrackCa;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.push.PushHandler;
import com.wellara.luban.comm.facade.InKeConnClient;

/**
 * 映客推送: turns on the long-connection push; its ack states are tracked by TrackCa.
 */
public class InkePushManager {
    private static final InkePushManager INSTANCE = new InkePushManager();

    private InkePushManager() {
    }

    public static InkePushManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        LuBanComm comm = LuBanComm.getInstance();
        InKeConnClient client = comm.getClient();
        // client::getLauncher defers the lookup, so PushHandler gets the launcher current at each
        // use, not the one at init.
        comm.registerConnStateObserver(new PushHandler(client::getLauncher, new TrackCa(client.getContext(), comm)));
    }
}
