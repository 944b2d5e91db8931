/*
 * Outbound handler that runs before Encoder and replaces a frame's body with the encrypted UTF-8
 * bytes of its text. Frames with null or empty text pass through unchanged.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import xin.banana.base.Function;

/**
 * Fills the body with the encrypted text; a frame without text keeps the body it has (the handshake's).
 */
public class EncryptBody extends MessageToMessageEncoder<InkeProtocol> implements InkeNettyHandler {
    private final Function<byte[], byte[]> encrypt;

    public EncryptBody(Connection connection, Function<byte[], byte[]> encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) {
        // Frames with no text keep their body, so a body the caller set directly goes out without
        // this encryption.
        if (msg.text != null && !msg.text.isEmpty()) {
            msg.body = encrypt.apply(ConnUtils.str2Bytes(msg.text));
        }
        out.add(msg);
    }
}
