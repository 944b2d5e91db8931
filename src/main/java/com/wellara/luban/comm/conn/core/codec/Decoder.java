/*
 * Netty inbound decoder that turns bytes into InkeProtocol frames. It peeks at the fixed 24-byte
 * head to learn the header and body lengths. It consumes nothing until the whole frame is
 * buffered, then reads the fields in wire order and passes the frame on, header text set and body
 * still raw, to the body handlers.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Version;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * Reads frames as InkeProtocol's comment lays them out. A body longer than MAX_BODY_LENGTH leaves the stream
 * unreadable: the bytes are dropped and CorruptedFrameException is raised. A frame of an unknown version is
 * skipped; in strict mode it raises CorruptedFrameException too.
 */
public class Decoder extends ByteToMessageDecoder implements InkeNettyHandler {
    private static final String TAG = "Decoder";
    /**
     * When true, a frame of an unknown version raises an exception instead of being skipped
     * quietly.
     */
    private final boolean strict;

    public Decoder(boolean strict) {
        this.strict = strict;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Returning without reading makes ByteToMessageDecoder call again once more bytes arrive.
        if (in.readableBytes() < InkeProtocol.FIXED_LENGTH) {
            return;
        }
        int start = in.readerIndex();
        // getUnsignedShort and getUnsignedInt read at absolute offsets and leave readerIndex where
        // it is, so a partial frame is read again from its start next time.
        int headerLength = in.getUnsignedShort(start + 18);
        long bodyLength = in.getUnsignedInt(start + 20);
        // Checked before the wait for the full frame, so a corrupt length cannot make the decoder
        // buffer gigabytes; all readable bytes are dropped, because the frame boundary is no
        // longer known.
        if (bodyLength > InkeProtocol.MAX_BODY_LENGTH) {
            in.skipBytes(in.readableBytes());
            throw new CorruptedFrameException("body too long: " + bodyLength);
        }
        // For example, headerLength 10 and bodyLength 100 give 24 + 10 + 100 = 134 bytes. This
        // cannot overflow an int, since it is at most 24 + 65535 + 4 MiB.
        int frameLength = InkeProtocol.FIXED_LENGTH + headerLength + (int) bodyLength;
        if (in.readableBytes() < frameLength) {
            return;
        }
        UInt16 version = UInt16.readFromByteBuf(in);
        if (!Version.V_1.equals(version) && !Version.V_2.equals(version) && !Version.V_3.equals(version)) {
            // Moves past the whole frame, using the lengths already read, so the next frame still
            // decodes.
            in.readerIndex(start + frameLength);
            if (strict) {
                throw new CorruptedFrameException("unknown version: " + version);
            }
            ConnLog.w(TAG, "skip frame of unknown version: " + version);
            return;
        }
        InkeProtocol p = new InkeProtocol();
        p.version = version;
        p.basic = UInt8.readFromByteBuf(in);
        p.mark = UInt8.readFromByteBuf(in);
        p.cmd = UInt16.readFromByteBuf(in);
        p.seq = UInt16.readFromByteBuf(in);
        p.session = UInt32.readFromByteBuf(in);
        p.uid = UInt32.readFromByteBuf(in);
        p.rescode = UInt16.readFromByteBuf(in);
        // Skips the headerLength field, which was already read at offset 18.
        in.skipBytes(2);
        p.bodyLength = UInt32.readFromByteBuf(in);
        byte[] header = new byte[headerLength];
        in.readBytes(header);
        // A header length of 0 leaves headerInJson null rather than an empty string.
        p.headerInJson = headerLength == 0 ? null : ConnUtils.bytes2Str(header);
        p.body = new byte[(int) bodyLength];
        in.readBytes(p.body);
        out.add(p);
    }
}
