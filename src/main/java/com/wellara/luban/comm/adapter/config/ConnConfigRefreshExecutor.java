/*
 * Keeps the long-connection config current by fetching it over HTTP and handing the parsed result
 * to LuBanCommManager. Two volatile flags and a main-looper Handler are shared with a
 * foreground/background listener and the network callbacks. The start method registers the
 * listener once and refreshes at once. Every response, good or failed, reposts the next run 30
 * seconds later, a foreground event posts a run after one second unless one is already scheduled,
 * and stopRefreshConfig clears the flags and pending posts. A failed fetch is reported through
 * callback codes and, when no cached IPs exist, a tracking event.
 */
package com.wellara.luban.comm.adapter.config;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.inf.utils.iklifecycle.ForeBackgroundListener;
import com.inf.utils.iklifecycle.IKLifecycleMonitor;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.api.NetworkCallbackV3;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.luban.comm.adapter.network.ConnConfigResponse;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkConfigPrimeRefreshFailed;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.NetworkUtils;
import com.wellara.luban.comm.facade.config.ConnConfig;
import com.wellara.luban.comm.facade.config.IpManager;
import com.meelive.ingkee.atom.AtomManager;
import com.meelive.ingkee.json.Jsons;
import com.meelive.ingkee.logger.IKLog;
import com.meelive.ingkee.serviceinfo.ServiceInfoManager;
import com.meelive.ingkee.tracker.Trackers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

public class ConnConfigRefreshExecutor {

    private static final String TAG = "RefreshExecutor";
    private static final String CONN_CONFIG_URL_KEY = "CONNECT_CONFIG_REFRESH";
    /**
     * True while the periodic chain is meant to run; cleared on background and on stop, and
     * checked by scheduleRefreshConnConfig before each run so that a run already posted becomes a
     * no-op.
     */
    private volatile boolean isScheduling;
    /**
     * Starts true, so refreshConfig(callback) fails with code 1 until the start method has been
     * called.
     */
    private volatile boolean isStop = true;
    /**
     * Created lazily on the main looper by the first start; once it is non-null, later starts skip
     * registering the listener again.
     */
    private Handler mTaskScheduler;
    private LuBanCommManager mInkeConnApi;
    private static final ConnConfigRefreshExecutor INSTANCE = new ConnConfigRefreshExecutor();

    private ConnConfigRefreshExecutor() {
    }

    public static ConnConfigRefreshExecutor getInstance() {
        return INSTANCE;
    }


    /**
     * Only the first call sets up the handler, listener and auto refresh and fetches at once;
     * later calls just restart the chain after one second, unless it is already scheduled.
     */
    public void refreshConfig(Application application, LuBanCommManager api, String env) {
        IKLog.i(TAG, "startRefreshConfig");
        isStop = false;
        mInkeConnApi = api;
        if (mTaskScheduler != null) {
            if (!isScheduling) {
                isScheduling = true;
                // Clears any pending post so that at most one scheduled run is queued.
                mTaskScheduler.removeCallbacksAndMessages(null);
                mTaskScheduler.postDelayed(this::scheduleRefreshConnConfig, TimeUnit.SECONDS.toMillis(1));
            }
            return;
        }
        mTaskScheduler = new Handler(Looper.getMainLooper());
        IKLifecycleMonitor.getInstance().registerForeBackgroundListener(new ForeBackgroundListener() {
            @Override
            public void onForeground() {
                // 避免重复调用
                if (!isScheduling) {
                    // The flag is set before posting so repeated foreground events queue one
                    // refresh. When stopped, nothing is posted and the flag stays clear, so a
                    // later start posts its own refresh.
                    if (!isStop) {
                        isScheduling = true;
                        mTaskScheduler.removeCallbacksAndMessages(null);
                        mTaskScheduler.postDelayed(ConnConfigRefreshExecutor.this::scheduleRefreshConnConfig, TimeUnit.SECONDS.toMillis(1));
                    }
                }
            }

            @Override
            public void onBackground() {
                mTaskScheduler.removeCallbacks(null);
                // Clearing the flag makes any run still queued return without fetching, so the
                // 30-second chain pauses until the next foreground event.
                isScheduling = false;
            }
        });
        ConnConfigAutoRefresh.registerBy(application);
        // The flag must be set before the call, or scheduleRefreshConnConfig would skip this first
        // fetch.
        isScheduling = true;
        scheduleRefreshConnConfig();
    }

    public void stopRefreshConfig() {
        IKLog.i(TAG, "stopRefreshConfig");
        isStop = true;
        isScheduling = false;
        if (mTaskScheduler != null) {
            // A request already in flight still reposts a run when it answers, but that run finds
            // isStop set and does nothing.
            mTaskScheduler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Passes a null callback, so periodic results only reach mInkeConnApi.refresh.
     */
    private void scheduleRefreshConnConfig() {
        if (isScheduling && !isStop) {
            refreshConfig(null);
        }
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Manual or scheduled fetch: it cancels pending runs so that a scheduled fetch does not
     * overlap this one, and lets the response repost the next run.
     */
    public void refreshConfig(final ConnConfigRefreshCallback callback) {
        if (isStop) {
            if (callback != null) {
                callback.onFailed(1, "refresh is stop");
            }
            return;
        }
        // Captured in a local so both network callbacks reschedule on the same handler.
        final Handler taskScheduler = mTaskScheduler;
        if (taskScheduler != null) {
            taskScheduler.removeCallbacksAndMessages(null);
        }
        String url = ServiceInfoManager.getInstance().getUrl(CONN_CONFIG_URL_KEY);
        BaseRequest baseRequest = new BaseRequest();
        baseRequest.reqUrl = buildUrl(url);
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.GET;

        IKNetworkManager.getInstance().getAsyncHttp(baseRequest, new NetworkCallbackV3<String>() {
            @Override
            public void onSuccess(String traceId, int status_code, Headers headers, String body) {
                // Rescheduling happens before parsing, so empty or unparsable bodies still keep
                // the 30-second chain alive.
                if (taskScheduler != null) {
                    taskScheduler.removeCallbacksAndMessages(null);
                    taskScheduler.postDelayed(ConnConfigRefreshExecutor.this::scheduleRefreshConnConfig, TimeUnit.SECONDS.toMillis(30));
                }
                ConnConfigResponse response = Jsons.parseJson(body, ConnConfigResponse.class);
                if (response == null || ((response.single_ips == null || response.single_ips.isEmpty()) && (response.link_ipv6s == null || response.link_ipv6s.isEmpty()))) {
                    int response_dm_error = response == null ? -1 : response.dm_error;
                    String response_error_msg = response == null ? "parse failed" : response.error_msg;
                    // Tracked only when IpManager holds no addresses, i.e. the failure leaves the
                    // client with nothing to connect to.
                    if (hasNoIpCache()) {
                        String failed_cause = String.format("traceId=%s, code=%s, dm_error=%s, error_msg=%s ", traceId, status_code, response_dm_error, response_error_msg);
                        // Server errors or non-200 status pass -1, which
                        // sendConfigPrimeRefreshFailedTrack turns into 1002; a clean 200 with
                        // empty lists passes 1003.
                        if ((response != null && response.dm_error != 0) || status_code != 200) {
                            sendConfigPrimeRefreshFailedTrack(-1, failed_cause, status_code, response_dm_error);
                        } else {
                            sendConfigPrimeRefreshFailedTrack(1003, failed_cause, status_code, response_dm_error);
                        }
                    }
                    if (callback != null) {
                        // Callers see 1002 for HTTP or server errors and 1003 otherwise, including
                        // a body that fails to parse under status 200.
                        if ((response != null && response.dm_error != 0) || status_code != 200) {
                            callback.onFailed(1002, String.format("traceId=%s, code=%s, dm_error=%s, error_msg=%s", traceId, status_code, response_dm_error, response_error_msg));
                        } else {
                            callback.onFailed(1003, String.format("single_ips=null or empty, traceId=%s, error_msg=%s", traceId, response_error_msg));
                        }
                    }
                    return;
                }
                ConnConfig connConfig = parseConnConfig(response);
                // mInkeConnApi is set by the start method, so that call must precede any fetch
                // that succeeds.
                mInkeConnApi.refresh(connConfig);
                if (callback != null) {
                    callback.onSuccess(connConfig);
                }
            }

            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                if (taskScheduler != null) {
                    taskScheduler.removeCallbacksAndMessages(null);
                    taskScheduler.postDelayed(ConnConfigRefreshExecutor.this::scheduleRefreshConnConfig, TimeUnit.SECONDS.toMillis(30));
                }
                String msg = String.format("IKBaseNetwork errorCode=%s, msg=%s, e=%s", code, message, throwable);
                if (hasNoIpCache()) {
                    sendConfigPrimeRefreshFailedTrack(code, msg, -1, -1);
                }
                if (callback != null) {
                    // Codes 1001 to 1003 pass through unchanged; any other network code is
                    // reported as 1001.
                    switch (code) {
                        case 1001:
                            callback.onFailed(1001, msg);
                            break;
                        case 1002:
                            callback.onFailed(1002, msg);
                            break;
                        case 1003:
                            callback.onFailed(1003, msg);
                            break;
                        default:
                            callback.onFailed(1001, msg);
                            break;
                    }
                }
            }
        });
    }

    private boolean hasNoIpCache() {
        List<ConnSocketAddress> addrs = IpManager.address();
        return addrs == null || addrs.isEmpty();
    }

    private void sendConfigPrimeRefreshFailedTrack(int errorCode, String failed_cause, int status_code, int error_code) {
        TrackLinkConfigPrimeRefreshFailed trackData = new TrackLinkConfigPrimeRefreshFailed();
        trackData.failed_cause = failed_cause;
        trackData.status_code = status_code;
        trackData.error_code = error_code;
        // Precedence: having no connection gives 1000 above all else; then network codes 1001,
        // 1004 and 1005 give 1001; then 1003; otherwise status 200 with error 0 gives 1003 and
        // anything else gives 1002. E.g. code 1004 while online yields 1001.
        if (!NetworkUtils.hasConnection(true)) {
            trackData.failed_code = 1000;
        } else if (errorCode == 1001 || errorCode == 1004 || errorCode == 1005) {
            trackData.failed_code = 1001;
        } else if (errorCode == 1003) {
            trackData.failed_code = 1003;
        } else {
            if (status_code == 200 && error_code == 0) {
                trackData.failed_code = 1003;
            } else {
                trackData.failed_code = 1002;
            }
        }
        Trackers.getInstance().sendTrackData(trackData);
    }

    private ConnConfig parseConnConfig(ConnConfigResponse response) {
        // One timestamp is shared by every address built from this response.
        long now = System.currentTimeMillis();
        ConnConfig connConfig = new ConnConfig();
        connConfig.connect_timeout = response.connect_timeout;
        connConfig.handshake_timeout = response.handshake_timeout;
        connConfig.login_timeout = response.login_timeout;
        connConfig.heartbeat_interval = response.heartbeat_interval;
        connConfig.subscribe_timeout = response.subscribe_timeout;
        connConfig.backup_connect_timeout = response.backup_connect_timeout;
        connConfig.backup_read_timeout = response.backup_read_timeout;
        connConfig.single_backup_uri = response.single_backup_uri;
        connConfig.link_session = response.link_session;
        connConfig.qos_msg_cache_timeout = response.qos_cache_timeout;
        connConfig.qos_msg_ack_interval = response.qos_ack_interval;

        connConfig.hostV6 = new ArrayList<>();
        connConfig.host = new ArrayList<>();
        if (response.single_ips != null) {
            for (String ip : response.single_ips) {
                if (!TextUtils.isEmpty(ip)) {
                    String[] single = ip.split(":");
                    if (single.length == 2) {
                        try {
                            ConnSocketAddressV4 addr = new ConnSocketAddressV4(single[0], Integer.parseInt(single[1]), now);
                            connConfig.host.add(addr);
                        } catch (NumberFormatException e) {
                            IKLog.w(TAG, "find wrong conn address: " + ip);
                        }
                    }
                }
            }
        }
        if (response.link_ipv6s != null) {
            for (ConnConfigResponse.LinkAddress ipv6Addr : response.link_ipv6s) {
                if (ipv6Addr == null) {
                    continue;
                }
                try {
                    String ipv6 = ipv6Addr.ipv6;
                    // The port is parsed before the address is checked, so a bad or null port is
                    // logged even when ipv6 is empty.
                    int port = Integer.parseInt(ipv6Addr.port);
                    if (!TextUtils.isEmpty(ipv6)) {
                        connConfig.hostV6.add(new ConnSocketAddressV6(ipv6, port, now));
                    }
                } catch (NumberFormatException e) {
                    IKLog.w(TAG, "find wrong conn address: " + ipv6Addr);
                }
            }
        }
        ConnLog.d(TAG, "Host = " + connConfig.host);
        ConnLog.d(TAG, "HostV6 = " + connConfig.hostV6);
        ConnLog.d(TAG, "Session = " + connConfig.link_session);
        return connConfig;
    }

    /**
     * 构建完整的请求url
     */
    private String buildUrl(String url) {
        // Produces "url?k1=v1&k2=v2": the last character removed is the trailing '&', or the lone
        // '?' when there are no params.
        Map<String, String> params = AtomManager.getInstance().getAtomModel().toNewMap();
        StringBuilder ret = new StringBuilder(url);
        ret.append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            ret.append(entry.getKey());
            ret.append("=");
            ret.append(paramEncoder(entry.getValue()));
            ret.append("&");
        }
        return ret.deleteCharAt(ret.length() - 1).toString();
    }

    /**
     * If encoding throws, the error is logged and the raw value is appended as it stands.
     */
    private String paramEncoder(String param) {
        try {
            param = URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            ConnLog.e(TAG, "paramEncoder Error: " + param, null);
        }
        return param;
    }

}
