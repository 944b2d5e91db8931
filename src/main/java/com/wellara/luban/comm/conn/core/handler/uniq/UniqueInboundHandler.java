/*
 * Inbound Netty decoder that drops repeats. It parses the JSON header of each frame and asks the
 * shared Unique whether its msg-id was seen; a repeat is dropped, anything else goes on.
 */
package com.wellara.luban.comm.conn.core.handler.uniq;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.InkeNettyHandler;
import com.wellara.luban.comm.conn.core.util.ConnLog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drops a server message whose header "msg-id" was already seen on this connection.
 */
public class UniqueInboundHandler extends MessageToMessageDecoder<InkeProtocol> implements InkeNettyHandler {
    static final String KEY_MSG_ID = "msg-id";
    private static final String TAG = "UniqueInbound";
    private final Unique unique;

    public UniqueInboundHandler(Unique unique) {
        this.unique = unique;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) {
        // Frames without a header always pass.
        if (msg.headerInJson != null) {
            try {
                JSONObject header = new JSONObject(msg.headerInJson);
                // A header without msg-id passes unchecked.
                if (header.has(KEY_MSG_ID) && unique.isDuplicate(header.getLong(KEY_MSG_ID))) {
                    ConnLog.i(TAG, "drop duplicated msg: " + msg);
                    // Not adding to out means no later handler sees the frame.
                    return;
                }
            } catch (JSONException e) {
                // A malformed header or a non-numeric msg-id is logged, and the frame still
                // passes.
                ConnLog.w(TAG, "bad header: " + msg.headerInJson);
            }
        }
        out.add(msg);
    }
}
