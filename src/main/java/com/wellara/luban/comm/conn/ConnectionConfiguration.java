/*
 * Holds the settings a connection is built from, as public fields that callers assign directly.
 * Defaults are 5000 ms for the connect, handshake, login and subscribe timeouts, a 10 s heartbeat,
 * 200 s dead-link time, a 600 s QoS cache timeout and a 5 s QoS ack interval. Getters for
 * providers and callbacks (ipProvider, signValidateRequest, rsaManager, atomInfoProvider) go
 * through ConnUtils.checkState with a message before using the value. The plain value getters
 * return fields as they are, null included.
 */
package com.wellara.luban.comm.conn;

import com.wellara.luban.comm.conn.conn.ConnFactory;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.crypto.RsaManager;
import com.wellara.luban.comm.conn.core.handler.validate.ValidateIdRequest;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import xin.banana.base.Function;
import xin.banana.base.Supplier;

public class ConnectionConfiguration {

    public Supplier<ConnSocketAddress> ipProvider;
    public ConnFactory connFactory;
    public ScheduledExecutorService executorService;//线程池
    public RsaManager rsaManager;

    /**
     * Created with each instance, so every configuration starts its own single-thread scheduler;
     * executorService() hands it out only while executorService is null.
     */
    private final ScheduledExecutorService defaultScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    private static final int DEFAULT_HEARTBEAT_PERIOD = 10;

    public boolean isStrictMode = false;
    public int heartbeatPeriodInSec = DEFAULT_HEARTBEAT_PERIOD;
    /**
     * DEFAULT_CONNECT_TIMEOUT is a compile-time constant, so reading it here before its
     * declaration below is legal Java and yields 5000.
     */
    public int uaConnectTimeoutInMills = DEFAULT_CONNECT_TIMEOUT;
    public int handshakeTimeoutInMills = DEFAULT_CONNECT_TIMEOUT;
    private static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000;// 5秒
    private static final int DEFAULT_DEAD_LINK_TIME = 200; // 200s
    public int loginTimeoutInMills = DEFAULT_CONNECT_TIMEOUT;
    public int subscribeTimeoutInMills = DEFAULT_CONNECT_TIMEOUT;
    public long qosMsgCacheTimeoutInSecond = DEFAULT_QOS_MSG_CACHE_TIMEOUT;

    public long qosMsgAckIntervalInSecond = DEFAULT_QOS_MSG_ACK_INTERVAL;
    public int deadLinkTimeInSec = DEFAULT_DEAD_LINK_TIME; // 多少秒未接收到长连消息视连接断开
    /**
     * Stays null unless assigned, and getConnStateObservers returns it as is.
     */
    public List<ConnStateObserver> connStateObservers = null;
    public ConnLog logDelegate;
    public Function<ValidateIdRequest, String> signValidateRequest;

    public Supplier<JSONObject> atomInfoProvider;
    public UInt32 apkSession;

    public static final int DEFAULT_QOS_MSG_CACHE_TIMEOUT = 10 * 60; // 10min=600s
    public static final int DEFAULT_QOS_MSG_ACK_INTERVAL = 5; // 5s

    public ConnFactory getConnFactory() {
        return connFactory;
    }

    public List<ConnStateObserver> getConnStateObservers() {
        return connStateObservers;
    }

    public ConnLog getLogDelegate() {
        return logDelegate;
    }

    /**
     * Each call asks ipProvider afresh, so the provider alone decides which address comes next.
     */
    public ConnSocketAddress getNextIp() {
        ConnUtils.checkState(ipProvider != null, "没有配置ip");
        return ipProvider.get();
    }

    public int getConnectTimeoutInMills() {
        return uaConnectTimeoutInMills;
    }

    public int getDeadLinkTimeInSec() {
        return deadLinkTimeInSec;
    }

    public String signValidateRequest(ValidateIdRequest data) {
        ConnUtils.checkState(signValidateRequest != null, "没有配置身份校验sign");
        return signValidateRequest.apply(data);
    }

    /**
     * Picks the caller-assigned executor when present and otherwise the per-instance default, so
     * this never returns null.
     */
    public ScheduledExecutorService executorService() {
        return executorService == null ? defaultScheduledExecutor : executorService;
    }

    public RsaManager getRsaManager() {
        ConnUtils.checkState(rsaManager != null, "rsaManager == null");
        return rsaManager;
    }

    public int getHandshakeTimeoutInMills() {
        return handshakeTimeoutInMills;
    }

    public boolean isStrictMode() {
        return isStrictMode;
    }

    public int getLoginTimeoutInMills() {
        return loginTimeoutInMills;
    }

    public int getSubscribeTimeoutInMills() {
        return subscribeTimeoutInMills;
    }

    public JSONObject getAtomInfo() {
        ConnUtils.checkState(atomInfoProvider != null, "没有配置原子信息");
        return atomInfoProvider.get();
    }

    /**
     * May return null, since apkSession has no default and no check.
     */
    public UInt32 getApkSession() {
        return apkSession;
    }
}
