/*
 * Runs the handshake on each new channel and owns the body cipher. handshake builds and sends the
 * Request, stores its random key and arms a timeout; onChannelRead takes the matching reply,
 * cancels the timeout and, on SUCCESS, derives the AES key, then fires a HandshakeResultEvent.
 * encrypt and decrypt read the key shared with those steps, passing bodies through unchanged while
 * it is null. reHandshake and onShutdown manage the retry Backoff and the timeout.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.conn.Callback;
import com.wellara.luban.comm.conn.conn.ConnManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.time.Backoff;
import com.wellara.luban.comm.conn.core.time.Timeout;
import com.wellara.luban.comm.conn.core.time.TimeoutEvent;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the handshake Request (unencrypted) on a new channel. A SUCCESS reply switches frame bodies to
 * AES/ECB/PKCS5Padding keyed with the MD5 of the request's random key; until then bodies pass as they are.
 * The reply gives a HandshakeResultEvent; no reply within the handshake timeout gives TimeoutEvent(0).
 */
public class Handshake {
    private static final String TAG = "Handshake";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private final ConnManager mConnManager;
    private final UInt16 cmd;
    private final ConnectionConfiguration config;
    /**
     * Arguments follow the order BackoffReconnect names: start delay ms, multiplier, maximum delay
     * ms.
     */
    private final Backoff retry = new Backoff(400, 1.5f, 2000);
    private final Timeout timeout;
    /**
     * These three are volatile because handshake writes them on one thread while onChannelRead,
     * encrypt and decrypt read them on others.
     */
    private volatile long startTime;
    private volatile String pendingRandomKey;
    private volatile SecretKeySpec key;

    public Handshake(ConnManager connManager, UInt16 cmd) {
        this.mConnManager = connManager;
        this.cmd = cmd;
        this.config = ConfigurationManager.getConfig();
        this.timeout = new Timeout(config.executorService(), config.getHandshakeTimeoutInMills(), TimeUnit.MILLISECONDS);
    }

    public void handshake(Callback callback) {
        Request request = new Request(mConnManager.getUid(), config);
        ByteBuf buf = Unpooled.buffer();
        InkeProtocol out = mConnManager.create(cmd);
        try {
            request.writeToByteBuf(buf);
            // The request is serialized into a scratch buffer and copied out, so the frame body is
            // a plain byte array.
            out.body = new byte[buf.readableBytes()];
            buf.readBytes(out.body);
        } finally {
            // Released in finally so the scratch buffer is freed even when writeToByteBuf throws.
            buf.release();
        }
        // 新的握手: 回包前明文收发
        pendingRandomKey = request.rawRandomKey;
        // Clearing the key before send keeps this request from being encrypted with a previous
        // handshake's key.
        key = null;
        startTime = ConnUtils.nowInMills();
        mConnManager.send(out, callback);
        // Armed after send; KeepChannelActive reconnects on code 0.
        timeout.startCheck(() -> mConnManager.fireUserEvent(new TimeoutEvent(0, timeout.getTimeoutInMills())));
    }

    /**
     * Retries with backoff while the channel is up; a new channel starts its own handshake.
     */
    public void reHandshake(String reason, Callback callback) {
        ConnLog.i(TAG, "reHandshake, reason: " + reason);
        retry.retry(config.executorService(), () -> {
            Connection connection = mConnManager.getConnection();
            // The check runs when the retry fires, because the channel may have dropped during the
            // delay.
            if (connection != null && connection.isChannelActive()) {
                handshake(callback);
            }
        });
    }

    public void onChannelRead(InkeProtocol protocol) {
        // Any other cmd belongs to other handlers and leaves the timeout running.
        if (!cmd.equals(protocol.cmd)) {
            return;
        }
        timeout.cancel();
        if (ConnUtils.isSuccess(protocol)) {
            // A failed reply keeps the key null and the retry delay growing, but still fires the
            // event below.
            retry.reset();
            // The 16-byte MD5 digest gives an AES-128 key, matching the key the server derives
            // from the same random string.
            key = new SecretKeySpec(md5(ConnUtils.str2Bytes(pendingRandomKey)), "AES");
        }
        long cost = ConnUtils.nowInMills() - startTime;
        mConnManager.fireUserEvent(new HandshakeResultEvent(protocol.text, protocol.rescode, cost));
    }

    public byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private byte[] crypt(int mode, byte[] data) {
        // Read once into a local so a concurrent handshake clearing the key cannot change it
        // mid-call.
        SecretKeySpec k = key;
        if (k == null) {
            return data;
        }
        try {
            // A new Cipher per call, since Cipher instances are not safe to share across threads.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, k);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Bad padding or a wrong key on decrypt surfaces here as an unchecked exception.
            throw new IllegalStateException("body crypt failed", e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onShutdown() {
        retry.cancelRetry();
        timeout.cancel();
    }
}
