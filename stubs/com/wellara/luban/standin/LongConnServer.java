// Stand-in for the LuBan long-connection server (not available): speaks the frame protocol on 127.0.0.1 for runs and tests.
package com.wellara.luban.standin;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.Decoder;
import com.wellara.luban.comm.conn.core.codec.Encoder;
import com.wellara.luban.comm.conn.core.constant.Basic;
import com.wellara.luban.comm.conn.core.constant.Cmd;
import com.wellara.luban.comm.conn.core.constant.Mark;
import com.wellara.luban.comm.conn.core.constant.ResCode;
import com.wellara.luban.comm.conn.core.constant.Version;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt8;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A long-connection server on loopback. Handshake: checks the RSA block (the private key lives only here) and the
 * uid key, then AES-encrypts bodies with the client's random key. Login gives a gid per uid. Heartbeats,
 * subscribe/unsubscribe and business requests (any other cmd: the reply echoes bus_buf with its size) are answered
 * with the request's cmd and seq. Pushes carry a fresh header "msg-id"; sync replays a live id's pushes with their
 * ids. QoS messages stay pending until acked and are sent again (same qos-msgid, new link-seq) after the next login.
 * Push messages (PUSH) are acked by the client with their task ids and answered with PUSH_SYNC_FROM_SERVER.
 * Bodies over 256 bytes go gzipped. Test hooks: push, pushQos, pushMsgs, challenge, dropLinks, refuseHandshake,
 * refuseLogin.
 */
public class LongConnServer {
    public static final UInt16 REFUSED = UInt16.of(0x0101);
    private static final int KEY_ID = 3;
    private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBALq+LmWR2Y/Ui+nd8OtLqQOzdDD6mRUtQLo3inmsNScDZJ4wLP85QwAU4nbAKfJ1kXtmIAlRXqDfSrdMUEv6oDdiSeMVr0XlHIvHA44DihEGzhCzXNEEl33X6VYUBoAtQosOGXTotPrf/X+kn7HzjQX7nE+T4hSJ9mnog3Kh8ZhnAgMBAAECgYAjNdq/sfloojXjWcKkSvbKSNrepVGZ6ZdrxS8p8+ttuLkPDpxdXymf6VAt/duq6LoOn1npB9ukz5Vh7FSzjsUIed4TiSPzDaQggMVjfJHZQpSsxqZwU0HpPyajJXBztvdagyOL77F+J5vkdZ4Hmq9rkHgiv4XhPZV0gKBW3nghIQJBANyptL5oFCu1Af8f4TN/QFlnKc6eMtPG0PGEUtTh9GRm5YWrnD92y1Bn+9rHqPnTKKpmbM/bXacjm/h4DO1PufECQQDYpeP7rZ12DLuLkE3zS68A2fTu1E8kEbyvX2RoZgzNKmxn7EKKbYb8CVzkX0qyG1qDKleIqLSeRvZ/+ARBvF/XAkAlW1mtDoOzro4q+eOvSzDCsfNi9mdWcQc4jBVV0vcD9GOREK+AEwVylFgP/tM9kCEHUBXFzrZ5ME8cbn6JwoCRAkAAmgVWD5deWo6yxoXQ5SbpQ7GwcBqAKSRzADrRJ2dlsnZ2m2tb4w366TO+1pzofbb0okt377AAuIW6uT+ZxyIlAkAU+bh5Hy7ferLIyUi7hrAg7sCNt4ArGb3UUkZRCtl4Mb4EqwnVVYNH15NWwozF34XSnsaFVl1WQBXoHHUxBANN";
    private static final AttributeKey<Link> LINK = AttributeKey.valueOf("standin-link");

    /** Acked link-seqs, in order of arrival. */
    public final BlockingQueue<Long> ackedSeqs = new LinkedBlockingQueue<>();
    /** Answers to identity challenges: the client's bus_buf ({"random", "sign", ...}). */
    public final BlockingQueue<JSONObject> identityAnswers = new LinkedBlockingQueue<>();
    /** Task ids acked by the client (PUSH_ACK_TO_SERVER), one list per ack. */
    public final BlockingQueue<JSONArray> pushAcks = new LinkedBlockingQueue<>();
    /** Topics subscribed, by any link. */
    public final Set<String> topics = ConcurrentHashMap.newKeySet();

    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ChannelGroup links = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Map<Long, String> gids = new ConcurrentHashMap<>();
    private final Map<String, List<InkeProtocol>> history = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> pendingQos = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private volatile boolean refuseHandshake;
    private volatile boolean refuseLogin;
    private Channel serverChannel;

    private static final class Link {
        SecretKeySpec key;
        long uid;
        boolean login;
    }

    /**
     * Listens on 127.0.0.1:port (0 for any free port) and returns the port.
     */
    public int start(int port) throws InterruptedException {
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.attr(LINK).set(new Link());
                        links.add(ch);
                        ch.pipeline().addLast(new Encoder(), new Decoder(false), new SimpleChannelInboundHandler<InkeProtocol>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) throws Exception {
                                onFrame(ctx.channel(), ctx.channel().attr(LINK).get(), msg);
                            }
                        });
                    }
                }).bind("127.0.0.1", port).sync().channel();
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        links.close().awaitUninterruptibly();
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
    }

    /**
     * QoS messages sent and not acked yet.
     */
    public int unackedQos() {
        return pendingQos.size();
    }

    public void refuseHandshake(boolean refuse) {
        refuseHandshake = refuse;
    }

    public void refuseLogin(boolean refuse) {
        refuseLogin = refuse;
    }

    /**
     * Closes every client link.
     */
    public void dropLinks() {
        links.close().awaitUninterruptibly();
    }

    /**
     * Records busBuf as sent for liveId; deliver sends it to the logged-in links now, else only sync gives it.
     */
    public void push(String liveId, JSONObject busBuf, boolean deliver) throws JSONException {
        InkeProtocol msg = frame(Cmd.BROADCAST_FROM_SERVER, UInt16.of(0), ResCode.SUCCESS,
                new JSONObject().put("msg-id", ids.incrementAndGet()).put("liveid", liveId), new JSONObject().put("bus_buf", busBuf).toString());
        history.computeIfAbsent(liveId, k -> new CopyOnWriteArrayList<>()).add(msg);
        if (deliver) {
            forLoggedIn(ch -> send(ch, msg));
        }
    }

    /**
     * Sends a QoS message to the logged-in links; it stays pending until acked.
     */
    public void pushQos(int level, String qosMsgId, JSONObject busBuf, boolean groupEnd) throws JSONException {
        JSONObject qos = new JSONObject().put("level", level).put("id", qosMsgId).put("text", new JSONObject().put("bus_buf", busBuf).toString())
                .put("end", groupEnd);
        forLoggedIn(ch -> sendQos(ch, qos));
    }

    /**
     * Sends a PUSH with these push messages (each with a "taskid") to the logged-in links.
     */
    public void pushMsgs(JSONArray msgs) throws JSONException {
        InkeProtocol msg = frame(Cmd.PUSH, UInt16.of(0), ResCode.SUCCESS, new JSONObject().put("msg-id", ids.incrementAndGet()),
                new JSONObject().put("bus_buf", msgs).toString());
        forLoggedIn(ch -> send(ch, msg));
    }

    /**
     * Sends the identity challenge to the logged-in links.
     */
    public void challenge(String random) {
        forLoggedIn(ch -> send(ch, frame(Cmd.SERVER_CRYPTO, UInt16.of(0), ResCode.SUCCESS, null,
                new JSONObject().put("bus_buf", new JSONObject().put("random", random).put("time", System.currentTimeMillis())).toString())));
    }

    private interface LinkAction {
        void run(Channel ch) throws Exception;
    }

    private void forLoggedIn(LinkAction action) {
        for (Channel ch : links) {
            Link link = ch.attr(LINK).get();
            if (link != null && link.login) {
                try {
                    action.run(ch);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void sendQos(Channel ch, JSONObject qos) throws JSONException {
        long linkSeq = ids.incrementAndGet();
        pendingQos.put(linkSeq, qos);
        Link link = ch.attr(LINK).get();
        JSONObject header = new JSONObject().put("qos-level", qos.getInt("level")).put("qos-msgid", qos.getString("id"))
                .put("link-seq", linkSeq).put("long-uid", link.uid).put("msg-id", ids.incrementAndGet());
        if (qos.getBoolean("end")) {
            header.put("qos-flag", 1);
        }
        send(ch, frame(Cmd.BROADCAST_FROM_SERVER, UInt16.of(0), ResCode.SUCCESS, header, qos.getString("text")));
    }

    private void onFrame(Channel ch, Link link, InkeProtocol in) throws Exception {
        if (Cmd.HAND_SHAKE_USER_CONNECTION.equals(in.cmd)) {
            onHandshake(ch, link, in);
            return;
        }
        String text = in.body.length == 0 ? "{}" : new String(crypt(link.key, Cipher.DECRYPT_MODE, in.body), StandardCharsets.UTF_8);
        JSONObject body = new JSONObject(text);
        JSONObject busBuf = body.optJSONObject("bus_buf");
        JSONObject header = in.headerInJson == null ? new JSONObject() : new JSONObject(in.headerInJson);
        if (Cmd.LOGIN.equals(in.cmd)) {
            if (refuseLogin) {
                reply(ch, in, REFUSED, null);
                return;
            }
            link.login = true;
            String gid = gids.computeIfAbsent(link.uid, uid -> "gid-" + uid + "-" + ids.incrementAndGet());
            reply(ch, in, ResCode.SUCCESS, new JSONObject().put("bus_buf", new JSONObject().put("gid", gid).put("retcode", 0)));
            for (Map.Entry<Long, JSONObject> e : new ArrayList<>(pendingQos.entrySet())) {
                if (pendingQos.remove(e.getKey()) != null) {
                    sendQos(ch, e.getValue());
                }
            }
        } else if (Cmd.HEART_BEAT_USER_CONNECTION.equals(in.cmd)) {
            reply(ch, in, ResCode.SUCCESS, null);
        } else if (Cmd.SUBSCRIBE.equals(in.cmd)) {
            String topic = busBuf.getString("topic");
            if (busBuf.getInt("action") == 1) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            reply(ch, in, ResCode.SUCCESS, new JSONObject().put("bus_buf", busBuf));
        } else if (Cmd.SYNC.equals(in.cmd)) {
            for (InkeProtocol msg : history.getOrDefault(header.optString("liveid"), new ArrayList<>())) {
                send(ch, msg);
            }
            reply(ch, in, ResCode.SUCCESS, new JSONObject().put("bus_buf", new JSONObject().put("liveid", header.optString("liveid"))));
        } else if (Cmd.QOS_UA_CMD_ACK.equals(in.cmd)) {
            JSONArray seqs = busBuf.getJSONArray("seq");
            for (int i = 0; i < seqs.length(); i++) {
                pendingQos.remove(seqs.getLong(i));
                ackedSeqs.add(seqs.getLong(i));
            }
        } else if (Cmd.PUSH_ACK_TO_SERVER.equals(in.cmd)) {
            pushAcks.add(busBuf.getJSONArray("taskids"));
            send(ch, frame(Cmd.PUSH_SYNC_FROM_SERVER, UInt16.of(0), ResCode.SUCCESS, null, new JSONObject().put("bus_buf", busBuf).toString()));
        } else if (Cmd.SERVER_CRYPTO_RESPONSE.equals(in.cmd)) {
            identityAnswers.add(busBuf.put("uid", body.optLong("uid")));
        } else {
            reply(ch, in, ResCode.SUCCESS, new JSONObject().put("bus_buf",
                    new JSONObject().put("echo", busBuf).put("size", busBuf == null ? 0 : busBuf.length())));
        }
    }

    /**
     * Body: ver(2) no(1) then RSA(com_len(2) key random_key_len(2) random_key); key must be md5(uid + salt).
     */
    private void onHandshake(Channel ch, Link link, InkeProtocol in) throws Exception {
        ByteBuf buf = Unpooled.wrappedBuffer(in.body);
        buf.skipBytes(2);
        int no = buf.readUnsignedByte();
        byte[] block = new byte[buf.readableBytes()];
        buf.readBytes(block);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        ByteBuf plain = Unpooled.wrappedBuffer(rsa.doFinal(block));
        byte[] key = new byte[plain.readUnsignedShort()];
        plain.readBytes(key);
        byte[] randomKey = new byte[plain.readUnsignedShort()];
        plain.readBytes(randomKey);
        long uid = new JSONObject(in.headerInJson).optLong("long-uid");
        String expected = hex(md5((uid + "::UID_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8)));
        if (refuseHandshake || no != KEY_ID || !expected.equals(new String(key, StandardCharsets.UTF_8))) {
            reply(ch, in, REFUSED, null);
            return;
        }
        link.uid = uid;
        link.key = null;
        reply(ch, in, ResCode.SUCCESS, null);
        link.key = new SecretKeySpec(md5(randomKey), "AES");
    }

    private void reply(Channel ch, InkeProtocol request, UInt16 rescode, JSONObject text) {
        send(ch, frame(request.cmd, request.seq, rescode, null, text == null ? null : text.toString()));
    }

    private static InkeProtocol frame(UInt16 cmd, UInt16 seq, UInt16 rescode, JSONObject header, String text) {
        InkeProtocol p = new InkeProtocol();
        p.version = Version.CURRENT_VERSION;
        p.basic = Basic.NORMAL;
        p.mark = header == null ? Mark.MARK_NONE : Mark.MARK_WITH_HEADER;
        p.cmd = cmd;
        p.seq = seq;
        p.session = UInt32.of(0);
        p.uid = UInt32.of(0);
        p.rescode = rescode;
        p.headerInJson = header == null ? null : header.toString();
        p.text = text;
        return p;
    }

    /**
     * Encrypts the frame's text with the link's key (and gzips it when long) into a copy, so one frame can go to
     * several links.
     */
    private void send(Channel ch, InkeProtocol p) {
        Link link = ch.attr(LINK).get();
        InkeProtocol out = frame(p.cmd, p.seq, p.rescode, null, null);
        out.mark = p.mark;
        out.headerInJson = p.headerInJson;
        if (p.text != null) {
            byte[] body = crypt(link.key, Cipher.ENCRYPT_MODE, p.text.getBytes(StandardCharsets.UTF_8));
            if (p.text.length() > 256) {
                body = gzip(body);
                out.mark = UInt8.of(out.mark.rawValue | Mark.MARK_ZIPPED.rawValue);
            }
            out.body = body;
        }
        ch.writeAndFlush(out);
    }

    private static byte[] crypt(SecretKeySpec key, int mode, byte[] data) {
        if (key == null) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] md5(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
