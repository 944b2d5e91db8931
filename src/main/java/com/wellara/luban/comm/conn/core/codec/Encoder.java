/*
 * Outbound encoder that writes an InkeProtocol as the 24-byte head, then the header, then the
 * body. It runs last on the way out, after EncryptBody has filled the body. Every header field
 * from version to rescode must be non-null, since each one is written directly.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Mark;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes one frame as InkeProtocol's comment lays it out.
 */
public class Encoder extends MessageToByteEncoder<InkeProtocol> implements InkeNettyHandler {

    @Override
    protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, ByteBuf out) {
        // The header is sent only when the mark has MARK_WITH_HEADER and the text is set;
        // otherwise headerLength goes out as 0.
        byte[] header = Mark.has(msg.mark, Mark.MARK_WITH_HEADER) && msg.headerInJson != null
                ? ConnUtils.str2Bytes(msg.headerInJson) : InkeProtocol.EMPTY_BODY;
        byte[] body = msg.body == null ? InkeProtocol.EMPTY_BODY : msg.body;
        // Overwrites any bodyLength the caller set, so the length on the wire always matches the
        // bytes written, including the 0 written for a null body.
        msg.bodyLength = UInt32.of(body.length);
        msg.version.writeToByteBuf(out);
        msg.basic.writeToByteBuf(out);
        msg.mark.writeToByteBuf(out);
        msg.cmd.writeToByteBuf(out);
        msg.seq.writeToByteBuf(out);
        msg.session.writeToByteBuf(out);
        msg.uid.writeToByteBuf(out);
        msg.rescode.writeToByteBuf(out);
        // headerLength is written from the actual header bytes, not taken from a field on msg.
        UInt16.of(header.length).writeToByteBuf(out);
        msg.bodyLength.writeToByteBuf(out);
        out.writeBytes(header);
        out.writeBytes(body);
    }
}
