package com.wellara.luban.comm.conn.extend.send;

import com.wellara.luban.comm.conn.core.InkeProtocol;

/**
 * A reply answers the request with the same cmd and seq.
 */
public class DefaultCallbackSupport implements CallbackSupport {
    public static final DefaultCallbackSupport INSTANCE = new DefaultCallbackSupport();

    @Override
    public boolean isSeqResponse(InkeProtocol request, InkeProtocol response) {
        return request.cmd.equals(response.cmd) && request.seq.equals(response.seq);
    }
}
