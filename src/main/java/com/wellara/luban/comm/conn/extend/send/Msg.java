package com.wellara.luban.comm.conn.extend.send;

import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * A business request: cmd and bus_buf data; the reply reaches callback.
 */
public class Msg {
    private static final AtomicLong IDS = new AtomicLong();

    public final long id = IDS.incrementAndGet();
    public final UInt16 cmd;
    public final JSONObject data;
    public ConnCallback callback;
    /**
     * A send not answered after this many seconds fails with 1001; 0 for none.
     */
    public int timeoutInSec;
    public int minRetryIntervalInSec;
    public int maxRetryTimes;

    public Msg(UInt16 cmd, JSONObject data, ConnCallback callback) {
        this.cmd = cmd;
        this.data = data;
        this.callback = callback;
    }
}
