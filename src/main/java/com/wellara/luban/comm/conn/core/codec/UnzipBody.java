/*
 * Inbound handler between Decoder and DecryptBody that gunzips the body of frames marked
 * MARK_ZIPPED. Other frames, and zipped frames with an empty body, pass through untouched. A body
 * that cannot be unzipped drops the frame, and the connection fires an UnzipFailedEvent carrying
 * the frame and its IOException.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.Mark;
import com.wellara.luban.comm.conn.core.util.ConnLog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Gunzips the body of a frame marked MARK_ZIPPED. A body that fails is dropped with an UnzipFailedEvent.
 */
public class UnzipBody extends MessageToMessageDecoder<InkeProtocol> implements InkeNettyHandler {
    private static final String TAG = "UnzipBody";
    private final Connection connection;

    public UnzipBody(Connection connection) {
        this.connection = connection;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) {
        // A zipped but empty body is passed on as is, without being unzipped.
        if (Mark.has(msg.mark, Mark.MARK_ZIPPED) && msg.body.length > 0) {
            // try-with-resources closes the stream on both success and failure.
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(msg.body))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; each chunk holds
                // at most 4096 bytes.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                // Only body is replaced, so bodyLength still holds the compressed length read from
                // the wire.
                msg.body = bytes.toByteArray();
            } catch (IOException e) {
                ConnLog.e(TAG, "unzip failed: " + msg, e);
                connection.fireUserEvent(new UnzipFailedEvent(msg, e));
                // The frame is not added to out, so DecryptBody and the observers never see it.
                return;
            }
        }
        out.add(msg);
    }

    public static class UnzipFailedEvent {
        public final InkeProtocol msg;
        public final Throwable cause;

        public UnzipFailedEvent(InkeProtocol msg, Throwable cause) {
            this.msg = msg;
            this.cause = cause;
        }
    }
}
