/*
 * Turns connection-lifecycle and push-acknowledgement callbacks into quality tracking events sent
 * through Trackers. Each ConnStateObserver2 callback, or a pipeline event routed by onUserEvent,
 * fills a tracking entity. It takes host and port from the manager's current connected address,
 * the network flag from NetworkUtils and the scores from IkNetQualityEvaluator, then sends the
 * entity. The connect, handshake, login and heartbeat paths first feed their cost as an RTT sample
 * to the evaluator, so the scores they then read already include that sample. onExceptionCaught
 * stores a cause that onChannelInActive later reports. A static hash of the last connect-failure
 * cause drops repeats of the same failure.
 */
package com.wellara.luban.comm.adapter.track;

import android.content.Context;
import android.text.TextUtils;

import com.wellara.luban.comm.adapter.location.LocationInfo;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaBackup;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnBreak;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnRtt;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnect;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaHandshake;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogin;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogout;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaParseFail;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaSubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaUnsubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkAck;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkArrive;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkSyn;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver2;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.codec.DecryptBody;
import com.wellara.luban.comm.conn.core.codec.UnzipBody;
import com.wellara.luban.comm.conn.core.connect.ConnectFailResult;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeResultEvent;
import com.wellara.luban.comm.conn.core.handler.heartbeat.HeartbeatEvent;
import com.wellara.luban.comm.conn.core.handler.login.LoginResultEvent;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.util.NetworkUtils;
import com.wellara.luban.comm.conn.push.OnPushAckStatusChangedListener;
import com.wellara.luban.comm.conn.subscribe.Subscriber;
import com.wellara.luban.comm.conn.subscribe.event.HttpBackMsgCountEvent;
import com.wellara.luban.comm.conn.subscribe.event.SubscribeResultEvent;
import com.meelive.iknetevaluator.IkNetQualityEvaluator;
import com.meelive.iknetevaluator.model.NetQualityReport;
import com.meelive.iknetevaluator.model.TcpRttReport;
import com.meelive.ingkee.tracker.Trackers;

import java.util.List;

import xin.banana.base.Optional;

/**
 * 埋点, 统计CA通道
 */

public class TrackCa extends ConnStateObserver2 implements OnPushAckStatusChangedListener {

    /**
     * Values written to the stat field of connect, handshake, login, subscribe and logout events.
     */
    public static final String SUCCESS = "0";
    public static final String FAILURE = "1";

    /**
     * Static, so it is shared by all instances and set from outside this class. Only the heartbeat
     * RTT report reads it, and it skips the location fields while it is null.
     */
    public static LocationInfo mLocationInfo;

    /**
     * Used only to look up the currently connected address for the host and port fields.
     */
    private final LuBanCommManager inkeConnApi;

    /**
     * Written by onExceptionCaught and read by onChannelInActive, possibly on different threads,
     * hence volatile. Nothing here clears it after a report, so a later break with no new
     * exception reports the same cause again.
     */
    private volatile Throwable lastCause;

    public TrackCa(Context context, LuBanCommManager inkeConnApi) {
        this.inkeConnApi = inkeConnApi;
    }

    private LuBanCommManager getApi() {
        return inkeConnApi;
    }

    /**
     * Returns "1" when NetworkUtils reports a connection and "0" otherwise, the value every event
     * puts in conn_state.
     */
    private static String getConnStat() {
        return NetworkUtils.hasConnection(true) ? "1" : "0";
    }

    /**
     * Falls back to an address with an empty ip and port 0 when no manager or no connected address
     * is available, so the callers can read ip, port and createTime without null checks.
     */
    private static ConnSocketAddress getConnectedAddress(LuBanCommManager api) {
        return Optional.ofNullable(api).map(LuBanCommManager::getConnectedAddr)
                .orElseGet(() -> new ConnSocketAddress("", 0));
    }

    /**
     * Joins the class name and message. For example, an IOException with message "reset" becomes
     * "java.io.IOException-reset", and a null cause becomes "unknown".
     */
    public static String getCause(Throwable cause) {
        return cause == null ? "unknown" : cause.getClass().getName() + "-" + cause.getMessage();
    }

    /**
     * Formats a response code in hex without padding. For example, 500 becomes "0x1f4".
     */
    public static String getCause(UInt16 causeInt) {
        return "0x" + Integer.toHexString(causeInt.intValue());
    }

    public static String str(long value) {
        return String.valueOf(value);
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    /**
     * Reports a successful connect together with every address that failed before it in the same
     * attempt.
     */
    @Override
    public void onConnectSuccess(ConnSocketAddress address, long cost,
                                 List<ConnectFailResult> otherFailedAddrs) {
        TrackLinkCaConnect event = new TrackLinkCaConnect();
        event.stat = SUCCESS;
        event.host = address.ip;
        event.port = str(address.port);
        event.cost = str(cost);
        event.cause = "";
        event.conn_state = getConnStat();
        event.address_refresh_time = str(address.createTime);
        // A null list reports no other addresses, and the event keeps whatever other_failed_addrs
        // its constructor set up.
        if (otherFailedAddrs != null) {
            for (ConnectFailResult result : otherFailedAddrs) {
                TrackLinkCaConnect.IpPortConnectResult otherAddr =
                        new TrackLinkCaConnect.IpPortConnectResult();
                ConnSocketAddress otherFailedAddr = result.address;
                otherAddr.host = otherFailedAddr.ip;
                otherAddr.port = str(otherFailedAddr.port);
                otherAddr.address_refresh_time = str(otherFailedAddr.createTime);
                otherAddr.cost = str(result.cost);
                otherAddr.cause = getCause(result.cause);
                event.other_failed_addrs.add(otherAddr);
            }
        }
        // The connect cost counts as an RTT sample before the quality is read, so net_status and
        // the scores reflect this connect time.
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        // Sent under the event name link_ca_connect in the quality group. onConnectFailed uses the
        // same name, and the two are told apart by stat.
        Trackers.getInstance().sendTrackData(event, "link_ca_connect", "quality", false);
    }

    /**
     * Routes pipeline user events by type to the matching tracker. Types not listed here are
     * ignored.
     */
    @Override
    public void onUserEvent(Object evt) {
        if (evt instanceof HandshakeResultEvent) {
            trackHandshake((HandshakeResultEvent) evt);
        } else if (evt instanceof LoginResultEvent) {
            trackUaLogin((LoginResultEvent) evt);
        } else if (evt instanceof DecryptBody.DecryptFailEvent) {
            DecryptBody.DecryptFailEvent event = (DecryptBody.DecryptFailEvent) evt;
            trackMsgParseFail(event.msg, event.cause);
        } else if (evt instanceof UnzipBody.UnzipFailedEvent) {
            UnzipBody.UnzipFailedEvent event =
                    (UnzipBody.UnzipFailedEvent) evt;
            trackMsgParseFail(event.msg, event.cause);
        } else if (evt instanceof TimeoutEvent) {
            // 0: handshake, 1: login, 2: subscribe
            int timeout = ((TimeoutEvent) evt).code;
            // Any code other than 0, 1 or 2 is dropped without a report.
            if (timeout == 0) {
                trackHandshakeTimeout();
            } else if (timeout == 1) {
                trackUaLoginTimeout();
            } else if (timeout == 2) {
                trackSubscribeTimeout();
            }
        } else if (evt instanceof SubscribeResultEvent) {
            trackSubscribe((SubscribeResultEvent) evt);
        } else if (evt instanceof HeartbeatEvent) {
            HeartbeatEvent event = (HeartbeatEvent) evt;
            // Every heartbeat updates the evaluator, before the sampling check, so the quality
            // model sees all RTTs even though few are reported.
            IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(event.rtt));
            //随机上报1%
            if (Math.random() > 0.01) {
                return;
            }
            TrackLinkCaConnRtt trackEvent = new TrackLinkCaConnRtt();
            trackEvent.rtt = String.valueOf(event.rtt);
            if (mLocationInfo != null) {
                trackEvent.coutry = mLocationInfo.coutry;
                trackEvent.provience = mLocationInfo.provience;
                trackEvent.city = mLocationInfo.city;
            }
            NetQualityReport netQualityReport = IkNetQualityEvaluator.getInstance().getNetQuality();
            trackEvent.net_status = netQualityReport.getNetQualityString();
            trackEvent.net_score = String.valueOf(netQualityReport.delayScore);
            trackEvent.stability_score = String.valueOf(netQualityReport.stabilityScore);
            trackEvent.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
            Trackers.getInstance().sendTrackData(trackEvent, "link_ca_conn_rtt", "quality", false);
        } else if (evt instanceof HttpBackMsgCountEvent) {
            HttpBackMsgCountEvent event = (HttpBackMsgCountEvent) evt;
            TrackLinkCaBackup trackEvent = new TrackLinkCaBackup();
            trackEvent.cost = String.valueOf(event.cost);
            // "200" marks success. Otherwise the error message itself is sent as the code.
            trackEvent.code = event.success ? "200" : event.errorMsg;
            trackEvent.conn_state = getConnStat();
            trackEvent.msg_count = String.valueOf(event.msgCount);

            Trackers.getInstance().sendTrackData(trackEvent, "link_ca_backup", "quality", false);
        }
    }

    /**
     * A subscribe timeout carries no measured cost, so a fixed "10000" is reported with the cause
     * "timeout". Unlike the handshake and login timeouts, it neither feeds an RTT sample nor sends
     * quality scores.
     */
    private void trackSubscribeTimeout() {
        ConnSocketAddress stickyAddress = getConnectedAddress(getApi());
        TrackLinkCaSubscribe event = new TrackLinkCaSubscribe();
        event.stat = FAILURE;
        event.host = stickyAddress.ip;
        event.port = str(stickyAddress.port);
        event.cost = "10000";
        event.cause = "timeout";
        event.conn_state = getConnStat();
        Trackers.getInstance().sendTrackData(event, "link_ca_subscribe", "quality", false);
    }

    /**
     * Only an action equal to Subscriber.ACTION_SUBSCRIBE goes to link_ca_subscribe. Every other
     * action is reported as an unsubscribe.
     */
    private void trackSubscribe(SubscribeResultEvent evt) {
        ConnSocketAddress stickyAddress = getConnectedAddress(getApi());
        if (evt.action == Subscriber.ACTION_SUBSCRIBE) {
            TrackLinkCaSubscribe event = new TrackLinkCaSubscribe();
            event.stat = evt.success ? SUCCESS : FAILURE;
            event.host = stickyAddress.ip;
            event.port = str(stickyAddress.port);
            event.cost = str(evt.cost);
            // The cause is filled only on failure, as the hex response code. For example, code 500
            // gives "0x1f4".
            event.cause = !evt.success ? getCause(evt.resCode) : "";
            event.conn_state = getConnStat();
            Trackers.getInstance().sendTrackData(event, "link_ca_subscribe", "quality", false);
        } else {
            TrackLinkCaUnsubscribe event = new TrackLinkCaUnsubscribe();
            event.stat = evt.success ? SUCCESS : FAILURE;
            event.host = stickyAddress.ip;
            event.port = str(stickyAddress.port);
            event.cost = str(evt.cost);
            event.cause = !evt.success ? getCause(evt.resCode) : "";
            event.conn_state = getConnStat();
            Trackers.getInstance().sendTrackData(event, "link_ca_unsubscribe", "quality", false);
        }
    }

    /**
     * Reports the handshake result. Its cost is fed as an RTT sample before the quality is read,
     * the same as on connect success.
     */
    private void trackHandshake(HandshakeResultEvent evt) {
        TrackLinkCaHandshake event = new TrackLinkCaHandshake();
        event.stat = evt.success ? SUCCESS : FAILURE;
        ConnSocketAddress stickyAddress = getConnectedAddress(getApi());
        event.host = stickyAddress.ip;
        event.port = str(stickyAddress.port);
        event.cost = str(evt.cost);
        event.cause = evt.success ? "" : getCause(evt.resCode);
        event.conn_state = getConnStat();
        event.address_refresh_time = str(stickyAddress.createTime);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(evt.cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_handshake", "quality", false);
    }

    /**
     * A handshake timeout reports cost "10000" and feeds 10000.0 to the evaluator as an RTT
     * sample, so a timeout lowers the following quality scores the same way a 10000-unit round
     * trip would.
     */
    private void trackHandshakeTimeout() {
        TrackLinkCaHandshake event = new TrackLinkCaHandshake();
        event.stat = FAILURE;
        ConnSocketAddress stickyAddress = getConnectedAddress(getApi());
        event.host = stickyAddress.ip;
        event.port = str(stickyAddress.port);
        event.cost = "10000";
        event.cause = "timeout";
        event.conn_state = getConnStat();
        event.address_refresh_time = str(stickyAddress.createTime);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(10000.0));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_handshake", "quality", false);
    }

    /**
     * Reports the login result in the same shape as a handshake, under link_ca_login, including
     * the RTT update from its cost.
     */
    private void trackUaLogin(LoginResultEvent evt) {
        TrackLinkCaLogin event = new TrackLinkCaLogin();
        event.stat = evt.success ? SUCCESS : FAILURE;
        ConnSocketAddress stickyAddr = getConnectedAddress(getApi());
        event.host = stickyAddr.ip;
        event.port = str(stickyAddr.port);
        event.cost = str(evt.cost);
        event.cause = evt.success ? "" : getCause(evt.resCode);
        event.conn_state = getConnStat();
        event.address_refresh_time = str(stickyAddr.createTime);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(evt.cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_login", "quality", false);
    }

    /**
     * A login timeout reports cost "10000" and feeds the same fixed 10000.0 RTT sample as a
     * handshake timeout.
     */
    private void trackUaLoginTimeout() {
        TrackLinkCaLogin event = new TrackLinkCaLogin();
        event.stat = FAILURE;
        ConnSocketAddress stickyAddr = getConnectedAddress(getApi());
        event.host = stickyAddr.ip;
        event.port = str(stickyAddr.port);
        event.cost = "10000";
        event.cause = "timeout";
        event.conn_state = getConnStat();
        event.address_refresh_time = str(stickyAddr.createTime);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(10000.0));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_login", "quality", false);
    }

    /**
     * Records the header of a message that failed decryption or unzipping: cmd, seq, version,
     * rescode and body length, each converted via intValue. The protocol must be non-null because
     * its fields are read directly. No RTT sample is added here.
     */
    private void trackMsgParseFail(InkeProtocol protocol, Throwable cause) {
        TrackLinkCaParseFail event = new TrackLinkCaParseFail();
        ConnSocketAddress stickyAddr = getConnectedAddress(getApi());
        event.host = stickyAddr.ip;
        event.port = str(stickyAddr.port);
        event.cmd = str(protocol.cmd.intValue());
        event.seq = str(protocol.seq.intValue());
        event.version = str(protocol.version.intValue());
        event.rescode = str(protocol.rescode.intValue());
        event.body_len = str(protocol.bodyLength.intValue());
        event.cause = getCause(cause);
        event.conn_state = getConnStat();
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_parse_fail", "quality", false);
    }

    /**
     * Logout reports cost 0 and an empty cause. It is the only report sent through the
     * single-argument sendTrackData, with no event name or group.
     */
    @Override
    public void onLogoutSuccess() {
        TrackLinkCaLogout event = new TrackLinkCaLogout();
        event.stat = SUCCESS;
        ConnSocketAddress stickyAddr = getConnectedAddress(getApi());
        event.host = stickyAddr.ip;
        event.port = str(stickyAddr.port);
        event.cost = str(0);
        event.cause = "";
        event.conn_state = getConnStat();
        event.address_refresh_time = str(stickyAddr.createTime);
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event);
    }

    /**
     * Reports a failed connect attempt, except for invalid addresses and attempts where no network
     * was available at all.
     */
    @Override
    public void onConnectFailed(ConnectFailResult primaryAddr,
                                List<ConnectFailResult> otherFailedAddrs) {
        if (primaryAddr.cause instanceof InkeConnException.InvalidConnAddressException) {
            return;
        }
        // Abandoned only when the primary failed for lack of network and no non-null other address
        // failed for another reason. For example, a primary NoNetWork with others [NoNetWork, a
        // timeout] is still reported, while a primary NoNetWork with a null or empty list is not.
        boolean abandon = false;
        if (primaryAddr.cause instanceof InkeConnException.NoNetWorkException) {
            abandon = true;
            if (otherFailedAddrs != null) {
                for (ConnectFailResult result : otherFailedAddrs) {
                    if (result != null &&
                            !(result.cause instanceof InkeConnException.NoNetWorkException)) {
                        abandon = false;
                        break;
                    }
                }
            }
        }
        if (abandon) {
            return;
        }
        TrackLinkCaConnect event = new TrackLinkCaConnect();
        ConnSocketAddress failedAddr = primaryAddr.address;
        event.stat = FAILURE;
        event.host = failedAddr.ip;
        event.port = str(failedAddr.port);
        event.cost = str(primaryAddr.cost);
        // Computed once because the same string fills the event and drives the repeat check below.
        String cause = getCause(primaryAddr.cause);
        event.cause = cause;
        event.conn_state = getConnStat();
        event.address_refresh_time = str(failedAddr.createTime);
        if (otherFailedAddrs != null) {
            for (ConnectFailResult result : otherFailedAddrs) {
                ConnSocketAddress otherFailedAddr = result.address;
                TrackLinkCaConnect.IpPortConnectResult otherAddr =
                        new TrackLinkCaConnect.IpPortConnectResult();
                otherAddr.host = otherFailedAddr.ip;
                otherAddr.port = str(otherFailedAddr.port);
                otherAddr.address_refresh_time = str(otherFailedAddr.createTime);
                otherAddr.cost = str(result.cost);
                otherAddr.cause = getCause(result.cause);
                event.other_failed_addrs.add(otherAddr);
            }
        }
        // Unlike onConnectSuccess, a failure adds no RTT sample, so the scores come from earlier
        // samples.
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        // The whole event is built before this check, but it is sent only when its cause differs
        // from the last reported failure's cause.
        if (shouldTrackConnectFailed(cause)) {
            Trackers.getInstance().sendTrackData(event, "link_ca_connect", "quality", false);
        }
    }

    /**
     * Only stores the exception. It is reported when the channel goes inactive.
     */
    @Override public void onExceptionCaught(Throwable e) {
        lastCause = e;
    }

    /**
     * Reports a connection break tagged as conn "ca". The cause comes from the last exception
     * seen, or "unknown" if none has been.
     */
    @Override
    public void onChannelInActive() {
        ConnSocketAddress stickyAddress = getConnectedAddress(getApi());
        TrackLinkCaConnBreak event = new TrackLinkCaConnBreak();
        event.host = stickyAddress.ip;
        event.port = str(stickyAddress.port);
        event.conn = "ca";
        String cause = getCause(lastCause);
        event.cause = cause;
        event.conn_state = getConnStat();
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        event.net_status = netQuality.getNetQualityString();
        event.net_score = String.valueOf(netQuality.delayScore);
        event.stability_score = String.valueOf(netQuality.stabilityScore);
        event.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(event, "link_ca_conn_break", "quality", false);
    }

    /**
     * Static, so the repeat check spans all TrackCa instances. It holds the hashCode of the last
     * cause that was sent.
     */
    private static volatile int lastCauseId;

    /**
     * Returns false when this cause has the same hashCode as the previous call's, and otherwise
     * remembers it and returns true. For example, two consecutive
     * "java.net.ConnectException-refused" failures send only the first, but a different cause in
     * between lets the next one through again. The read and the write are two separate steps, not
     * one atomic update.
     */
    static boolean shouldTrackConnectFailed(String cause) {
        int id = cause.hashCode();
        if (id == lastCauseId) {
            return false;
        } else {
            lastCauseId = id;
            return true;
        }
    }

    /**
     * Joins the message ids with commas for taskid. For example, ["a", "b"] becomes "a,b".
     */
    @Override
    public void onPushArrive(long uid, List<String> msgIds) {
        TrackPushLinkArrive event = new TrackPushLinkArrive();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", msgIds);
        Trackers.getInstance().sendTrackData(event, "push_link_arrive", "quality", false);
    }

    @Override
    public void onSendSynResult(long uid, List<String> msgIds, int code, Throwable cause) {
        TrackPushLinkSyn event = new TrackPushLinkSyn();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", msgIds);
        event.stat = String.valueOf(code);
        event.cause = code == 0 ? "" : getCause(cause);
        Trackers.getInstance().sendTrackData(event, "push_link_syn", "quality", false);
    }

    /**
     * Reports the ack for the given messages, with the ids joined the same way as in onPushArrive.
     */
    @Override
    public void onRevAckResult(long uid, List<String> msgIds) {
        TrackPushLinkAck event = new TrackPushLinkAck();
        event.uid = String.valueOf(uid);
        event.taskid = TextUtils.join(",", msgIds);
        Trackers.getInstance().sendTrackData(event, "push_link_ack", "quality", false);
    }
}
