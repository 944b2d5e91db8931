/*
 * Keeps a single process-wide instance that builds the InKeConnClient in init and then forwards
 * the LuBanCommManager calls to it. init must run before getConnectedAddr, refresh or
 * registerConnStateObserver, because each of these dereferences the client. TrackCa gets this
 * instance as its LuBanCommManager, so the tracking reads the connected address back through
 * getConnectedAddr. The push listener list is separate from the client and is handed out as the
 * live list, not as a copy.
 */
package com.wellara.luban.comm.api;

import android.content.Context;

import com.meelive.ingkee.atom.AtomManager;
import com.wellara.luban.comm.adapter.track.TrackCa;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.extend.log.ConnStatLog;
import com.wellara.luban.comm.facade.InKeConnClient;
import com.wellara.luban.comm.facade.config.ConnConfig;
import com.wellara.luban.comm.push.PushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 鲁班长链入口: owns the InKeConnClient, tracked by TrackCa and logged by ConnStatLog, and the
 * listeners that push messages reach.
 */
public class LuBanComm implements LuBanCommManager {

    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static final LuBanComm INSTANCE = new LuBanComm();
    /**
     * Iteration reads a snapshot, so adding or removing a listener while push messages are being
     * dispatched raises no ConcurrentModificationException.
     */
    private final List<PushListener> pushListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until init runs; volatile, so a client built on one thread is visible to callers on
     * other threads.
     */
    private volatile InKeConnClient client;

    private LuBanComm() {
    }

    public static LuBanComm getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the client; the atom parameters come from AtomManager.
     */
    public void init(Context context) {
        // The atom provider lambda reads AtomManager each time it is invoked, not once here, so
        // later changes to the atom model are seen.
        client = new InKeConnClient.Builder(context)
                .registerConnStateObserver(new TrackCa(context, this))
                .registerConnStateObserver(new ConnStatLog("LuBanConnStat"))
                .setAtomInfoProvider(() -> new JSONObject(AtomManager.getInstance().getAtomModel().toNewMap()))
                .build();
    }

    public InKeConnClient getClient() {
        return client;
    }

    /**
     * Observes the current connection and every one made after it (e.g. after a shutdown).
     */
    public void registerConnStateObserver(ConnStateObserver observer) {
        client.registerConnStateObserver(observer);
        // ConfigurationManager.getConfig() is null until configure, so this line needs configure
        // to have run. The observer is also kept in the config's list, which is how connections
        // made after this one get it.
        ConfigurationManager.getConfig().getConnStateObservers().add(observer);
    }

    public List<PushListener> getPushListeners() {
        return pushListeners;
    }

    @Override
    public ConnSocketAddress getConnectedAddr() {
        Connection connection = client.getConnection();
        // Null when the client has no connection at the moment.
        return connection == null ? null : connection.getConnectedAddr();
    }

    @Override
    public void refresh(ConnConfig config) {
        client.refresh(config);
    }
}
