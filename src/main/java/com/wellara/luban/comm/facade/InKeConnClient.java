/*
 * Wraps a long-connection SDK behind one facade object. The constructor merges Builder settings
 * with values from the static config managers into a ConnectionConfiguration and hands it to
 * ConfigurationManager. A ConnManager is then created lazily from that configuration and carries
 * connect, login, send and history sync. The client keeps a topic-to-Subscriber map and passes it
 * into every connect call. refresh pushes server-supplied addresses, session and timeouts into the
 * static managers. The expected order is build, then start, then subscribe or send once logged in;
 * shutdown drops the ConnManager so the next call builds a new one.
 */
package com.wellara.luban.comm.facade;

import android.content.Context;
import android.text.TextUtils;

import com.wellara.luban.comm.adapter.config.ConnConfigRefreshCallback;
import com.wellara.luban.comm.adapter.config.ConnConfigRefreshExecutor;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnFactory;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;
import com.wellara.luban.comm.conn.core.handler.qosmsg.QosMsgHandler;
import com.wellara.luban.comm.conn.core.handler.validate.ValidateIdRequest;
import com.wellara.luban.comm.conn.core.rsa.InKeRsaManager;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.extend.send.Msg;
import com.wellara.luban.comm.conn.extend.send.SendEx;
import com.wellara.luban.comm.conn.subscribe.Subscriber;
import com.wellara.luban.comm.conn.subscribe.httpback.HttpBackManager;
import com.wellara.luban.comm.facade.config.ConnConfig;
import com.wellara.luban.comm.facade.config.ConnTimeManager;
import com.wellara.luban.comm.facade.config.DefaultConnFactory;
import com.wellara.luban.comm.facade.config.GidCacheManager;
import com.wellara.luban.comm.facade.config.IpManager;
import com.wellara.luban.comm.facade.config.QosMsgConfigManager;
import com.wellara.luban.comm.facade.config.SessionCacheManager;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import xin.banana.base.Function;
import xin.banana.base.Supplier;

/**
 * 链接SDK的外观类
 */
public class InKeConnClient {

    private static final String TAG = "InKeConnClient";
    /**
     * Round-robin counter for ipProvider. incrementAndGet runs before the modulo, so with three
     * addresses the first picks are index 1, 2, 0, 1. The first connect therefore skips the first
     * address.
     */
    private final AtomicInteger mIndex = new AtomicInteger(0);

    /**
     * Keyed by topic string; holds at most one Subscriber per topic. The live map is handed to
     * every connect call and is emptied by reset and shutdown.
     */
    private final Map<String, Subscriber> mSubscribers = new ConcurrentHashMap<>();  //所有的订阅ID
    private ConnManager connLauncher;
    /**
     * Starts from the cached session in the constructor and is replaced on each refresh;
     * cleanCache does not reset this field.
     */
    private UInt32 mSession = null;
    /**
     * Built on the first accepted send and bound to the launcher that existed then. It is nulled
     * on reset and shutdown so a later send binds to the current launcher.
     */
    private SendEx sender;
    //application context
    private Context mContext;


    private InKeConnClient(Builder builder) {
        this.mContext = builder.context;
        // init runs with the context before configure at the end, so the ConfigurationManager
        // singleton is ready before the configuration is stored.
        ConfigurationManager.getInstance().init(mContext);

        ConnectionConfiguration configuration = new ConnectionConfiguration();
        configuration.connFactory = builder.connFactory;
        configuration.connStateObservers = builder.connStateObservers;
        configuration.rsaManager = new InKeRsaManager(this.mContext);// RSA管理器
        // ConnTimeManager values are in seconds and are converted to milliseconds here; a stored
        // 10 becomes 10000. These timeouts are read once per client construction.
        configuration.uaConnectTimeoutInMills = ConnTimeManager.ConnectTimeout.get() * 1000;// 连接超时
        configuration.heartbeatPeriodInSec = ConnTimeManager.HeartbeatInterval.get();// 心跳发送周期
        configuration.handshakeTimeoutInMills = ConnTimeManager.HandshakeTimeout.get() * 1000;// 握手超时
        configuration.loginTimeoutInMills = ConnTimeManager.LoginTimeout.get() * 1000; // 登录/认证超时
        configuration.subscribeTimeoutInMills = ConnTimeManager.SubscribeTimeout.get() * 1000;//订阅超时
        configuration.qosMsgCacheTimeoutInSecond = QosMsgConfigManager.getCacheTimeout();// Qos消息的缓存时间
        configuration.qosMsgAckIntervalInSecond = QosMsgConfigManager.getQosAckInterval();// Qos消息的ACK间隔
        configuration.deadLinkTimeInSec = 120; //假连接判定时间，单位s
        // Evaluated on each address pick, so addresses stored by a later refresh apply at the next
        // connect without rebuilding the client. It yields null when no address is cached.
        configuration.ipProvider = () -> {   // IP选择，采用轮询方式
            List<ConnSocketAddress> address = IpManager.address();
            if (null == address || address.size() < 1) {
                return null;
            } else {
                int index = mIndex.incrementAndGet();
                return address.get(index % address.size());
            }
        };
        configuration.atomInfoProvider = builder.atomInfoProvider;// Atom原子参数
        configuration.signValidateRequest = builder.signValidateRequest;
        configuration.logDelegate = builder.logDelegate;// 日志代理类，日志输出使用
        configuration.isStrictMode = builder.isStrictMode;// 严格模式
        // Reads the session persisted by an earlier refresh, so a new client starts with the last
        // known session.
        mSession = UInt32.of(SessionCacheManager.getSession());//长链session
        configuration.apkSession = mSession;
        // Runs last so that every field above is set before the configuration is published.
        ConfigurationManager.getInstance().configure(configuration);
    }

    /**
     * 将JSON数组包装为出站消息
     */
    public String wrapAsOutBoundMsg(JSONArray data) {
        return getLauncher().wrapAsOutBoundMsg(data);
    }

    /**
     * 判断gid串是否还有效
     *
     * @param set 多条gid集合
     */
    public boolean isGidValid(JSONObject set) {
        return getConnection().isGidValid(set);
    }

    /**
     * 获取uid
     */
    public UInt64 getUid() {
        return getLauncher().getUid();
    }

    /**
     * Protobuf对象创建
     */
    public InkeProtocol create(UInt16 cmd) {
        return getLauncher().create(cmd);
    }

    /**
     * 刷新长链配置
     */
    public synchronized void refresh(ConnConfig config) {
        // A null config is ignored and leaves all stored values untouched.
        if (config == null) {
            return;
        }
        //1、 更新ip
        List<ConnSocketAddress> allAddress = new ArrayList<>();
        List<ConnSocketAddressV4> ipv4 = config.host;
        if (ipv4 != null) {
            allAddress.addAll(ipv4);
        }
        List<ConnSocketAddressV6> ipv6 = config.hostV6;
        if (ipv6 != null) {
            allAddress.addAll(ipv6);
        }

        // The address list is replaced only when at least one IPv4 or IPv6 entry arrived. A config
        // without hosts keeps the previous addresses instead of emptying them.
        if (!allAddress.isEmpty()) {
            IpManager.updateUaRemoteHost(allAddress);
        }

        //2、更新link_session
        mSession = UInt32.of(config.link_session);
        ConfigurationManager.getConfig().apkSession = mSession;
        //3、更新http单通道备份链接
        HttpBackManager.update(config.single_backup_uri);

        //4、更新心跳等时间间隔
        ConnTimeManager.updateTimeout(
                config.heartbeat_interval,//心跳包间隔时间，单位s
                config.connect_timeout, //连接超时时间,单位s
                config.handshake_timeout,//握手超时时间,单位s
                config.login_timeout, //认证/登录超时时间,单位s
                config.subscribe_timeout,
                config.backup_connect_timeout,//http备份链接超时时间
                config.backup_read_timeout);

        //更新qos消息缓存时间
        QosMsgConfigManager.updateCacheTimeout(config.qos_msg_cache_timeout);

        //更新qos消息ack间隔
        QosMsgConfigManager.updateQosAckInterval(config.qos_msg_ack_interval);

        //更新session
        SessionCacheManager.updateSession(config.link_session);
    }

    /**
     * 清理长链相关缓存
     */
    public void cleanCache() {
        // Clears persisted state only. The in-memory mSession and any live connection keep their
        // current values.
        IpManager.cleanCache();//清理ip缓存
        HttpBackManager.cleanCache();//清理单通道备份链接缓存
        ConnTimeManager.cleanCache();//清理定时器相关缓存
        SessionCacheManager.cleanCache();//清理session缓存
        GidCacheManager.cleanCache();//清理Gid缓存
        QosMsgHandler.clearGlobalMsgPublishRecords();//清理全局消息发布记录
        ConnLog.i(TAG, "清理长链接缓存");
    }

    public UInt32 getApkSession() {
        return mSession;
    }

    // ------------------ Core Method ------------------

    public boolean isLogin() {
        // The launcher is always non-null after getLauncher, but its connection may not exist yet;
        // that case counts as not logged in.
        if (getConnection() == null) {//防止出现连接不初始化而调用的情况
            return false;
        }
        return getLauncher().isLogin();
    }

    /**
     * 管理连接
     */
    public ConnManager getLauncher() {
        // Created on first use from the factory and observers stored by the constructor. After
        // shutdown nulls it, the next call builds a fresh manager with an empty state.
        if (connLauncher == null) {
            connLauncher = new ConnManager(ConfigurationManager.getConfig().getConnFactory(), ConfigurationManager.getConfig().getConnStateObservers());
        }
        return connLauncher;
    }

    /**
     * 启动长链连接
     */
    public void start(final UInt64 uid, Callback callback) {
        if (callback == null) {
            callback = Callback.empty;
        }

        // A logged-in client rejects a second start with code 2001 and does not reconnect.
        if (isLogin()) {
            callback.onFail(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        // Cached addresses let the connect run at once. Otherwise a config refresh runs first and
        // the connect follows on success or failure alike; after a failed refresh ipProvider can
        // still find no address.
        if (hasIpCache()) {
            getLauncher().connect(uid, callback, getSubscribers());
            return;
        }
        final Callback finalCallback = callback;
        ConnConfigRefreshExecutor.getInstance().refreshConfig(new ConnConfigRefreshCallback() {
            @Override
            public void onFailed(int status, String msg) {
                getLauncher().connect(uid, finalCallback, getSubscribers());
            }

            @Override
            public void onSuccess(ConnConfig connConfig) {
                getLauncher().connect(uid, finalCallback, getSubscribers());
            }
        });
    }


    /**
     * @param callback 停止监听
     */
    @Deprecated
    public void stop(Callback callback) {
        // A null callback is replaced by Callback.empty so the launcher always receives a non-null
        // callback.
        if (callback == null) {
            callback = Callback.empty;
        }
        getLauncher().stop(callback);
        reset();
    }

    /**
     * Drops the sender and all subscriptions but keeps connLauncher, unlike shutdown.
     */
    private void reset() {
        sender = null;
        mSubscribers.clear();
    }

    public void logout() {
        getLauncher().logout();
    }

    public void shutdown() {
        sender = null;
        mSubscribers.clear();
        getLauncher().shutdown();
        // Nulling the launcher makes getLauncher build a new ConnManager on the next call.
        connLauncher = null;
    }

    public void send(Msg msg) {
        if (getConnection() == null) {
            msg.callback.onResponse(1004, "connect is not alive", null);
            return;
        }
        // Connect statuses below 6 count as not logged in; the launcher's login flag must also be
        // true. Both failures return 1004, an empty payload returns 1003, and the sender is not
        // created in any of these cases.
        if (getConnection().getConnectStatus() < 6 || !getLauncher().isLogin()) {
            msg.callback.onResponse(1004, "发送消息失败-未登录", null);
            return;
        }

        if (msg.data == null) {
            msg.callback.onResponse(1003, "发送数据为空", null);
            return;
        }

        if (sender == null) {
            sender = new SendEx(getLauncher());
        }

        sender.send(msg);
    }

    public ConnSocketAddress getConnectedAddr() {
        // Unlike the checked methods, this assumes a connection already exists.
        return getConnection().getConnectedAddr();
    }

    public List<ConnStateObserver> getConnStateObservers() {
        return getConnection().getConnStateObservers();
    }

    /**
     * 注册ConnStateObserver
     */
    public void registerConnStateObserver(ConnStateObserver observer) {
        if (getConnection() == null) {
            ConnLog.d(TAG, "registerConnStateObserver getConnection() is null");
            return;
        }
        getConnection().registerConnStateObserver(observer);
    }

    /**
     * 反注册ConnStateObserver
     */
    public void unregisterConnStateObserver(ConnStateObserver observer) {
        if (getConnection() == null) {
            return;
        }
        getConnection().unregisterConnStateObserver(observer);
    }


    /**
     * 刷新原子参数
     */
    public void refreshAtomInfo() {
        // Statuses below 2 are reported as no connection and statuses 2 to 5 as not logged in.
        // Both cases only log and return, with no callback to the caller.
        if (getConnection() == null || getConnection().getConnectStatus() < 2) {
            ConnLog.e(TAG, "refreshAtomInfo 连接未建立", new InkeConnException("连接未建立"));
            return;
        }

        if (getConnection().getConnectStatus() < 6 || !getLauncher().isLogin()) {
            ConnLog.e(TAG, "refreshAtomInfo 发送消息失败-未登录", new InkeConnException("发送消息失败-未登录"));
            return;
        }

        getLauncher().refreshAtomInfo();
    }

    /**
     * 发送Protobuf消息
     */

    public Future<Void> send(InkeProtocol data, Callback callback) {
        // Goes straight to the connection without the login and payload checks that send(Msg)
        // applies.
        return getConnection().send(data, callback);
    }


    // ------------------ Accessor ------------------

    public Connection getConnection() {
        return getLauncher().getConnection();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 发送订阅请求
     *
     * @param topic 订阅ID
     */
    public boolean subscribe(final String topic, Callback callback) {
        if (callback == null) {
            callback = Callback.empty;
        }

        // Checks run in a fixed order: login state first (1004), then an empty topic (3001), then
        // a duplicate topic (3001). A blank topic therefore reports not-logged-in when the client
        // is offline.
        if (getConnection() == null || getConnection().getConnectStatus() < 6 || !getLauncher().isLogin()) {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
        if (TextUtils.isEmpty(topic)) {
            callback.onFail(3001, new InkeConnException("订阅id为空"), null);
            return false;
        }
        //订阅ID不能重复
        Subscriber subscriber = mSubscribers.get(topic);
        if (subscriber != null) {
            String errorMsg = "订阅ID已注册:" + topic;
            ConnLog.i(TAG, errorMsg);
            callback.onFail(3001, new InkeConnException(errorMsg), null);
            return false;
        }

        subscriber = new Subscriber(getLauncher(), topic);
        subscriber.subscribe(callback);
        // Stored right after the request is issued, whatever its callback later reports. The entry
        // stays until unSubscribe, stop or shutdown, so retrying the same topic returns the
        // duplicate error.
        mSubscribers.put(topic, subscriber);
        return true;
    }

    /**
     * 取消订阅
     *
     * @param topic 反订阅ID
     */
    public boolean unSubscribe(String topic, Callback callback) {
        if (callback == null) {
            callback = Callback.empty;
        }

        if (getConnection() == null || getConnection().getConnectStatus() < 6 || !getLauncher().isLogin()) {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
        if (TextUtils.isEmpty(topic)) {
            callback.onFail(3003, new InkeConnException("反订阅id为空"), null);
            return false;
        }

        //订阅ID不存在
        Subscriber subscriber = mSubscribers.remove(topic);
        if (subscriber == null) {
            String errorMsg = "订阅ID还没有注册:" + topic;
            ConnLog.i(TAG, errorMsg);
            callback.onFail(3001, new InkeConnException(errorMsg), null);
            return false;
        }

        subscriber.unSubscribe(callback);
        return true;
    }

    public Map<String, Subscriber> getSubscribers() {
        // Returns the live concurrent map, so a caller's changes affect what the next connect
        // sends.
        return mSubscribers;
    }

    /**
     * 同步历史消息
     *
     * @param sync 同步参数
     */
    public void syncHistoryMsg(String sync, final Callback callback) {


        Connection conn = getLauncher().getConnection();
        // Availability is judged by the channel being active rather than by login status. Unlike
        // the other entry points, callback is used as given.
        if (conn == null || !conn.isChannelActive()) {
            callback.onFail(1004, new InkeConnException("连接不可用"), null);
            return;
        }

        // Wraps the caller's callback only to log each outcome and then forwards the code, cause
        // and data unchanged.
        getLauncher().syncHistoryMsg(sync, new Callback() {
            @Override
            public void onFail(int code, Throwable cause, JSONObject failData) {
                ConnLog.e(TAG, "syncHistoryMsg send failed:" + failData, cause);
                callback.onFail(code, cause, failData);
            }

            @Override
            public void onSuccess(JSONObject data) {
                ConnLog.i(TAG, "syncHistoryMsg send success:" + data);
                callback.onSuccess(data);
            }
        });
    }

    /**
     * 是否已有缓存的ip列表
     */
    private boolean hasIpCache() {
        List<ConnSocketAddress> address = IpManager.address();
        if (null == address || address.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects the optional settings; build fills the log delegate and connection factory when
     * they are unset.
     */
    public static class Builder {


        private Context context;
        private ConnLog logDelegate;//日志代理类
        private boolean isStrictMode = false;//是否严格模式
        //原子参数提供器
        private Supplier<JSONObject> atomInfoProvider = new Supplier<JSONObject>() {
            @Override
            public JSONObject get() {
                throw new IllegalStateException("配置原子参数~，需要自行实现");
            }
        };


        private Function<ValidateIdRequest, String> signValidateRequest;//校验请求签名

        private ConnFactory connFactory;

        /**
         * Read only when build creates the default factory; it has no effect once setConnFactory
         * was given.
         */
        private boolean supportParallelConnect = false;
        /**
         * Stays null until the first registration, which creates a copy-on-write list that allows
         * changes during iteration.
         */
        private List<ConnStateObserver> connStateObservers = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder() {
        }

        public Builder registerConnStateObserver(ConnStateObserver connStateObserver) {
            if (connStateObservers == null) {
                connStateObservers = new CopyOnWriteArrayList<>();
            }
            connStateObservers.add(connStateObserver);
            return this;
        }

        public ConnLog getLogDelegate() {
            return logDelegate;
        }

        public Builder setLogDelegate(ConnLog logDelegate) {
            this.logDelegate = logDelegate;
            return this;
        }

        public Builder setStrictMode(boolean strictMode) {
            isStrictMode = strictMode;
            return this;
        }

        public Builder setAtomInfoProvider(Supplier<JSONObject> atomInfoProvider) {
            this.atomInfoProvider = atomInfoProvider;
            return this;
        }

        public Builder setSignValidateRequest(Function<ValidateIdRequest, String> signValidateRequest) {
            this.signValidateRequest = signValidateRequest;
            return this;
        }

        public Builder setConnFactory(ConnFactory connFactory) {
            this.connFactory = connFactory;
            return this;
        }

        public Builder setSupportParallelConnect(boolean supportParallelConnect) {
            this.supportParallelConnect = supportParallelConnect;
            return this;
        }

        /**
         * Defaults are filled here rather than in the field declarations, so
         * supportParallelConnect can be set in any order before build.
         */
        public InKeConnClient build() {
            if (this.logDelegate == null) {
                this.logDelegate = new ConnLog.DefaultDelegate();
            }
            if (this.connFactory == null) {
                this.connFactory = new DefaultConnFactory(supportParallelConnect);
            }
            return new InKeConnClient(this);
        }
    }

}
