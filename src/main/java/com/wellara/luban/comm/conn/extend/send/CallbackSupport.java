/*
 * Decides whether an inbound protocol message answers a given outbound request.
 */
package com.wellara.luban.comm.conn.extend.send;

import com.wellara.luban.comm.conn.core.InkeProtocol;

public interface CallbackSupport {
    /**
     * Whether response answers request.
     */
    boolean isSeqResponse(InkeProtocol request, InkeProtocol response);
}
