package com.wellara.luban.comm.facade;

import static com.wellara.luban.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.meelive.ingkee.tracker.Trackers;
import com.wellara.luban.StandIns;
import com.wellara.luban.StandIns.Result;
import com.wellara.luban.comm.adapter.config.ConnConfigAutoRefresh;
import com.wellara.luban.comm.adapter.config.ConnConfigRefreshExecutor;
import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.codec.DecryptBody;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.extend.send.Msg;
import com.wellara.luban.comm.facade.config.ConnConfig;
import com.wellara.luban.comm.facade.config.ConnTimeManager;
import com.wellara.luban.comm.facade.config.GidCacheManager;
import com.wellara.luban.comm.facade.config.IpManager;
import com.wellara.luban.comm.facade.config.QosMsgConfigManager;
import com.wellara.luban.comm.facade.config.SessionCacheManager;
import com.wellara.luban.launcher.LBLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The LuBan jobs as MyApp sets the library up (LBLauncher, InkePushManager), through InKeConnClient, against the
 * stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class LuBanJobsTest {
    /**
     * The Robolectric application, passed to the launcher, activities and network callbacks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton client by default; L9 replaces it with a builder-made one, which is why
     * tearDown shuts down both.
     */
    private InKeConnClient client;

    @BeforeClass
    public static void standIns() throws Exception {
        // Starts both servers and sets CONN_CONFIG_PORT once, before any test touches LuBanComm.
        StandIns.start();
    }

    @Before
    public void setUp() {
        client = LuBanComm.getInstance().getClient();
        // The tracker's records outlive a test, so they are cleared before each one and tracked()
        // counts start at zero.
        Trackers.getInstance().records.clear();
    }

    @After
    public void tearDown() {
        LuBanComm.getInstance().getPushListeners().clear();
        // In most tests both entries are the same object; each is shut down only while it still
        // has a connection.
        for (InKeConnClient c : new InKeConnClient[]{LuBanComm.getInstance().getClient(), client}) {
            if (c.getConnection() != null) {
                c.shutdown();
            }
        }
    }

    private Result start(long uid) {
        Result result = new Result();
        // The client starts with this uid, and the call blocks until the start callback reports a
        // code.
        client.start(UInt64.of(uid), result);
        await(() -> result.code != null);
        return result;
    }

    /** The tracked events of this id, as JSON. */
    static List<JSONObject> tracked(String eventId) {
        // Collects, in record order, the tracked records with this event id parsed as JSON; a
        // record that is not JSON fails the test.
        List<JSONObject> events = new ArrayList<>();
        for (Trackers.Record record : Trackers.getInstance().records) {
            if (record.eventId.equals(eventId)) {
                try {
                    events.add(new JSONObject(record.json));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return events;
    }

    /** Idles the main looper a second at a time, at most seconds, until the session is stored. */
    private static void awaitSession(int session, int seconds) throws InterruptedException {
        // Runs up to seconds × 4 steps of 250 ms of looper time, with 25 ms of real sleep each so
        // server replies can land; awaitSession(77, 100) allows 400 steps, 100 s on the looper
        // clock.
        for (int i = 0; i < seconds * 4 && SessionCacheManager.getSession() != session; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertEquals(session, SessionCacheManager.getSession());
    }

    @Test
    public void A1_configFetchedStoredRepolledRefreshedAndStopped() throws Exception {
        ConnConfigRefreshExecutor executor = ConnConfigRefreshExecutor.getInstance();
        // Stops any refresh left from an earlier test and empties the caches, so the session
        // awaited below can only come from this fetch.
        executor.stopRefreshConfig();
        client.cleanCache();
        // link_session is the marker: each stage of the test sets a new value and waits until the
        // session store holds it.
        StandIns.config.config.addProperty("link_session", 77);
        StandIns.config.config.addProperty("heartbeat_interval", 25);
        StandIns.config.config.addProperty("qos_ack_interval", 2);
        // initBeforeAppCreated starts the first config fetch.
        LBLauncher.getInstance().initBeforeAppCreated(app);
        awaitSession(77, 100);
        // The stored address is the conn server's, taken from the config server's reply.
        assertEquals(StandIns.connPort, IpManager.address().get(0).port);
        assertEquals(25, ConnTimeManager.HeartbeatInterval.get());
        assertEquals(2, QosMsgConfigManager.getQosAckInterval());
        // The latest query to the config server carries an app_package parameter.
        assertTrue(StandIns.config.queries.get(StandIns.config.queries.size() - 1).contains("app_package=com.example.fixtime"));

        // Polled again after 30 s.
        StandIns.config.config.addProperty("link_session", 78);
        // Moving the looper clock on 30 s fires the next poll, which stores 78.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        awaitSession(78, 10);
        // Back in the foreground, and the network back, it refreshes.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().stop();
        StandIns.config.config.addProperty("link_session", 79);
        activity.start();
        awaitSession(79, 10);
        StandIns.config.config.addProperty("link_session", 80);
        // registerBy registers the network callbacks; each one is told of a loss and then
        // availability, which leads to a refresh storing 80.
        ConnConfigAutoRefresh.registerBy(app);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        awaitSession(80, 10);

        executor.stopRefreshConfig();
        int served = StandIns.config.queries.size();
        // With refresh stopped, 90 s of looper time and 200 ms of real time produce no further
        // query to the config server.
        shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertEquals(served, StandIns.config.queries.size());
        // Back in the foreground while stopped, then started again: it polls again.
        activity.stop().start();
        StandIns.config.config.addProperty("link_session", 81);
        // Calling initBeforeAppCreated again restarts polling, and the fetch stores 81.
        LBLauncher.getInstance().initBeforeAppCreated(app);
        awaitSession(81, 10);
        // Stopped again so later tests see no background polls.
        executor.stopRefreshConfig();
    }

    @Test
    public void L1toL3_startSendSubscribeThroughTheClient() throws Exception {
        // No address cached: start fetches the config first.
        client.cleanCache();
        assertEquals(Integer.valueOf(0), start(61).code);
        assertEquals(StandIns.connPort, client.getConnectedAddr().port);
        await(() -> client.isLogin());
        assertEquals(61, client.getUid().rawValue);
        // A second start while already logged in reports 2001.
        assertEquals(Integer.valueOf(2001), start(61).code);

        JSONObject[] reply = new JSONObject[1];
        client.send(new Msg(Cmd.COMMON, new JSONObject().put("q", "hi"), (code, text, data) -> reply[0] = data));
        await(() -> reply[0] != null);
        assertEquals("hi", reply[0].getJSONObject("echo").getString("q"));
        int[] code = {-1};
        // A null body is refused at once with 1003, with no wait.
        client.send(new Msg(Cmd.COMMON, null, (c, text, data) -> code[0] = c));
        assertEquals(1003, code[0]);
        // A request the server takes without a reply times out.
        Msg unanswered = new Msg(Cmd.QOS_UA_CMD_ACK, new JSONObject().put("seq", new JSONArray()), (c, text, data) -> code[0] = c);
        unanswered.timeoutInSec = 1;
        client.send(unanswered);
        await(() -> code[0] == 1001);

        Result sub = new Result();
        // subscribe returns true once the request is sent; the result code comes later, and the
        // server then holds the topic.
        assertTrue(client.subscribe("room-61", sub));
        await(() -> sub.code != null);
        assertEquals(Integer.valueOf(0), sub.code);
        assertTrue(StandIns.conn.topics.contains("room-61"));
        Result[] refused = {new Result(), new Result(), new Result(), new Result()};
        // Each of these returns false at once, with the codes checked below: a duplicate topic
        // 3001, an empty topic 3001, an empty unsubscribe 3003, and an unknown topic 3001.
        assertFalse(client.subscribe("room-61", refused[0]));
        assertFalse(client.subscribe("", refused[1]));
        assertFalse(client.unSubscribe("", refused[2]));
        assertFalse(client.unSubscribe("room-none", refused[3]));
        assertEquals("3001 3001 3003 3001", refused[0].code + " " + refused[1].code + " " + refused[2].code + " " + refused[3].code);
        Result unsub = new Result();
        assertTrue(client.unSubscribe("room-61", unsub));
        await(() -> unsub.code != null);
        assertFalse(StandIns.conn.topics.contains("room-61"));

        // A frame from create carries the logged-in uid in its header as long-uid.
        assertEquals(61, new JSONObject(client.create(Cmd.COMMON).headerInJson).getLong("long-uid"));
        // The array is wrapped as bus_buf beside the current uid.
        assertEquals("{\"uid\":61,\"bus_buf\":[1]}", client.wrapAsOutBoundMsg(new JSONArray().put(1)));
        // A gid is valid only when it equals the one GidCacheManager holds for uid 61.
        assertTrue(client.isGidValid(new JSONObject().put("gid", GidCacheManager.getGid(61))));
        assertFalse(client.isGidValid(new JSONObject().put("gid", "gid-other")));

        // Shut down, nothing goes out: 1004.
        Connection old = client.getConnection();
        client.shutdown();
        assertTrue(old.isShutdown());
        assertFalse(client.isLogin());
        // After shutdown a send fails at once with 1004, and subscribe returns false with 1004.
        client.send(new Msg(Cmd.COMMON, new JSONObject(), (c, text, data) -> code[0] = c));
        assertEquals(1004, code[0]);
        Result notLoggedIn = new Result();
        assertFalse(client.subscribe("room-62", notLoggedIn));
        assertEquals(Integer.valueOf(1004), notLoggedIn.code);
        // With the address cached, start needs no config (the refresh is stopped).
        ConnConfigRefreshExecutor.getInstance().stopRefreshConfig();
        assertEquals(Integer.valueOf(0), start(61).code);
    }

    @Test
    public void L8_refreshObserversAtomInfoLogoutCacheStop() throws Exception {
        ConnConfig config = new ConnConfig();
        config.host = List.of(new ConnSocketAddressV4("127.0.0.1", StandIns.connPort, 5));
        config.link_session = 88;
        config.heartbeat_interval = 12;
        config.qos_msg_ack_interval = 3;
        // refresh pushes every field into the client and its stores: session 88, heartbeat 12, ack
        // interval 3, and the address with createTime 5.
        client.refresh(config);
        assertEquals(88, client.getApkSession().intValue());
        assertEquals(88, SessionCacheManager.getSession());
        assertEquals(12, ConnTimeManager.HeartbeatInterval.get());
        assertEquals(3, QosMsgConfigManager.getQosAckInterval());
        assertEquals(5, IpManager.address().get(0).createTime);

        AtomicInteger logins = new AtomicInteger();
        AtomicInteger unregistered = new AtomicInteger();
        ConnStateObserver gone = new ConnStateObserver() {
            @Override
            public void onLoginSuccess(long uid) {
                unregistered.incrementAndGet();
            }
        };
        client.registerConnStateObserver(new ConnStateObserver() {
            @Override
            public void onLoginSuccess(long uid) {
                logins.incrementAndGet();
            }
        });
        // Registered and then removed before start, so this observer never hears the login.
        client.registerConnStateObserver(gone);
        client.unregisterConnStateObserver(gone);
        assertEquals(Integer.valueOf(0), start(62).code);
        await(() -> logins.get() == 1);
        assertEquals(0, unregistered.get());

        // The atom info goes out as a login whose reply is no new login; the echo after it comes back in order.
        client.refreshAtomInfo();
        JSONObject[] reply = new JSONObject[1];
        client.send(new Msg(Cmd.COMMON, new JSONObject(), (code, text, data) -> reply[0] = data));
        await(() -> reply[0] != null);
        assertEquals(1, logins.get());
        assertEquals(1, tracked("link_ca_login").size());

        client.logout();
        // After logout the test expects status 7, no uid, and one logout record.
        assertEquals(7, client.getConnection().getConnectStatus());
        assertNull(client.getUid());
        assertEquals(1, tracked("link_ca_logout").size());
        // cleanCache empties the address list and resets the session to 0.
        client.cleanCache();
        assertTrue(IpManager.address().isEmpty());
        assertEquals(0, SessionCacheManager.getSession());

        Connection old = client.getConnection();
        Result stopped = new Result();
        // stop reports 0 to its callback and shuts the old connection down; a later subscribe is
        // refused with 1004.
        client.stop(stopped);
        assertEquals(Integer.valueOf(0), stopped.code);
        assertTrue(old.isShutdown());
        Result afterStop = new Result();
        assertFalse(client.subscribe("room-62", afterStop));
        assertEquals(Integer.valueOf(1004), afterStop.code);
        client.shutdown(); // no connection is left to shut down
    }

    @Test
    public void L9_challengeAnsweredWithTheBuildersSigner() throws Exception {
        // The signer answers with "sig:", the uid and the challenge's random value; the atom info
        // is an empty JSON object.
        client = new InKeConnClient.Builder(app).setSignValidateRequest(req -> "sig:" + req.uid + ":" + req.random)
                .setAtomInfoProvider(JSONObject::new).build();
        assertEquals(Integer.valueOf(0), start(63).code);
        // Answers left from earlier tests are cleared, so challenge r63 must produce exactly
        // "sig:63:r63".
        StandIns.conn.identityAnswers.clear();
        StandIns.conn.challenge("r63");
        await(() -> !StandIns.conn.identityAnswers.isEmpty());
        assertEquals("sig:63:r63", StandIns.conn.identityAnswers.poll().getString("sign"));
    }

    @Test
    public void L10_trackCaEventsAndConnStatLog() throws Exception {
        List<String> statLog = new CopyOnWriteArrayList<>();
        // Replaces the log delegate on the global configuration to keep only LuBanConnStat
        // messages.
        ConfigurationManager.getConfig().logDelegate = new ConnLog() {
            @Override
            public void log(int priority, String tag, String msg, Throwable tr) {
                if (tag.equals("LuBanConnStat")) {
                    statLog.add(msg);
                }
            }
        };
        assertEquals(Integer.valueOf(0), start(64).code);
        Result sub = new Result();
        client.subscribe("room-64", sub);
        await(() -> sub.code != null);
        // A frame made by the client, with bodyLength 16, is fired as a decrypt failure through
        // the launcher; its cause, cmd and body_len must show up in link_ca_parse_fail.
        InkeProtocol undecryptable = client.create(Cmd.COMMON);
        undecryptable.bodyLength = UInt32.of(16);
        client.getLauncher().fireUserEvent(new DecryptBody.DecryptFailEvent(undecryptable, new IllegalStateException("bad key")));
        // Dropping links should be tracked as a break and followed by a re-login, the second
        // link_ca_login.
        StandIns.conn.dropLinks();
        await(() -> tracked("link_ca_conn_break").size() == 1 && tracked("link_ca_login").size() == 2);
        client.logout();

        String port = String.valueOf(StandIns.connPort);
        // The first record of each lifecycle event must show stat "0" and the conn server's port.
        for (String event : new String[]{"link_ca_connect", "link_ca_handshake", "link_ca_login", "link_ca_subscribe", "link_ca_logout"}) {
            JSONObject first = tracked(event).get(0);
            assertEquals(event, "0", first.getString("stat"));
            assertEquals(event, port, first.getString("port"));
        }
        assertTrue(tracked("link_ca_connect").get(0).has("net_score"));
        JSONObject parseFail = tracked("link_ca_parse_fail").get(0);
        // The cause is the exception class name and its message joined by a dash.
        assertEquals("java.lang.IllegalStateException-bad key", parseFail.getString("cause"));
        assertEquals(String.valueOf(Cmd.COMMON.intValue()), parseFail.getString("cmd"));
        assertEquals("16", parseFail.getString("body_len"));
        assertEquals("127.0.0.1", tracked("link_ca_conn_break").get(0).getString("host"));
        assertTrue(statLog.stream().anyMatch(msg -> msg.startsWith("active time: ") && msg.contains("receiveMsgCount: ")));
    }

    @Test
    public void L11_pushTrackedAndDeliveredOncePerTask() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Each delivery records its channel type, its taskid and whether it ran on the main
        // looper.
        LuBanComm.getInstance().getPushListeners().add((context, channelType, msg) ->
                received.add(channelType + " " + msg.optString("taskid") + " " + (Looper.myLooper() == Looper.getMainLooper())));
        assertEquals(Integer.valueOf(0), start(65).code);
        String t = "t" + System.nanoTime();
        // One push with two tasks: both are delivered, and a single push_link_ack covers the
        // batch.
        StandIns.conn.pushMsgs(new JSONArray().put(new JSONObject().put("taskid", t + "a").put("text", "hi")).put(new JSONObject().put("taskid", t + "b")));
        await(() -> received.size() == 2 && tracked("push_link_ack").size() == 1);
        // Task a comes again: it is acked a second time but not delivered again, so received stays
        // at two.
        StandIns.conn.pushMsgs(new JSONArray().put(new JSONObject().put("taskid", t + "a")));
        await(() -> tracked("push_link_ack").size() == 2);
        // Runs anything still posted to the main looper before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Both deliveries came with channel type 6 and ran on the main looper, in push order.
        assertEquals(List.of("6 " + t + "a true", "6 " + t + "b true"), received);

        // The arrive and ack records carry the batch's task ids joined by a comma, in push order.
        String ids = t + "a," + t + "b";
        assertEquals(ids, tracked("push_link_arrive").get(0).getString("taskid"));
        assertEquals("65", tracked("push_link_arrive").get(0).getString("uid"));
        assertEquals("0", tracked("push_link_syn").get(0).getString("stat"));
        assertEquals(ids, tracked("push_link_ack").get(0).getString("taskid"));
        assertEquals(2, tracked("push_log").size());
    }
}
