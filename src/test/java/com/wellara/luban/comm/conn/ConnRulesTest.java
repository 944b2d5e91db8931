/*
 * Checks, mostly without a network, the pieces the connection relies on. Encoder, Decoder,
 * UnzipBody and DecryptBody run in Netty EmbeddedChannels. SendEx runs against a ConnManager whose
 * Connection reports a fixed channel. Backoff, QoS header parsing, the config stores and the
 * dedupe helpers are called directly. setUp installs a default ConnectionConfiguration before each
 * test, and tests that need strict mode flip it on that same object. frame builds a fully filled
 * InkeProtocol, and encode joins encoded frames into one buffer, so decoder tests can split frames
 * or send several at once.
 */
package com.wellara.luban.comm.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.Decoder;
import com.wellara.luban.comm.conn.core.codec.DecryptBody;
import com.wellara.luban.comm.conn.core.codec.Encoder;
import com.wellara.luban.comm.conn.core.codec.UnzipBody;
import com.wellara.luban.comm.conn.core.connect.ConnectStrategy;
import com.wellara.luban.comm.conn.core.constant.Basic;
import com.wellara.luban.comm.conn.core.constant.Mark;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.handler.qosmsg.protocol.QosMsgProtocol;
import com.wellara.luban.comm.conn.core.time.Backoff;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.uint.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.extend.send.Msg;
import com.wellara.luban.comm.conn.extend.send.SendEx;
import com.wellara.luban.comm.facade.config.ConnTimeManager;
import com.wellara.luban.comm.facade.config.QosMsgConfigManager;
import com.wellara.luban.comm.facade.config.SessionCacheManager;
import com.wellara.luban.comm.conn.core.handler.uniq.Unique;
import com.wellara.luban.comm.utils.storage.keystore.AgedKeyStore;
import com.wellara.luban.comm.utils.unique.AgedKeyUnique;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the connection jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnRulesTest {
    /**
     * Installed in setUp; tests later change isStrictMode on it and pass its executorService() to
     * Backoff and AgedKeyStore.
     */
    private ConnectionConfiguration config;

    @Before
    public void setUp() {
        ConfigurationManager.getInstance().init(RuntimeEnvironment.getApplication());
        config = new ConnectionConfiguration();
        ConfigurationManager.getInstance().configure(config);
    }

    /**
     * cmd 0x15, seq 9 and session 7 are fixed so the decoder test can compare read fields; the
     * mark follows whether a header is given.
     */
    private static InkeProtocol frame(int version, String header, byte[] body) {
        InkeProtocol p = new InkeProtocol();
        p.version = UInt16.of(version);
        p.basic = Basic.NORMAL;
        p.mark = header == null ? Mark.MARK_NONE : Mark.MARK_WITH_HEADER;
        p.cmd = UInt16.of(0x15);
        p.seq = UInt16.of(9);
        p.session = UInt32.of(7);
        p.uid = UInt32.of(0);
        p.rescode = ResCode.SUCCESS;
        p.headerInJson = header;
        p.body = body;
        return p;
    }

    /**
     * Writes each frame through a channel holding only an Encoder, copies its output into one
     * buffer and releases each piece; the caller owns the returned buffer.
     */
    private static ByteBuf encode(InkeProtocol... frames) {
        EmbeddedChannel ch = new EmbeddedChannel(new Encoder());
        ByteBuf all = Unpooled.buffer();
        for (InkeProtocol p : frames) {
            ch.writeOutbound(p);
            ByteBuf b = ch.readOutbound();
            all.writeBytes(b);
            b.release();
        }
        return all;
    }

    @Test
    public void decoderReadsSplitFramesAndRejectsBadOnes() {
        // A version 4 frame with a header and a 3-byte body.
        ByteBuf bytes = encode(frame(4, "{\"msg-id\":1}", new byte[]{1, 2, 3}));
        EmbeddedChannel lenient = new EmbeddedChannel(new Decoder(false));
        // Only the first 10 bytes go in, as a retained slice that also moves bytes' reader index
        // past them; the decoder must emit nothing for a partial frame.
        lenient.writeInbound(bytes.readRetainedSlice(10));
        assertNull(lenient.readInbound());
        // The rest of the buffer completes the frame, which then decodes with its fields intact.
        lenient.writeInbound(bytes);
        InkeProtocol read = lenient.readInbound();
        assertEquals(UInt16.of(0x15), read.cmd);
        assertEquals(UInt16.of(9), read.seq);
        assertEquals("{\"msg-id\":1}", read.headerInJson);
        assertEquals(3, read.body.length);

        // An unknown version is skipped, or fails the channel in strict mode.
        lenient.writeInbound(encode(frame(9, null, new byte[]{1}), frame(3, null, new byte[]{2})));
        assertEquals(2, ((InkeProtocol) lenient.readInbound()).body[0]);
        EmbeddedChannel strict = new EmbeddedChannel(new Decoder(true));
        try {
            strict.writeInbound(encode(frame(9, null, new byte[]{1})));
            fail("strict decoder took an unknown version");
        } catch (CorruptedFrameException expected) {
        }

        // A body longer than the limit can't be skipped: the stream is dropped in either mode.
        ByteBuf huge = encode(frame(4, null, new byte[0]));
        // Writes one past MAX_BODY_LENGTH at byte offset 20, where the encoded frame carries its
        // body length.
        huge.setInt(20, InkeProtocol.MAX_BODY_LENGTH + 1);
        try {
            // Sent to the lenient decoder, to show that even non-strict mode rejects the oversized
            // length.
            lenient.writeInbound(huge);
            fail("decoder took an oversized body");
        } catch (CorruptedFrameException expected) {
        }
    }

    @Test
    public void busBufParsingFollowsStrictMode() throws Exception {
        List<JSONObject> got = new ArrayList<>();
        // An array bus_buf yields each element, an object bus_buf yields itself, JSON without
        // bus_buf yields the whole object, and non-JSON yields nothing in lenient mode: 2 + 1 + 1
        // + 0 = 4, with {"a":4} last.
        ConnUtils.parseBusBufJson("{\"bus_buf\":[{\"a\":1},{\"a\":2}]}", got::add);
        ConnUtils.parseBusBufJson("{\"bus_buf\":{\"a\":3}}", got::add);
        ConnUtils.parseBusBufJson("{\"a\":4}", got::add);
        ConnUtils.parseBusBufJson("not json", got::add);
        assertEquals(4, got.size());
        assertEquals(4, got.get(3).getInt("a"));

        // In strict mode non-JSON text throws IllegalStateException; broken JSON throws some
        // RuntimeException.
        config.isStrictMode = true;
        try {
            ConnUtils.parseBusBufJson("not json", got::add);
            fail("strict mode took text that is not JSON");
        } catch (IllegalStateException expected) {
        }
        try {
            ConnUtils.parseBusBufJson("{broken", got::add);
            fail("strict mode took broken JSON");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void unzipAndDecryptFailuresDropTheFrameWithAnEvent() throws Exception {
        // A bare Connection serves only as the sink for the handlers' failure events.
        Connection connection = new Connection();
        List<Object> events = new ArrayList<>();
        connection.registerConnStateObserver(new com.wellara.luban.comm.conn.core.ConnStateObserver() {
            @Override
            public void onUserEvent(Object event) {
                events.add(event);
            }
        });
        boolean[] failDecrypt = {false};
        // UnzipBody runs before DecryptBody, whose function passes data through until failDecrypt
        // is set.
        EmbeddedChannel ch = new EmbeddedChannel(new UnzipBody(connection), new DecryptBody(connection, data -> {
            if (failDecrypt[0]) {
                throw new IllegalStateException("bad key");
            }
            return data;
        }));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // The JSON is gzipped so a zipped-marked frame has real gzip data; after both handlers its
        // text is the original string.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"a\":1}".getBytes(InkeProtocol.ENCODING));
        }
        InkeProtocol good = frame(4, null, zipped.toByteArray());
        good.mark = UInt8.of(Mark.MARK_ZIPPED.rawValue);
        ch.writeInbound(good);
        assertEquals("{\"a\":1}", ((InkeProtocol) ch.readInbound()).text);

        // Marked as zipped but not gzip data: unzipping fails and the frame is dropped, which is
        // the first recorded event.
        InkeProtocol notZip = frame(4, null, new byte[]{1, 2, 3});
        notZip.mark = Mark.MARK_ZIPPED;
        ch.writeInbound(notZip);
        // From here decrypt throws, so this plain frame is dropped too; readInbound is null
        // because neither failing frame got through.
        failDecrypt[0] = true;
        ch.writeInbound(frame(4, null, new byte[]{1}));
        assertNull(ch.readInbound());
        assertTrue(events.get(0) instanceof UnzipBody.UnzipFailedEvent);
        assertTrue(events.get(1) instanceof DecryptBody.DecryptFailEvent);
    }

    /**
     * A Connection whose only channel is ch (null for none).
     */
    private static ConnManager managerOn(Channel ch) {
        Connection connection = new Connection();
        // A strategy that never connects and always reports ch as the active channel, so SendEx
        // sees either no channel or exactly this one.
        connection.setConnectStrategy(new ConnectStrategy() {
            public void connect(Bootstrap bootstrap, Connection c) {
            }

            public boolean isConnecting() {
                return false;
            }

            public void cancelConnect() {
            }

            public Channel getActiveChannel() {
                return ch;
            }
        });
        // The factory ignores the observers and returns this connection; the uid is set directly,
        // with no login.
        ConnManager manager = new ConnManager(observers -> connection, null);
        manager.setUid(UInt64.of(1));
        return manager;
    }

    @Test
    public void sendFailsWith1004WithoutChannelAnd1001WhenStillPending() throws Exception {
        int[] code = {0};
        // With no channel the callback gets 1004 at once; the assert follows with no wait.
        new SendEx(managerOn(null)).send(new Msg(UInt16.of(0x15), new JSONObject(), (c, m, d) -> code[0] = c));
        assertEquals(1004, code[0]);

        // A channel that never completes a write.
        EmbeddedChannel stuck = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            }
        });
        Msg msg = new Msg(UInt16.of(0x15), new JSONObject(), (c, m, d) -> code[0] = c);
        // With a 1 s timeout the pending write must end with 1001; the loop polls with plain
        // sleeps for up to 5 s of real time, without idling the main looper.
        msg.timeoutInSec = 1;
        new SendEx(managerOn(stuck)).send(msg);
        long end = System.currentTimeMillis() + 5000;
        while (code[0] != 1001 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1001, code[0]);
    }

    @Test
    public void backoffGrowsToItsCapAndRetriesOncePerWindow() throws Exception {
        // Start 100, factor 2.5, cap 400: 100, then 250, then 625 capped to 400, and 400 after
        // that.
        Backoff backoff = new Backoff(100, 2.5f, 400);
        int[] delays = new int[5];
        for (int i = 0; i < delays.length; i++) {
            delays[i] = backoff.getCurDelay();
            backoff.computeNext();
        }
        assertEquals("[100, 250, 400, 400, 400]", java.util.Arrays.toString(delays));
        backoff.reset();
        assertEquals(100, backoff.getCurDelay());

        // Moves the main looper's clock on a second before the first retry, which then runs at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AtomicInteger runs = new AtomicInteger();
        backoff.retry(config.executorService(), runs::incrementAndGet);
        assertEquals(1, runs.get());
        // Inside the window the retries fold into one, run when the clock has moved on.
        backoff.retry(config.executorService(), runs::incrementAndGet);
        backoff.retry(config.executorService(), runs::incrementAndGet);
        assertEquals(1, runs.get());
        // Up to 30 steps, each advancing the looper clock 50 ms and sleeping 50 ms of real time,
        // until the folded retry has run.
        for (int i = 0; i < 30 && runs.get() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The extra 300 ms shows that the two folded retries ran only once, leaving exactly two
        // runs.
        Thread.sleep(300);
        assertEquals(2, runs.get());
    }

    /**
     * Wraps the header in a version 4 frame with an empty body and returns what maybeFrom makes of
     * it.
     */
    private static QosMsgProtocol qos(String header) {
        return QosMsgProtocol.maybeFrom(frame(4, header, new byte[0]));
    }

    @Test
    public void qosHeaderNeedsLevelIdAndLinkSeq() {
        // qos-flag 1 reads as group end, and a header without long-uid reads uid 0.
        QosMsgProtocol msg = qos("{\"qos-level\":2,\"qos-msgid\":\"m\",\"link-seq\":5,\"qos-flag\":1}");
        assertEquals(2, msg.getQosLevel());
        assertEquals(5, msg.getLinkSeq());
        assertEquals(0, msg.getUid());
        assertTrue(msg.isGroupEnd());
        assertFalse(qos("{\"qos-level\":1,\"qos-msgid\":\"m\",\"link-seq\":5}").isGroupEnd());
        // Level 3, a missing msgid, a missing link-seq, non-JSON text and a null header each give
        // null.
        assertNull(qos("{\"qos-level\":3,\"qos-msgid\":\"m\",\"link-seq\":5}"));
        assertNull(qos("{\"qos-level\":1,\"link-seq\":5}"));
        assertNull(qos("{\"qos-level\":1,\"qos-msgid\":\"m\"}"));
        assertNull(qos("not json"));
        assertNull(qos(null));
    }

    @Test
    public void storesKeepOnlyValuesInRange() {
        // Out-of-range connect 0 and handshake 101 read back as 10, while heartbeat 3 and login 20
        // are kept.
        ConnTimeManager.updateTimeout(3, 0, 101, 20, -1, 0, 0);
        assertEquals(3, ConnTimeManager.HeartbeatInterval.get());
        assertEquals(10, ConnTimeManager.ConnectTimeout.get());
        assertEquals(10, ConnTimeManager.HandshakeTimeout.get());
        assertEquals(20, ConnTimeManager.LoginTimeout.get());
        // Writes 250 straight into the Connection_Time preferences under subscribe; the getter
        // still gives 10, so the range is checked on read as well.
        RuntimeEnvironment.getApplication().getSharedPreferences("Connection_Time", 0).edit().putInt("subscribe", 250).commit();
        assertEquals(10, ConnTimeManager.SubscribeTimeout.get());
        // cleanCache brings the heartbeat back to 10.
        ConnTimeManager.cleanCache();
        assertEquals(10, ConnTimeManager.HeartbeatInterval.get());

        // A cache timeout of 0 reads back as 600, while an ack interval of 9 is kept.
        QosMsgConfigManager.updateCacheTimeout(0);
        QosMsgConfigManager.updateQosAckInterval(9);
        assertEquals(600, QosMsgConfigManager.getCacheTimeout());
        assertEquals(9, QosMsgConfigManager.getQosAckInterval());

        // -5 is stored, and 0 is ignored, so the session stays -5.
        SessionCacheManager.updateSession(-5);
        SessionCacheManager.updateSession(0);
        assertEquals(-5, SessionCacheManager.getSession());
    }

    @Test
    public void dedupeStoresForgetByAgeAndSize() throws Exception {
        // Two stores made before either is used keep their own keys.
        AgedKeyStore store = new AgedKeyStore(RuntimeEnvironment.getApplication(), config.executorService());
        // Two stores made before either is used: "k" put into store is not seen through aged's own
        // store.
        AgedKeyUnique aged = new AgedKeyUnique(new AgedKeyStore(RuntimeEnvironment.getApplication(), config.executorService()));
        store.put("k", 60);
        assertFalse(aged.isDuplicated("k"));
        // Lifetime 1, and the test treats it as seconds: after the 1.5 s sleep "k" is gone, while
        // "renewed", put again with 60, survives its first 1 s lifetime.
        aged.record("k", 1);
        // A key put again for longer outlives its first time.
        aged.record("renewed", 1);
        aged.record("renewed", 60);
        assertTrue(aged.isDuplicated("k"));
        Thread.sleep(1500);
        assertFalse(aged.isDuplicated("k"));
        assertTrue(aged.isDuplicated("renewed"));
        // store's own "k", put with 60, is still there, apart from aged's expired copy.
        assertTrue(store.contain("k"));

        // The smallest id goes when full; an id below all kept ones reads as new every time.
        Unique unique = new Unique(2);
        assertFalse(unique.isDuplicate(5));
        assertFalse(unique.isDuplicate(3));
        assertFalse(unique.isDuplicate(4));
        assertTrue(unique.isDuplicate(4));
        assertFalse(unique.isDuplicate(3));
        assertFalse(unique.isDuplicate(1));
        assertEquals(Long.valueOf(5), unique.getMaxId().get());
    }
}
