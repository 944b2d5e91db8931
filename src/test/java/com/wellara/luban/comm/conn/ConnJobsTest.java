/*
 * Runs the connection stack end to end against a LongConnServer on loopback. Each test builds a
 * ConnManager through DefaultConnFactory, connects a uid, and waits with StandIns.await until a
 * Result callback or a Recorder shows the expected outcome; await also idles the Robolectric main
 * looper, so timers posted there fire while the test waits. setUp starts a fresh server and
 * installs a ConnectionConfiguration whose ipProvider returns that server's port. The
 * configuration has to be installed before any ConnManager is built. Some tests change fields of
 * that same configuration object before they call login. tearDown shuts the last manager down and
 * then stops the server.
 */
package com.wellara.luban.comm.conn;

import static org.junit.Assert.assertEquals;
import static com.wellara.luban.StandIns.await;

import com.wellara.luban.StandIns.Result;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.core.ConnStateObserver;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeResultEvent;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.handler.heartbeat.HeartbeatEvent;
import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.core.handler.qosmsg.publish.QosMsgPublish;
import com.wellara.luban.comm.conn.core.msgcenter.MessageCenter;
import com.wellara.luban.comm.conn.core.msgcenter.MsgConnStateObserver;
import com.wellara.luban.comm.conn.subscribe.Subscriber;
import com.wellara.luban.comm.conn.core.rsa.InKeRsaManager;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.facade.config.DefaultConnFactory;
import com.wellara.luban.standin.LongConnServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connection jobs against the stand-in server, through ConnManager and Connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnJobsTest {
    /**
     * Static, so every test in the class uses this one scheduler thread; setUp hands it to each
     * new configuration, and nothing here ever shuts it down.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server with no topics,
     * pushes or QoS state left over from another test.
     */
    private final LongConnServer server = new LongConnServer();
    private ConnectionConfiguration config;
    private ConnManager manager;
    /**
     * The port this test's server bound; the ipProvider lambda reads it on every address request.
     */
    private int port;

    /**
     * Records what the connection reports.
     */
    static final class Recorder implements ConnStateObserver {
        /**
         * Observer callbacks can come from connection threads while the test thread reads these,
         * hence a copy-on-write list and an atomic counter.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        /**
         * Counts onLoginSuccess calls; tests compare it with exact values, so a re-login after a
         * dropped link shows as 2.
         */
        final AtomicInteger logins = new AtomicInteger();

        @Override
        public void onUserEvent(Object event) {
            events.add(event);
        }

        @Override
        public void onLoginSuccess(long uid) {
            logins.incrementAndGet();
        }

        /**
         * Linear scan that returns true on the first recorded event that is an instance of type,
         * subclasses included; false when nothing has been recorded.
         */
        boolean has(Class<?> type) {
            for (Object e : events) {
                if (type.isInstance(e)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // start(0) returns the port the server bound, kept for the ipProvider below.
        port = server.start(0);
        // The manager gets the Robolectric application before configure installs this test's
        // configuration.
        ConfigurationManager.getInstance().init(RuntimeEnvironment.getApplication());
        config = new ConnectionConfiguration();
        config.executorService = EXECUTOR;
        // Every address request gets loopback and this test's port, with 0 as the third argument.
        config.ipProvider = () -> new ConnSocketAddress("127.0.0.1", port, 0);
        config.rsaManager = new InKeRsaManager(RuntimeEnvironment.getApplication());
        // Each call builds a new one-field JSON object for the atom info.
        config.atomInfoProvider = () -> new JSONObject(java.util.Collections.singletonMap("cv", "test"));
        config.apkSession = UInt32.of(7);
        config.isStrictMode = true;
        ConfigurationManager.getInstance().configure(config);
    }

    @After
    public void tearDown() {
        // Checking getConnection skips shutdown when the manager has no connection left.
        if (manager != null && manager.getConnection() != null) {
            manager.shutdown();
        }
        // The client is shut down before the server stops, so the server's dropped links are not
        // taken as a break during teardown.
        server.stop();
    }

    /**
     * The plain case: sequential connect and no topics.
     */
    private Result login(long uid) {
        return login(uid, false);
    }

    /**
     * Each call overwrites the manager field, so tearDown only sees the last manager. parallel is
     * passed to DefaultConnFactory, and each topic gets a Subscriber bound to this manager before
     * connect. The call blocks until the callback sets a code, or fails after await's 10 s.
     */
    private Result login(long uid, boolean parallel, String... topics) {
        manager = new ConnManager(new DefaultConnFactory(parallel), null);
        Map<String, Subscriber> subscribers = new HashMap<>();
        for (String topic : topics) {
            subscribers.put(topic, new Subscriber(manager, topic));
        }
        Result result = new Result();
        manager.connect(UInt64.of(uid), result, subscribers);
        await(() -> result.code != null);
        return result;
    }

    @Test
    public void L1_refusedLoginAndHandshakeAreRetried() {
        // With login refused, the first connect reports 2004 to its callback. The connection then
        // keeps retrying by itself, and once refusal is lifted the recorder sees one login with no
        // new connect call.
        server.refuseLogin(true);
        manager = new ConnManager(new DefaultConnFactory(false), null);
        Recorder recorder = new Recorder();
        // The recorder is registered before connect so the first successful login is counted.
        manager.getConnection().registerConnStateObserver(recorder);
        Result result = new Result();
        manager.connect(UInt64.of(50), result, null);
        await(() -> result.code != null);
        assertEquals(Integer.valueOf(2004), result.code);
        server.refuseLogin(false);
        await(() -> recorder.logins.get() == 1);

        server.refuseHandshake(true);
        // Dropping links while handshakes are refused forces a reconnect whose handshake fails.
        // The HandshakeResultEvent with success false shows it was tried, and lifting refusal lets
        // the second login through.
        server.dropLinks();
        await(() -> recorder.events.stream().anyMatch(e -> e instanceof HandshakeResultEvent && !((HandshakeResultEvent) e).success));
        server.refuseHandshake(false);
        await(() -> recorder.logins.get() == 2);
    }

    @Test
    public void L3_topicsGivenToConnectAreSubscribed() {
        // The topic goes to connect through the subscriber map rather than a later subscribe call;
        // the server's topic set shows it arrived.
        login(44, false, "room-0");
        await(() -> server.topics.contains("room-0"));
    }

    @Test
    public void L4_inboundAndSyncReachObservers() throws Exception {
        login(45);
        List<JSONObject> center = new CopyOnWriteArrayList<>();
        List<JSONObject> texts = new CopyOnWriteArrayList<>();
        MessageCenter messageCenter = new MessageCenter();
        messageCenter.addMsgObserver(center::add);
        MsgConnStateObserver msgObserver = new MsgConnStateObserver();
        // This observer takes only items whose b.ev is chat and whose tp is text, so of the two
        // items pushed below only m1 reaches texts.
        msgObserver.registerMsgObserver("chat", "text", texts::add);
        manager.getConnection().registerConnStateObserver(messageCenter);
        manager.getConnection().registerConnStateObserver(msgObserver);

        // The final true sends this push to the client now; the false on m2 below leaves it for
        // sync to fetch.
        server.push("live-1", new JSONObject("{\"b\":{\"ev\":\"chat\"},\"ms\":[{\"tp\":\"text\",\"c\":\"m1\"},{\"tp\":\"gift\"}]}"), true);
        await(() -> texts.size() == 1);
        assertEquals("m1", texts.get(0).getString("c"));

        // m2 went out while this client was away; sync replays both, and m1 is dropped as already seen.
        server.push("live-1", new JSONObject("{\"b\":{\"ev\":\"chat\"},\"ms\":[{\"tp\":\"text\",\"c\":\"m2\"}]}"), false);
        Result sync = new Result();
        manager.syncHistoryMsg("live-1", sync);
        // The wait covers both the sync callback and a message-center entry carrying liveid
        // live-1, so the replayed messages have been handled before the asserts.
        await(() -> sync.code != null && center.stream().anyMatch(j -> "live-1".equals(j.optString("liveid"))));
        assertEquals(Integer.valueOf(0), sync.code);
        // texts holds only two entries: m1 came back in the sync but was not delivered again.
        assertEquals(2, texts.size());
        assertEquals("m2", texts.get(1).getString("c"));
        // Two entries with a b field: the live m1 and the replayed m2; the duplicate m1 never
        // reaches the center.
        assertEquals(2, center.stream().filter(j -> j.has("b")).count());
    }

    @Test
    public void L5_qosMessagesPublishedOnceAndAcked() throws Exception {
        // A 1 s ack interval lets the client's acks reach the server well inside await's 10 s.
        config.qosMsgAckIntervalInSecond = 1;
        login(46);
        List<JSONObject> center = new CopyOnWriteArrayList<>();
        MessageCenter messageCenter = new MessageCenter();
        messageCenter.addMsgObserver(center::add);
        manager.getConnection().registerConnStateObserver(messageCenter);
        // nanoTime makes the ids distinct from any QoS ids used earlier in the same process.
        String id = "q" + System.nanoTime();

        // The same QoS 1 id is sent twice, yet the check below allows only one "a" in the center.
        server.pushQos(1, id + "a", new JSONObject().put("n", "a"), false);
        server.pushQos(1, id + "a", new JSONObject().put("n", "a"), false);
        server.pushQos(2, id + "b", new JSONObject().put("n", "b"), true);
        // The server counts no unacked QoS messages once the client has acked every id it got.
        await(() -> server.unackedQos() == 0);
        // A QoS 1 message not acked when the link drops comes again after the next login.
        server.pushQos(1, id + "c", new JSONObject().put("n", "c"), false);
        await(() -> center.stream().anyMatch(j -> "c".equals(j.optString("n"))));
        // The links drop after c is delivered, possibly before its ack is sent; the server can
        // resend it after the next login, and the loop below still expects it once.
        server.dropLinks();
        await(() -> server.unackedQos() == 0 && manager.isLogin());
        // a, b and c each exactly once, despite the duplicate push and any resend.
        for (String n : new String[]{"a", "b", "c"}) {
            assertEquals(n, 1, center.stream().filter(j -> n.equals(j.optString("n"))).count());
        }

        // One that came while its manager had no connection is taken when it comes again.
        ConnManager gone = new ConnManager(new DefaultConnFactory(false), null);
        gone.shutdown();
        InkeProtocol early = new InkeProtocol();
        // The hand-built header has the three fields maybeFrom needs (level, msgid, link-seq),
        // plus long-uid 46 matching the login.
        early.headerInJson = new JSONObject().put("qos-level", 1).put("qos-msgid", id + "d").put("link-seq", 1).put("long-uid", 46).toString();
        // The test expects this sighting through a connectionless manager not to mark id d as
        // seen, so d still reaches the center when the server pushes it.
        new QosMsgPublish(gone).publish(QosMsgProtocol.maybeFrom(early));
        server.pushQos(1, id + "d", new JSONObject().put("n", "d"), true);
        await(() -> center.stream().anyMatch(j -> "d".equals(j.optString("n"))));
    }

    @Test
    public void L6_heartbeatAndReconnect() {
        // A 1 s heartbeat period makes a HeartbeatEvent arrive well inside await's limit.
        config.heartbeatPeriodInSec = 1;
        login(47);
        Recorder recorder = new Recorder();
        manager.getConnection().registerConnStateObserver(recorder);
        await(() -> recorder.has(HeartbeatEvent.class));

        server.dropLinks();
        // The recorder is registered after the first login, so one login here is the re-login
        // after the drop, and the test expects status 6 once it has happened.
        await(() -> recorder.logins.get() == 1 && manager.getConnection().getConnectStatus() == 6);
    }

    @Test
    public void L6_parallelConnectWinsOnTheLiveAddress() throws Exception {
        int deadPort;
        // Binding and then closing a ServerSocket gives a port with nothing listening, so connects
        // there are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        int[] turn = {0};
        int dead = deadPort;
        // The live address comes first, then two dead ones, so its channel may go active before the round is set up.
        config.ipProvider = () -> {
            int i = turn[0]++ % 3;
            return new ConnSocketAddress("127.0.0." + (i + 1), i == 0 ? port : dead, 0);
        };
        // Baseline count of Netty event-loop threads before any parallel round.
        long loops = eventLoopThreads();
        // Forty rounds with uids 48 to 87, each a new manager that is shut down before the next
        // round.
        for (int round = 0; round < 40; round++) {
            Result result = login(48 + round, true);
            assertEquals("round " + round, Integer.valueOf(0), result.code);
            // Every round must end on the live address, even though two dead ones are tried in
            // parallel.
            assertEquals(port, manager.getConnection().getConnectedAddr().port);
            manager.shutdown();
        }
        // Each shut-down connection's event loop ends.
        await(() -> eventLoopThreads() <= loops);
    }

    /**
     * Netty names NioEventLoopGroup threads with the nioEventLoopGroup prefix, so this counts the
     * live event-loop threads.
     */
    private static long eventLoopThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("nioEventLoopGroup")).count();
    }
}
