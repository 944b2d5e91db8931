/*
 * Outbound Netty encoder that reads the shared Unique's highest seen id and writes it into the
 * frame's JSON header, mutating the message in place.
 */
package com.wellara.luban.comm.conn.core.handler.uniq;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.InkeNettyHandler;
import com.wellara.luban.comm.conn.core.constant.Mark;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xin.banana.base.Optional;

/**
 * Tells the server the highest message id seen, as header "max-msg-id" of each frame that has a header.
 */
public class UniqueOutboundHandler extends MessageToMessageEncoder<InkeProtocol> implements InkeNettyHandler {
    static final String KEY_MAX_MSG_ID = "max-msg-id";
    private final Unique unique;

    public UniqueOutboundHandler(Unique unique) {
        this.unique = unique;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) throws JSONException {
        Optional<Long> maxId = unique.getMaxId();
        // Nothing changes until an id has been seen, or when the mark lacks MARK_WITH_HEADER.
        if (maxId.isPresent() && Mark.has(msg.mark, Mark.MARK_WITH_HEADER)) {
            JSONObject header = msg.headerInJson == null ? new JSONObject() : new JSONObject(msg.headerInJson);
            // Other keys are kept and an older value is overwritten: {"a":1} with max 42 becomes
            // {"a":1,"max-msg-id":42}. A malformed existing header throws, which Netty wraps as an
            // encoder failure.
            msg.headerInJson = header.put(KEY_MAX_MSG_ID, maxId.get()).toString();
        }
        out.add(msg);
    }
}
