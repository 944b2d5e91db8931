/*
 * Manages one client socket connection built on Netty: createConnect builds a Bootstrap on this
 * object's single-thread event loop and hands it to a ConnectStrategy, which creates the channel
 * and reports back through onConnectStart, onConnectSuccess, onConnectCanceled and
 * onConnectFailed. Each new channel gets a fresh pipeline from preparePipeline, ending in a
 * watcher that turns Netty events into calls on every registered ConnStateObserver. A failed
 * connect goes to the ReconnectStrategy through reconnect. The isShutdown flag is guarded by this
 * object's monitor, and once it is set the connect, reconnect and most event paths return early.
 * The handlers of every channel share the single Unique instance.
 */
package com.wellara.luban.comm.conn.conn;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.ConnStateObserver2;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.codec.Decoder;
import com.wellara.luban.comm.conn.core.codec.DecryptBody;
import com.wellara.luban.comm.conn.core.codec.Encoder;
import com.wellara.luban.comm.conn.core.codec.EncryptBody;
import com.wellara.luban.comm.conn.core.codec.UnzipBody;
import com.wellara.luban.comm.conn.core.connect.ConnectCancelResult;
import com.wellara.luban.comm.conn.core.connect.ConnectFailResult;
import com.wellara.luban.comm.conn.core.connect.ConnectStrategy;
import com.wellara.luban.comm.conn.core.connect.SimpleConnectStrategy;
import com.wellara.luban.comm.conn.core.constant.Version;
import com.wellara.luban.comm.conn.core.handler.KeepChannelActive;
import com.wellara.luban.comm.conn.core.handler.qosmsg.QosMsgHandler;
import com.wellara.luban.comm.conn.core.handler.uniq.Unique;
import com.wellara.luban.comm.conn.core.handler.uniq.UniqueInboundHandler;
import com.wellara.luban.comm.conn.core.handler.uniq.UniqueOutboundHandler;
import com.wellara.luban.comm.conn.core.reconnect.BackoffReconnect;
import com.wellara.luban.comm.conn.core.reconnect.ReconnectStrategy;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.facade.config.GidCacheManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 一个 连接
 */
public class Connection {

    private static final String                  TAG         = "Connection";
    private              IEncrypt                mEncrypt;
    /**
     * One instance shared by the inbound and outbound unique handlers of every channel this object
     * builds, so its state outlives any single channel.
     */
    private final        Unique                  unique      = new Unique(2000);
    /**
     * Starts empty, which isGidValid treats as matching any message gid until setGid or
     * createConnect(uid, ...) fills it.
     */
    private volatile     String                  gid         = "";
    /**
     * Read and written only while holding this object's monitor: isShutdown() is synchronized, and
     * shutdown and onShutdown lock on this.
     */
    private              boolean                 isShutdown  = false;
    // 事件循环
    private final        EventLoopGroup          eventLoop   = new NioEventLoopGroup(1);
    // 连接状态
    private volatile     int                     mConnectionStatus;
    // 连接状态监听器
    private final        List<ConnStateObserver> mObservers  = new CopyOnWriteArrayList<>();
    /**
     * Null means every decoded message goes straight to the observers; when set, it can take a
     * message so that observers never see it.
     */
    private              QosMsgHandler           mQosMsgHandler;
    // 每个 连接，对外表现的协议版本都是一样的
    protected final      UInt16                  protocolVersion
                                                             = Version.CURRENT_VERSION;
    /**
     * Taken once in the constructor; it supplies the connect timeout, the dead-link read timeout,
     * the decoder's strict mode and the address rotation in getNextConnectAddr.
     */
    protected final      ConnectionConfiguration config;
    // 已连接的 地址
    private volatile     ConnSocketAddress       connectedAddr;

    protected volatile ConnectStrategy   connectStrategy;
    protected volatile ReconnectStrategy reconnectStrategy;

    /**
     * KeepChannelActive is registered first, so it is the first observer in the list. The connect
     * strategy is assigned before setReconnectStrategy, because that call passes this object to
     * the strategy's init.
     */
    public Connection() {
        config = ConfigurationManager.getConfig();

        // 连接策略
        connectStrategy = new SimpleConnectStrategy();

        // 注册 连接状态观察
        registerConnStateObserver(new KeepChannelActive(this, config));

        // 重连策略
        setReconnectStrategy(new BackoffReconnect(config, 400, 1.5F, 2000));
    }

    public Unique getUnique() {
        return unique;
    }

    /**
     * Sets gid from localGid and the cache for uid. An empty or null localGid is stored as is and
     * the cache is left alone. Otherwise a cached gid wins: with "a" cached for uid 7 and localGid
     * "b", gid becomes "a". Only when nothing is cached does localGid become gid and get cached
     * for uid.
     */
    public void setGid(String localGid, long uid) {
        if (TextUtils.isEmpty(localGid)) {
            gid = localGid;
            return;
        }
        String cachedGid = GidCacheManager.getGid(uid);
        if (!TextUtils.isEmpty(cachedGid)) {
            // 有缓存的情况下使用之前的gid
            gid = cachedGid;
            return;
        }
        // 使用当前连接的gid，并为将缓存作为下次同一用户的gid。
        gid = localGid;
        GidCacheManager.updateGid(uid, localGid);
    }

    public String getGid() {
        return gid;
    }

    /**
     * 消息中的 gid 为空、当前 gid 为空或两者相同时视为有效
     */
    public boolean isGidValid(JSONObject object) {
        // optString returns "" for a missing key, so a message without a gid always passes. With
        // msg "x" and current "y" the result is false.
        String msgGid = object.optString("gid");
        String currentGid = getGid();
        return TextUtils.isEmpty(msgGid) || TextUtils.isEmpty(currentGid) || TextUtils.equals(msgGid, currentGid);
    }

    public void setConnectStrategy(ConnectStrategy connectStrategy) {
        this.connectStrategy = connectStrategy;
    }

    /**
     * init runs on every call, so a strategy set later is also bound to this connection.
     */
    public void setReconnectStrategy(ReconnectStrategy reconnectStrategy) {
        this.reconnectStrategy = reconnectStrategy;
        this.reconnectStrategy.init(this);
    }

    public ConnSocketAddress getNextConnectAddr() {
        return config.getNextIp();
    }

    public ConnSocketAddress getConnectedAddr() {
        return connectedAddr;
    }

    /**
     * 当前 连接是否处于连接状态
     */
    public boolean isChannelActive() {
        // Only checks whether the strategy holds a channel; it does not ask the channel itself
        // whether it is open.
        return connectStrategy.getActiveChannel() != null;
    }

    /**
     * 该 Connection 对象是否已废弃
     */
    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    /**
     * 废弃 该 连接对象
     */
    public void shutdown() {
        // Setting the flag and cancelling under the lock means a createConnect or reconnect that
        // checks isShutdown() afterwards returns early.
        synchronized (this) {
            isShutdown = true;
            connectStrategy.cancelConnect();
        }
        // Runs outside the lock. Observers are told before the event loop stops, and the loop is
        // not restarted, so this object cannot connect again.
        onShutdown();
        // The discarded connection's own event loop ends with it.
        eventLoop .shutdownGracefully();
    }

    /**
     * 连接 状态获取
     */
    public int getConnectStatus() {
        return mConnectionStatus;
    }

    /**
     * 连接 状态 设置
     */
    public void setConnectionStatus(int connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    /**
     * 设置协议加解密组件
     */
    public void setEncrypt(IEncrypt encrypt) {
        mEncrypt = encrypt;
    }

    public final void reconnect(String message) {
        // Both checks come before cancelConnect, so a connect already in progress is never
        // cancelled by a new reconnect request.
        if (isShutdown()) {
            return;
        }
        if (isConnecting()) {
            return;
        }
        ConnLog.d(TAG, "reconnect, reason: " + message);
        connectStrategy.cancelConnect();
        reconnectStrategy.reconnect(message);
    }

    public boolean isConnecting() {
        return connectStrategy.isConnecting();
    }

    /**
     * Qos 消息处理
     */
    public void setQosMsgHandler(QosMsgHandler qosMsgHandler) {
        mQosMsgHandler = qosMsgHandler;
    }

    /**
     * Guards run in order: shutdown, then an existing channel or a connect in progress.
     * initChannel builds a new pipeline for each channel the strategy opens, so handlers are never
     * reused across channels.
     */
    public void createConnect(String logParam) {
        // 已废弃的
        if (isShutdown()) {
            ConnLog.w(TAG, "has shutdown, should not connect");
            return;
        }
        // 连接已建立 || 正在建立中的
        if (isChannelActive() || isConnecting()) {
            ConnLog.w(TAG, getClass().getSimpleName() + " channel Active or isConnecting, no need to build new connection");
            return;
        }
        ConnLog.i(TAG, "connect, reason: " + logParam);
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(eventLoop );
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeoutInMills());
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                preparePipeline(pipeline);
            }
        });

        connectStrategy.connect(bootstrap, this);
    }

    /**
     * Runs the same shutdown and activity guards, then rejects uid 0. gid is replaced by the
     * cached gid for uid, which may be empty, without the localGid step that setGid performs;
     * createConnect then repeats its own guards.
     */
    public void createConnect(long uid, String logParam) {
        if (isShutdown()) {
            ConnLog.w(TAG, "has shutdown, should not connect");
            return;
        }
        if (isChannelActive() || isConnecting()) {
            ConnLog.w(TAG, getClass().getSimpleName() + " channel Active or isConnecting, no need to build new connection");
            return;
        }
        if (uid == 0) {
            // 无效 uid，记录错误后直接返回
            ConnLog.e(TAG, "uid == 0", null);
            return;
        }
        gid = GidCacheManager.getGid(uid);
        createConnect(logParam);
    }

    /**
     * Netty passes inbound events through handlers in the order they were added and outbound
     * events in reverse order. So received bytes reach Decoder, then the body handlers from
     * assembleInboundPipeline, then the state watcher. A write passes through the outbound
     * handlers from assembleOutboundPipeline before Encoder and the write timeout.
     */
    protected final void preparePipeline(ChannelPipeline pipeline) {
        // 写操作 15 秒内未完成则触发写超时
        pipeline.addLast("inke-write-timeout", new WriteTimeoutHandler(15, TimeUnit.SECONDS));
        pipeline.addLast("inke-Encoder", new Encoder());
        assembleOutboundPipeline(pipeline);
        pipeline.addLast("inke-Decoder", new Decoder(config.isStrictMode()));
        assembleInboundPipeline(pipeline);
        pipeline.addLast("inke-watch-conn-state", watchChannelState());
        // 太久没有收到数据,则认为链路已死, 触发读超时.
        pipeline.addLast("inke-read-timeout", new ReadTimeoutHandler(config.getDeadLinkTimeInSec(), TimeUnit.SECONDS));
    }

    /**
     * Subclasses may override this. mEncrypt::encrypt is evaluated when each channel is
     * initialised, so setEncrypt must come before a connect: a null mEncrypt throws
     * NullPointerException at that point.
     */
    protected void assembleOutboundPipeline(ChannelPipeline pipeline) {
        pipeline.addLast("reliable-support", new UniqueOutboundHandler(getUnique()));
        pipeline.addLast("inke-encrypt", new EncryptBody(this, mEncrypt::encrypt));
    }

    /**
     * The same rule applies to mEncrypt::decrypt. The unique handler sits after decryption and
     * shares the Unique instance with the outbound side.
     */
    protected void assembleInboundPipeline(ChannelPipeline pipeline) {
        pipeline.addLast("inke-decode-body", new UnzipBody(this));
        pipeline.addLast("inke-decrypt", new DecryptBody(this, mEncrypt::decrypt));
        pipeline.addLast("unique-msg", new UniqueInboundHandler(getUnique()));
    }

    public List<ConnStateObserver> getConnStateObservers() {
        // Returns the live list, not a copy. CopyOnWriteArrayList lets callers iterate a snapshot
        // while observers are added or removed.
        return mObservers;
    }

    public void registerConnStateObserver(ConnStateObserver connStateObserver) {
        mObservers.add(connStateObserver);
    }

    public void unregisterConnStateObserver(ConnStateObserver connStateObserver) {
        mObservers.remove(connStateObserver);
    }

    /**
     * Expects the flag to be set already, as shutdown does. Observers get onShutdown once, then
     * the list is cleared, so later events reach no one.
     */
    protected void onShutdown() {
        synchronized (this) {
            ConnUtils.checkState(isShutdown);
        }
        ConnUtils.foreach(mObservers, ConnStateObserver::onShutdown);
        mObservers.clear();
    }

    public void onConnectStart() {
        // 1: 连接中
        setConnectionStatus(1);
        ConnUtils.foreach(mObservers, ConnStateObserver::onConnectStart);
    }

    /**
     * 连接成功
     */
    public void onConnectSuccess(ConnSocketAddress addr, long cost, List<ConnectFailResult> failedAddress) {
        // 成功连接地址
        connectedAddr = addr;
        // 更新连接状态, 2: 已连接
        setConnectionStatus(2);
        ConnUtils.foreach(mObservers, observer -> {
            if (observer instanceof ConnStateObserver2) {
                ConnStateObserver2 observer2 = (ConnStateObserver2) observer;
                observer2.onConnectSuccess(addr, cost, failedAddress);
            } else {
                observer.onConnectSuccess(addr, cost);
            }
        });
    }

    public void onConnectCanceled(ConnectCancelResult cancelInfo, List<ConnectCancelResult> canceled) {
        ConnUtils.foreach(mObservers, observer -> {
            if (observer instanceof ConnStateObserver2) {
                ConnStateObserver2 observer2 = (ConnStateObserver2) observer;
                observer2.onConnectCanceled(cancelInfo, canceled);
            } else {
                observer.onConnectCanceled(cancelInfo.address, cancelInfo.cost);
            }
        });
    }

    /**
     * 连接失败， 开始重连
     */
    public void onConnectFailed(ConnectFailResult failResult, List<ConnectFailResult> failedAddress) {
        ConnUtils.foreach(mObservers, observer -> {
            if (observer instanceof ConnStateObserver2) {
                ConnStateObserver2 observer2 = (ConnStateObserver2) observer;
                observer2.onConnectFailed(failResult, failedAddress);
            } else {
                observer.onConnectFailed(failResult.cause, failResult.cost);
            }
        });
        reconnect("connect failed");
    }

    protected void onChannelActive(ChannelHandlerContext ctx) {
        if (isShutdown()) {
            return;
        }
        // safe catches an exception thrown by one observer, so the following observers are still
        // called.
        ConnUtils.foreach(mObservers, observer -> safe(observer::onChannelActive));
    }

    protected void onChannelInActive() {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> safe(observer::onChannelInActive));
    }

    /**
     * Not wrapped in safe, because safe itself calls this method; an observer that throws here
     * propagates to the caller instead of looping back.
     */
    protected void onExceptionCaught(Throwable cause) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> observer.onExceptionCaught(cause));
    }

    /**
     * Lets code outside the pipeline send an event down the same observer path as Netty user
     * events.
     */
    public void fireUserEvent(Object evt) {
        onUserEvent(evt);
    }

    protected void onUserEvent(Object evt) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> safe(() -> observer.onUserEvent(evt)));
    }

    /**
     * 收到数据回调
     */
    public void onChannelRead(final InkeProtocol protocol) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> safe(() -> observer.onChannelRead(protocol)));
    }

    /**
     * Catches Exception but not Error, logs it, and sends it to every observer's
     * onExceptionCaught.
     */
    private void safe(Runnable runPart) {
        try {
            runPart.run();
        } catch (Exception e) {
            ConnLog.e(TAG, "exception caught", e);
            onExceptionCaught(e);
        }
    }

    /**
     * Each override calls super first, which passes the event on to the next handler, and then
     * notifies observers. SimpleChannelInboundHandler only hands InkeProtocol messages to
     * channelRead0 and passes other types along.
     */
    private ChannelInboundHandlerAdapter watchChannelState() {
        class WatchChannel extends SimpleChannelInboundHandler<InkeProtocol> {
            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                super.channelActive(ctx);
                onChannelActive(ctx);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                onChannelInActive();
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                super.userEventTriggered(ctx, evt);
                onUserEvent(evt);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                super.exceptionCaught(ctx, cause);
                onExceptionCaught(cause);
            }

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol protocol) {
                // Read once into a local, so the null check and the call use the same handler even
                // if setQosMsgHandler runs at the same time.
                QosMsgHandler qosMsgHandler = mQosMsgHandler;
                if (qosMsgHandler == null) {
                    onChannelRead(protocol);
                } else {
                    // 是否为 Qos消息
                    if (!qosMsgHandler.handleQosMsg(protocol)) {
                        onChannelRead(protocol);
                    }
                }
                // 继续往下传递
                ctx.fireChannelRead(protocol);
            }
        }
        return new WatchChannel();
    }

    public UInt16 getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns null on every path, so callers learn the outcome only through callback. No channel
     * or a non-writable channel gives code 1004 at once. A failed write or a thrown exception
     * gives -1, and a cancelled write gives no callback at all.
     */
    public Future<Void> send(InkeProtocol request, Callback callback) {
        Channel ch = connectStrategy.getActiveChannel();

        if (ch == null) {
            callback.onFail(1004, new InkeConnException("connect is not alive - activeChannel is null"), null);
            return null;
        }
        // Netty reports a channel as not writable when its pending outbound bytes exceed the high
        // water mark.
        if (!ch.isWritable()) {
            // back pressure 被触发,不可写
            callback.onFail(1004, new InkeConnException("connection is not isWritable"), null);
            return null;
        }

        try {
            // The listener runs when the write finishes, usually on the channel's event loop
            // thread rather than the caller's.
            return ch.writeAndFlush(request).addListener(cb -> {
                if (cb.isCancelled()) {
                    // 任务取消的情况
                    return;
                }
                if (cb.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onFail(-1, cb.cause(), null);
                }
            });
        } catch (Exception e) {
            ConnLog.e(TAG, "send fail exception:", e);
            callback.onFail(-1, e, null);
        }
        return null;
    }

    /**
     * Skipped after shutdown; each observer is wrapped in safe so one failure does not stop the
     * rest.
     */
    public void onLoginSuccess(long uid) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> safe(() -> observer.onLoginSuccess(uid)));
    }

    public void onLogout() {
        if (isShutdown()) {
            return;
        }
        ConnUtils.foreach(mObservers, observer -> safe(observer::onLogoutSuccess));
    }
}
