/*
 * Fields of one server challenge, as given to config.signValidateRequest.
 */
package com.wellara.luban.comm.conn.core.handler.validate;

/**
 * The server's identity challenge, handed to the configured signer.
 */
public class ValidateIdRequest {
    /**
     * 0 when no uid is known yet.
     */
    public final long uid;
    public final String random;
    /**
     * As the server sent it; 0 when missing.
     */
    public final long time;

    public ValidateIdRequest(long uid, String random, long time) {
        this.uid = uid;
        this.random = random;
        this.time = time;
    }

    @Override
    public String toString() {
        return "ValidateIdRequest{uid=" + uid + ", random=" + random + ", time=" + time + '}';
    }
}
