/*
 * Inbound handler that runs after UnzipBody and turns a frame's body bytes into text with the
 * connection's decrypt function. A frame whose decryption throws is not passed on. Instead the
 * connection fires a DecryptFailEvent, whose msg and cause the tracking can report.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import xin.banana.base.Function;

/**
 * Decrypts a non-empty body into text. A body that fails is dropped with a DecryptFailEvent.
 */
public class DecryptBody extends MessageToMessageDecoder<InkeProtocol> implements InkeNettyHandler {
    private static final String TAG = "DecryptBody";
    private final Connection connection;
    private final Function<byte[], byte[]> decrypt;

    public DecryptBody(Connection connection, Function<byte[], byte[]> decrypt) {
        this.connection = connection;
        this.decrypt = decrypt;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) {
        // An empty body passes through with text left null, so frames that carry no payload still
        // reach the observers.
        if (!ConnUtils.isArrayEmpty(msg.body)) {
            try {
                msg.text = ConnUtils.bytes2Str(decrypt.apply(msg.body));
            } catch (RuntimeException e) {
                ConnLog.e(TAG, "decrypt failed: " + msg, e);
                connection.fireUserEvent(new DecryptFailEvent(msg, e));
                // Returning without adding to out drops the frame, so no observer reads it.
                return;
            }
        }
        out.add(msg);
    }

    public static class DecryptFailEvent {
        public final InkeProtocol msg;
        public final Throwable cause;

        public DecryptFailEvent(InkeProtocol msg, Throwable cause) {
            this.msg = msg;
            this.cause = cause;
        }
    }
}
